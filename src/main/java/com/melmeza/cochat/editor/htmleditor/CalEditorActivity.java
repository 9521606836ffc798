/*
 * Edits a calendar entry's HTML body in the H5 editor under the CC_OPEN_CAL path. Content comes
 * from the CAL_HTML column of the local calendar row for editorId; with no row the editor starts
 * empty. A draft stored under the '_copy' file name is shown in preference to the entry itself
 * when one exists. The editor reports changed resources through handlerEditorResFile, and
 * handlerEditorBaseBean later packs the final bean together with those lists into the activity
 * result.
 */
package com.melmeza.cochat.editor.htmleditor;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.RichPlaceHolder;

import java.util.List;

/**
 * 日程
 * 
 */
public class CalEditorActivity extends H5EditorActivity implements
		NoteConfigInte{
	private static final String TAG = "NoteEditActivity";
	
	private List<RichPlaceHolder.RichTextModel> deletedResList;
	private List<RichPlaceHolder.RichTextModel> addedResList;

	private CalEditorActivity activity = this;

	@Override
	public String setEditorPath() {
		return "CC_OPEN_CAL";
	}

	@Override
	public void initEditorContent() {
		CalendarDao calendarDao = new CalendarDao();
		Bean bean = calendarDao.find(editorId);
		if (bean != null) {
			String cal_json = bean.getStr("CAL_HTML");
			noteContent = cal_json;
			// Passes the stored HTML to render with the same mode 2 that CalShowActivity uses.
			render(2, noteContent);
		} else {
			super.initEmptyEditor();
		}
	}

	@Override
	public void handleOtherIntent() {
	}

	protected String getFileName() {
		// The suffix keeps the draft apart from the stored entry; setEditorContentPath looks for a
		// file under this name.
		return super.getFileName() + "_copy";
	}

	/* 记录被删除和新增的资源列表 */
	@Override
	protected void handlerEditorResFile(
			List<RichPlaceHolder.RichTextModel> deletedResList,
			List<RichPlaceHolder.RichTextModel> addedResList) {
		// Kept so handlerEditorBaseBean can return them; they stay null if the editor never calls
		// this.
		this.deletedResList = deletedResList;
		this.addedResList = addedResList;
	}

	/**
	 * 设置editor显示文件的路径
	 */
	@Override
	protected String setEditorContentPath() {
		Bean editNoteContentBean = EditorFileUtils.readBean(
				"CC_OPEN_CAL", getFileName());
		// With no draft under the copy name, the content is located by editorId instead.
		if (editNoteContentBean == null) {
			return editorId;
		}
		return getFileName();
	}

	/**
	 * 处理editor最终保存到本地的文件
	 */
	@Override
	public void handlerEditorBaseBean(Bean editorBaseBean) {
		Intent intent = new Intent();
		intent.putExtra("data", editorBaseBean);
		Bean bean = new Bean();
		bean.set("delete", deletedResList);
		bean.set("add", addedResList);
		// The result carries two extras: data holds the editor bean, and shuju holds the deleted
		// and added resource lists.
		intent.putExtra("shuju", bean);

		setResult(RESULT_OK, intent);
	}

	public String setEditorTitle() {
		return getIntent().getStringExtra("TITLE");
	}

	@Override
	public void onBackPressed() {
		if (isEmpty()) {
			// 编辑状态下无数据立即返回，退出编辑
			finish();
		} else {
			// finish runs on the UI thread only after the save succeeds; on error the screen stays
			// open.
			saveEdit(new ShortConnHandler() {
				@Override
				public void onSuccess(OutBean outBean) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}

				@Override
				public void onError(OutBean outBean) {

				}
			});
		}

	}

}
