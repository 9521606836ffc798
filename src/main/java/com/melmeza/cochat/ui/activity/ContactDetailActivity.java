/*
 * Shows one contact's details. onCreate resolves the contact from intent extras or OrgAddrDao,
 * fills the views through buildContactInfo, then calls OrgAddressMgr.findUser, whose reply reaches
 * handler. The right header button adds or deletes the contact, and the results come back through
 * the handler os, which updates hasContact and redraws the button label. Taps on the phone rows
 * open the dialer, the mail row opens mail, and the avatar opens an image viewer; finish returns
 * the intent map to the caller.
 */
package com.melmeza.cochat.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.ContactInfoAdapter;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.webview.utils.AddressUtil;
import com.melmeza.cochat.widget.ExpandListView;
import com.melmeza.cochat.widget.RoundAngleImageView;
import com.melmeza.function.dao.OrgAddPrivateDao;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 联系人详情界面
 */
public class ContactDetailActivity extends BaseActivity implements android.view.View.OnClickListener {



	/**
	 * Same key as PARAM_USER_BEAN; onCreate reads the serialized contact map under this literal
	 * "user" key.
	 */
	public static final String USER = "user";




	private TextView nameDetails, positionDetails, departmentDetails,
			Upgrade;

	private TextView text_detail_phone, text_detail_tel,
			text_detail_notesId, text_detail_address, text_detail_room;

	private TextView text_detail_mail;
	private RoundAngleImageView avatarXaingxi;
	private Button save_contact;// 保存到本地联系人

	LinearLayout  detail_phone, detail_tel;

	private ExpandListView listView;// 菜单列表
	private ContactInfoAdapter mAdapter;
	/**
	 * Set by buildContactInfo from OrgAddrDao and by os after an add or delete; initMeumList turns
	 * it into the add or delete label that add_Listener later compares against.
	 */
	boolean hasContact;


	private Bean contactInfo;
	private ArrayList<Bean> contactInfoList;






