/*
 * Lets the user write a titled post with up to nine gallery images, uploads the images to the
 * server one at a time, and returns the post as a serialized bean in the result intent. Each
 * picked image becomes a child view of img_container. The child's plain tag holds the local path
 * until its upload succeeds, and then the server file id. Its R.id.img_show tag records whether
 * that upload has finished. UPloadAll and showPicture form a chain: each finished upload calls
 * back into UPloadAll, which starts the next child still flagged false. Sending collects the ids
 * of uploaded children, and leaving any other way deletes those server files in finish.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class HybirdtextSendActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "HybirdtextSendActivity";

    private EditText rich_title;
    private EditText content;
    private ImageView btn_add;
    /**
     * Toggled by btn_important and sent as the "important" field; the icon shows open_icon while
     * it is true.
     */
    private boolean important_flag = false;
    private ImageView btn_important;
    private GridLayout img_container;
    /**
     * Set only by doSend just before finish, so finish skips deleting the uploaded files that the
     * returned message refers to.
     */
    private Boolean has_send = false;
    /**
     * Count of image items added and not yet removed. The next album pick is capped at nine minus
     * this count, so with 6 shown the album allows 3 more; btn_add is hidden once the count
     * reaches nine.
     */
    private int hasShowNum = 0;
    private static final int DEFAULT_CAN_SHOW_NUM = 9;
    /**
     * Rebuilt on each send tap from the children whose upload finished; deletePicture also removes
     * an id from it when a server delete succeeds.
     */
    private List<String> idList = new ArrayList<String>();

    /**
     * True while an upload chain is running, so another UPloadAll call, for example from a second
     * album pick, returns at once and the running chain reaches the new children itself.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybirdtext_send);
        initView();
    }

    @Override
    public void onClick(View v) {
        // Handles the add and importance buttons and the bar's right text, for which initView
        // registered this activity as the listener.
        switch (v.getId()) {
        case R.id.btn_add:
            selectPicFromLocal();
            break;
        case R.id.btn_important:

            if (important_flag) {
                important_flag = false;
                btn_important.setImageResource(R.drawable.close_icon);
            } else {
                important_flag = true;
                btn_important.setImageResource(R.drawable.open_icon);

            }
            break;
        case R.id.right_text:

            // Only children flagged TRUE have a server id as their plain tag. Boolean.TRUE.equals
            // also skips children flagged false, so images still uploading or failed are left out
            // of the post.
            idList.clear();
            for (int i = 0; i < img_container.getChildCount(); i++) {
                if (Boolean.TRUE.equals(img_container.getChildAt(i).getTag(R.id.img_show))) {
                    idList.add(img_container.getChildAt(i).getTag().toString());
                }
            }

            String titleValue = rich_title.getText().toString();// 文章主标题
            String contentValue = content.getText().toString();// 文章内容
            // A title and at least one uploaded image are required; the content may be empty.
            if (StringUtils.isEmpty(titleValue)) {
                showShortMsg(getString(com.melmeza.base.R.string.bybirdtext_title_not_blank));
            } else if (idList == null || idList.isEmpty()) {
                showShortMsg("上传的图片不能为空");
            } else {
                doSend(titleValue, contentValue);
            }
            break;
        }

    }

    /**
     * Packs the post into a Bean and returns its string form under "message" with RESULT_OK;
     * image_ids joins the ids in idList. has_send is set before finish so that finish does not
     * delete the files the post points to.
     */
    private void doSend(String titleValue, String contentValue) {
        Bean bean = new Bean();
        bean.set("type", "hybirdtext");// 保存json类型
        bean.set("title", titleValue);// 保存主标题
        bean.set("content", contentValue);// 保存文章内容
        bean.set("important", important_flag);// 保存重点
        bean.set("image_ids", Lang.arrayJoin(idList));// 保存图片id数组
        setResult(RESULT_OK, new Intent().putExtra("message", bean.toString()));
        has_send = true;
        finish();
    }

    /**
     * Asks for at most the remaining slots; the picked files arrive in onActivityResult under
     * CameraHelper.RESULT_CODE_FROM_ALBUM.
     */
    public void selectPicFromLocal() {

        CameraHelper.openAlbumMulti(this, DEFAULT_CAN_SHOW_NUM - hasShowNum);

    }

    /**
     * 上传下一张未上传的图片，最多展示9张
     */
    private void showPicture(GridLayout img_container, ShortConnHandler handler) {

        // Runs at the start of every upload pass, so btn_add is hidden as soon as nine items are
        // counted.
        if (hasShowNum >= DEFAULT_CAN_SHOW_NUM) {

            btn_add.setVisibility(View.GONE);
        }

        // count tallies children already uploaded. The scan stops at the first child flagged false
        // and starts its upload, and that upload resumes the chain through handler. Only when
        // every child is uploaded, or the container is empty, does count equal the child count,
        // and then the chain ends by clearing isLoading. For example, with flags [true, false,
        // false] count is 1, the second child is uploaded, and the loop breaks.
        int count=0;
        for (int i = 0; i < img_container.getChildCount(); i++) {

            // onActivityResult sets this flag on every item it adds, so the tag is read here
            // without a null check.
            if (!img_container.getChildAt(i).getTag(R.id.img_show).equals(false)) {
                count++;
                continue;
            }
            String url = (String) img_container.getChildAt(i).getTag();

            uploadFile(url, (GridLayout) img_container.getChildAt(i), handler);
            break;
        }
        if(count==img_container.getChildCount()){
            isLoading=false;
        }
    }

    @Override
    public void finish() {
        // Leaving without sending asks the server to delete each uploaded image still shown. The
        // deletes run asynchronously, so the dialog closes before they finish.
        if (!has_send) {
            showLoadingDlg("正在清除图片资源，请稍后...");
            for (int i = 0; i < img_container.getChildCount(); i++) {
                View child = img_container.getChildAt(i);
                if (Boolean.TRUE.equals(child.getTag(R.id.img_show))) {
                    deletePicture(child.getTag().toString());
                }
            }
            cancelLoadingDlg();
        }
        super.finish();
    }

    /**
     * Looks up the item's status views, uploads the file at path, records the result on the item,
     * and then notifies handler, which drives the next upload. Visibility changes go through
     * runOnUiThread because the callbacks may run on another thread.
     */
    private void uploadFile(String path, GridLayout item, ShortConnHandler handler) {
        final ImageView upload_success = (ImageView) item.findViewById(R.id.upload_success);
        final ImageView upload_fail = (ImageView) item.findViewById(R.id.upload_fail);
        final ProgressBar img_loading = (ProgressBar) item.findViewById(R.id.img_loading);
        final ImageView img_show = (ImageView) item.findViewById(R.id.img_show);

        if (path == null) {
            return;
        }
        ShortConnection.uploadFile(path, null, new HttpPostProgressHandler() {

            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> list = outBean.getDataList();

                // An empty data list leaves the item flagged false and calls no handler method, so
                // the chain stops here with isLoading still true.
                if (list.size() > 0) {

                    String id = list.get(0).getId();

                    // The plain tag changes from the local path to the server id, which send and
                    // finish read. The file Bean set on img_show is what the delete dialog reads.
                    item.setTag(id);
                    img_show.setTag(list.get(0));
                    upload_success.setTag(list.get(0));
                    upload_fail.setTag(list.get(0));
                    img_loading.setTag(list.get(0));
                    item.setTag(R.id.img_show, true);
                    EMLog.d(TAG, getString(com.melmeza.base.R.string.bybirdtext_upload_success, id, path));

                    // isLoading is cleared before the callback so that the UPloadAll call it
                    // triggers is not turned away.
                    if (handler != null) {
                        isLoading=false;
                        handler.onSuccess(new OutBean());
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            img_loading.setVisibility(View.GONE);
                            upload_success.setVisibility(View.VISIBLE);

                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {

                // Each view gets an empty Bean rather than null, so the delete dialog does not
                // show its still-loading message. The flag stays false, so the next pass picks
                // this item again.
                img_show.setTag(new Bean());
                upload_success.setTag(new Bean());
                upload_fail.setTag(new Bean());
                img_loading.setTag(new Bean());
                item.setTag(R.id.img_show, false);
                EMLog.d(TAG, getString(com.melmeza.base.R.string.bybirdtext_upload_fail, path));
                if (handler != null) {
                    isLoading=false;
                    handler.onError(new OutBean());
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        img_loading.setVisibility(View.GONE);
                        upload_fail.setVisibility(View.VISIBLE);
                    }
                });
            }

        });
    }

    /**
     * For album results, adds one item per picked file, using the scaled copy, with its preview, a
     * visible spinner, the path tag and a false flag, and then starts the upload chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick adds nothing.
        if (resultCode == RESULT_CANCELED)
            return;
        switch (requestCode) { // 选择标识
        case CameraHelper.RESULT_CODE_FROM_ALBUM:
            ArrayList<String> result = CameraHelper.getMultiAlbumFilePath(HybirdtextSendActivity.this, intent);
            // The count is raised for all picked files at once, before any of them is uploaded.
            hasShowNum = hasShowNum + result.size();
            for (int i = 0; i < result.size(); i++) {
                String path = ImagebaseUtils.getScaledImage(result.get(i));

                final GridLayout item = (GridLayout) View.inflate(HybirdtextSendActivity.this,
                        R.layout.hybirdtext_send_img, null);
                final ImageView img_show = (ImageView) item.findViewById(R.id.img_show);

                img_show.setImageBitmap(MomentsUtils.getBitmapFromFilePath2(path));
                final ProgressBar img_loading = (ProgressBar) item.findViewById(R.id.img_loading);
                img_loading.setVisibility(View.VISIBLE);
                item.setTag(path);
                item.setTag(R.id.img_show, false);
                View img_del = item.findViewById(R.id.img_del);
                img_del.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(HybirdtextSendActivity.this);
                        dialog.setContentText(getString(com.melmeza.base.R.string.bybirdtext_picture_remove)).setConfirmListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // img_show has no tag until its upload ends. A null tag
                                        // shows the still-loading message, but the item is still
                                        // removed; a finished upload's id is also deleted on the
                                        // server.
                                        Bean bean = (Bean) img_show.getTag();
                                        if (bean == null) {
                                            showShortMsg(getResources().getString(com.melmeza.base.R.string.bybirdtext_picture_isLoading));
                                        } else if (StringUtils.isNotEmpty(bean.getId())) {
                                            deletePicture(bean.getId());
                                        }
                                        // Freeing a slot shows btn_add again once fewer than nine
                                        // items remain.
                                        hasShowNum--;
                                        if (hasShowNum < DEFAULT_CAN_SHOW_NUM) {
                                            btn_add.setVisibility(View.VISIBLE);
                                        }

                                        img_container.removeView(item);
                                        dialog.dismiss();
                                    }

                                });
                    }
                });
                img_container.addView(item);

            }
            // Called after all new items are in the container; if a chain is already running this
            // returns, and the running chain reaches the new items.
            UPloadAll();
            break;
        }
    }

    /**
     * Takes the isLoading lock and has showPicture start the next pending upload. Both outcomes of
     * that upload call back here, so the chain continues until showPicture finds nothing left and
     * releases the lock.
     */
    public void UPloadAll() {
        if(isLoading){
            return;
        }
        isLoading=true;
        showPicture(img_container, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                UPloadAll();
            }

            @Override
            public void onError(OutBean outBean) {
                UPloadAll();
            }

        });
    }

    /**
     * Asks the server to delete a file by id through SY_COMM_FILE and skips empty ids; on success
     * the id is also dropped from idList.
     */
    public void deletePicture(final String id) {
        if (StringUtils.isNotEmpty(id)) {
            Bean params = new Bean(id);
            ShortConnection.del("SY_COMM_FILE", params, new ShortConnHandler() {

                @Override
                public void onSuccess(OutBean outBean) {
                    EMLog.d(TAG, getString(com.melmeza.base.R.string.bybirdtext_delete_success, id));
                    idList.remove(id);
                }

                @Override
                public void onError(OutBean outBean) {
                    EMLog.d(TAG, getString(com.melmeza.base.R.string.bybirdtext_delete_fail, id));
                }
            });
        }
    }

    private void initView() {
        rich_title = (EditText) findViewById(R.id.rich_title);
        content = (EditText) findViewById(com.melmeza.base.R.id.content);
        btn_add = (ImageView) findViewById(R.id.btn_add);
        btn_important = (ImageView) findViewById(R.id.btn_important);
        img_container = (GridLayout) findViewById(R.id.img_container);
        setBarTitle("富文");
        setBarRightText("发送", this);

        btn_add.setOnClickListener(this);
        btn_important.setOnClickListener(this);
    }

}
