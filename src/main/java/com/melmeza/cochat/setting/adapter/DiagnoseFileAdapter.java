/*
 * Lists diagnostic files, each row showing a bean's NAME with a checkbox, and keeps the checked
 * beans in a selection list that getSelect returns. Each time a row is drawn, its checkbox state
 * is rebuilt from that list.
 */
package com.melmeza.cochat.setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 诊断日志文件适配器
 */
public class DiagnoseFileAdapter extends ArrayAdapter {

	/**
	 * Selected beans, matched by Bean equality; the toggle below keeps each bean in the list at
	 * most once.
	 */
	List<Bean> list = new ArrayList<>();

	public DiagnoseFileAdapter(Context context, int resource, List<Bean> objects) {
		super(context, resource, objects);
	}

	public List<Bean> getSelect() {
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(getContext(), R.layout.row_diagnose_file, null);
		TextView file_name = (TextView) view.findViewById(R.id.file_name);
		final Bean bean = (Bean) getItem(position);
		file_name.setText(bean.getStr("NAME"));
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		// Set before the listener is attached, so restoring the state does not itself toggle the
		// selection.
		checkBox.setChecked(list.contains(bean));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggles membership rather than reading isChecked, so each change of the box
				// flips the bean in or out.
				if (list.contains(bean)) {
					list.remove(bean);
				} else {
					list.add(bean);
				}
			}
		});
		return view;
	}
}
