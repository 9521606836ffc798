/*
 * Shows the settings screen for a one-to-one conversation with the contact whose id arrives in the
 * "userId" extra. If that contact is not in the contact cache, the screen shows a message and
 * closes. Each toggle row (new-message notification, pin to top) swaps a pair of open/close icons
 * at once, then sends the new value to the server through updateSetting. updateSetting writes the
 * value into the cached contact only on success, and the init methods read that cached value when
 * the screen is built. The add button opens a member selector, and onActivityResult turns its
 * result into either a new group or a direct chat.
 */
package com.melmeza.cochat.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.IDUtils.IDType;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.GroupListActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserFindChatRecordActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.user.manager.EMorgManager;

import java.util.ArrayList;

public class UserChatDetilActivity extends BaseActivity {
   /**
    * Request code for the member selector started from add_g; onActivityResult only handles
    * results that carry this code.
    */
   private static int user_select = 13;
   /**
    * Each key is used twice: as the field name in the server request and as the key stored on the
    * cached contact.
    */
   private static String TOP_CHAT = "TOP_CHAT";
   private static String NEW_MSG_NOTIFY = "NEW_MSG_NOTIFY";
   /**
    * "1" means on and "2" means off. initNewMsgNotifyView treats any value other than "1" as off.
    */
   private static String YES_SETTING_TAG = "1";
   private static String NO_SETTING_TAG = "2";
   private ImageView friend_icon;
   private ImageView add_g;
   private ImageView notification_open;
   private ImageView notification_close;
   private ImageView to_up_open;
   private ImageView to_up_close;
   /**
    * Contact id from the "userId" extra. It is used for the icon URL and is appended to the
    * selector result before a chat or group is started.
    */
   private String code;
   private static String TAG = "UserCharDetilActivity";
   /**
    * Cached contact looked up by code. Every listener and init method dereferences it without a
    * check, which relies on the early return in onCreate.
    */
   private EMOrgAddress user;

