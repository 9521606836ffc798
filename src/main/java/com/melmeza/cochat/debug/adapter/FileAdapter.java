/*
 * Reads the regular files of one directory into Beans holding NAME, TIME (last modified) and SIZE
 * (bytes), shows each one with its time, formatted size and a check box, and keeps the checked
 * Beans in selected. refresh re-reads the directory and redraws the list, and getSelectedItems
 * hands out a copy of the selection.
 */
package com.melmeza.cochat.debug.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.cochat.debug.activity.LogDetailActivity;
import com.melmeza.echat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the log files of one directory (beans with NAME, TIME, SIZE) with a check box each; a
 * tap on the name shows the log.
 */
public class FileAdapter extends BaseAdapter {
	private Activity activity;
	private String dir;
	/**
	 * Rebuilt from disk on every loadFiles call.
	 */
	private List<Bean> files = new ArrayList<Bean>();
	/**
	 * Holds the Beans whose check box is on, and is changed only by the check box listener and
	 * clearSelectedItems.
	 */
	private List<Bean> selected = new ArrayList<Bean>();

	public FileAdapter(Activity activity, String dir) {
		this.activity = activity;
		this.dir = dir;
		loadFiles();
	}

	private void loadFiles() {
		files.clear();
		// With a null dir, or when listFiles returns null (the path is not a directory or cannot
		// be read), the list stays empty.
		File[] list = dir == null ? null : new File(dir).listFiles();
		if (list != null) {
			for (File file : list) {
				// Subdirectories are skipped.
				if (file.isFile()) {
					Bean bean = new Bean();
					bean.set("NAME", file.getName());
					bean.set("TIME", file.lastModified());
					bean.set("SIZE", file.length());
					files.add(bean);
				}
			}
		}
	}

	public void refresh() {
		loadFiles();
		notifyDataSetChanged();
	}

	public List<Bean> getSelectedItems() {
		// Returns a copy, so a caller may go through it while boxes are checked or unchecked.
		return new ArrayList<Bean>(selected);
	}

	public void clearSelectedItems() {
		// The list is not redrawn here, so boxes already on screen stay checked until the next
		// getView.
		selected.clear();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Bean getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so old listeners are
		// never attached to a reused box.
		View view = View.inflate(activity, R.layout.row_log_file, null);
		final Bean bean = getItem(position);
		TextView nameView = (TextView) view.findViewById(R.id.log_file_name);
		nameView.setText(bean.getStr("NAME"));
		// The name opens the log's text; the check box picks it for upload or delete.
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, LogDetailActivity.class)
						.putExtra(LogDetailActivity.FILE_NAME, bean.getStr("NAME")));
			}
		});
		String time = DateUtils.longToStr(bean.getLong("TIME"), DateUtils.DEFAULT_PATTERN);
		((TextView) view.findViewById(R.id.log_file_info)).setText(time + "  "
				+ TextFormater.getDataSize(bean.getLong("SIZE")));
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.log_file_check);
		// The state is set before the listener is attached, so restoring a checked box does not
		// run the listener.
		checkBox.setChecked(selected.contains(bean));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The contains check stops a Bean from being added twice.
					if (!selected.contains(bean)) {
						selected.add(bean);
					}
				} else {
					selected.remove(bean);
				}
			}
		});
		return view;
	}
}
