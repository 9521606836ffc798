/*
 * Shows the user's frequent contacts as a sorted list with a header of shortcut entries. The
 * constructor starts a contact sync whose success calls refresh(), and onResume calls
 * getContactList, which reloads entries from EMorgManager on a background thread, gives each a
 * HEADER and SNAME, sorts by department order or by name initial according to
 * EChatApp.FRIENDS_SORT_TYPE, adds two marker rows and swaps the result into contactList on the UI
 * thread. The isLock flag is shared between getContactList and that UI-thread step so only one
 * reload runs at a time. Deletions go through OrgAddressMgr.delContacts, both from a list item and
 * from a "delete_info" broadcast.
 */
package com.melmeza.cochat.friends.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.NetWorkThreadPool;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.adapter.ContactAdapter;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.user.activity.OrgAddressActivity;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.echat.R;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.user.manager.EMorgManager;
import com.melmeza.function.user.manager.NewFriendsMgr;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FrequentContactsFragment extends ContactlistFragment {
    private String TAG="FrequentContactsFragment";
    /**
     * Set to true when a background reload starts and cleared only in the UI-thread runnable that
     * publishes its result.
     */
    private boolean isLock = false;

	public FrequentContactsFragment() {
		// The sync starts as soon as the fragment instance is created; onError does nothing, so
		// the list keeps whatever was last loaded.
		OrgAddressMgr.syncContacts(new CmdCallback() {
			@Override
			public void onSuccess(OutBean out) {
                refresh();
			}
			
			@Override
			public void onError(OutBean out) {
			}
		});
	}

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact_list2, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.right_image_query).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoQuery();
			}
		});
		hideBarBackBtn();
		// The right bar button opens OrgAddressActivity with ISSHOWRIGH set to true and the
		// add_common_use string as its title.
		setBarRightDrawable(R.drawable.icon_add_friend, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), OrgAddressActivity.class);
				intent.putExtra("ISSHOWRIGH", true);
				intent.putExtra("title",getResources().getString(com.melmeza.base.R.string.add_common_use));
				startActivity(intent);
			}
		});
		// Paired with the unregisterReceiver call in onDestroy; both go through the host activity.
		registerReceiver("delete_info",delContactReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so changes made on other screens appear.
		getContactList();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(delContactReceiver);
		super.onDestroy();
	}
	
	@Override
	public void getContactList() {
		if (isHidden()) {
			return;
		}
		// Calls that arrive during a reload are merged: any pending needRef message is removed and
		// a single new one is posted 500 ms later. Three calls during one reload therefore lead to
		// one retry, 500 ms after the last call.
		if(isLock){
            handler.removeMessages(needRef);
            Message msg = new Message();
            msg.what=needRef;
            handler.sendMessageDelayed(msg,500);
            return;
        }
        isLock = true;
		

		new Thread(new Runnable() {
			public void run() {
				
				// Results are built in a separate list so that contactList, which the adapter
				// reads, is only changed on the UI thread.
				final List<Bean> contactList_copy = new ArrayList<Bean>();
				contactList_copy.clear();
				//获取联系人名单
				EMorgManager.instance().reloadDBDatas();
				List<EMOrgAddress> users = EMorgManager.instance().getList();
				for(Bean user:users){
					contactList_copy.add(user);
					// An entry with an empty NAME gets HEADER "Z" and skips the SNAME and deptName
					// steps below.
					if(StringUtils.isEmpty(user.getStr("NAME"))){
						user.set("HEADER","Z");
						continue;
					}else{
                        // In department mode the header letter comes from DEPT_NAME; otherwise it
                        // comes from NAME and deptName is set to an empty string.
                        if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
                            Trans2PinYin.getInstance();
                            user.set("HEADER",Trans2PinYin.toShouzimuCapital(user.getStr("DEPT_NAME")));
                            user.set("deptName",user.getStr("DEPT_NAME"));
                        } else {
                            Trans2PinYin.getInstance();
                            user.set("HEADER",Trans2PinYin.toShouzimuCapital(user.getStr("NAME")));
                            user.set("deptName","");
                        }
						// Fills an absent SNAME with the header letter so the comparators below
						// have a value to compare.
						if(user.isEmpty("SNAME")){
							user.set("SNAME",user.getStr("HEADER"));
						}
					}
				}
				//按联系人名字首字母拍序
				try {
					// Sets a JVM-wide system property before sorting; it stays set for the rest of
					// the process.
					System.setProperty("java.util.Arrays.useLegacyMergeSort","true");
					//TimSort fix
					if(EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")){
						//按照'按部门名称排序'这种方式排序
						MYcollections.sort(contactList_copy, new Comparator<Bean>() {
							@Override
							public int compare(Bean lhs, Bean rhs) {
								//DEPT_SORT，SORT，SNAME
								try {
									if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
										return 1;
									}
									int dept = (lhs.getInt("DEPT_SORT")) - (rhs.getInt("DEPT_SORT"));
									if (dept == 0) {
										//比较人员排序;
										if (StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT"))) {
											return 1;
										}
										if ((lhs.getInt("SORT")) - (rhs.getInt("SORT")) == 0) {
											Trans2PinYin.getInstance();
											String lhsSname = Trans2PinYin.toShouzimuCapital(lhs.getStr("SNAME"));
											Trans2PinYin.getInstance();
											String rhsSname = Trans2PinYin.toShouzimuCapital(rhs.getStr("SNAME"));
											return lhsSname.compareTo(rhsSname);
										} else {
											return (lhs.getInt("SORT")) - (rhs.getInt("SORT"));
										}
									} else {
										return dept;
									}
								}catch(Exception e){
									WriteErrorLogUtil.writeErrorLog(e);
								}
								return 0;
							}
						});
						// The letter sidebar is turned off in department mode and on in name mode.
						ViewUtils.controlSidebar(sidebar,false);
					}else{
						//按照'按真实姓名的字母排序'这种方式排序
						MYcollections.sort(contactList_copy, new Comparator<Bean>() {
							@Override
							public int compare(Bean lhs, Bean rhs) {
								try {
									//SNAME，DEPT_SORT，SORT
									if (StringUtils.isEmpty(lhs.getStr("SNAME")) || StringUtils.isEmpty(rhs.getStr("SNAME"))) {
										return 1;
									}
									Trans2PinYin.getInstance();
									String lhsSname = Trans2PinYin.toShouzimuCapital(lhs.getStr("SNAME"));
									Trans2PinYin.getInstance();
									String rhsSname = Trans2PinYin.toShouzimuCapital(rhs.getStr("SNAME"));
									if (lhsSname.equals(rhsSname)) {
										if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
											return 1;
										}
										int dept = (lhs.getInt("DEPT_SORT")) - (rhs.getInt("DEPT_SORT"));
										if (dept == 0) {
											//比较人员排序;
											if (StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT"))) {
												return 1;
											}
											if ((lhs.getInt("SORT")) - (rhs.getInt("SORT")) == 0) {
												// The initials are already equal here, so this
												// always returns 0.
												return lhsSname.compareTo(rhsSname);
											} else {
												return (lhs.getInt("SORT")) - (rhs.getInt("SORT"));
											}
										} else {
											return dept;
										}
									} else return lhsSname.compareTo(rhsSname);
								}catch(Exception e){
									WriteErrorLogUtil.writeErrorLog(e);
								}
								return 0;
							}
						});
						ViewUtils.controlSidebar(sidebar,true);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// This marker row is inserted at index 0 after sorting, so it always comes first
				// whatever the sort mode.
				Bean contact = new Bean();
				contact.set("ID", "pai_xu");
				contact.set("HEADER", "#");
				contact.set("NICK_NAME",EChatApp.getInstance().getApplicationContext().getResources().getString(com.melmeza.base.R.string.tag));
				contactList_copy.add(0, contact);
				
				// This marker row is appended after sorting, so it always comes last.
				Bean user2 = new Bean();
				user2.set("ID", "user_count");
				user2.set("HEADER", "Z");
				contactList_copy.add(user2);
				runOnUiThread(new Runnable() {
					public void run() {
						// Clearing, refilling and notifying happen together on the UI thread.
						// isLock is released only after that, so a delayed needRef retry will see
						// the new data.
						contactList.clear();
						contactList.addAll(contactList_copy);
						adapter.notifyDataSetChanged();
						isLock = false;
					}
				});
			}

		}).start();
	}

	@Override
	public void initAdapter() {
		// The adapter reads the same contactList that getContactList replaces and deleteItem
		// removes from.
		adapter = new ContactAdapter(getActivity(), R.layout.row_contact, contactList, listView, os);
	}

	/**
	 * 给头部设置和按钮添加事件
	 */
	@Override
	public void initHeadView() {
		// The header view is inflated once and reused on later calls.
		if (headview == null) {
			headview = View.inflate(getActivity(), R.layout.tongxunlu_top_layout, null);
		}

		// Taps on the header background go to this no-op listener.
		headview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
        LinearLayout flowlayout = (LinearLayout) headview.findViewById(R.id.flowlayout);
        LinearLayout flowlayout2 = (LinearLayout) headview.findViewById(R.id.flowlayout2);
        // Every child of both flow layouts shares the same click listener.
        for (int i = 0; i < flowlayout.getChildCount(); i++) {
            View ll = flowlayout.getChildAt(i);
            ll.setOnClickListener(listener);
        }
        for (int i = 0; i < flowlayout2.getChildCount(); i++) {
            View ll = flowlayout2.getChildAt(i);
            ll.setOnClickListener(listener);
            // Only the myfriend child is made visible and gets a new-friend count badge.
            if (ll.getId() == R.id.myfriend) {
                ll.setVisibility(View.VISIBLE);
                View friendView = ll;
                long startTime = System.currentTimeMillis();
                NetWorkThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // getNotify runs on a pool thread; its result is applied to the views
                        // through mainThreadHandler.
                        final Bean bean = NewFriendsMgr.getNotify();
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null bean or a COUNT of 0 hides the badge. Otherwise the badge
                                // shows only when the contact for CODE has ufFlag 3. A count of 57
                                // shows "57"; a count of 150 shows the half_ellipsis string.
                                int anInt = bean == null ? 0 : bean.getInt("COUNT");
                                if (bean == null || anInt == 0) {
                                    TextView textView = (TextView) friendView.findViewById(R.id.MSG_COUNT);
                                    textView.setText("0");
                                    textView.setVisibility(View.GONE);
                                } else {
                                    String userCode = bean.getStr("CODE");
                                    User user = null;
                                    user = EMContactManager.getContact(userCode);
                                    if (user != null && user.getUfFlag() == 3) {
                                        TextView textView = (TextView) friendView.findViewById(R.id.MSG_COUNT);
                                        if (anInt >= 100) {
                                            textView.setText(getContext().getString(R.string.half_ellipsis));
                                        } else {
                                            textView.setText("" + anInt);
                                        }
                                        textView.setVisibility(View.VISIBLE);
                                    } else {
                                        TextView textView = (TextView) friendView.findViewById(R.id.MSG_COUNT);
                                        textView.setText("0");
                                        textView.setVisibility(View.GONE);
                                    }
                                }
                                // The badge count is passed on. It is 0 whenever the badge is
                                // hidden.
                                if (getActivity() instanceof MainActivity) {
                                    // The visibility is read back, so MainActivity receives anInt
                                    // only when the badge is actually shown.
                                    TextView textView = (TextView) friendView.findViewById(R.id.MSG_COUNT);
                                	((MainActivity) getActivity()).updateAdressRead(textView.getVisibility() == View.VISIBLE ? anInt : 0);
								}

                            }
                        });
                    }
                });
                long endTime = System.currentTimeMillis();
                Log.w("MainActivity", "FrequentContactsFragment中的NewFriendsMgr.getNotify()=======" + (endTime - startTime));

            }
        }
	}

	@Override
	protected void deleteItem(final Bean tobeDeleteUser) {
		// On success, the loading dialog is closed, the row is removed from contactList and from
		// the local OrgAddrDao by ID, and the adapter is refreshed on the UI thread. On error,
		// only the dialog is closed and the adapter refreshed.
		OrgAddressMgr.delContacts(tobeDeleteUser, new CmdCallback() {
			@Override
			public void onSuccess(OutBean out) {
					((BaseActivity) getActivity()).showShortMsg("删除成功");
					cancelLoadingDlg();
					contactList.remove(tobeDeleteUser);
					OrgAddrDao dao = new OrgAddrDao();
					dao.del(tobeDeleteUser.getStr("ID"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
			}

			@Override
			public void onError(OutBean out) {
				cancelLoadingDlg();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		},getActivity());
	}

	/**
	 * Handles "delete_info" broadcasts carrying a userCode extra. It looks up the local contact by
	 * that code, asks OrgAddressMgr to delete it and also calls EMContactManager.deleteContact
	 * directly. contactList is not changed here.
	 */
	private BroadcastReceiver delContactReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String userCode = intent.getStringExtra("userCode");
			if (action.equals("delete_info")) {
				OrgAddrDao addrDao = new OrgAddrDao();
				final Bean newContactInfo = addrDao.find(userCode);
				OrgAddressMgr.delContacts(newContactInfo, new CmdCallback() {
					@Override
					public void onSuccess(OutBean out) {
						((BaseActivity)getActivity()).showShortMsg("删除成功");
					}

					@Override
					public void onError(OutBean out) {

					}
				},getActivity());
				// Runs straight after delContacts is started, without waiting for its callback.
				EMContactManager.deleteContact(userCode, null);
			}
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
	    super.onHiddenChanged(hidden);
	    // Runs each time the fragment becomes visible. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be
	    // set and FLAG_TRANSLUCENT_STATUS cleared for setStatusBarColor to take effect.
	    if(!hidden){
	        Window window = getActivity().getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ffffff"));
        }
    }
}
