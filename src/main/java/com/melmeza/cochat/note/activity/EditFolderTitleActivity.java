/*
 * A screen for naming a folder. If a serialized map arrives under "data", it edits that folder;
 * otherwise it starts a new folder with a fresh UUID and timestamps. On save it returns the folder
 * bean as a string, plus the entered title under FOLDER_TITLE, with result code 21.
 */
package com.melmeza.cochat.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.note.util.NoteDate;

import java.io.Serializable;
import java.util.HashMap;

public class EditFolderTitleActivity extends BaseActivity{
	
	public static final String FOLDER_TITLE = "FOLDER_TITLE";
	
	public static final int RESULT_CODE = 21;
	
	private EditText editText;
	
	private Bean folderBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editfoldertitle);
		editText = (EditText)findViewById(R.id.edit_title);
		String title = null;
		// Whether "data" is present picks edit mode over create mode. Its value must be a HashMap
		// because of the cast.
		Serializable data = getIntent().getSerializableExtra("data");
		if(data != null){
			title = getString(com.melmeza.base.R.string.edit_folder);
			folderBean = new Bean((HashMap<String, Object>)data);
			String srcFolderTitle = folderBean.getStr("FOLDER_NAME");
			editText.setText(srcFolderTitle);
			// Puts the cursor at the end of the existing name.
			editText.setSelection(srcFolderTitle.length());
		}else{
			title = getString(com.melmeza.base.R.string.new_folder);
			String folderId = Lang.getUUID();
			String createTime = NoteDate.getCurrentTime();
			// A new folder gets the same creation time for both S_ATIME and S_MTIME.
			folderBean = new Bean().set("FOLDER_ID", folderId)
				.set("S_ATIME", createTime)
				.set("S_MTIME", createTime);
		}
		setBarTitle(title);
		setBarRightText(getString(com.melmeza.base.R.string.save), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable folderTitle = editText.getText();
				// An empty or whitespace-only name shows a toast and keeps the screen open.
				if(folderTitle.toString().trim().isEmpty()){
					ToastUtils.shortMsg("文件夹名不能为空");
				}else{
					// The Editable itself is stored and also sent as a CharSequence extra, without
					// first being turned into a String.
					folderBean.set("FOLDER_NAME", folderTitle);
					Intent i = new Intent();
					i.putExtra("data",folderBean.toString());
					i.putExtra(FOLDER_TITLE, folderTitle);
					setResult(RESULT_CODE,i);
					finish();
				}
			}
		});
	}
}