	public void hasContact(String userCode){
		OrgAddrDao orgAddrDao = new OrgAddrDao();
 		hasContact = orgAddrDao.hasContact(userCode);
	}
	/**
	 * State from AddressUtil for the contact's OPHONE; save_Listener treats 2 as already saved
	 * locally.
	 */
	int hasAddress = 0;
	public void hasAddress(String tel_number){
		hasAddress = AddressUtil.getAddressState(tel_number,this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题栏、注意这个要写在setContentView的前面否则也不起作用
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.melmeza.echat.R.layout.activity_contact_detail);
		setBarTitle(R.string.user_xiangxiziliao);

		save_contact = (Button)findViewById(com.melmeza.echat.R.id.save_contact);
		save_contact.setOnClickListener(save_Listener);
		Upgrade = (TextView) findViewById(com.melmeza.echat.R.id.Upgrade);
		View right_img = findViewById(com.melmeza.echat.R.id.right_img) ;
		right_img.setOnClickListener(add_Listener);

		detail_tel = (LinearLayout) findViewById(com.melmeza.echat.R.id.detail_tel);
		detail_phone = (LinearLayout) findViewById(com.melmeza.echat.R.id.detail_phone);
		detail_tel.setOnClickListener(this);
		detail_phone.setOnClickListener(this);

		nameDetails = (TextView) findViewById(com.melmeza.echat.R.id.name_details);
		positionDetails = (TextView) findViewById(com.melmeza.echat.R.id.position_details);
		departmentDetails = (TextView) findViewById(com.melmeza.echat.R.id.department_details);
		avatarXaingxi = (RoundAngleImageView) findViewById(com.melmeza.echat.R.id.avatar_xiangxi);

		text_detail_tel = (TextView) findViewById(com.melmeza.echat.R.id.text_detail_tel);
		text_detail_phone = (TextView) findViewById(com.melmeza.echat.R.id.text_detail_phone);
		text_detail_notesId = (TextView) findViewById(com.melmeza.echat.R.id.text_detail_notesId);
		text_detail_address = (TextView) findViewById(com.melmeza.echat.R.id.text_detail_address);
		text_detail_room = (TextView) findViewById(com.melmeza.echat.R.id.text_detail_room);

		Button toMims = (Button) findViewById(com.melmeza.echat.R.id.toMims);

		toMims.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
							// Launches another app's activity by explicit component in a new task;
							// if the start throws, the exception is swallowed.
							ComponentName componentName = new ComponentName("com.icbc.im", "com.icbc.im.ui.activity.LauncherActivity");
							Intent intent = new Intent().setComponent(componentName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if(Lang.isAppInstalled("com.icbc.im")){
								try {
									startActivity(intent);
								} catch (Exception e) {

								}
							}else{
								ContactDetailActivity.this.showLongMsg("抱歉，您尚未安装融e联。");
							}

			}
		});

		mContext = this;
		contactInfoList = new ArrayList<Bean>();
		// userId is looked up in order: PARAM_USER_ID, then "USER_CODE", then the ID inside the
		// serialized map.
		userId = getIntent().getStringExtra(PARAM_USER_ID);
		// 通过 USER_CODE请求参数查找该参数
		if (StringUtils.isEmpty(userId)) {
			userId = getIntent().getStringExtra("USER_CODE");
		}
		if (StringUtils.isEmpty(userId)) {
			HashMap map = (HashMap) getIntent().getSerializableExtra(PARAM_USER_BEAN);
			if (map != null) {
				contactInfo = new Bean(map);
				userId = contactInfo.getStr("ID");
			}
		} else {
			contactInfo = OrgAddrDao.get(userId);
		}
		if (contactInfo != null) {// 有值就代表传过来的已经是实体map
			try {

			// Whenever a contact was found, it is rebuilt from the "user" extra, replacing even a
			// DAO result, and this.map keeps that extra so that os, deleteContects and finish can
			// edit and return it; any exception is only logged.
			this.map = (HashMap) this.getIntent().getSerializableExtra("user");

			contactInfo = new Bean(map);
			userId = contactInfo.getStr("ID");
			}catch (Exception e){
				EMLog.i("error","参数传递错误");
			}
		}else{
			// Second DAO lookup by userId, for when neither the extras nor the first lookup
			// produced a contact.
			contactInfo = OrgAddrDao.get(userId);
		}

		if (contactInfo != null) {
			buildContactInfo();
		}

		// Asks for fresh remote data; the reply arrives in handler, where what 12 means success.
		OrgAddressMgr.findUser(userId, handler);

		// Draws the button label now; if no contact was built, hasContact is still false and the
		// label reads add.
		initMeumList(os);

	}

	private Context mContext;

	/**
	 * Both branches close the loading dialog. On success the contact is reloaded from OrgAddrDao,
	 * not read from the message, and the views are rebuilt.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 12) {
				cancelLoadingDlg();
				Log.d("成功", "获取远程数据成功");
				contactInfo = OrgAddrDao.get(userId);
				if (contactInfo != null) {
					buildContactInfo();
				}

			} else {
				cancelLoadingDlg();
				Log.e("失败", "获取远程数据失败");
			}
		};
	};

	/**
	 * Raw "user" extra; UF_FLAG is set to "1" after a ref message and to "" after a delete, and
	 * finish returns the map as "map".
	 */
	public HashMap map;

	/**
	 * The label set here decides what add_Listener does, because it compares Upgrade's text with
	 * the delete string, so label and action must stay in step.
	 */
	public void initMeumList(Handler operationHandler) {
		if (!hasContact) {
			Upgrade.setBackgroundResource(com.melmeza.echat.R.drawable.version_press);
			Upgrade.setTextColor(getResources().getColor(com.melmeza.echat.R.color.common_botton_bar_blue));
			Upgrade.setText(getString(R.string.add));
		} else {
			Upgrade.setBackgroundResource(com.melmeza.echat.R.drawable.version_press);
			Upgrade.setTextColor(getResources().getColor(com.melmeza.echat.R.color.common_botton_bar_blue));
			Upgrade.setText(getString(R.string.delete));
		}
		if (hasAddress ==0 || hasAddress ==2) {
			save_contact.setVisibility(View.VISIBLE);
		}else{
			save_contact.setVisibility(View.VISIBLE);
		}
		// Whatever the branch above chose, the save button ends hidden.
		save_contact.setVisibility(View.GONE);
	}

	/**
	 * Every message first closes the loading dialog. ref sets UF_FLAG to "1", end marks
	 * the contact as added, and delete marks it as removed; the last two redraw the button.
	 */
	Handler os = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancelLoadingDlg();
			if (msg.what == OrgAddressMgr.ref) {
				if (map != null) {
					map.put("UF_FLAG", "1");
				}
			} else if (msg.what == OrgAddressMgr.end) {
				hasContact = true;
				initMeumList(os);
			} else if (msg.what == delete) {
				hasContact = false;
				initMeumList(os);
			}
		}
	};

	View.OnClickListener save_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A state of 2 only shows a toast; any other value saves the contact to the device via
			// UserDetailSettingActivity.
			if (hasAddress == 2) {
				showShortMsg("已添加");
			} else {
				UserDetailSettingActivity.saveToLocalContact(ContactDetailActivity.this, OrgAddressMgr.toEMContact(contactInfo), save_contact);
			}
		}
	};

	View.OnClickListener add_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (contactInfo == null) {
				ToastUtils.shortMsg("不存在该联系人");
			} else if (Upgrade.getText().toString().equals(getString(R.string.delete))) {// 删除联系人
				showLoadingDlg("");
				deleteContects();
			} else {// 添加联系人
				showLoadingDlg("");
				OrgAddressMgr.addContact(contactInfo, os);
			}

		}
	};

	public final static String PARAM_USER_BEAN = "user";


	public final static String PARAM_USER_ID = "userId";
	/**
	 * Must differ from OrgAddressMgr.end and OrgAddressMgr.ref, the other codes os handles.
	 */
	public int delete = 999; // 删除联系人的消息标记
	/**
	 * Key used for the DAO lookups and the remote fetch; it can stay null when no extra supplies
	 * it.
	 */
	private String userId;


	/**
	 * On success, UF_FLAG is cleared and a delete message is sent to os, which sets hasContact
	 * false and redraws the label; on error only the dialog is closed.
	 */
	private void deleteContects() {
		OrgAddressMgr.delContacts(contactInfo, new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				cancelLoadingDlg();
				showShortMsg("删除成功");
				if (map != null) {
					map.put("UF_FLAG", "");
				}
				if (os != null) {
					// Posting through os runs the relabel on the main thread that created os,
					// whatever thread runs the callback.
					Message mes = new Message();
					mes.what = delete;
					os.sendMessage(mes);
				}
			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}, this);
	}

	@Override
	public void finish() {
		// The caller gets result code 12 with the map only when a "user" map was passed in;
		// otherwise no result is set here.
		if (map != null) {
			Intent intent = new Intent();
			intent.putExtra("map", map);
			setResult(12, intent);
		}
		super.finish();
	}

	/**
	 * Called from onCreate and from handler after a remote refresh. It refreshes hasContact and
	 * hasAddress, merges the private address book entry into the org data, fills the views and
	 * redraws the button, so listeners are set again on each call.
	 */
	private void buildContactInfo() {
		hasContact(userId);
		// 查找个人通讯录用户
		OrgAddPrivateDao privateDao = new OrgAddPrivateDao();
		hasAddress(contactInfo.getStr("OPHONE"));
		Bean localBean = privateDao.find(userId);
		if (localBean != null) {
			// putAll lets private address book values overwrite matching org fields, for example a
			// locally edited MOBILE.
			contactInfo.putAll(localBean);
		}
		nameDetails.setText(contactInfo.getStr("NAME"));

		positionDetails.setText(contactInfo.getStr("POST"));
		departmentDetails.setText(contactInfo.getStr("DEPT_NAME"));
		// Final so the avatar listener can capture it as the small image passed to the viewer.
		final String uri = ImagebaseUtils.getUserIconUrl(contactInfo.getStr("ID"));
		ImageLoaderService.getInstance().displayImage(uri, avatarXaingxi, ImagebaseUtils.getUserImageOptions(contactInfo.getStr("NAME"), avatarXaingxi, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
		avatarXaingxi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String[] imgs = new String[] { uri };
				Intent imgViewIntent = new Intent(ContactDetailActivity.this, ImageViewActivity.class);

				// The viewer gets the large icon URL as FILE_URL and the small one as
				// SMALL_FILE_URL.
				String[] imag3 = new String[] { ImagebaseUtils.getUserBigIconUrl(contactInfo.getStr("ID")) };
				imgViewIntent.putExtra("FILE_URL", imag3);
				imgViewIntent.putExtra("SMALL_FILE_URL", imgs);
				imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.ICON);
				ContactDetailActivity.this.startActivity(imgViewIntent);
				ContactDetailActivity.this.overridePendingTransition(com.melmeza.echat.R.anim.fade_in, com.melmeza.echat.R.anim.fade_out);
			}
		});
		text_detail_tel.setText(contactInfo.getStr("OPHONE"));
		text_detail_phone.setText(contactInfo.getStr("MOBILE"));
		text_detail_notesId.setText(contactInfo.getStr("EMAIL").trim());
		text_detail_room.setText(contactInfo.getStr("OROME"));
		text_detail_address.setText(contactInfo.getStr("OADDR"));

		((ViewGroup) text_detail_notesId.getParent()).setOnClickListener(this);
		initMeumList(os);
	}

	/**
	 * Does nothing while contactInfo is null. The DIAL action opens the dialer with the number
	 * filled in rather than placing the call.
	 */
	@Override
	public void onClick(View v) {
		if (contactInfo != null) {
			switch (v.getId()) {
				case com.melmeza.echat.R.id.detail_tel:// 直接call人
					Intent intentc = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + contactInfo.getStr("OPHONE")));
					intentc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentc);
					break;
				case com.melmeza.echat.R.id.detail_phone:
					Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + contactInfo.getStr("MOBILE")));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				case com.melmeza.echat.R.id.detail_notesId:
					MailFileHelper.openMail(ContactDetailActivity.this, contactInfo.getStr("EMAIL"), contactInfo.getStr("NAME"), null);
					break;
			}
		}
	}
}
