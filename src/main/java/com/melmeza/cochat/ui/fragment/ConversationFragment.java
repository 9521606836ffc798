package com.melmeza.cochat.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.ConversationAdapter;
import com.melmeza.cochat.app.activity.AppForSubConversationActivity;
import com.melmeza.cochat.app.activity.AppForSubDetailActivity;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.CommonTopRightMenuDialog;
import com.melmeza.cochat.friends.activity.AddressActivity;
import com.melmeza.cochat.fullsearch.activity.FullTextSerachActivity;
import com.melmeza.cochat.jobtask.activity.CreateTaskActivityActivity;
import com.melmeza.cochat.jobtask.activity.TaskActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.GroupListActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.ScanActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.utils.ScanManager;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMChat;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationUtils;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.widget.CommonMenuItem;

import hei.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends BaseFragment {
	private static final String TAG = "ConversationFragment";
	private static final int ERWEIMA = 78;
	public static final String BROADCAST_ACT_NICKNAME_CHANGE = "melmeza_conversation_nickname_change";
	public static final String group_order_change = "group_order_change";
	private static int user_select = 13;
	private static int ask = 13;
	private ImageView iv_conversation_top_ear;
	// message list
	private ListView listView;
	private ImageButton clearSearch;
	private EditText query;
	private InputMethodManager inputMethodManager;
	public View errorItem;
	public TextView errorText;
	private View top;

	private ConversationAdapter adapter;
	private final Object lock = new Object();

	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	
	private String value;
	private boolean hidden;
	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_conversation_history,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false))
			return;
		long startTime = System.currentTimeMillis();
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		errorItem = getView().findViewById(R.id.rl_error_item);
		errorItem.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EMChat.getInstance().setAppInited();
				return false;
			}
		});

		top = getView().findViewById(com.melmeza.R.id.top);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		getView().findViewById(R.id.right_image_query).setOnClickListener(new View.OnClickListener() {
			// search
			@Override
			public void onClick(View v) {
				gotoQuery();
			}
		});
		if (!NetUtils.hasNetwork(getActivity())) {
			errorItem.setVisibility(View.VISIBLE);
			errorText.setText(com.melmeza.base.R.string.the_current_network);
		}


		iv_conversation_top_ear = (ImageView) getView()
				.findViewById(R.id.iv_conversation_top_ear);
		
		// get the listview
		listView = (ListView) getView().findViewById(R.id.list);
		adapter = new ConversationAdapter(getActivity(),
				1, conversationList);
		// set the adapter
		listView.setAdapter(adapter);
		refresh();

		// button that starts a new conversation
		View gou_tong = getView().findViewById(R.id.gou_tong);
		gou_tong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startChat();
			}
		});

		setBarTitle(com.melmeza.base.R.string.business_process_door);
		setBarRightDrawable(R.drawable.add,null);
		hideBarBackBtn();
		cancelLeftBar();
		View clickView = getView().findViewById(R.id.right_image);

		// items of the top-right menu on the message tab
		List<CommonMenuItem> menuItemList =  new ArrayList<>();
		menuItemList.add(CommonMenuItem.create("GOU_TONG",getResources().getString(com.melmeza.base.R.string.gou_tong),R.drawable.goutong));
		menuItemList.add(CommonMenuItem.create("TASK","新建工作圈",R.drawable.gongzuoquan));
		menuItemList.add(CommonMenuItem.create("SAO_YI_SAO",getResources().getString(com.melmeza.base.R.string.sao_yi_sao),R.drawable.saoyisao));

		CommonTopRightMenuDialog dialog = new CommonTopRightMenuDialog(getActivity(),clickView,clickView,menuItemList);
		dialog.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CommonMenuItem menu = (CommonMenuItem)v.getTag();
				if (menu != null) {
					String code = menu.getCode();
					switch (code) {
					case "GOU_TONG":
						startChat();
						break;
					case "YAO_QING":
						startUserSelect(ask);
						break;
					case "TASK":
						startActivity(new Intent(getActivity(),CreateTaskActivityActivity.class));
						break;
					case "SAO_YI_SAO":// scan
						((PermissionActivity) getActivity()).checkPermission(new PermissionActivity.CheckPermListener() {
							@Override
							public void superPermission() {
								startActivityForResult(new Intent(getActivity(),ScanActivity.class), ERWEIMA);
							}
						}, R.string.camera, Manifest.permission.CAMERA);
						break;
					default:
						break;
					}
				}
			}
		});

		final String cantChatWithSelfText = getString(com.melmeza.base.R.string.Cant_chat_with_yourself);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				EMConversation conversation = adapter.getItem(position);

				String code = conversation.getCode();
				if(code.equals(EChatApp.getHxSDKHelper().getLoginName())){// chatting with oneself
					ToastUtils.shortMsg(cantChatWithSelfText);
				}else {
					if(code.equals("APP_SUB_CHATTER")){// sub-app conversation
						AppForSubConversationActivity.startActivity(getActivity());
					}else if(code.equals("TASK_CONVERSATION")){// work circle
						Bean bean = new Bean().set("APP_CODE","TASK").set("UNREAD",0).set("RED_FLAG",2);
						RedFlagEventMgr.instance().save(bean, "discovery");
						startActivity(new Intent(getActivity(),TaskActivity.class));
					}else{
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("id", code);
					intent.putExtra("name", conversation.getNickname());
					int type = IDUtils.toCommonType(conversation.getType());
					intent.putExtra("type", type);
						if(IDUtils.getType(conversation.getCode()) == IDUtils.IDType.TYPE_GROUP){
							Intent res = new Intent();
							res.putExtra("code", conversation.getCode());
							res.setAction(group_order_change);
							getActivity().sendBroadcast(res);
						}

					startActivity(intent);
					}
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard();
				return false;
			}
		});

		// search box
		query = (EditText) getView().findViewById(R.id.query);
		String strSearch = getResources().getString(com.melmeza.base.R.string.search);

		query.setHint(strSearch);
		query.setFocusable(false);
		query.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open the search page
				ValueAnimator valueAnimator = performAnimate(getView(), 0,-top.getHeight());
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						startActivityForResult(new Intent(getActivity(),FullTextSerachActivity.class),122);
						getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
					}
				});
			}
		});
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query.getText().clear();
				hideSoftKeyboard();
			}
		});
		registerReceiver(BROADCAST_ACT_NICKNAME_CHANGE, nicknameChangeReceiver);
		listView.setOnItemLongClickListener(longClickListener);
		long endTime = System.currentTimeMillis();
		Log.w("MainActivity", "ConversationFragment中的onActivityCreated()" +
				"=======" + (endTime -startTime));
	}

	private void startChat(){
		Intent intent = new Intent(getActivity(), UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", 1);
		intent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME);
		intent.putExtra("title", "发起沟通");
		intent.putExtra("isShowNewOrg",true);
		startActivityForResult(intent, user_select);
	}

	private void gotoQuery(){
		startActivityForResult(new Intent(getActivity(),FullTextSerachActivity.class),122);
		getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
	}

	private ValueAnimator performAnimate(final View target,int start,int end){
		ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private IntEvaluator eva = new IntEvaluator();
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int currentValue = (Integer)animation.getAnimatedValue();
				Log.e("currentValue",""+currentValue);
				float fraction = animation.getAnimatedFraction();
				int top = eva.evaluate(fraction,start,end);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();

				layoutParams.setMargins(0,top,0,0);
				target.requestLayout();
			}
		});
		valueAnimator.setDuration(300).start();
		return valueAnimator;
	}



	public void setUnread(int unread) {
		TextView dateTextView = (TextView)
				getView().findViewById(R.id.unread_address_number);
		if (unread > 0) {
			dateTextView.setVisibility(View.VISIBLE);
		} else {
			dateTextView.setVisibility(View.INVISIBLE);
		}
		dateTextView.setText(unread + "");
	}

	private void startToAddress() {
		Intent intent=new Intent(getActivity(), AddressActivity.class);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (data != null) {
				// QR code scan result
				if (requestCode == ERWEIMA) {
					HmsScan hmsScan = data.getParcelableExtra("scanResult");
					if (hmsScan.originalValue.contains("QRCodeAuth")) {
						ScanManager.toAuthActivity(getActivity(), hmsScan.originalValue);
					} else {

						WebviewParam param = new WebviewParam();
						param.appId = "ERWEIMA";
						param.type = CommTypeUtils.BAR_CODE;
						param.url = hmsScan.originalValue;
						OpenUrlUtils.open(getActivity(), param);
					}
				}

				if(requestCode == user_select){
					ArrayList<String> ids = data.getStringArrayListExtra("ids");
					ArrayList<String> names = data.getStringArrayListExtra("names");
					if (ids.size() > 1) {
						if (!ids.contains(EMSessionManager.getUserCode())) {
							ids.add(EMSessionManager.getUserCode());
							names.add(EMSessionManager.getUserName());
							intoGroupChat(ids,names);
						} else {
							if (ids.size() - 1 > 1) {
								intoGroupChat(ids,names);
							} else {
								int other = ids.get(0).equals(EMSessionManager.getUserCode()) ? 1 : 0;
								((MainActivity)getActivity()).startChat(ids.get(other), names.get(other), IDUtils.IDType.TYPE_USER);

							}
						}
					} else if (ids.size() == 1) {
						((MainActivity)getActivity()).startChat(ids.get(0), names.get(0), IDUtils.IDType.TYPE_USER);

					}
				}


			}
		}catch (Exception e){}
		if(requestCode == 122){
			performAnimate(getView(),-top.getHeight(),0);
		}
	}

	private void intoGroupChat(final ArrayList<String> ids, final ArrayList<String> names) {

		new Thread(){
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((MainActivity)getActivity()).showLoadingDlg(getResources().getString(com.melmeza.base.R.string.waiting));
					}
				});
				EMGroupManager.createGroup(ids,names, new CmdCallback() {
					@Override
					public void onSuccess(OutBean outBean) {
						Bean bean = (Bean) outBean.getData();
						EMGroup group = EMGroupManager.getGroup(bean.getId());
						((MainActivity)getActivity()).cancelLoadingDlg();
						startChat(group);
					}

					@Override
					public void onError(OutBean outBean) {
						EMLog.e("ERROR,",outBean.getRealErrorMsg());
						((MainActivity)getActivity()).cancelLoadingDlg();
					}

				});

			}
		}.start();
	}
	private void startChat(EMGroup group) {
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("type", CommTypeUtils.GROUP);
		intent.putExtra("id", IDUtils.getFullId(group.getCode(),IDUtils.IDType.TYPE_GROUP));
		intent.putExtra("name",group.getName());
		startActivity(intent);
	}

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			List<CommonMenuItem> tmp = new ArrayList<>();
			final EMConversation conversation = adapter.getItem(position);

			String id1 = IDUtils.getId(conversation.getCode());
			EMAppDef app = AppDefMgr.instance().getAppByCode(id1);
			final int type =EMConversationUtils.itemType(conversation,app);
			List<CommonMenuItem> d = EMConversationUtils.setItemsType(type,getActivity(),tmp);
			final CommonMenuDialog dialog = new CommonMenuDialog(getActivity(),d);
			dialog.itemClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					CommonMenuItem menu =(CommonMenuItem)v.getTag();
					String code = menu.getCode();
					switch(code){
						case "READ_MESSAGE":{
							if(conversation.getUnreadMsgCount() > 0 ){
								conversation.resetUnreadMsgCount();
							}else{
								conversation.setUnreadMsgCount(1);
							}
							adapter.notifyDataSetChanged();
							displayRedCount();
							break;
						}
						case "DELETE_MESSAGE":{
							EMConversationUtils.deleteConversation(conversation);
							refresh();
							displayRedCount();
							break;
						}
						case "GUANZHU_MESSAGE":{
							BaseActivity activity = (BaseActivity)getActivity();
							AppForSubDetailActivity.setAppEnabled(activity,conversation);
							adapter.remove(conversation);
							adapter.notifyDataSetChanged();
							break;
						}
						default:
							break;
					}
				}
			});
			return true;
		}
	};
	
	
	
	void hideSoftKeyboard() {
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getActivity().getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getActivity()
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	private BroadcastReceiver nicknameChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent arg1) {
			String id = arg1.getStringExtra("FULL_ID");
			boolean changed = false;
			synchronized (lock) {
				if(conversationList != null){
					for(EMConversation conversation : conversationList){
						if(conversation.getCode().equals(id)){
							conversation.setNickname(null);
							conversation.clearGroupImag();
							changed = true;
							break;
						}
					}
				}
				if(adapter != null && changed){
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	private void displayRedCount() {
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.updateUnreadChat();
	}
	

	public void refresh() {
		if(!refreshHandler.hasMessages(1)){
			refreshHandler.sendEmptyMessageDelayed(1,200);
		}
	}

	Handler refreshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			refreshChat();
			super.handleMessage(msg);
		};
	};

	private boolean isLock = false;
	
	private void refreshChat(){
		if(isLock){
			refreshHandler.removeMessages(1);
			refreshHandler.sendEmptyMessageDelayed(1,200);
			return;
		}
		isLock = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<EMConversation> list = EMConversationUtils.loadConversationsWithRecentChat();
					runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(getActivity()==null ||getActivity().isFinishing()) return;
								conversationList.clear();
								conversationList.addAll(list);
								if(adapter!=null) adapter.notifyDataSetChanged();
								View empty = getView().findViewById(R.id.text_empty);
								listView.setEmptyView(empty);
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
				}
				/**
				 * unlock
				 */
				isLock = false;
			}
		}).start();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		if(!hidden){
			refresh();
			Window window = getActivity().getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor("#ffffff"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		long startTime = System.currentTimeMillis();
		if (KeyValueMgr.getValue(KeyValueMgr.HEAD_PHONE_MODEL, "2").equals("1")) {
			iv_conversation_top_ear.setVisibility(View.VISIBLE);
		} else {
			iv_conversation_top_ear.setVisibility(View.GONE);
		}
		if (!hidden && !((MainActivity)getActivity()).isConflict) {


			refresh();
		}
		long endTime = System.currentTimeMillis();
		Log.w("MainActivity", "ConversationFragment中的onResume()" +
				"=======" + (endTime -startTime));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ((((MainActivity)getActivity()).isConflict)) {
			outState.putBoolean("isConflict", true);

		}
		else if (((MainActivity)getActivity()).getCurrentAccountRemoved()){
			outState.putBoolean("account_removed", true);
		}

	}

	boolean needToTop = false;
	public void goConversionTopPosition(){
		try {
			listView.smoothScrollToPosition(0);
			needToTop = true;
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (needToTop
							&& firstVisibleItem != 0) {
						refreshHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								listView.setSelection(0);
							}
						}, 1000);
					}else if (needToTop
							&& firstVisibleItem==0) {
						needToTop = false;
					}
				}
			});
		} catch (Exception e) {
		}
	}

}
