/*
 * Caches the file section's widgets for a moments list item, either by inflating the file layout
 * into a given LinearLayout or by finding the section inside an existing item view; getTagid picks
 * the second MomentsViewHolder.ids entry.
 */
package com.melmeza.cochat.moments.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.R;

public class FileViewHolder extends MomentsViewHolder {

	public TextView fileDis;
	public TextView more;
	public ListView fileList;
	public View fileView;

	public FileViewHolder(View convertView, int type) {
		super(convertView, type);
	}

	@Override
	void initSubView(int type, LinearLayout viewStub, View converview) {
		// Clearing the stub first keeps one copy of the layout in it, so the lookups below find
		// the freshly inflated views.
		if (viewStub != null) {
			viewStub.removeAllViews();
			viewStub.addView(View.inflate(viewStub.getContext(),
					R.layout.viewstub_moments_filemodel, null));

			// fileView holds the stub container itself here, but holds the fileMode child in the
			// else branch.
			this.fileView = (View) viewStub;
			fileDis = (TextView) viewStub.findViewById(R.id.fileDis);
			more = (TextView) viewStub.findViewById(R.id.more);
			fileList = (ListView) viewStub.findViewById(R.id.fileList);
		} else {
			View sub = converview.findViewById(R.id.fileMode);
			this.fileView = sub;
			fileDis = (TextView) sub.findViewById(R.id.fileDis);
			more = (TextView) sub.findViewById(R.id.more);
			fileList = (ListView) sub.findViewById(R.id.fileList);
		}
	}

	@Override
	int getTagid() {
		return MomentsViewHolder.ids[1];
	}
}
