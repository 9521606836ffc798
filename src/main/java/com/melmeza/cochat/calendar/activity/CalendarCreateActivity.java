/*
 * Screen for creating a new calendar entry, or editing one passed as a JSON string in the
 * "calendar" extra. onCreate builds the views and listeners. It then either fills them from the
 * stored record or starts with a one-hour slot at the current time, and finally shows the chosen
 * people. Child screens write their results into shared fields: the time dialog through a
 * broadcast, and the editor, people, reminder, type and place pickers through results. The shared
 * fields are mStartTime, mEndTime, ids, namesList, curLocation and the pic tag. The save button
 * builds a Bean in save or upload for CalendarManager.uploadCalendar, and a SAVECALCOMPLETED
 * broadcast drives handler h to promote editor files and open the calendar list.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.CalendarListEventbusEvent;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.CalendarUtil;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.calendar.AlarmHelper;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.gaodemap.activity.ChoosePositionNoMapViewActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ChooseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.user.activity.RemindChooseActivity;
import com.melmeza.cochat.webview.plugin.DateTimeDialogPlugin;
import com.melmeza.cochat.widget.UserInfoShowListView;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.editor.manager.RichEditorFileMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.gaodemap.Location;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.RichPlaceHolder;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds all edit state in fields shared by listeners and result callbacks; save and upload read
 * the views' current state (visibility, texts, tags) rather than a separate model.
 */
public class CalendarCreateActivity extends BaseActivity {
	/** 位置选择的requestCode */
	private static final int REQUEST_CODE_MAP = 100;
	/**
	 * iv_is_true being VISIBLE is what save and upload write as IS_IMPORTANT "1"; any other
	 * visibility writes "2".
	 */
	protected ImageView iv_is_true;
	private ImageView iv_is_false;
	protected ImageView is_tell_yes;
	private RelativeLayout calendar_content;
	private RelativeLayout start_time, remind_layout, end_time;
	private ImageView open_all_day, close_all_day, is_tell_no;
	/**
	 * title is the header text; enableSaveIfModifying compares it with the modify_calendar string
	 * to detect edit mode.
	 */
	protected TextView title, biaoti, neirong;
	private Drawable white, red;
	protected ImageView pic;
	/**
	 * Created in onCreate before initView, so no listener or initData step may format a time
	 * earlier; the same pattern is used for display, the dialog's initDate and the saved
	 * CAL_START_TIME/CAL_END_TIME.
	 */
	protected SimpleDateFormat fullFormat;
	/**
	 * Current range of the entry; when the start changes through dateReceiver, mEndTime is shifted
	 * by the same amount so the length of the event is kept.
	 */
	protected Date mStartTime, mEndTime;
	protected UserInfoShowListView hlv_relevant_person;
	protected UserLoginInfo currUser;
	private UserInfoShowListView.SimpleUser currSimpleUser;
	/**
	 * Filled from the editor's "shuju" result: added resources are deleted when the edit is
	 * discarded, deleted ones are removed from disk only after a save completes with isChange set.
	 */
	private List<RichPlaceHolder.RichTextModel> addedResList;
	private List<RichPlaceHolder.RichTextModel> deletedResList;
	protected TextView start_time_text, end_time_text, remind_text;
	/**
	 * ids and namesList are paired by insertion order; showPerson zips them, so they must stay the
	 * same length and order.
	 */
	protected LinkedHashSet<String> ids = new LinkedHashSet<String>();
	protected LinkedHashSet<String> namesList = new LinkedHashSet<String>();

	protected Button rightContent;
	private LinearLayout Relevant_personnel;
	/**
	 * Request code for the type chooser opened from re_calendartype.
	 */
	private final int CHOOSETYPE = 109;
	private SimpleDateFormat hmFormat;
	private SimpleDateFormat ymdFormat;
	protected TextView tv_caltype;
	private String priority_text = "";
	private RelativeLayout re_calendartype;//类型选择控件

	/**
	 * "1" means all-day and "2" timed; setTime, the all-day switch and the saved FULL_DAY field
	 * all read this value.
	 */
	protected String FULL_DAY = "2"; // 全天标志
	/**
	 * Set once the editor returns content; it makes onBackPressed ask before leaving and makes
	 * handler h promote the autosaved file after saving.
	 */
	private boolean isChange = false; // 是否编辑过
	/**
	 * Record id: CAL_ID of the stored record when editing, otherwise built in initData; it also
	 * names the editor's files under CC_OPEN_CAL.
	 */
	protected String calid = "";
	private View rl_location;//地址控件
	/**
	 * A non-empty value selects upload (existing record) over save (new record) in createSave.
	 */
	protected String mapStr;//日程数据（修改时传入）
	/**
	 * editorBaseBean stays null until the editor returns; upload then falls back to dataBean1's
	 * stored content, and save sends no editor content.
	 */
	protected Bean editorBaseBean,dataBean1;//编辑器内容、原日程数据
	private HashMap mapmap;
	Bean dataBean;
	/**
	 * CON_TAG is raised by a typed title or by edits in modify mode; SUM_TAG starts true and is
	 * only ever set true again, so CON_TAG alone decides the button state in judgeTag.
	 */
	private boolean CON_TAG = false;
	private boolean SUM_TAG = true;
	public static final int choose = 124; // 请求码
	/**
	 * Set by the first completion message so that a repeated SAVECALCOMPLETED broadcast does not
	 * run file promotion and navigation twice; nothing clears it.
	 */
	private boolean lock = false;//保存点击控制器
	protected boolean mIsAddMe = true;


