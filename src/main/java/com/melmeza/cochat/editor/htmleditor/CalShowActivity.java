/*
 * Shows a calendar entry read-only: the HTML body in the H5 editor view and the structured fields
 * in a CalShowFragment, with a bottom menu for update, delete, save or forward. initEditorContent
 * finds the entry in the DATA extra, then in the local calendar table, then, for CAL_MESSAGE
 * launches only, on the server. Each successful path ends in renderData, which renders the HTML
 * and then builds the fragment and the title bar. calBean is the state the menu, the title and the
 * forward receiver all read. Forward opens a picker, and a broadcast back delivers the chosen ids
 * that the entry is sent to.
 */
package com.melmeza.cochat.editor.htmleditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.calendar.AlarmHelper;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.calendar.activity.CalendarSaveMyActivity;
import com.melmeza.cochat.calendar.fragment.CalShowFragment;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalShowActivity extends EditorShowActivity implements
		NoteConfigInte {

	private CalShowFragment showFragment;

	private CommonBottomMenuDialog popup;

	/**
	 * Read from the launch extras; the value "1" shows the menu button in the bar.
	 */
	private String MY_CALENDAR_TAG;

	/**
	 * The value "1" marks an entry received as a message, which is offered for saving instead of
	 * update and delete.
	 */
	private String CALENDAR_MSG;
	private ArrayList<String> ids = new ArrayList<>();
	private ArrayList<String> names = new ArrayList<>();
	/**
	 * The entry on screen; it is set in initEditorContent before renderData runs and is read later
	 * by the menu, the receiver and subclasses.
	 */
	protected Bean calBean;

	@Override
	public String setEditorPath() {
		return "CC_OPEN_CAL";
	}

	@Override
	public void handleOtherIntent() {

	}

	@Override
	public void handlerEditorBaseBean(Bean editorBaseBean) {

	}

	public String setEditorTitle() {
		return getIntent().getStringExtra("TITLE");
	}
	/**
	 * Gives the window the first chance to handle a touch and falls back to onTouchEvent, the same
	 * order the platform Activity uses.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			onUserInteraction();
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Uses the same '_copy' suffix as CalEditorActivity's draft name, so an editor draft is shown
	 * here when one exists.
	 */
	protected String getFileName() {
		return super.getFileName() + "_copy";
	}

	/**
	 * 设置editor显示文件的路径
	 */
	@Override
	protected String setEditorContentPath() {
		Bean editNoteContentBean = EditorFileUtils.readBean(
				"CC_OPEN_CAL", getFileName());
		if (editNoteContentBean == null) {
			return editorId;
		}
		return getFileName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Repeats the read-only setting that EditorShowActivity applies in its own onCreate.
		h5EditorHelper.setEditable(false);
	}

	protected void renderFrament() {
		showFragment = new CalShowFragment();
		// Must follow the fragment's creation because it hands calBean to the new fragment.
		receiveData();
		ViewGroup fragment_container = (ViewGroup) findViewById(R.id.fragment_container);
		// Empties the container before the fragment is added into it.
		fragment_container.removeAllViews();
		try {
			Bean data = this.calBean;
		} catch (Exception e) {
			e.printStackTrace();
		}
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_container, showFragment)
				.show(showFragment).commit();

		ImageView right_image = (ImageView) findViewById(R.id.right_image);
		// Only the owner's view ("1") gets the menu button; any other value hides it, so no menu
		// is reachable.
		if ("1".equals(MY_CALENDAR_TAG)) {
			right_image.setVisibility(View.VISIBLE);
			setBarRightDrawable(getResources().getDrawable(R.drawable.barbuttonicon_mo),new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doSomeThing();
				}
			});
		}else{
			right_image.setVisibility(View.GONE);
		}
		// An entry filled in on someone's behalf shows that user's name in the title.
		String user_name = calBean.getStr("AGENT_USER__NAME");
		if(StringUtils.isNotEmpty(user_name)){
			setBarTitle("日程("+user_name+"代填)");
		}

		// Listens for the forward picker's result; the receiver below sends calBean to the chosen
		// ids.
		registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK",receiver);
	}

	private void receiveData() {
		Intent intent = getIntent();
		showFragment.setData(calBean);
		MY_CALENDAR_TAG = intent.getStringExtra("MY_CALENDAR_TAG");
		CALENDAR_MSG = intent.getStringExtra("CALENDAR_MSG");

	}

	protected void onResume() {
		super.onResume();
		setUnEnabled();
		findViewById(R.id.rl).setVisibility(View.GONE);
		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
	}

	private void setUnEnabled() {
	}

	protected void doSomeThing() {

		List<CommonMenuItem> menuList = new ArrayList<>();
		// Example: CALENDAR_MSG "1" gives Save and Forward; any other value, including null, gives
		// Update, Delete and Forward.
		if (StringUtils.isNotEmpty(CALENDAR_MSG) && CALENDAR_MSG.equals("1")) {
			menuList.add(CommonMenuItem.create("save_to_local", getString(com.melmeza.base.R.string.save)));
		} else {
			menuList.add(CommonMenuItem.create("update", getString(com.melmeza.base.R.string.update)));
			menuList.add(CommonMenuItem.create("delete", getString(com.melmeza.base.R.string.cal_delete)));

		}

		menuList.add(CommonMenuItem.create("Forward", getString(com.melmeza.base.R.string.sendto_friends)));

		popup = new CommonBottomMenuDialog(this, menuList, null);
		popup.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				CommonMenuItem item = (CommonMenuItem)view.getTag();

				switch (item.getCode()) {
					case "update":// 修改
						// Prefers the stored row and falls back to calBean when the entry is only
						// in memory, for example when it was loaded from DATA or from the server.
						Bean cal = new CalendarDao().find(editorId);
						Intent intent = new Intent(CalShowActivity.this, CalendarCreateActivity.class);
						intent.putExtra("calendar", cal != null ? cal.toString()
								: calBean.toString());
						startActivityForResult(intent, 0);
						break;
					case "delete":// 删除
						cal = new CalendarDao().find(editorId);
						// Only a locally stored entry is deleted; otherwise the tap just closes
						// the menu.
						if (cal != null) {

							// The alarm is cancelled before the server request, so it is gone even
							// if the delete then fails.
							AlarmHelper.cancelAlarm(CalShowActivity.this, cal);

							CalendarManager.delete(cal, new ShortConnHandler() {

								@Override
								public void onSuccess(OutBean outBean) {
									// The local row is removed only after the server confirms, and
									// the screen then closes.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new CalendarDao().delete(editorId);
											finish();
										}
									});
								}

								@Override
								public void onError(OutBean outBean) {
									EMLog.e("ERROR,", outBean.getRealErrorMsg());
								}
							});
						}
						break;
					case "save_to_local":
						Intent intent1 = new Intent(CalShowActivity.this, CalendarSaveMyActivity.class);
						intent1.putExtra("cal_save_my", calBean.toString());
						startActivity(intent1);
						break;
					case "Forward":
						Intent intent2 = new Intent(CalShowActivity.this, ForwardActivity.class);
						// The picker's choice comes back as the broadcast handled by receiver.
						intent2.putExtra("dialogInitText", "[日程]" + calBean.getStr("CAL_TITLE"));
						startActivity(intent2);
						break;
					case "Mail":
						ToastUtils.shortMsg("建设中");
						break;
				}
				popup.dismiss();
			}
		});


	}

	@Override
	public void initEditorContent() {
		// Sources are tried in order: the DATA extra, the local table, then the server.
		Serializable data_str = getIntent().getSerializableExtra("DATA");
		if (data_str != null) {
			calBean = new Bean((HashMap) data_str);
			if (calBean != null) {
				renderData();
				return;
			}
		}

		CalendarDao calendarDao = new CalendarDao();
		calBean = calendarDao.find(editorId);

		Intent intent = getIntent();
		// With no local row, only a launch whose TYPE is CAL_MESSAGE fetches the entry; any other
		// launch leaves calBean null and nothing is rendered.
		if (calBean == null){//本地找不到calBean,去网络拿calBean

			String type = intent.getStringExtra("TYPE");
			if (type != null && type.equals("CAL_MESSAGE")) {
				CalendarManager.getCal(editorId,
						new ShortConnHandler() {
							@Override
							public void onSuccess(OutBean outBean) {
								calBean = (Bean) outBean;
								// The reply can arrive after the user has left the screen, and
								// rendering is skipped in that case.
								if (! isFinishing() &&  ! isDestroyed()){

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											renderData();
											setUnEnabled();
											// Creator and time are known only now, so the header
											// is filled from the fetched entry's fields.
											initEditorAboutInfo(calBean.getStr("S_USER"),calBean.getStr("S_MTIME"));

										}
									});

								}

							}

							@Override
							public void onError(OutBean outBean) {

							}
						});
			}

		}else {
			renderData();
		}
	}

	/**
	 * If CAL_HTML is absent, noteContent keeps its earlier value and that is what is rendered.
	 */
	protected void renderData() {
		// 处理数据
		String cal_json = calBean.getStr("CAL_HTML");

		if (cal_json != null) {
			noteContent = cal_json;
		}
		render(2, noteContent);
		renderFrament();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// User ids take precedence; group ids are used only when no user list was sent.
			ArrayList<String> ids = intent.getStringArrayListExtra(ForwardActivity.userIds);
			ArrayList<String> gids = intent.getStringArrayListExtra(ForwardActivity.groupIds);

			if (ids != null){
				TransMessManager.sendCalData(ids,calBean);
			} else if(gids !=null) {
				TransMessManager.sendCalData(gids,calBean);

			}


		}
	};

	/**
	 * Builds a share-card string from a note bean: the thumbnail URL as media, a view link built
	 * from NOTE_ID, the title, the summary and the image URLs. Returns null for null input.
	 */
	private String getJson(Bean result) {
		if(result == null){
			return null;
		}
			String media = null;
			ArrayList<String> imgList = new ArrayList<>();
			String tuadd = result.getStr("NOTE_THUM_IMAGE");
			if(!tuadd.equals("")){
				media = FileUtils.transHttpUrl(tuadd);
			}
			String noteUrl = "openserv://open/news/viewNote.jsp?ID="+result.get("NOTE_ID");

			Bean Bean = JsonUtils.toBean(result.getStr("NOTE_CONTENT"));

			ArrayList<Bean> List = (ArrayList<Bean>) Bean
					.get("parags");

			// Collects pic paragraphs whose index is not empty; e.g. parags
			// [{type:pic,index:a.jpg},{type:text,index:t}] yields one imageList entry, the
			// converted URL of a.jpg.
			for (int I = 0; I < List.size(); I++) {
				if (!List.get(I).getStr("index")
						.equals("")) {
					if (List.get(I)
							.getStr("type").equals("pic")) {
						imgList.add(FileUtils
								.transHttpUrl(List
										.get(I).getStr("index")));
					}
				}
			}

			Bean bean = new Bean().set("media", media)
					.set("NOTE_ID", result.get("NOTE_ID"))
					.set("title", result.get("NOTE_TITLE"))
					.set("summary", result.getStr("NOTE_SUMMARY"))
					.set("imageList", imgList)
					.set("link", noteUrl);

			return String.valueOf(bean);

	}

}
