/*
 * Lets the user fill in a new task whose form values all live in one Bean, then saves it. Each
 * detail field is edited in CreateDetailActivity, which gets the bean as a string under
 * EXCHANGE_DATA and returns an updated one. After that, refresh redraws the name, the description
 * and the member strip, and rebuilds the comma-joined member codes. The cover and logo images are
 * picked on other screens and kept only as file ids. Saving checks lengths, copies the members and
 * file ids into the bean and calls TaskService.create, and the screen closes on success and on
 * failure.
 */
package com.melmeza.cochat.jobtask.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.jobTask.bean.TaskBean;
import com.melmeza.function.jobTask.services.TaskService;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class CreateTaskActivityActivity extends TaskBaseActivity implements OnClickListener {

    private LinearLayout        ll_user;
    private TextView            name_value, desc_value;
    private HorizontalScrollView scroll_user;
    /**
     * Holds the whole form state; onActivityResult replaces it with the bean returned by the
     * detail screen rather than merging into it.
     */
    private Bean bean;

    private final static int REQUEST_CODE = 1;
    /**
     * Comma-joined USER_CODE values built by refresh; it is copied into the bean under ADD_MEMBERS
     * only at save time.
     */
    private String memberIds = null;
    private ImageView moment_header_userImg;//负责人头像
    /**
     * FILE_ID returned by the logo upload; it stays null until an upload succeeds with a non-empty
     * data list.
     */
    private String userFileId;
    /**
     * Cover file id read back from ChangeCoverActivity2; it is added to the bean as COVER_IMAGE on
     * save.
     */
    private String fileId;
    private ImageView moments_cover;
    private TextView hint_work;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        bean = new Bean();
        setBarTitle(com.melmeza.base.R.string.task_create);
        setBarRightText(com.melmeza.base.R.string.task_save, new OnClickListener() {

            // Length checks come before the empty check, so a 51-character name gets the length
            // message and a null or empty name passes them and is caught by isEmpty below.
            public void onClick (View v) {
                String desc = bean.getStr(TaskBean.TEXT);
                if(StringUtils.isNotEmpty(desc) && desc.length() > 200){
                    ToastUtils.shortMsg("说明过长,请确认说明长度在200字以内");
                    return;
                }
                String name =bean.getStr(TaskBean.NAME);
                if(StringUtils.isNotEmpty(name) && name.length() > 50){
                    ToastUtils.shortMsg("标题过长,请确认标题长度在50字以内");
                    return;
                }
                if (bean.isEmpty(TaskBean.NAME)) {
                    showShortMsg(getString(com.melmeza.base.R.string.task_is_empty));
                } else {
                    // Written on every save, so the member list sent is whatever the last refresh
                    // computed, including the logged-in user when no members were chosen.
                    bean.set(TaskBean.ADD_MEMBERS, memberIds);
                    // Image ids are set only when present, so a task saved without a picked cover
                    // or logo has no COVER_IMAGE or ICON_ID key at all.
                    if (!TextUtils.isEmpty(fileId)) {
                        bean.set(TaskBean.COVER_IMAGE, fileId);
                    }
                    if (!TextUtils.isEmpty(userFileId)) {
                        bean.set(TaskBean.ICON_ID, userFileId);
                    }
                    showLoadingDlg("正在创建工作圈...");
                    TaskService.instance().create(bean, new ShortConnHandler() {

                        public void onSuccess (OutBean outBean) {
                            cancelLoadingDlg();
                            showShortMsg(getString(com.melmeza.base.R.string.task_create_success));
                            // superFinish is used instead of finish, because the overridden finish
                            // only builds a discard confirmation dialog and would not close the
                            // screen.
                            runOnUiThread(new Runnable() {
                                @Override public void run () {
                                    superFinish();
                                }
                            });
                        }

                        // A failed create also closes the screen after the failure message, so the
                        // typed form is not kept for a retry.
                        public void onError (OutBean outBean) {
                            cancelLoadingDlg();
                            showShortMsg(getString(com.melmeza.base.R.string.task_create_fail));
                            runOnUiThread(new Runnable() {
                                @Override public void run () {
                                    superFinish();
                                }
                            });
                        }
                    });
                }
            }
        });
        LinearLayout name = (LinearLayout) findViewById(R.id.name);
        LinearLayout member = (LinearLayout) findViewById(R.id.member);
        LinearLayout desc = (LinearLayout) findViewById(R.id.desc);
        name_value = (TextView) name.findViewById(R.id.name_value);
        desc_value = (TextView) desc.findViewById(R.id.desc_value);
        ll_user = (LinearLayout) findViewById(R.id.ll_user);
        scroll_user = (HorizontalScrollView) findViewById(R.id.scroll_user);
        moment_header_userImg = (ImageView) findViewById(R.id.moment_header_userImg);
        moments_cover = (ImageView) findViewById(R.id.moments_cover);
        hint_work = (TextView)findViewById(R.id.hint_work);
        name.setOnClickListener(this);
        member.setOnClickListener(this);

        desc.setOnClickListener(this);
        // A one-item menu whose only action opens the album; the picked image comes back to
        // onActivityResult under CameraHelper.RESULT_CODE_FROM_ALBUM.
        moment_header_userImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v) {
                List<CommonMenuItem> list = new ArrayList<>();
                list.add(CommonMenuItem.create("logo", "更换LOGO"));
                final CommonMenuDialog dialog = new CommonMenuDialog(CreateTaskActivityActivity.this, list);
                dialog.itemClick(new OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        dialog.dismiss();
                        CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                        if(menuItem.getCode().equals("logo")){
                            CameraHelper.openAlbum(CreateTaskActivityActivity.this);
                        }
                    }
                });
            }
        });
        // Passing this activity makes the cover screen's result arrive in this class's
        // onActivityResult.
        coverClick(moments_cover, this);
        // The first refresh runs on an empty bean, so the member strip starts with just the
        // logged-in user and that user's icon as the logo preview.
        refresh();
    }

    //点击封面
    private void coverClick(View clickView, final Activity activity) {
        // The menu's single item starts ChangeCoverActivity2 with the cover request code; any
        // other code is ignored.
        clickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                List<CommonMenuItem> list = new ArrayList<>();
                list.add(CommonMenuItem.create("up",
                        "更换封面"));
                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(activity, list);
                commonMenuDialog.itemClick(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commonMenuDialog.dismiss();
                        CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                        if (menuItem.getCode().equals("up")) {
                            Intent changeCoverIntent = new Intent(activity, ChangeCoverActivity2.class);
                            // The request code is matched in onActivityResult to read back the
                            // chosen cover.
                            activity.startActivityForResult(changeCoverIntent, TaskUtils.RESULT_CODE_FROM_CHANGECOVER);
                        }
                    }
                });
            }
        });
    }

    /**
     * Any finish call, including back navigation, only builds a confirmation dialog, and only its
     * confirm listener really finishes through superFinish.
     */
    @Override public void finish () {
        new ConfirmAndCancelDialog(this).setContentText("确认要放弃此次编辑吗？").setConfirmListener(new OnClickListener() {
            @Override public void onClick (View v) {
                superFinish();
            }
        });
    }

    private void superFinish () {
        super.finish();
    }

    /**
     * The row's id picks which field CreateDetailActivity edits, and the whole bean travels with
     * it as a string. An OK result under REQUEST_CODE brings the updated bean back.
     */
    @Override public void onClick (View v) {
        CreateDetailActivity.TYPE type = null;
        switch (v.getId()) {
            case R.id.name:
                type = CreateDetailActivity.TYPE.NAME;
                break;
            case R.id.member:
                type = CreateDetailActivity.TYPE.MEMBER;
                break;
            case R.id.desc:
                type = CreateDetailActivity.TYPE.DESC;
                break;
        }
        Intent forName = new Intent(this, CreateDetailActivity.class);
        forName.putExtra("EXCHANGE_DATA",bean.toString());
        forName.putExtra("type", type);
        startActivityForResult(forName, REQUEST_CODE);
    }

    /**
     * Redraws the form from the bean and recomputes memberIds; it is called on create and after a
     * non-empty bean returns from the detail screen.
     */
    private void refresh() {
        name_value.setText(bean.getStr(TaskBean.NAME));
        desc_value.setText(bean.getStr(TaskBean.TEXT));
        List<Bean> list = JsonUtils.toBeanList(bean.getStr(TaskBean.ADD_MEMBERS));
        // When ADD_MEMBERS is empty the logged-in user becomes the only member, and that user's
        // icon is loaded into the logo view. Without a login, the list stays empty.
        if (list.isEmpty()) {
            UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
            if (loginInfo != null) {
                list.add(new Bean().set("USER_CODE", loginInfo.getCode()).set("USER_NAME", loginInfo.getName()));
                String userImgUrl = ImagebaseUtils.getUserIconUrl(loginInfo.getCode());
                ImageLoaderParam param = ImageLoaderParam.getIconImageParam();;
                ImageLoaderService.getInstance().displayImage(userImgUrl, moment_header_userImg, ImagebaseUtils.getUserImageOptions(loginInfo.getName(), moment_header_userImg, BuildConfig.userImageOptionsShowtextNum), param);
            }
        }
        // Example: codes u1 and u2 build "u1,u2," and the trailing comma is removed, giving
        // "u1,u2"; an empty list leaves memberIds as "".
        StringBuilder sb = new StringBuilder();
        for (Bean user : list) {
            sb.append(user.getStr("USER_CODE"));
            sb.append(",");
        }
        if (sb.length() >= 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        memberIds = sb.toString();
        // The strip is cleared before re-adding, so repeated refreshes do not duplicate member
        // views.
        ll_user.removeAllViews();
        for (Bean user : list) {
            View userView = ViewUtils.getUserView(user.getStr("USER_CODE"), user.getStr("USER_NAME"), this);
            ll_user.addView(userView);
        }
        // Posted so the scroll runs after the new child views are laid out, which leaves the last
        // member visible at the right edge.
        scroll_user.post(new Runnable() {
            @Override
            public void run () {
                scroll_user.fullScroll(View.FOCUS_RIGHT);
            }
        });

    }

    @Override public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            // An OK result from the detail screen replaces the bean with the JSON under EXCHANGE_DATA. The form is
            // redrawn only when that bean has entries.
            bean = toBean(data.getStringExtra(EXCHANGE_DATA));
            if(bean.size() != 0){
                refresh();
            }
        }
        // Checked without looking at resultCode; a null intent leaves the cover, fileId and hint
        // unchanged.
        if (requestCode == TaskUtils.RESULT_CODE_FROM_CHANGECOVER) {
            if (data != null) {
                String filePath = data.getStringExtra("file");
                Uri coverUri = ImagebaseUtils.getLocalUri(filePath);
                moments_cover.setImageURI(coverUri);
                fileId = data.getStringExtra("FILE_ID");
                // Hiding the hint once a cover is chosen leaves the picked image unobstructed.
                hint_work.setVisibility(View.GONE);
            }
        }else if(requestCode == CameraHelper.RESULT_CODE_FROM_ALBUM){
            if (data != null) {
                String uri = CameraHelper.getAlbumFilePath(this, data);
                // The scaled file is both uploaded and shown as the local preview.
                String scaledImage = ImagebaseUtils.getScaledImage(uri);

                showLoadingDlg("正在上传图片...");
                // The upload is asynchronous, while the preview below is set at once, so the logo
                // can show before userFileId exists. If the upload fails, userFileId keeps its
                // previous value.
                ShortConnection.uploadFile(scaledImage, new Bean(), new HttpPostProgressHandler() {
                    @Override
                    public void onProgress(long progress) {
                    }

                    @Override
                    public void onSuccess(OutBean outBean) {
                        List<Bean> dataList = outBean.getDataList();
                        if (dataList != null && !dataList.isEmpty()) {
                            Bean bean = dataList.get(0);
                            userFileId = bean.getStr("FILE_ID");
                        }
                        cancelLoadingDlg();
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cancelLoadingDlg();
                    }
                });
                moment_header_userImg.setImageURI(ImagebaseUtils.getLocalUri(scaledImage));
            }
        }
        // Runs for every request code, after the cases handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
