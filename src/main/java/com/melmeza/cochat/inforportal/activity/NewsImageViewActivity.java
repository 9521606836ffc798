/*
 * Shows a news image set passed in as JSON and adds a bottom menu for forwarding, collecting,
 * opening in a browser and copying the link. onCreate must run first: it sets newsBean, url, from
 * and isImageSetForward, and every menu action reads them. Forwarding to colleagues starts a user
 * picker for result, and onActivityResult then sends one chat message to each picked id. A
 * broadcast receiver registered in onCreate waits for a chosen task and then opens the share
 * screen with that task's id.
 */
package com.melmeza.cochat.inforportal.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.jobtask.activity.TaskPickActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsShareActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.utils.ImageVideoSetUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.PhotosMessageBody;
import com.melmeza.function.body.RichTextMsgBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.service.FavDataService;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class NewsImageViewActivity extends ImageViewActivity  {

    /**
     * Intent extra key under which callers pass the news item as a JSON string; onCreate parses it
     * into newsBean.
     */
    public static final String NEWSBEAN = "NEWSBEAN";
    /**
     * Request code for the user picker; onActivityResult only acts on results with this code.
     */
    private static final int SEND = 0x0006;
    private Bean newsBean;
    private String url;
    /**
     * Defaults to 1 when the extra is absent. The value 2 makes a forward send the whole newsBean
     * JSON as it is. It is also passed to getShareForwardBean when sharing.
     */
    private int isImageSetForward = 1;
    /**
     * getStringExtra can overwrite this default with null, which is why showCommonBottomMenu
     * checks it before switching on it.
     */
    private String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the extras are read, so a task-pick broadcast arriving later finds
        // newsBean already set from this same onCreate.
        registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", new TaskReceiver(), 10);
        from = intent.getStringExtra("from");
        isImageSetForward = intent.getIntExtra("IMAGE_SET_FORWARD",1);
        String stringExtra = intent.getStringExtra(NEWSBEAN);
        LogUtil.longi("dev","stringExtra:"+stringExtra);
        newsBean = JsonUtils.toBean(stringExtra);
        // The link comes from NewsMgr when the bean has a non-empty ID; otherwise the bean's own
        // "link" field is used. For example, ID "" falls through to "link".
        String id = newsBean.getStr("ID");
        if (id != null && !TextUtils.isEmpty(id)) {
            url = NewsMgr.getInstance().getUrl(newsBean.getStr("ID"));
        } else {
            url = newsBean.getStr("link");
        }
        // The title text prefers SUBJECT over title; if both are empty, the text set by the parent
        // class is left unchanged.
        String subject = newsBean.getStr("SUBJECT");
        String title = newsBean.getStr("title");
        if (StringUtils.isNotEmpty(subject)) {
            tv_iv_title.setText(subject);
        } else if (StringUtils.isNotEmpty(title))  {
            tv_iv_title.setText(title);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The fade animations are applied right after finish so that the close fades
                // instead of using the default transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommonBottomMenu();
            }
        });
    }

    private void showCommonBottomMenu() {
        List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
        menuList.add(CommonMenuItem.create("doTrans", "转发"));

        // Switching on a null String throws, so the switch is skipped when from is null or empty.
        // Only "from_newsrich" adds the collect item.
        if (StringUtils.isNotEmpty(from)) {
            switch (from) {
                case "from_moments": //从朋友圈跳转过来，无

                    break;
                case "from_taskmoments":

                    break;
                case "from_newsrich":
                    menuList.add(CommonMenuItem.create("doCollect", "收藏"));
                    break;
                case "from_photos":
                    break;
                case "from_chat":
                    break;
                default:
                    break;
            }
        }
        menuList.add(CommonMenuItem.create("browser", getString(com.melmeza.base.R.string.open_in_browsers)));
        menuList.add(CommonMenuItem.create("copy", "复制链接"));
        // The click handler dismisses the dialog first, then dispatches on the code stored in the
        // clicked view's tag.
        final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(this, menuList, null);
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                switch (menuItem.getCode()) {
                    case "doTrans":
                        sendToColleague();
                        break;
                    case "doCollect":
                        toCollect();
                        break;
                    case "shareMoment":
                        sendToMoments2();
                        break;
                    case "shareTask":
                        sendToWork();
                        break;
                    case "browser":
                        openByBrowser();
                        break;
                    case "copy":
                        copy(url, NewsImageViewActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Saves the news as a favorite of TYPE "link". CONTENT holds the author, link, title and
     * resized media fields as a serialized string. Any exception is only printed, so a failed save
     * is silent.
     */
    private void toCollect() {
        try {
            Bean collectBean = new Bean();
            Bean content = new Bean();
            collectBean.set("TYPE", "link");
            content.set("author", newsBean.getStr("author"));
            content.set("authorName", newsBean.getStr("authorName"));
            content.set("link", newsBean.getStr("link"));

            // This local url shadows the field. It is the media image address sized to 40 dp
            // converted to pixels, not the news link.
            String url = ImagebaseUtils.getImageUrl(newsBean.getStr("media"), "" + ImagebaseUtils.dip2px(40));
            content.set("media", url);
            content.set("title", newsBean.getStr("title"));
            collectBean.set("CONTENT", content.toString());
            FavDataService.sava(collectBean, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only on the SEND request when the picker was not cancelled. Mode 2 forwards newsBean as
     * it is; any other mode rebuilds a photos bean in sendToChat.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent thisIntent) {
        super.onActivityResult(requestCode, resultCode, thisIntent);
        if (requestCode == SEND && resultCode != Activity.RESULT_CANCELED) {
            if (isImageSetForward == 2) {
                ArrayList<String> ids = thisIntent.getStringArrayListExtra("ids");
                sendForImgSet(ids, newsBean.toString());
                return;
            }
            ArrayList<String> ids = thisIntent.getStringArrayListExtra("ids");
            sendToChat(ids);
        }
    }

    /**
     * For each picked id, builds a photo-set message from the login user's full id to the target's
     * full id, with content as the body, and saves and sends it. An empty list sends nothing.
     */
    private void sendForImgSet(ArrayList<String> ids, String content) {
        for (String id : ids) {
            String id1 = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
            String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);

            EMMessage msg = EMMessage.createSendMessage();
            PhotosMessageBody body = new PhotosMessageBody(content);
            msg.addBody(body);
            msg.setMsgId(EMMessageUtils.getUniqueMessageId());
            msg.setServerMessageId("");
            msg.setFrom(userFullId);
            msg.setTo(id1);
            EMChatManager.getInstance().saveAndSendMessage(msg, false);
        }
    }

    /**
     * Builds one photos payload and sends it to each id. link takes ID, title takes SUBJECT, and
     * summary is empty. Any exception, including one while reading LIST, is caught, and then no
     * message is sent.
     */
    private void sendToChat(List<String> ids) {
        try {
            Bean chatImgSetBean = new Bean();
            String link = newsBean.getStr("ID");
            String title = newsBean.getStr("SUBJECT");
            String type = "photos";
            String summary = "";

            ArrayList<Bean> photosList = new ArrayList<>();

            // Only DESCRIPTION and FILE_ID are copied from each LIST entry into photosList.
            List<Bean> list = newsBean.getList("LIST");
            for (int i = 0; i < list.size(); i++) {
                Bean bean = new Bean();
                bean.set("DESCRIPTION", list.get(i).getStr("DESCRIPTION"));
                bean.set("FILE_ID", list.get(i).getStr("FILE_ID"));
                photosList.add(bean);
            }

            chatImgSetBean.set("link", link);
            chatImgSetBean.set("title", title);
            chatImgSetBean.set("summary", summary);
            chatImgSetBean.set("type", type);
            chatImgSetBean.set("photosList", photosList);

            for (String id : ids) {
                String id1 = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
                String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);

                EMMessage msg = EMMessage.createSendMessage();
                PhotosMessageBody body = new PhotosMessageBody(chatImgSetBean.toString());
                msg.addBody(body);
                msg.setMsgId(EMMessageUtils.getUniqueMessageId());
                msg.setServerMessageId("");
                msg.setFrom(userFullId);
                msg.setTo(id1);
                EMChatManager.getInstance().saveAndSendMessage(msg, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same per-recipient steps as sendForImgSet, but wraps content in a rich-text body.
     */
    private void send(List<String> ids, String content) {
        for (String id : ids) {
            String id1 = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
            String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);

            EMMessage msg = EMMessage.createSendMessage();
            RichTextMsgBody body = new RichTextMsgBody(content);
            msg.addBody(body);
            msg.setMsgId(EMMessageUtils.getUniqueMessageId());
            msg.setServerMessageId("");
            msg.setFrom(userFullId);
            msg.setTo(id1);
            EMChatManager.getInstance().saveAndSendMessage(msg, false);
        }
    }

    /**
     * Handles the "ACTION_FORWARD_USER_OR_GROUP_OR_TASK" broadcast. A non-empty TASK_ID opens the
     * share screen as a work-core share for that task, using the same set_bean as sendToMoments2.
     */
    class TaskReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.isNotEmpty(intent.getStringExtra("TASK_ID"))) {
                String taskId = intent.getStringExtra("TASK_ID");
                Intent intent2 = new Intent(NewsImageViewActivity.this, MomentsShareActivity.class);
                // The intent used here is the broadcast's parameter, which shadows the activity's
                // intent field.
                intent2.putExtra("set_bean", JsonUtils.toJson(ImageVideoSetUtils.getShareForwardBean(isImageSetForward, newsBean)));
                intent2.putExtra("TYPE", MomentsUtils.ShareType.photos);
                intent2.putExtra("isWorkCore", true);
                intent2.putExtra("taskId", taskId);
                startActivity(intent2);
            }
        }
    }

    /**
     * Opens the user picker with DISPLAY_TYPE 1. The picked ids come back through onActivityResult
     * under SEND.
     */
    private void sendToColleague() {
        Intent intent = new Intent(this, UserSelectorActivity.class);
        intent.putExtra("DISPLAY_TYPE", 1);
        startActivityForResult(intent, SEND);
    }

    private void sendToMoments() {
        new MomentsServices().share(url, this);
    }

    private void sendToMoments2() {

        Intent intent = new Intent(this, MomentsShareActivity.class);
        intent.putExtra("set_bean", JsonUtils.toJson(ImageVideoSetUtils.getShareForwardBean(isImageSetForward, newsBean)));
        intent.putExtra("TYPE", MomentsUtils.ShareType.photos);
        startActivity(intent);
    }

    /**
     * Started with request code 1, which onActivityResult does not act on because it only handles
     * SEND.
     */
    private void sendToWork() {
        Intent intent = new Intent(this, TaskPickActivity.class);
        intent.putExtra("set_bean", JsonUtils.toJson(ImageVideoSetUtils.getShareForwardBean(isImageSetForward, newsBean)));
        intent.putExtra("TYPE", MomentsUtils.ShareType.photos);
        intent.putExtra("isSend", "1");
        startActivityForResult(intent, 1);
    }

    /**
     * Views url with ACTION_VIEW. If no app can handle it, the exception is only printed and
     * nothing is shown to the user.
     */
    private void openByBrowser() {
        try {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null or empty content shows the copy-failed toast and returns; otherwise the trimmed text
     * goes to the clipboard.
     */
    private void copy(String content, Context context) {
        if (TextUtils.isEmpty(content)) {
            ToastUtils.shortMsg(getString(com.melmeza.base.R.string.copy_fail));
            return;
        }
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
        ToastUtils.shortMsg(getString(com.melmeza.base.R.string.copy_success));
    }
}
