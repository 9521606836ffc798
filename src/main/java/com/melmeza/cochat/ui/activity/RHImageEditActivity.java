/*
 * Adds a save menu to an image editor, with two choices: save the edited picture to the phone, or
 * forward it to contacts. After a successful save, the forward choice fills msgBean and opens the
 * forward picker. The picker's selection comes back as a broadcast to the receiver, which is
 * registered in onCreate and unregistered in onDestroy. The receiver then sends the image
 * described by msgBean to the chosen users.
 */
package com.melmeza.cochat.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.cochat.user.activity.OpenForwardActivityHelper;
import com.melmeza.cochat.video.SendImgOrVideo;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.CommonMenuItem;
import com.yjing.imageeditlibrary.editimage.EditImageActivity;
import com.yjing.imageeditlibrary.editimage.SaveImageTaskInte;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RHImageEditActivity extends EditImageActivity {
    /**
     * Shared between the Save callback and the receiver; it holds empty author, img and type until
     * the forward item is picked.
     */
    private Bean msgBean = new Bean().set("author", "").set("img", "").set("type","");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the inherited save button's listener so saving goes through the menu below.
        saveBtn.setOnClickListener(new Save());

        IntentFilter intentFilter = new IntentFilter("ACTION_FORWARD_USER_OR_GROUP_OR_TASK");
        // Priority 3 applies when the broadcast is sent as ordered; abortBroadcast in the receiver
        // then keeps lower-priority receivers from seeing it.
        intentFilter.setPriority(3);
        // From API 33, RECEIVER_NOT_EXPORTED stops other apps from delivering this action to the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,intentFilter);
        }
    }

    class Save extends SaveBtnClick {
        @Override
        public void onClick(final View v) {
            List<CommonMenuItem> list = new ArrayList<>();
            list.add(CommonMenuItem.create("TRANS", getString(com.melmeza.base.R.string.sendto_friends)));
            list.add(CommonMenuItem.create("SAVE_TO_PHONE", getString(com.melmeza.base.R.string.save_picture)));
            final CommonMenuDialog dialog = new CommonMenuDialog(RHImageEditActivity.this, list);
            dialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(final View vv) {
                    dialog.dismiss();
                    //处理交互事件
                    saveImage(new SaveImageTaskInte() {

                        @Override
                        public void completed(Boolean result) {
                            if(result) {
                                resetOpTimes();
                                // Each menu item view carries its CommonMenuItem as its tag; a
                                // null tag means nothing happens after the save.
                                CommonMenuItem item = (CommonMenuItem) vv.getTag();
                                if (item != null) {
                                    switch (item.getCode()) {
                                        case "SAVE_TO_PHONE":
                                            // The file is already on disk at this point, so saving
                                            // to the phone only needs to close the editor.
                                            finish();
                                            break;
                                        case "TRANS":
                                            // msgBean must be filled before the picker opens,
                                            // since the receiver sends whatever msgBean holds when
                                            // the selection returns.
                                            msgBean.set("img", FileUtils.formatLocalPath(saveFilePath)).set("author", getMyFullId()).set("type","TYPE_IMAGE");
                                            OpenForwardActivityHelper.startFromImage(RHImageEditActivity.this, FileUtils.formatLocalPath(saveFilePath),"TYPE_IMAGE");
                                            break;
                                        case "COLLECT":
                                            break;
                                        default:
                                    }
                                }
                            }else {
                                ToastUtils.shortMsg(R.string.save_error);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Combines the session's user code with the user id type to form the sender id.
         */
        private String getMyFullId() {
            return IDUtils.getFullId(EMSessionManager.getUserCode(), IDUtils.IDType.TYPE_USER);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the ordered broadcast here, so receivers of lower priority never get it.
            abortBroadcast();   //截断广播
            List<String> selectedUserIds = intent.getStringArrayListExtra(ForwardActivity.userIds);
            List<String> selectedGroupsIds = intent.getStringArrayListExtra(ForwardActivity.groupIds);
            String taskId = intent.getStringExtra("taskId");
            // Only a user selection triggers sending; when the user list is null, nothing is sent.
            if (selectedUserIds != null) { //不为空则说明是图片选人的
                SendImgOrVideo.sendImage(msgBean, selectedUserIds);
            }
        }
    };

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The title feature and theme are applied before the parent inflates the layout, since
        // window features must be requested before content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(ThemeManager.instance().getTheme());
        super.setContentView(layoutResID);
        if(getSupportActionBar()!=null){
            getSupportActionBar().hide();
        }
    }

    public static void start(Activity context, String filePath, String extra_out, int requestCode) {
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            // Removes any old file at the output path so it is not mistaken for the new result.
            File extr = new File(extra_out);
            if (extr.exists()){
                extr.delete();
            }
            Intent it = new Intent(context, RHImageEditActivity.class);
            it.putExtra("file_path", filePath);
            it.putExtra("extra_output",extra_out);
            context.startActivityForResult(it, requestCode);
        } else {
            // Shown when filePath is empty or names no existing file; the editor is not started.
            ToastUtils.shortMsg(R.string.no_choose);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver.
        unregisterReceiver(receiver);
    }
}