   private TextView name_friend;
   private RelativeLayout find_chat_background;
   private RelativeLayout new_message_notification;
   private RelativeLayout person_chat_background;
   private RelativeLayout clear_log;
   private RelativeLayout to_up;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The window feature has to be requested before setContentView, or the platform throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_user_char_detil);
      // 设置标题
      this.setBarTitle("沟通详情");
      // 获取ID
      code = getIntent().getStringExtra("userId");
      user = EMContactManager.getInstance().getUser(code);
      // finish() alone does not stop onCreate, so the return is what keeps the view setup below
      // from running with a null user.
      if (user == null) {
         showShortMsg("用户信息加载失败");
         finish();
         return;
      }

      // 沟通人头像
      friend_icon = (ImageView) findViewById(R.id.friend_icon);
      String uri = ImagebaseUtils.getUserIconUrl(code);
      ImageLoaderParam param = ImageLoaderParam.getIconImageParam();

      // The display options are built from the contact's name plus a count taken from the build
      // config.
      ImageLoaderService.getInstance().displayImage(uri, friend_icon, ImagebaseUtils.getUserImageOptions(user.getName(),
            friend_icon, BuildConfig.userImageOptionsShowtextNum), param);
      friend_icon.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            startActivity(new Intent(UserChatDetilActivity.this, UserDetailActivity.class).putExtra("userId", code));
         }
      });
      // 沟通人姓名
      name_friend = (TextView) findViewById(R.id.name_friend);
      name_friend.setText(user.getName());

      notification_open = (ImageView) findViewById(R.id.notification_open);
      notification_close = (ImageView) findViewById(R.id.notification_close);
      // 置顶
      to_up_open = (ImageView) findViewById(R.id.to_up_open);
      to_up_close = (ImageView) findViewById(R.id.to_up_close);
      // 新消息提醒
      new_message_notification = (RelativeLayout) findViewById(R.id.new_message_notification);
      new_message_notification.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            // The visible icon is the only on-screen record of the current state, so the click
            // reads it to decide the new value. The icons switch before the request returns, and
            // onError does not switch them back.
            if (notification_open.getVisibility() == View.VISIBLE) {
               notification_open.setVisibility(View.INVISIBLE);
               notification_close.setVisibility(View.VISIBLE);
               updateSetting(user.getOrgAddId(), NEW_MSG_NOTIFY, NO_SETTING_TAG);
            } else {
               notification_open.setVisibility(View.VISIBLE);
               notification_close.setVisibility(View.INVISIBLE);
               updateSetting(user.getOrgAddId(), NEW_MSG_NOTIFY, YES_SETTING_TAG);
            }
         }
      });
      // 置顶聊天
      to_up = (RelativeLayout) findViewById(R.id.to_up);
      to_up.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Same pattern as the notification row, but with the TOP_CHAT key. Note that
            // initTopChatView reads the state through isTopChat() rather than by this key.
            if (to_up_open.getVisibility() == View.VISIBLE) {
               to_up_open.setVisibility(View.INVISIBLE);
               to_up_close.setVisibility(View.VISIBLE);
               updateSetting(user.getOrgAddId(), TOP_CHAT, NO_SETTING_TAG);
            } else {
               to_up_open.setVisibility(View.VISIBLE);
               to_up_close.setVisibility(View.INVISIBLE);
               updateSetting(user.getOrgAddId(), TOP_CHAT, YES_SETTING_TAG);
            }
         }
      });

      // 聊天背景
      person_chat_background = (RelativeLayout) findViewById(R.id.person_chat_background);
      person_chat_background.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // Forwards the "toChatObjId" extra from the intent that opened this screen, not the
            // contact code.
            Intent intent = new Intent(UserChatDetilActivity.this, ChatBackgroundActivity.class)
                  .putExtra("toChatObjId", getIntent().getStringExtra("toChatObjId"));
            startActivity(intent);
         }
      });
      // 查找沟通信息
      find_chat_background = (RelativeLayout) findViewById(R.id.find_chat_background);
      find_chat_background.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            Intent intent = new Intent(UserChatDetilActivity.this, UserFindChatRecordActivity.class);
            intent.putExtra("toChatObjId", getIntent().getStringExtra("toChatObjId"));
            startActivity(intent);
         }
      });

      // 清空聊天记录
      clear_log = (RelativeLayout) findViewById(R.id.clear_log);
      clear_log.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(UserChatDetilActivity.this);
            // The confirm listener dismisses the dialog first, then clears only the local
            // conversation, whose id is built from the contact's orgAddId with the user type.
            dialog.setContentText("确认清空沟通记录?").setConfirmListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  dialog.dismiss();
                  String chatId = IDUtils.getFullId(user.getOrgAddId(), IDType.TYPE_USER);
                  EMConversationManager.getInstance().clearConversation(chatId);
                  showShortMsg("记录清除成功");
               }
            });
         }
      });
      // 加人
      add_g = (ImageView) findViewById(R.id.add_g);
      add_g.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(UserChatDetilActivity.this, UserSelectorActivity.class);
            // Configures the selector with display type 1 and the current contact's orgAddId under
            // "disabledIds". The selection comes back to onActivityResult under user_select.
            intent.putExtra("DISPLAY_TYPE", 1);
            intent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME);
            intent.putExtra("disabledIds", user.getOrgAddId());
            intent.putExtra("title", "发起群聊");
            intent.putExtra("isShowNewOrg", true);
            startActivityForResult(intent, user_select);

         }
      });

      initNewMsgNotifyView();
      initTopChatView();
   }

   /**
    * Sends CT_UID plus a single setting key. On success it writes the same key into the cached
    * contact and persists it, which is what the init methods read the next time the screen opens.
    */
   private void updateSetting(final String orgAddId, final String TYPE, final String SETTING_TAG) {
      // The request carries exactly two entries: the contact id under CT_UID and the one setting
      // being changed, e.g. NEW_MSG_NOTIFY = "2".
      Bean bean = new Bean();
      bean.set("CT_UID", orgAddId);
      bean.set(TYPE, SETTING_TAG);
      ShortConnection.doAct("CC_CT_CONTACT_MOVE", "updateFriendSetting", bean, new ShortConnHandler() {
         @Override
         public void onSuccess(OutBean outBean) {
            // Only this branch updates the cached contact and persists it, so after a failed save
            // the next screen opening shows the previous value.
            showLongMsg("设置保存成功");
            user.set(TYPE, SETTING_TAG);
            EMorgManager.instance().updateEmOrgAddress(orgAddId, user);
         }

         @Override
         public void onError(OutBean outBean) {
            showLongMsg("设置保存失败");
         }
      });
   }

   private void initNewMsgNotifyView() {
      // The stored string is compared as-is, so a missing or unexpected value shows the
      // notification as off.
      String new_msg_notify = user.getStr(NEW_MSG_NOTIFY);
      if (new_msg_notify.equals(YES_SETTING_TAG)) {
         notification_open.setVisibility(View.VISIBLE);
         notification_close.setVisibility(View.INVISIBLE);
      } else {
         notification_open.setVisibility(View.INVISIBLE);
         notification_close.setVisibility(View.VISIBLE);
      }
   }

   private void initTopChatView() {
      if (user.isTopChat()) {
         to_up_open.setVisibility(View.VISIBLE);
         to_up_close.setVisibility(View.INVISIBLE);
      } else {
         to_up_open.setVisibility(View.INVISIBLE);
         to_up_close.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A result with no data is ignored. Any other request code is also ignored.
      if (null != data) {
         try {
            if (requestCode == user_select) {
               final ArrayList<String> ids = data.getStringArrayListExtra("ids");
               final ArrayList<String> names = data.getStringArrayListExtra("names");
               // The current contact is added if the selector did not return it, so ids always has
               // at least one entry. For example, a selection of ["a"] with code "b" gives
               // ["a","b"], which creates a group. An empty selection gives ["b"], which opens a
               // direct chat with this contact.
               if (!ids.contains(code)) {
                  ids.add(code);
                  names.add(user.getName());
               }
               if (ids.size() > 1) {
                  // Group creation is started from a worker thread, and the loading dialog is
                  // posted back to the UI thread because it touches views.
                  new Thread() {
                     @Override
                     public void run() {
                        UserChatDetilActivity.this.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              showLoadingDlg("请稍候...");
                           }
                        });
                        EMGroupManager.createGroup(ids, names, new CmdCallback() {
                           @Override
                           public void onSuccess(OutBean outBean) {
                              // The created group's id is read from the response data and looked
                              // up in EMGroupManager to get the EMGroup that is passed to
                              // startChat.
                              Bean bean = (Bean) outBean.getData();
                              EMGroup group = EMGroupManager.getGroup(bean.getId());
                              cancelLoadingDlg();
                              startChat(group);
                           }

                           @Override
                           public void onError(OutBean outBean) {
                              // On failure the error is only logged and the loading dialog closed;
                              // the user is not shown a message.
                              EMLog.e("ERROR,", outBean.getRealErrorMsg());
                              cancelLoadingDlg();
                           }
                        });
                     }
                  }.start();
               }
               // 创建沟通
               else if (ids.size() == 1) {
                  // With a single id, a direct user chat opens using the first id and name.
                  startChat(ids.get(0), names.get(0), IDType.TYPE_USER);
               }
            }
         } catch (Exception e) {
         }
      }

   }

   private void startChat(EMGroup group) {
      // Opens ChatActivity in group mode, with the group code expanded to a full id of the group
      // type.
      Intent intent = new Intent(this, ChatActivity.class);
      intent.putExtra("type", CommTypeUtils.GROUP);
      intent.putExtra("id", IDUtils.getFullId(group.getCode(), IDType.TYPE_GROUP));
      intent.putExtra("name", group.getName());
      startActivity(intent);
   }
}
