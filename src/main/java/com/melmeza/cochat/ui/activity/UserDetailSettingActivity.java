/*
 * Shows the settings screen for one user, drawing it first from the local address store and again
 * when the remote lookup answers through the handler field. render binds the views to the current
 * user and wires the click listeners, and judgeType then picks which of the remark, add and delete
 * rows are visible from the stored contact flag and the user's blacklist value. The blacklist,
 * white list, add and delete actions call the managers asynchronously and, on success, update user
 * and the views on the UI thread. The user can be saved to the phone's contacts through the system
 * contacts editor, or directly as raw contact rows in saveToLocalContact. onActivityResult handles
 * the edited remark name and the clear-history confirmation.
 */
package com.melmeza.cochat.ui.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.webview.utils.AddressUtil;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMContact;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.setting.service.UserBlackManager;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.function.user.manager.UserMgr;
import com.melmeza.function.utils.FunctionModuleIsShowUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class UserDetailSettingActivity extends BaseActivity {
    private RelativeLayout rl_del_user;
    private RelativeLayout rl_add_user;
    private TextView beizhu;
    private Bean bean;
    private Button del_user;
    private Button add_user;
    private View ph_view_beizhu;
    /**
     * Read from the launching intent's userId extra in onCreate; judgeType, the white list calls
     * and the add button all key on it.
     */
    String userId;
    private ImageView blick_list_open;
    private ImageView blick_list_close;
    private ImageView xingbiao_open;
    private ImageView xingbiao_close;
    private ImageView bukan_open;
    private ImageView bukan_close;
    private ImageView burangkan_open;
    private ImageView burangkan_close;
    private RelativeLayout white_list_fick;
    private ImageView white_list_open;
    private ImageView white_list_close;
    /**
     * Null until the local store or the remote lookup supplies it; render, judgeType and every
     * listener read it, so none of them may run before it is set.
     */
    private EMOrgAddress user = null;

    /**
     * Set by isContactExit: the phone contact matched by name, and that contact's phone numbers.
     * The SAVE menu choice reads both so it can edit that contact without adding numbers it
     * already has.
     */
    private Cursor contactCursor = null;
    private ArrayList<String> numberList = new ArrayList<>();

    /**
     * Created on the main thread when the field is initialised, so findUser's replies are handled
     * there. What 12 reloads the user from EMContactManager and renders again; any other what
     * value only dismisses the loading dialog and logs.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 12: {
                    cancelLoadingDlg();
                    Log.d("成功", "获取远程数据成功");
                    // Shadows the field of the same name with the same intent extra.
                    String userId = getIntent().getStringExtra("userId");
                    user = EMContactManager.getUser(userId);
                    render();
                    break;
                }
                default:
                    cancelLoadingDlg();
                    Log.e("失败", "获取远程数据失败");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the no-title window feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.melmeza.echat.R.layout.user_detail_setting);
        setBarTitle(getString(R.string.know_clearly));

        RelativeLayout empty_chat_record = (RelativeLayout) findViewById(com.melmeza.echat.R.id.Empty_chat_record);
        empty_chat_record.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String hint = UserDetailSettingActivity.this.getResources().getString(R.string.Whether_to_empty_all_chats);
                // Request 5 routes the confirmation back to onActivityResult.
                startActivityForResult(new Intent(UserDetailSettingActivity.this, AlertDialog.class)
                                .putExtra("titleIsCancel", true)
                                .putExtra("msg", hint)
                                .putExtra("cancel", true),
                        5);

            }
        });

        userId = getIntent().getStringExtra("userId");
        // A cached row lets the screen render at once; with no row, or with an empty id, nothing
        // is drawn until the remote reply arrives.
        if (StringUtils.isNotEmpty(userId)) {
            OrgAddrDao dao = new OrgAddrDao();
            Bean dbBean = dao.find(userId);
            if (dbBean != null) {
                user = new EMOrgAddress(dbBean);
                render();
            }
        }
        // Runs whether or not a local row was found, and its reply to handler renders again with
        // fresh data, so render can run twice.
        OrgAddressMgr.findUser(userId, handler);
    }

    /**
     * Looks up every view and sets every listener again each time it runs, so a second call
     * replaces the earlier listeners rather than adding to them. Requires user to be set. The
     * remark label shows NICK_NAME, or NAME when the nickname is empty.
     */
    public void render() {
        rl_del_user = (RelativeLayout) findViewById(com.melmeza.echat.R.id.rl_del_user);
        del_user = (Button) findViewById(com.melmeza.echat.R.id.del_user);
        rl_add_user = (RelativeLayout) findViewById(com.melmeza.echat.R.id.rl_add_user);
        add_user = (Button) findViewById(com.melmeza.echat.R.id.add_user);
        beizhu = (TextView) findViewById(com.melmeza.echat.R.id.beizhu);
        String _name = user.getStr("NAME");
        String nickName = user.getStr("NICK_NAME");
        beizhu.setText(StringUtils.isEmpty(nickName) ? _name : nickName);

        ph_view_beizhu = findViewById(com.melmeza.echat.R.id.ph_view_beizhi);
        ph_view_beizhu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserDetailSettingActivity.this, UpdateNameActivity.class).putExtra("name", beizhu.getText());
                // Request 1; the edited name comes back as RESULT_EDITED_NAME, which
                // onActivityResult matches by result code alone.
                startActivityForResult(i, 1);
            }
        });

        blick_list_open = (ImageView) findViewById(com.melmeza.echat.R.id.open_item_xingbiao_blick_list_fick);
        blick_list_close = (ImageView) findViewById(com.melmeza.echat.R.id.close_item_xingbiao_blick_list_fick);

        String blicklist = user.getBLACKLIST();
        // Only the value "1" marks the user as blacklisted; the open icon is then shown and the
        // delete row made visible, though judgeType below may hide it again.
        if (blicklist.equals("1")) {
            blick_list_open.setVisibility(View.VISIBLE);
            blick_list_close.setVisibility(View.INVISIBLE);
            rl_del_user.setVisibility(View.VISIBLE);
        }

        // Crossed on purpose: the visible icon shows the current state, so tapping open removes
        // the user from the blacklist and tapping close adds them.
        blick_list_open.setOnClickListener(blick_list_cl);
        blick_list_close.setOnClickListener(blick_list_op);


        white_list_fick = (RelativeLayout) findViewById(com.melmeza.echat.R.id.white_list_fick);
        white_list_open = (ImageView) findViewById(com.melmeza.echat.R.id.open_item_white_list_fick);
        white_list_close = (ImageView) findViewById(com.melmeza.echat.R.id.close_item_white_list_fick);

        // Crossed the same way: tapping open calls delWhiteList and tapping close calls
        // addWhiteList.
        white_list_open.setOnClickListener(whiteCloseListener);
        white_list_close.setOnClickListener(whiteOpenListener);

        String permissionCode = user.getPermissionCode();
        // The white list row shows only when the permission code grants USER_WHITE_LIST; an empty
        // code, or one without that grant, hides the whole row.
        if (StringUtils.isNotEmpty(permissionCode)) {
            if (UserMgr.isPerssion(permissionCode, "USER_WHITE_LIST")) {
                white_list_fick.setVisibility(View.VISIBLE);
                white_list_open.setVisibility(View.VISIBLE);
                white_list_close.setVisibility(View.GONE);
            } else {
                white_list_open.setVisibility(View.GONE);
                white_list_close.setVisibility(View.VISIBLE);
                white_list_fick.setVisibility(View.GONE);
            }
        } else {
            white_list_fick.setVisibility(View.GONE);
        }
        // Runs after the blacklist state is applied, so its visibility choices override the ones
        // set above.
        judgeType();

        Button saveuser_tolist = (Button) findViewById(com.melmeza.echat.R.id.save_phone_address_list);
        saveuser_tolist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveToLocalContactBottomMenu();
            }
        });

        del_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(UserDetailSettingActivity.this);
                dialog.setConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        confirmDelClick();
                    }
                }).setContentText("确定要删除吗?");
            }
        });

        add_user.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only the target id, as CT_UID; the reply goes to os.
                Bean addfriend = new Bean(userId);
                addfriend.set("CT_UID", userId);
                OrgAddressMgr.addContact(addfriend, os);
            }
        });
    }

    /**
     * Removes the user from the contacts on the server, then deletes the local row keyed by the
     * org address id and re-evaluates row visibility. On error the dialog is closed and the
     * message logged, and the screen keeps its state.
     */
    private void confirmDelClick() {
        showLoadingDlg(getString(R.string.loading1));
        OrgAddressMgr.delContacts(user, new CmdCallback() {
            @Override
            public void onSuccess(OutBean out) {
                cancelLoadingDlg();
                OrgAddrDao dao = new OrgAddrDao();
                // Deleted before judgeType runs, so the flag it reads from the store reflects the
                // removal.
                dao.del(user.getOrgAddId());
                UserDetailSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        judgeType();
                    }
                });
                showShortMsg("删除成功");
            }

            @Override
            public void onError(OutBean out) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", out.getRealErrorMsg());
            }
        }, this);
    }


    /*
    判断是否是根据类型
     */
    private void judgeType() {
        // Visibility follows the stored contact flag and the blacklist value. Example: flag "1"
        // with blacklist "2" shows the remark and delete rows and hides add; flag "1" with
        // blacklist "1" hides remark and delete and leaves add as it was; any other flag with "1"
        // hides add, delete and remark; any other flag otherwise shows add and hides delete and
        // remark.
        OrgAddrDao dao = new OrgAddrDao();
        // The flag is compared with equals, so getUfFlag must not return null here.
        String contact_type = dao.getUfFlag(userId);
        //如果是联系人，判断此联系人是否存在
        if (contact_type.equals("1")) {
            ph_view_beizhu.setVisibility(View.VISIBLE);
            rl_del_user.setVisibility(View.VISIBLE);
            if (user.getBLACKLIST().equals("1")) {
                rl_del_user.setVisibility(View.GONE);
                ph_view_beizhu.setVisibility(View.GONE);
            } else {
                rl_del_user.setVisibility(View.VISIBLE);
                rl_add_user.setVisibility(View.GONE);
                ph_view_beizhu.setVisibility(View.VISIBLE);
            }
        } else {
            ph_view_beizhu.setVisibility(View.GONE);
            rl_add_user.setVisibility(View.VISIBLE);
            if (user.getBLACKLIST().equals("1")) {
                rl_add_user.setVisibility(View.GONE);
                rl_del_user.setVisibility(View.GONE);
            } else {
                rl_add_user.setVisibility(View.VISIBLE);
                rl_del_user.setVisibility(View.GONE);
            }
        }
    }


    /*
    白名单开关
     */
    View.OnClickListener whiteOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a network only a toast is shown; the request is still sent, and its callback
            // reports the outcome.
            if (!NetUtils.hasNetwork(UserDetailSettingActivity.this)) {
                ToastUtils.shortMsg(getString(R.string.error_view_network_error_click_to_refresh));
            }
            OrgAddressMgr.addWhiteList(userId, new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    showShortMsg("修改成功");
                    // Icon changes go through runOnUiThread so they happen on the UI thread
                    // whichever thread delivers the callback.
                    UserDetailSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            white_list_open.setVisibility(View.VISIBLE);
                            white_list_close.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onError(OutBean outBean) {
                    showShortMsg("修改失败");
                }
            });
        }
    };

    /*
    白名单关闭
     */
    View.OnClickListener whiteCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!NetUtils.hasNetwork(UserDetailSettingActivity.this)) {
                ToastUtils.shortMsg(getString(R.string.error_view_network_error_click_to_refresh));
            }
            OrgAddressMgr.delWhiteList(userId, new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    showShortMsg("修改成功");
                    UserDetailSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removal hides the whole white list row, the same state render gives
                            // when the permission is absent.
                            white_list_close.setVisibility(View.VISIBLE);
                            white_list_open.setVisibility(View.INVISIBLE);
                            white_list_fick.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onError(OutBean outBean) {
                    showShortMsg("修改失败");
                }
            });
        }
    };

    /*
    黑名单监听器
     */
    View.OnClickListener blick_list_op = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The confirmation text depends on whether team circle is enabled; the blacklist call
            // runs only after the user confirms.
            String add_blick_list_text = "";
            if (FunctionModuleIsShowUtils.isShowTeamCircle()) {
                add_blick_list_text = "加入黑名单，你将不再收到对方的消息，并且你们相互看不到对方同事圈的更新";
            } else {
                add_blick_list_text = "加入黑名单，你将不再收到对方的消息";
            }
            final com.melmeza.cochat.dialog.ConfirmAndCancelDialog dialog = new com.melmeza.cochat.dialog.ConfirmAndCancelDialog(UserDetailSettingActivity.this);
            dialog.setConfirmListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Identified by org address id and name. On success the local copy is marked
                    // "1" and judgeType hides the rows a blacklisted user does not get.
                    UserBlackManager.addContactBlacklist(user.getOrgAddId(), user.getName(), new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean out) {
                            UserDetailSettingActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.shortMsg("拉黑成功");
                                    blick_list_open.setVisibility(View.VISIBLE);
                                    blick_list_close.setVisibility(View.INVISIBLE);
                                    user.setBLACKLIST("1");
                                    judgeType();
                                }
                            });

                        }

                        @Override
                        public void onError(OutBean out) {
                            // Failure is only logged; the icons and user stay unchanged.
                            EMLog.e("ERROR,", out.getRealErrorMsg());
                        }
                    });
                }
            }).setContentText(add_blick_list_text);
        }
    };

    /*
    取消黑名单监听器
     */
    View.OnClickListener blick_list_cl = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Removes the user without a confirmation dialog, unlike adding. On success the local
            // value becomes "2", and since any value other than "1" counts as not blacklisted,
            // judgeType restores the add or delete row.
            UserBlackManager.removeContactBlacklist(user.getOrgAddId(), user.getName(), new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean out) {
                    UserDetailSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("取消拉黑成功");
                            blick_list_open.setVisibility(View.INVISIBLE);
                            blick_list_close.setVisibility(View.VISIBLE);
                            user.setBLACKLIST("2");
                            judgeType();
                        }
                    });
                }

                @Override
                public void onError(OutBean out) {
                    EMLog.e("ERROR,", out.getRealErrorMsg());
                }
            });
        }

    };


    /**
     * Replies to addContact. ref re-renders so judgeType picks up the new contact flag, and 102 is
     * ignored.
     */
    Handler os = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    break;
                case OrgAddressMgr.ref:
                    render();
                    break;

            }

        }
    };

    /**
     * Stores the name match in contactCursor and, when one is returned, reads column 0 as the
     * contact id to fill numberList with that contact's numbers; a null cursor leaves numberList
     * as it was, empty on first use.
     */
    public void isContactExit(String name) {
        contactCursor = AddressUtil.queryAddressByName(name, this);
        if (contactCursor != null) {
            String id = contactCursor.getString(0);
            numberList = AddressUtil.getPhoneNumber(this, id);
        }
    }

    //---------------------------------------
    // 保存到本地通讯录
    //---------------------------------------
    private void showSaveToLocalContactBottomMenu() {
        // ADD is always offered. SAVE is offered only when isContactExit found a phone contact
        // with the same name, and then the header names that contact. The values are captured as
        // finals so the click listener can still use them after this method returns.
        List<CommonMenuItem> items = new ArrayList<>();
        final String name = user.getName();
        final String email = user.getEmail();
        final String department = user.getDeptName();
        // The company comes from the organisation variables, not from the user record.
        final String company = EMSessionManager.getOrgVars().getStr("@CMPY_NAME@");
        final String mobile = user.getMobile();
        final String phone = user.getOfficePhone();
        final String post = user.getPost();
        final String iconId = user.getIconId();
        final String url = ImagebaseUtils.getUserIconUrl(iconId);
        // Must run before the cursor check below, which reads the contactCursor it sets.
        isContactExit(name);

        items.add(CommonMenuItem.create("ADD", this.getString(R.string.add_new_contact)));
        final CommonBottomMenuDialog popup;

        if (contactCursor != null && contactCursor.moveToFirst()) {
            popup = new CommonBottomMenuDialog(UserDetailSettingActivity.this, items, "联系人" + name + "已存在");
            items.add(CommonMenuItem.create("SAVE", this.getString(R.string.add_exit_contact)));
        } else {
            popup = new CommonBottomMenuDialog(UserDetailSettingActivity.this, items);
        }

        popup.itemClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                CommonMenuItem item = (CommonMenuItem) view.getTag();
                switch (item.getCode()) {
                    case "ADD": {
                        // Each setType call replaces the previous type, so raw_contact is the type
                        // that is sent.
                        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
                        intent.setType("vnd.android.cursor.dir/person");
                        intent.setType("vnd.android.cursor.dir/contact");
                        intent.setType("vnd.android.cursor.dir/raw_contact");
                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name);
                        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
                        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, post);
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
                        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone);
                        ArrayList<ContentValues> contentValues = new ArrayList<>();
                        // The icon is loaded synchronously inside this click; any failure leaves
                        // the photo out, and the DATA extra is then an empty list.
                        if (url != null) {
                            Bitmap bitmap = null;
                            try {
                                bitmap = ImageLoaderService.getInstance().loadImageSync(url, ImageLoaderParam.getIconImageParam());
                            } catch (Exception e) {
                                bitmap = null;
                            }

                            if (bitmap != null) {
                                byte[] bytes = ImagebaseUtils.bitmap2Bytes(bitmap);
                                ContentValues parme = new ContentValues();
                                parme.put(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                                parme.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
                                contentValues.add(parme);
                            }
                        }

                        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contentValues);
                        startActivityForResult(intent, 10);
                        break;
                    }

                    case "SAVE": {
                        // Edits the contact found by name. Only numbers not already in numberList
                        // are passed, and the department fills the company field; for example, if
                        // numberList already holds the mobile, only the office phone is added.
                        if (contactCursor != null && contactCursor.moveToFirst()) {
                            String id = contactCursor.getString(0);
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setData(uri);
                            if (!numberList.contains(phone)) {
                                intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE, phone);
                            }
                            if (!numberList.contains(mobile)) {
                                intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, mobile);
                            }
                            if (StringUtils.isNotEmpty(department)) {
                                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, department);
                            }
                            startActivityForResult(intent, 10);
                        }
                    }
                }
            }
        });

    }


    /**
     * Writes the contact straight into the contacts provider: an empty raw contact first, whose id
     * then links the name, organization, email, work mobile, work phone and photo rows. A null raw
     * contact uri returns silently, and any exception thrown along the way is only logged.
     */
    public static void saveToLocalContact(Context context, final EMContact model, final View layout) {
        ContentValues values = new ContentValues();
        Uri rawContactUri = null;
        ContentResolver resolver = null;
        try {
            resolver = context.getContentResolver();

            // Inserting empty values creates the raw contact and yields the id that every later
            // row needs.
            rawContactUri = resolver.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, values);
            if (rawContactUri == null)
                return;

            long rawContactId = ContentUris.parseId(rawContactUri);
            // values is reused, so it is cleared before each row to keep the previous row's
            // columns out.
            values.clear();
            values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, model.getName());
            resolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            // The organization LABEL holds the person's name and COMPANY the department name.
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.LABEL, model.getName());
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.TITLE, model.getPost());
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY, model.getDeptName());
            values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            resolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.Email.DATA, model.getEmail());
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            resolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, model.getMobile());
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, model.getOfficePhone());
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);

            values.clear();
            values.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            Resources res = context.getResources();
            Bitmap bmp = null;
            // The icon is keyed by the model's ID field; a failed load shows a toast and falls
            // back to the bundled drawable, and an empty ID uses that drawable directly.
            if (StringUtils.isNotEmpty(model.getStr("ID"))) {
                try {
                    bmp = ImageLoaderService.getInstance().loadImageSync(ImagebaseUtils.getUserIconUrl(model.getStr("ID")), ImageLoaderParam.getIconImageParam());
                } catch (Exception e) {
                    ToastUtils.shortMsg("头像添加失败");
                    bmp = BitmapFactory.decodeResource(res, com.melmeza.echat.R.drawable.seabar_input);
                }
            } else {
                bmp = BitmapFactory.decodeResource(res, com.melmeza.echat.R.drawable.seabar_input);
            }
            // A null bitmap still inserts the photo row, only without the PHOTO bytes.
            if (bmp != null) {
                byte[] bytes = ImagebaseUtils.bitmap2Bytes(bmp);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
            }
            // Only this last insert's result decides which message is shown.
            Uri insertUri = resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            // A row id of 0 is taken to mean the write was refused for lack of contacts
            // permission. In that case the caller's layout is shown again, and on success it is
            // hidden. A null layout is allowed.
            if (ContentUris.parseId(insertUri) == 0) {
                ToastUtils.shortMsg("未获取修改通讯录权限，请设置权限后再进行操作");
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
            } else {
                ToastUtils.shortMsg("添加成功");
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            EMLog.i("", e.toString());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_EDITED_NAME carries the edited remark name; RESULT_OK from the confirmation (request 5) clears
        // the chat history with this user, and not the contacts app's answer to "save to phone".
        if (resultCode == UpdateNameActivity.RESULT_EDITED_NAME) {
            // The nickname is sent for the org address id; only the ref reply updates the label
            // and the cached user, so a failed update leaves the old name shown.
            final String s = data.getStringExtra("name");
            EMOrgAddress bean = new EMOrgAddress();
            bean.set("CT_UID", user.getOrgAddId());
            bean.set("NICK_NAME", s);
            OrgAddressMgr.updateNickName(bean, this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case OrgAddressMgr.ref: {
                            beizhu.setText(s);
                            user.set("NICK_NAME", s);
                            break;
                        }
                    }

                }
            });
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // The conversation is keyed by the full user id built from the org address id.
            String fullId = IDUtils.getFullId(user.getOrgAddId(), IDUtils.IDType.TYPE_USER);
            EMConversationManager.getInstance().clearConversation(fullId);
            ToastUtils.shortMsg("清空成功");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings is consumed with no action; other items go to the base class.
        if (item.getItemId() == com.melmeza.echat.R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