	/**
	 * Order matters: initView registers the date receiver and seeds ids/namesList with the current
	 * user, initData may replace those sets from the stored record, and showPerson then rebuilds
	 * the visible list from them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.melmeza.echat.R.layout.activity_calendar_details);
		fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hmFormat = new SimpleDateFormat("HH:mm");
		ymdFormat = new SimpleDateFormat("yyyy-MM-dd");

		initView();
		initData();
		showPerson();
	}

	/**
	 * The biaoti watcher is attached here, before initData, so filling's setText on a record with
	 * a title already raises CON_TAG.
	 */
	private void initView() {

		biaoti = (TextView) findViewById(com.melmeza.echat.R.id.note_title);
		neirong = (TextView) findViewById(com.melmeza.echat.R.id.note_summary);
		pic = (ImageView) findViewById(com.melmeza.echat.R.id.iv_note_pic);
		rightContent = (Button) findViewById(com.melmeza.echat.R.id.right_content);
		// currUser is used by addPersonInfo and by initData to build a new calid, so login info
		// must exist when the screen opens.
		currUser = EMSessionManager.getLoginInfo();
		 currSimpleUser = new UserInfoShowListView.SimpleUser();
		currSimpleUser.id = currUser.getCode();
		currSimpleUser.name = currUser.getName();
		title = (TextView) findViewById(com.melmeza.R.id.title);
		white = getResources().getDrawable(com.melmeza.echat.R.color.white);
		red = getResources().getDrawable(com.melmeza.echat.R.color.btn_logout_pressed);
		open_all_day = (ImageView) findViewById(com.melmeza.echat.R.id.open_all_day);
		close_all_day = (ImageView) findViewById(com.melmeza.echat.R.id.close_all_day);
		open_all_day.setOnClickListener(clickListener);
		close_all_day.setOnClickListener(clickListener);

		is_tell_yes = (ImageView) findViewById(com.melmeza.echat.R.id.open_tell);
		is_tell_no = (ImageView) findViewById(com.melmeza.echat.R.id.close_tell);
		is_tell_yes.setOnClickListener(clickListener2);
		is_tell_no.setOnClickListener(clickListener2);

		iv_is_true = (ImageView) findViewById(com.melmeza.echat.R.id.iv_is_true);
		iv_is_false = (ImageView) findViewById(com.melmeza.echat.R.id.iv_is_false);
		iv_is_true.setOnClickListener(clickListener3);
		iv_is_false.setOnClickListener(clickListener3);

		start_time = (RelativeLayout) findViewById(com.melmeza.echat.R.id.start_time_layout);
		start_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bean bean = new Bean();
				// The start text is 10 characters only when setTime showed a bare date for an
				// all-day entry; the 16-character date-and-time form selects DATETIMEHM.
				if (start_time_text.getText().toString().length() == "yyyy-MM-dd".length()) {
					bean.put("dateMode", "DATE");
				} else {
					bean.put("dateMode", "DATETIMEHM");
				}
				bean.put("initDate", fullFormat.format(mStartTime));
				// dateReceiver reads a whattime extra of "start" or "end" to decide which bound to
				// change.
				bean.put("whattime", "start");
				DateTimeDialogPlugin.instance().showTimeDialog(CalendarCreateActivity.this, bean, null);
			}
		});
		end_time = (RelativeLayout) findViewById(com.melmeza.echat.R.id.end_time);
		end_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bean bean = new Bean();
				// For a timed entry the end text is either HH:mm (5 characters, same day) or the
				// full form, so only the all-day date form opens the dialog in DATE mode.
				if (end_time_text.getText().toString().length() == "yyyy-MM-dd".length()) {
					bean.put("dateMode", "DATE");
				} else {
					bean.put("dateMode", "DATETIMEHM");
				}
				bean.put("initDate", fullFormat.format(mEndTime));
				bean.put("whattime", "end");
				// When the end is not after the start, the dialog opens at the start time instead
				// of the end.
				if (!mStartTime.before(mEndTime)){
					bean.put("initDate", fullFormat.format(mStartTime));
				}
                // The start is also passed as minDate, the lower bound given to the dialog.
                bean.put("minDate",fullFormat.format(mStartTime));
				DateTimeDialogPlugin.instance().showTimeDialog(CalendarCreateActivity.this, bean, null);
			}
		});

		start_time_text = (TextView) findViewById(com.melmeza.echat.R.id.start_time_text);
		end_time_text = (TextView) findViewById(com.melmeza.echat.R.id.end_time_text);
		//广播接收（时间控件）
		registerReceiver(DateTimeDialogPlugin.action, dateReceiver);

		// Tapping opens RemindChooseActivity through listener lll.
		remind_layout = (RelativeLayout) findViewById(com.melmeza.echat.R.id.remind_layout);
		remind_layout.setOnClickListener(lll);

		calendar_content = (RelativeLayout) findViewById(com.melmeza.echat.R.id.calendar_content);
		// Opens the editor with the newest content: parags returned by the editor if any, else the
		// stored CAL_HTML of the record being edited, else null for a new entry.
		calendar_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title="填写日程内容";
				String path = null;
				if (editorBaseBean != null && !editorBaseBean.isEmpty()) {
						path = editorBaseBean.getStr("parags");
				} else if (dataBean1!=null) {
					path = dataBean1.getStr("CAL_HTML");
				}
				OpenCalHelper.startCalEditorActivity(CalendarCreateActivity.this,calid,path,title);
			}
		});
		/**相关人员*/
		Relevant_personnel = (LinearLayout) findViewById(com.melmeza.echat.R.id.Relevant_personnel);
		// Adds the current user to ids and namesList before initData can replace them with the
		// stored participants.
		addPersonInfo();
		Relevant_personnel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent aintent = new Intent(CalendarCreateActivity.this, UserSelectorActivity.class);
				aintent.putExtra("DISPLAY_TYPE", 1);
				aintent.putExtra("title", "选择相关人员");
				aintent.putExtra("isShowNewOrg", true);
				// The current selection is passed comma-joined so the picker can preselect it; the
				// answer comes back under request code 12.
				aintent.putExtra("selectIds", Lang.listJoin(new ArrayList<String>(ids), ","));
				EMLog.i("ids", "" + ids.toString());
				aintent.putExtra("invite",2);
				startActivityForResult(aintent, 12);
			}
		});
		hlv_relevant_person = (UserInfoShowListView) findViewById(com.melmeza.echat.R.id.hlv_relevant_person);
		UserInfoShowListView.SimpleUser simpleUser = new UserInfoShowListView.SimpleUser();
		simpleUser.id = currUser.getCode();
		simpleUser.name = currUser.getName();
		// The list starts with the current user only; showPerson rebuilds it from ids/namesList
		// after initData.
		personData.add(simpleUser);
		hlv_relevant_person.setData(personData);

		hlv_relevant_person.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i indexes personData, the list that showPerson refills for this view.
				Intent intent = new Intent(CalendarCreateActivity.this, UserDetailActivity.class)
						.putExtra("userId", personData.get(i).id);
				startActivity(intent);
			}
		});
		/**
		 * 日程类型选择
		 */
		tv_caltype = (TextView) findViewById(com.melmeza.echat.R.id.tv_caltype);
		re_calendartype = (RelativeLayout) findViewById(com.melmeza.echat.R.id.re_calendartype);
		re_calendartype.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarCreateActivity.this, ChooseActivity.class);
				intent.putExtra("title", getString(R.string.calendar_type));
				intent.putExtra("selected", tv_caltype.getText().toString());
				// Only two types are offered; save and upload write CAL_TYPE 1 for the work string
				// and 2 for anything else.
				intent.putExtra("data", new String[] { getString(R.string.calendar_for_work), getString(R.string.calendar_for_myself) });
				startActivityForResult(intent, CHOOSETYPE);
			}
		});
		//地址选择
		rl_location = findViewById(com.melmeza.echat.R.id.rl_localtion);
		tv_address = (TextView) findViewById(com.melmeza.echat.R.id.tv_address);
		// The chosen place comes back under REQUEST_CODE_MAP as a Location in position_data.
		rl_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarCreateActivity.this,
						ChoosePositionNoMapViewActivity.class);
				String address = "";
				if (!TextUtils.isEmpty(tv_address.getText())) {
					address = tv_address.getText().toString();
				} else {
					address = tv_address.getText().toString();
				}
				intent.putExtra("position_des", address);
				startActivityForResult(intent, REQUEST_CODE_MAP);
			}
		});

		remind_text = (TextView) findViewById(com.melmeza.echat.R.id.remind_text);

		// 给标题添加文本输入监听
		biaoti.addTextChangedListener(biaotiWatcher);
		rightContent.setOnClickListener(createSave);

		// CON_TAG is still false here, so a new entry starts with the save button disabled until a
		// title is typed.
		judgeTag();
	}

	/**
	 * Adds matching entries to both sets so showPerson can pair them; subclasses may override it.
	 */
	protected void addPersonInfo(){
		ids.add(currUser.getCode());
		namesList.add(currUser.getName());
	}

	/**
	 * Builds a default one-hour slot at the current clock time on the selectTime day or today.
	 * selectTime must be yyyy-MM-dd, since it is joined with HH:mm and parsed as yyyy-MM-dd HH:mm.
	 * At 14:25 the slot is 14:25 to 15:25; at 23:30 the added hour rolls the end to 00:30 of the
	 * next day.
	 */
	private void initStartTime(){
		String selectDay = getIntent().getStringExtra("selectTime");
		Date curDate = new Date(System.currentTimeMillis());

		if(selectDay == null){
			selectDay = ymdFormat.format(curDate);
		}

		String time = hmFormat.format(curDate);
		mStartTime = DateUtils.StringToDate(selectDay + " " + time, "yyyy-MM-dd HH:mm");

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(mStartTime);
		calendar.add(Calendar.HOUR_OF_DAY,1);

		Date endDate = calendar.getTime();
		mEndTime = endDate;
	}

	/**
	 * A non-empty "calendar" extra means editing: the record is parsed into dataBean1 and its
	 * CAL_ID is kept. Otherwise a default slot and a fresh id are built.
	 */
	protected void initData() {
		mapStr = getIntent().getStringExtra("calendar");
		if (StringUtils.isNotEmpty(mapStr)) {
			dataBean1 = JsonUtils.toBean(mapStr);
			calid  = dataBean1.getStr("CAL_ID");
			filling(dataBean1);
			title.setText(getResources().getString(R.string.modify_calendar));
		} else {
			initStartTime();
			setTime();
			String haomiao = "" + System.currentTimeMillis();

			title.setText(getResources().getString(R.string.create_calendar));
			// E.g. user code U1 and a millisecond count of 123 give CAL_U1_123.
			calid = "CAL_" + currUser.getCode() + "_" + haomiao;
		}
	}

	/**
	 * Zips ids and namesList into SimpleUsers. Both are sets, so a repeated name collapses into
	 * one entry; when the sizes then differ nothing is added and the list shows empty.
	 */
	private void showPerson(){
		personData.clear();

		if(ids.size() == namesList.size()){
			Iterator<String> iterator = ids.iterator();
			Iterator<String> iterator2 = namesList.iterator();

			// The non-short-circuit & evaluates both hasNext calls; with equal sizes both
			// iterators run out together.
			while (iterator.hasNext() & iterator2.hasNext()) {
				UserInfoShowListView.SimpleUser simpleUser = new UserInfoShowListView.SimpleUser();
				String id = iterator.next();
				String name = iterator2.next();

				simpleUser.id = id;
				simpleUser.name = name;
				personData.add(simpleUser);
			}
		}

		hlv_relevant_person.notifyDataSetChanged();
	}

	/**
	 * Handed to hlv_relevant_person in initView; showPerson clears and refills this same list and
	 * then calls notifyDataSetChanged on the view.
	 */
	protected List<UserInfoShowListView.SimpleUser> personData = new ArrayList<>();

	// 创建日历保存事件
	private View.OnClickListener createSave = new View.OnClickListener() {
		// Save action, also used as the confirm action of the discard dialog. A blank title stops
		// here. After the request starts, an alarm is set only when the reminder lead is positive
		// and the reminder moment has not passed.
		@Override
		public void onClick(View v) {
			if (biaoti.getText().toString().trim().equals("")) {
				showShortMsg(getString(R.string.calendar_title_not_empty));
			} else {
				if (StringUtils.isNotEmpty(mapStr)) {
					upload();
					// E.g. start 09:00 with a 15-minute reminder gives 08:45; if it is already
					// 08:50 the difference is negative and no alarm is set.
					long  remindTimeLong = getRemindTimeLong();
					//提醒时间未过且设置了提醒时，设置闹钟
					if (remindTimeLong-System.currentTimeMillis()>=0&&CalendarManager.getRemindTimeLong(CalendarCreateActivity.this, remind_text.getText().toString())>0){
						AlarmHelper.setAlarmTime(CalendarCreateActivity.this,remindTimeLong,dataBean);
					}

				} else {
					save();
					long  remindTimeLong = getRemindTimeLong();
					if (remindTimeLong-System.currentTimeMillis()>=0&&CalendarManager.getRemindTimeLong(CalendarCreateActivity.this, remind_text.getText().toString())>0){
						AlarmHelper.setAlarmTime(CalendarCreateActivity.this,remindTimeLong,dataBean);
					}
				}
			}
		}
	};

	/** 广播 保存完成返回列表 **/
	public final static String SAVECALCOMPLETED = "SAVECALCOMPLETED";
	/**
	 * Turns the completion broadcast into message 1 on h, which finishes the save flow on this
	 * screen.
	 */
	protected BroadcastReceiver saveCalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(SAVECALCOMPLETED)) {
				h.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Registered again on each resume; onDestroy unregisters it when saveMyTag is true.
	 */
	@Override
	protected void onResume() {
		super.onResume();
			registerReceiver(SAVECALCOMPLETED, saveCalReceiver);
	}

	/**
	 * Lets subclasses keep saveCalReceiver registered by skipping the unregister in onDestroy.
	 */
	protected boolean saveMyTag = true;

	/**
	 * Any exception from unregistering is caught and ignored.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (saveMyTag) {
				unregisterReceiver(saveCalReceiver);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Message 0 shows the saving dialog, message 1 completes a successful save, and message 2
	 * shows msg.obj as an error.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				showLoadingDlg(getString(R.string.saving));
			}
			if (msg.what == 1) {
				// Only the first completion is handled; later ones return at once.
				if (lock) {
					return;
				}
				lock = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelLoadingDlg();
						showShortMsg(getString(R.string.save_success));
						// Only after editor changes: the stored JSON for calid is deleted first,
						// then the autosaved copy (calid_copy) is copied onto calid's path and
						// removed. A failed copy is logged and the copy is still deleted. Finally
						// the resources the editor reported as deleted are removed.
						if (isChange) { // 编辑后才删除
							// 删除原生编辑文件
							EditorFileUtils.deleteJsonFile("CC_OPEN_CAL", calid);
							try {
								// 保存自动保存的文件成正式文件
								FileUtils.copyFile(new File(ConstantUtil.getJsonPath("CC_OPEN_CAL", getFileName())),
										new File(ConstantUtil.getJsonPath("CC_OPEN_CAL", calid)));
							} catch (IOException e) {
								e.printStackTrace();
							}
							EditorFileUtils.deleteJsonFile("CC_OPEN_CAL", getFileName());
							if (deletedResList != null) {
								EditorFileUtils.deleteResFile("CC_OPEN_CAL", calid, deletedResList);
							}
						}

						// Listeners of CalendarListEventbusEvent get a refresh signal; the bean it
						// carries is empty.
						sendEventbusToRefrsh();

						// Reports RESULT_OK to the caller and opens CalendarIndexActivity.
						setResult(RESULT_OK);
						Intent intent = new Intent(CalendarCreateActivity.this, CalendarIndexActivity.class);
						startActivity(intent);
					}
				});
			}
			// msg.obj must be non-null, as its text is shown as the message.
			if (msg.what == 2) {
				cancelLoadingDlg();
				showShortMsg("" + msg.obj.toString());
			}
		}
	};

	/**
	 * 创建、修改内容标题输入监听
	 */
	private TextWatcher biaotiWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// CON_TAG is only raised here; clearing the title leaves it set, and createSave's
			// blank-title check covers that case.
			if (!TextUtils.isEmpty(s)) {
				CON_TAG = true;
			}
			judgeTag();
		}
	};

	/**
	 * Posts a CalendarListEventbusEvent holding an empty Bean on the default EventBus.
	 */
	private void sendEventbusToRefrsh() {
		Bean bean = new Bean();
		CalendarListEventbusEvent eventbean = new CalendarListEventbusEvent();
		eventbean.setBean(bean);
		EventBus.getDefault().post(eventbean);
	}

	/**
	 * Fills every control from a stored record. The record is expected to carry CAL_LOCATION,
	 * CAL_REMIND, NOTICE_FLAG, DONE_USERS, DONE_USERS_NAME, FULL_DAY, CAL_START_TIME,
	 * CAL_END_TIME, CAL_TYPE and IS_IMPORTANT, since their strings are used directly.
	 */
	protected void filling(Bean bean) {
		biaoti.setText(bean.getStr("CAL_TITLE"));
		neirong.setText(bean.getStr("CAL_CONTENT"));

		// The photo is first read as a local file under CC_OPEN_CAL for the record's CAL_ID. Only
		// when that gives no bitmap and the value is a server file is it loaded from the server
		// with size=300; otherwise the bitmap, possibly null, is set directly.
		if (bean.isNotEmpty("CAL_PHOTO")) {//显示图片
			String calPic = bean.getStr("CAL_PHOTO");
			String fileName = EditorFileUtils.getFileName(calPic);
			String filePath = ConstantUtil.getFilePath("CC_OPEN_CAL", bean.getStr("CAL_ID"), fileName);
			Bitmap bitmap = EditorFileUtils.compressBitmap(CalendarCreateActivity.this, filePath);
			if (bitmap == null && FileUtils.isServerFile(calPic)) {
				String uri = FileUtils.transHttpUrl(calPic);
				ImageLoaderService.getInstance().displayImage(uri + "?size=300", pic, ImagebaseUtils.getDefaultOptions(),
						ImageLoaderParam.getDefaultImageParam());
			} else {
				pic.setImageBitmap(bitmap);
			}
		}
		// CAL_LOCATION holds a JSON object; an empty one leaves curLocation null, which save and
		// upload then pass as CAL_LOCATION.
		Bean location = JsonUtils.toBean(bean.getStr("CAL_LOCATION"));
		tv_address.setText(location.getStr("address"));//显示地址信息
		// the place is kept when the event is saved again
		curLocation = location.isEmpty() ? null : new Location(location);
		// 缓存图片路径
		pic.setTag(bean.getStr("CAL_PHOTO"));
		// CAL_REMIND must be an integer string, since Integer.parseInt throws otherwise. Its
		// display text is what save turns back into a number. The pic tag set just above keeps the
		// raw CAL_PHOTO reference for saving.
		remind_text.setText(CalendarManager.getRemindTimeStr2(Integer.parseInt(bean.getStr("CAL_REMIND")), this));//提醒时间
		if (bean.getStr("NOTICE_FLAG").equals("1")) {
			setTellViewVisibility(true);
		} else {
			setTellViewVisibility(false);
		}
		String names = bean.getStr("DONE_USERS_NAME");
		String idsstr = bean.getStr("DONE_USERS");
		// Stored participants replace the current user added by addPersonInfo. Both strings are
		// split on commas, so ids and names must line up one to one.
		ids.clear();
		namesList.clear();
		Collections.addAll(ids, idsstr.split(","));
		Collections.addAll(namesList, names.split(","));
		// FULL_DAY "1" shows the on switch; any other value shows the off switch.
		FULL_DAY = bean.getStr("FULL_DAY");
		if (FULL_DAY.equals("1")) {
			open_all_day.setVisibility(View.VISIBLE);
			close_all_day.setVisibility(View.INVISIBLE);
		} else {
			open_all_day.setVisibility(View.INVISIBLE);
			close_all_day.setVisibility(View.VISIBLE);
		}

		String cal_start_time = bean.getStr("CAL_START_TIME");
		String cal_end_time = bean.getStr("CAL_END_TIME");

		// Stored times must be in yyyy-MM-dd HH:mm. FULL_DAY is set above first because setTime
		// renders according to it.
		mStartTime = DateUtils.StringToDate(cal_start_time, "yyyy-MM-dd HH:mm");
		mEndTime = DateUtils.StringToDate(cal_end_time, "yyyy-MM-dd HH:mm");
		setTime();

		//日程类别
		if (bean.getStr("CAL_TYPE").equals("1")) { //工作日程
			tv_caltype.setText(getString(R.string.calendar_for_work));
		} else {
			tv_caltype.setText(getString(R.string.calendar_for_myself));
		}

		//是否是重要日程
		if (bean.getStr("IS_IMPORTANT").equals("1")) { //是
			iv_is_true.setVisibility(View.VISIBLE);
			iv_is_false.setVisibility(View.GONE);
		} else {
			iv_is_true.setVisibility(View.GONE);
			iv_is_false.setVisibility(View.VISIBLE);
		}
	}
	
	//编辑内容的临时文件名
	protected String getFileName() {
		// E.g. calid CAL_U1_123 gives CAL_U1_123_copy; handler h promotes this file after a save
		// and onBackPressed deletes it on discard.
		return calid + "_copy";
	}

	/**
	 * Routes through onBackPressed so the discard prompt also applies to the header's back button.
	 */
	@Override
	public void back(View view) {
		// 返回
		onBackPressed();
	}

	// 新建日程保存
	protected void save() {
		// Builds a new record from the screen's current state and starts the upload.
		dataBean = new Bean();
		dataBean.set("CAL_ID", calid);
		dataBean.set("CAL_LOCATION", curLocation);
		dataBean.set("FULL_DAY", FULL_DAY);
		dataBean.set("CAL_TITLE", biaoti.getText().toString());
		dataBean.set("CAL_CONTENT", neirong.getText().toString());
		// Editor content is added only when the editor has returned; OpenCalHelper.editorType
		// picks CAL_JSON for NATIVE_EDITOR or CAL_HTML plus CAL_HTML_DATA for HTML_EDITOR.
		if (editorBaseBean!=null){
			if (OpenCalHelper.editorType.equals("NATIVE_EDITOR")) {
				dataBean.set("CAL_JSON", editorBaseBean.getStr("parags"));
			} else if (OpenCalHelper.editorType.equals("HTML_EDITOR")) {
				dataBean.set("CAL_HTML", editorBaseBean.getStr("parags"));
				dataBean.set("CAL_HTML_DATA", editorBaseBean.getStr("editor_data"));
			}
		}

		// The pic tag holds the photo reference set by filling or by the editor result.
		if (pic.getTag() != null) {
			dataBean.set("CAL_PHOTO", pic.getTag().toString());
		}
		// Equal start and end pass; a later start stops here with a toast, before the loading
		// dialog and the upload.
		if (mStartTime.getTime() > mEndTime.getTime()) {
			ToastUtils.shortMsg("开始时间不能晚于结束时间");
			return;
		}
		dataBean.set("CAL_START_TIME", fullFormat.format(mStartTime));

		dataBean.set("CAL_END_TIME", fullFormat.format(mEndTime));
		// CAL_REMIND stores the value CalendarManager.getRemindTimeLong returns for the chosen
		// text. getRemindTimeLong treats that value as minutes, multiplying by 60*1000.
		// CAL_REMIND__NAME keeps the text itself.
		dataBean.set("CAL_REMIND", CalendarManager.getRemindTimeLong(this, remind_text.getText().toString()));
		dataBean.set("CAL_REMIND__NAME", remind_text.getText().toString());
		// Participants are comma-joined in set order; DONE_USERS_NAME is left out when namesList
		// is empty.
		dataBean.set("DONE_USERS", Lang.listJoin(new ArrayList<String>(ids), ","));
		if (namesList.size() > 0) {
			dataBean.set("DONE_USERS_NAME", Lang.listJoin(new ArrayList<String>(namesList), ","));
		}
		// NOTICE_FLAG and CAL_TYPE are written as ints 1 or 2, while IS_IMPORTANT below is written
		// as the string "1" or "2".
		if (is_tell_yes.getVisibility() == View.VISIBLE) {
			dataBean.set("NOTICE_FLAG", 1);
		} else {
			dataBean.set("NOTICE_FLAG", 2);
		}

		if (tv_caltype.getText().toString().equals(getString(R.string.calendar_for_work))) { //选择工作日程
			dataBean.set("CAL_TYPE", 1);
		} else { //个人日程
			dataBean.set("CAL_TYPE", 2);
		}

		if (iv_is_true.getVisibility() == View.VISIBLE) {
			dataBean.set("IS_IMPORTANT", "1");
		} else {
			dataBean.set("IS_IMPORTANT", "2");
		}

		// S_MTIME stamps the save with millisecond precision.
		dataBean.set("S_USER", EMSessionManager.getUserCode());
		dataBean.set("S_MTIME", DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));

		// The dialog is closed by h when message 1 or 2 arrives.
		showLoadingDlg("正在加载");
		CalendarManager.uploadCalendar(this, OpenCalHelper.editorType, dataBean, true, null);

	}

	private TextView tv_address;

	/**
	 * Opens the reminder chooser with the current text preselected; its result arrives under
	 * request code choose.
	 */
	View.OnClickListener lll = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CalendarCreateActivity.this, RemindChooseActivity.class);
			intent.putExtra("result", remind_text.getText().toString());
			startActivityForResult(intent, choose);
		}
	};

	/**
	 * dateReceiver, registered in initView, is released here rather than in onDestroy; a failed
	 * unregister is logged and ignored.
	 */
	@Override
	public void finish() {
		super.finish();
		try {
			unregisterReceiver(dateReceiver);
		}catch (Exception e){
			EMLog.e("error",e.toString(),e);
		}
	}

	/**
	 * 设置时间显示
	 */
	private void setTime() {
		// All-day entries show only dates. Timed entries show the full start, and the end as HH:mm
		// on the same day or in full otherwise. E.g. 09:00 to 10:00 on one day shows the full
		// start and "10:00". The start and end pickers check these text lengths to choose their
		// mode.
		if (FULL_DAY.equals("1")) {
			start_time_text.setText(ymdFormat.format(mStartTime));
			end_time_text.setText(ymdFormat.format(mEndTime));
		} else {
			start_time_text.setText(fullFormat.format(mStartTime));
			if (CalendarUtil.isSameDay(mStartTime,mEndTime)){
				end_time_text.setText(hmFormat.format(mEndTime));
			}else {
				end_time_text.setText(fullFormat.format(mEndTime));
			}
		}
	}

	/**
	 * 接受时间选择广播
	 */
	public final static String WHATTIME = "whattime";
	/**
	 * Applies the time dialog's choice; the time extra is parsed with DateUtils.stringToDate, and
	 * whattime must be present.
	 */
	BroadcastReceiver dateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String whatTime = intent.getStringExtra(WHATTIME);
			String time = intent.getStringExtra("time");
			Date datetime = DateUtils.stringToDate(time);
			if (whatTime.equals("start")) {
				// Moving the start shifts the end by the same amount, changing the mEndTime object
				// in place. E.g. start 09:00 and end 10:00 with a new start 11:30 give yu = 2.5
				// hours and an end of 12:30.
				long yu = datetime.getTime() - mStartTime.getTime();
				mStartTime = datetime;
				mEndTime.setTime(mEndTime.getTime() + yu);
				setTime();
			} else if (whatTime.equals("end")) {
				mEndTime = datetime;
				setTime();
			}
			// In edit mode any change enables saving.
			enableSaveIfModifying();
			judgeTag();
		}
	};

	/**
	 * Toggles the notify switch: tapping the visible "yes" image shows "no", tapping the other
	 * shows "yes". Saving reads the state back from is_tell_yes's visibility.
	 */
	View.OnClickListener clickListener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == is_tell_yes.getId()) {
				setTellViewVisibility(false);
			} else {
				setTellViewVisibility(true);
			}
			enableSaveIfModifying();
			judgeTag();
		}

	};

	/**
	 * Toggles importance. INVISIBLE is used here and GONE in filling; saving treats both as "not
	 * VISIBLE".
	 */
	View.OnClickListener clickListener3 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == iv_is_true.getId()) { //非重要日程
				iv_is_true.setVisibility(View.INVISIBLE);
				iv_is_false.setVisibility(View.VISIBLE);
			} else {
				iv_is_true.setVisibility(View.VISIBLE);
				iv_is_false.setVisibility(View.INVISIBLE);
			}

			enableSaveIfModifying();
			judgeTag();
		}

	};

	/**
	 * Toggles all-day: tapping the visible on image sets FULL_DAY "2", tapping the off image sets
	 * "1". all_day then rebuilds the times.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == open_all_day.getId()) {
				open_all_day.setVisibility(View.INVISIBLE);
				close_all_day.setVisibility(View.VISIBLE);
				FULL_DAY = "2";
			} else {
				open_all_day.setVisibility(View.VISIBLE);
				close_all_day.setVisibility(View.INVISIBLE);
				FULL_DAY = "1";
			}

			all_day();
			judgeTag();
		}

	};

	/**
	 * Keeps exactly one image of the notify pair visible.
	 */
	private void setTellViewVisibility(boolean visibility) {
		is_tell_yes.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
		is_tell_no.setVisibility(!visibility ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Passes only the yyyy-MM-dd text of each time to DateUtils.stringToDate, so the clock part is
	 * not carried over whichever way the switch went, then re-renders both texts.
	 */
	private void all_day() {
		enableSaveIfModifying();
		String tostart = ymdFormat.format(mStartTime);
		String toend = ymdFormat.format(mEndTime);
		mStartTime = DateUtils.stringToDate(tostart);
		mEndTime = DateUtils.stringToDate(toend);
		setTime();
	}

	/** 当前选择的位置 */
	protected Location curLocation;

	/**
	 * Dispatches child results by request code. Nothing happens when data is null. The reminder
	 * and place results are handled without checking resultCode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == CHOOSETYPE && resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");
				tv_caltype.setText(result);
				enableSaveIfModifying();
				judgeTag();
			}
			// 编辑器返回的内容
			if (requestCode == OpenCalHelper.edit && resultCode == RESULT_OK) {
				// The "data" extra must be a HashMap. Its parags are kept for saving, and its
				// title and summary fill biaoti and neirong.
				mapmap = (HashMap) data.getSerializableExtra("data");
				editorBaseBean = new Bean(mapmap);
				String editor_pic = editorBaseBean.getStr("editor_pic");
				String editor_summary = editorBaseBean.getStr("summary");
				editorBaseBean.getStr("editor_time");
				String editor_title = editorBaseBean.getStr("title");
				// 显示标题内容
				if (OpenCalHelper.editorType.equals("HTML_EDITOR")) {
					biaoti.setText(editor_title);
					neirong.setText(editor_summary);
					// 显示图片
					String path = new File(ConstantUtil.getFilePath("CC_OPEN_CAL", calid, editor_pic)).toString();
					// HTML editor images are shown from CC_OPEN_CAL under calid, with the editor's
					// editor_pic value kept as the tag.
					if (StringUtils.isNotEmpty(path)) {
						pic.setTag(editor_pic);
						pic.setVisibility(View.VISIBLE);
						ImageLoaderService.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), pic,
								ImagebaseUtils.getNullOptions(), ImageLoaderParam.getDefaultImageParam());
					} else {
						pic.setTag(null);
						pic.setVisibility(View.GONE);
					}
				} else if (OpenCalHelper.editorType.equals("NATIVE_EDITOR")) {
					biaoti.setText(editor_title);
					neirong.setText(editor_summary);
					String filePath = null;
					// 1、兼容历史编辑器选取原生图片-返回的是本地路径，直接显示
					if (editor_pic.contains(Environment.getExternalStorageDirectory().getPath())) { // 判断为本地图片
						// Older results give a path under external storage, used directly as the
						// file path.
						filePath = Uri.parse(editor_pic).getPath();
					} else if (FileUtils.isServerFile(editor_pic)) {
						// 2、原生编辑器的图片， 原生编辑器 server图片展示
						RichEditorFileMgr instance = RichEditorFileMgr.getInstance(calid);
						// Server images are matched to a downloaded local copy by remote URL
						// through the calid-scoped RichEditorFileMgr.
						RichEditorFile fileInfo = instance.getAllInfoByRemoteUrl(editor_pic);
						if (fileInfo != null && StringUtils.isNotEmpty(fileInfo.localPath)) {
                            filePath = Uri.parse(fileInfo.localPath).getPath();
                        }
					}

					// Fallback: @CURRENT_HOST@ is replaced by the server address, and the file
					// name is looked up under CC_OPEN_CAL for calid; the tag below then holds the
					// replaced reference.
					if (StringUtils.isEmpty(filePath)) { // 按文件名取本地路径
						editor_pic = editor_pic.replace("@CURRENT_HOST@", ServiceContext.getHttpServer());
						String fileName = EditorFileUtils.getFileName(editor_pic);
						filePath = ConstantUtil.getFilePath("CC_OPEN_CAL", calid, fileName);
					}

					if (StringUtils.isNotEmpty(filePath)) {
						pic.setTag(editor_pic);
						pic.setVisibility(View.VISIBLE);
						ImageLoaderService.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(filePath), pic,
								ImagebaseUtils.getNullOptions(), ImageLoaderParam.getDefaultImageParam());
					} else {
						pic.setTag(null);
						pic.setVisibility(View.GONE);
					}
				}
				// The "shuju" extra must be a Map. Its delete list feeds handler h and its add
				// list feeds the discard path.
				Serializable shuju_str = data.getSerializableExtra("shuju");
				Bean shuju = new Bean();
				shuju.putAll((Map) shuju_str);
				deletedResList = shuju.getList("delete");
				addedResList = shuju.getList("add");
				// Marks editor changes so back asks first and a completed save promotes the
				// autosaved file.
				isChange = true;
			}

			if (requestCode == 12 && resultCode == RESULT_OK) { // 相关人员返回值
				List<String> selectIdIds = data.getStringArrayListExtra("ids");
				// The selection replaces both sets outright, so the current user stays only if the
				// picker returned them. Choosing people also switches notification on.
				ids = new LinkedHashSet<String>(selectIdIds);
				List<String> selectnames = data.getStringArrayListExtra("names");
				namesList = new LinkedHashSet<String>(selectnames);
				showPerson();
				setTellViewVisibility(true);
				enableSaveIfModifying();
				judgeTag();
			}
			// Stores the chosen reminder text, which save later converts through
			// CalendarManager.getRemindTimeLong.
			if (requestCode == choose) { // 提醒时间返回值
				String result = data.getStringExtra("result");
				remind_text.setText(result);
				enableSaveIfModifying();
				judgeTag();
			}
			if (requestCode == REQUEST_CODE_MAP) {//地址选择返回值
				curLocation =(Location) data.getSerializableExtra("position_data");
				// curLocation must be non-null here; a location without an address shows the
				// attach_location hint instead.
				if (curLocation.address!=null){
					tv_address.setText(curLocation.address);
				}else {
					tv_address.setHint(getResources().getString(R.string.attach_location));
				}
			}
		}
	}

	/**
	 * 控制保存按钮是否可用
	 */
	private void judgeTag() {
		// The save button is enabled only while both flags are true.
		if (CON_TAG && SUM_TAG) {
			showBtnClick();
		} else {
			hideBtnClick();
		}
	}

	/**
	 * Disabled state uses the half-red color so the button looks inactive.
	 */
	private void hideBtnClick() {
		rightContent.setClickable(false);
		rightContent.setEnabled(false);
		rightContent.setTextColor(getResources().getColor(com.melmeza.echat.R.color.actionsheet_half_red));
	}

	/**
	 * Enabled state uses the full red color.
	 */
	private void showBtnClick() {
		rightContent.setEnabled(true);
		rightContent.setClickable(true);
		rightContent.setTextColor(getResources().getColor(com.melmeza.echat.R.color.red));
	}

	// 修改日程时允许保存
	private void enableSaveIfModifying() {
		// Edit mode is detected from the header text set by initData.
		if (title.getText().toString().equals(getResources().getString(R.string.modify_calendar))) {
			SUM_TAG = true;
			CON_TAG = true;
		}
	}

	/**
	 * With editor changes, a confirm dialog offers save (createSave) or discard. Discarding
	 * deletes the autosaved copy and the resources added this session, leaving calid's stored file
	 * and existing resources untouched.
	 */
	@Override
	public void onBackPressed() {
		if (isChange) {
			final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
			dialog.setContentText("确认要放弃该日程编辑吗?");
			dialog.setConfirmText("保存");
			dialog.setCancelText("放弃");
			dialog.setConfirmListener(createSave);
			dialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The autosaved copy and the resources added in this session are deleted when the edit is discarded.
					EditorFileUtils.deleteJsonFile("CC_OPEN_CAL", getFileName()); // 获取calid+后缀
					if (addedResList != null) {
						EditorFileUtils.deleteResFile("CC_OPEN_CAL", calid, addedResList);
					}
					CalendarCreateActivity.super.onBackPressed();
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 获取提醒时间
	 * @return
	 */
	private long getRemindTimeLong() {
		//提醒提前量（毫秒）
		long        remindTimeLong = CalendarManager.getRemindTimeLong(this, remind_text.getText().toString()) * 60 * 1000;
		if (remindTimeLong==-1){
			return 0;
		}

		//开始时间和提醒时间相减的结果是提醒时间
		remindTimeLong = mStartTime.getTime() - remindTimeLong;
		// Returns the alarm moment in epoch milliseconds, the start minus the lead; e.g. a lead of
		// 30 at a 10:00 start gives 09:30.
		return remindTimeLong;
	}

	/**
	 * Builds the update for an existing record: the Bean id and CAL_ID come from dataBean1, not
	 * from the screen. It sends without showing a loading dialog.
	 */
	protected void upload() {
		dataBean = new Bean();
		dataBean.setId(dataBean1.getId());
		dataBean.set("CAL_ID", dataBean1.getStr("CAL_ID"));
		dataBean.set("FULL_DAY", FULL_DAY);
		dataBean.set("CAL_LOCATION", curLocation);
		dataBean.set("CAL_TITLE", biaoti.getText().toString());
		dataBean.set("CAL_CONTENT", neirong.getText().toString());
		if (OpenCalHelper.editorType.equals("NATIVE_EDITOR")) {
			if (editorBaseBean!=null) {
				dataBean.set("CAL_JSON", editorBaseBean.getStr("parags"));
			}else{
				// Without editor changes, the stored CAL_JSON is parsed and sent as a Bean. It is
				// also kept in editorBaseBean, so a second call takes the editorBaseBean branch.
				editorBaseBean = JsonUtils.toBean(dataBean1.getStr("CAL_JSON"));
				dataBean.set("CAL_JSON", editorBaseBean);
			}
		}  else if (OpenCalHelper.editorType.equals("HTML_EDITOR")) {
			if (editorBaseBean!=null) {
				dataBean.set("CAL_HTML", editorBaseBean.getStr("parags"));
			}else{
				dataBean.set("CAL_HTML", dataBean1.getStr("CAL_HTML"));
			}
		}

		if (pic.getTag() != null) {
			dataBean.set("CAL_PHOTO", pic.getTag().toString());
		}

		// Same ordering rule as save: a start later than the end stops the update with a toast
		// before anything is sent.
		if (mStartTime.getTime() > mEndTime.getTime()) {
			ToastUtils.shortMsg("开始时间不能晚于结束时间");
			return;
		}
		dataBean.set("CAL_START_TIME", fullFormat.format(mStartTime));
		dataBean.set("CAL_END_TIME", fullFormat.format(mEndTime));
		dataBean.set("CAL_REMIND", CalendarManager.getRemindTimeLong(this, remind_text.getText().toString()));
		dataBean.set("CAL_REMIND__NAME", remind_text.getText().toString());
		dataBean.set("DONE_USERS", Lang.listJoin(new ArrayList<String>(ids), ","));
		if (namesList.size() > 0) {
			dataBean.set("DONE_USERS_NAME", Lang.listJoin(new ArrayList<String>(namesList), ","));
		}
		if (is_tell_yes.getVisibility() == View.VISIBLE) {
			dataBean.set("NOTICE_FLAG", 1);
		} else {
			dataBean.set("NOTICE_FLAG", 2);
		}

		if (tv_caltype.getText().toString().equals(getString(R.string.calendar_for_work))) { //选择工作日程
			dataBean.set("CAL_TYPE", 1);
		} else { //个人日程
			dataBean.set("CAL_TYPE", 2);
		}

		if (iv_is_true.getVisibility() == View.VISIBLE) {
			dataBean.set("IS_IMPORTANT", "1");
		} else {
			dataBean.set("IS_IMPORTANT", "2");
		}

		dataBean.set("S_USER", EMSessionManager.getUserCode());

		// Sends the update with the current OpenCalHelper.editorType, as save does for a new
		// record.
		CalendarManager.uploadCalendar(this, OpenCalHelper.editorType, dataBean, true, null);

	}
}
