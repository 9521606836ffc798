/*
 * Lets the user move one note to a different folder. onCreate loads the note named by the "id"
 * extra and remembers its current folder. It then shows a preview of the note and lists the
 * folders NoteFolderMgr returns for that current folder id. Tapping a row moves the note through
 * NoteMgr and closes the screen. The preview's cover comes from a local file when one can be
 * found, otherwise from a downloaded small thumbnail.
 */
package com.melmeza.cochat.note.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.note.adapter.SelectFolderAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.editor.manager.RichEditorFileMgr;
import com.melmeza.function.note.manager.NoteFolderMgr;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.NoteDate;
import com.melmeza.function.utils.FileUtils;

import java.util.List;

public class MoveSelectFolderActivity extends BaseActivity {
	private MoveSelectFolderActivity activity;
	private Bean noteBean;
	private String folderId;

	public MoveSelectFolderActivity() {
		// Keeps a reference to this activity for the anonymous click listener and the image
		// helpers.
		activity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_select_folder);
		setBarTitle(com.melmeza.base.R.string.select_folder);
		String noteId = getIntent().getStringExtra("id");
		// A note must exist for the given id, because the result is read at once.
		noteBean = NoteMgr.getInstance().getNoteBean(noteId);
		folderId = noteBean.getStr("FOLDER_ID");

		initNoteView();
		initFolderList();
	}

	private void initFolderList() {
		ListView list = (ListView) findViewById(R.id.list);
		// The adapter and the click handler share this list, so position indexes the same rows the
		// user sees.
		final List<Bean> selectFolderList = NoteFolderMgr.getInstance().getSelectFolderList(folderId);
		list.setAdapter(new SelectFolderAdapter(activity, selectFolderList));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selectFolderId = selectFolderList.get(position).getStr("FOLDER_ID");
				NoteMgr.getInstance().moveNote(noteBean, selectFolderId);
				finish();
			}
		});
	}

	private void initNoteView() {
		View noteView = findViewById(R.id.cur_note);
		noteView.setVisibility(View.VISIBLE);
		TextView note_title = (TextView) noteView.findViewById(R.id.note_title);
		TextView note_summary = (TextView) noteView.findViewById(R.id.note_summary);
		TextView note_mtime = (TextView) noteView.findViewById(R.id.note_mtime);
		ImageView iv_note_pic = (ImageView) noteView.findViewById(R.id.iv_note_pic);

		note_title.setText(noteBean.getStr("NOTE_TITLE"));
		note_summary.setText(noteBean.getStr("NOTE_SUMMARY"));
		String time = NoteDate.getShowTime(noteBean.getStr("CLIENT_SMTIME"));
		note_mtime.setText(time);
		String noteId = noteBean.getStr("NOTE_ID");
		if (noteBean.isNotEmpty("NOTE_THUM_IMAGE")) {
			String notePic = noteBean.getStr("NOTE_THUM_IMAGE");
			iv_note_pic.setVisibility(View.VISIBLE);
			// 封面图片
			String filePath = null;
			// Resolves the cover path in order. A path under external storage is used as it is. A
			// server URL is mapped to its local copy through this note's file records.
			if (notePic.contains(Environment.getExternalStorageDirectory().getPath())) {
				filePath = Uri.parse(notePic).getPath();
			} else if (FileUtils.isServerFile(notePic)) {
				RichEditorFileMgr instance = RichEditorFileMgr.getInstance(noteId);
				RichEditorFile fileInfo = instance.getAllInfoByRemoteUrl(notePic);
				if(fileInfo != null && StringUtils.isNotEmpty(fileInfo.localPath)){
					filePath = Uri.parse(fileInfo.localPath).getPath();
				}
			}
			//如果没有本地地址
			if (StringUtils.isEmpty(filePath)) {
				notePic = notePic.replace("@CURRENT_HOST@", ServiceContext.getHttpServer());
				String fileName = EditorFileUtils.getFileName(notePic);
				filePath = ConstantUtil.getFilePath("CC_NOTE_NOTE", noteId, fileName);
			}
			Bitmap bitmap = EditorFileUtils.compressBitmap(activity, filePath);
			// If no bitmap could be decoded from disk and the cover is a server file, a 300-size
			// version is loaded instead. An existing size=800 is rewritten; otherwise ?size=300 is
			// appended, so ".../img.png" becomes ".../img.png?size=300".
			if (bitmap == null && EditorFileUtils.isServerFile(notePic)) {
				if (notePic.contains("size=800")) {
					notePic = notePic.replaceAll("size=800", "size=300");
				} else {
					notePic += "?size=300";
				}
				ImageLoaderService.getInstance().displayImage(notePic, iv_note_pic,
						ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
			} else {
				// Shows the decoded bitmap. When decoding failed and the cover is not a server
				// file, this sets null and leaves the view empty.
				iv_note_pic.setImageBitmap(bitmap);
			}
		} else {
			// A note without a thumbnail hides the image view completely.
			iv_note_pic.setVisibility(View.GONE);
		}
	}

}
