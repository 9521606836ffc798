/*
 * Runs a rich-text note editor screen. It reads a note id and optional JSON content from the
 * launching intent and renders them. The editor button bar lets the user insert album or camera
 * images, a map snapshot and voice recordings, and picker results come back through
 * onActivityResult. Saving skips an unchanged note and stops any running recording. It then
 * deletes removed resource files and builds a summary Bean on a background thread, hands the Bean
 * to the NoteConfigInte hooks, and reports success on the UI thread. Every path and title lookup
 * casts this to NoteConfigInte, so a runtime class that does not implement it fails with
 * ClassCastException.
 */
package com.melmeza.cochat.editor.nativaeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.editor.common.control.PlayVoiceController;
import com.melmeza.cochat.editor.common.control.RecoderController;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.cochat.editor.common.widget.EditorButton;
import com.melmeza.cochat.editor.common.widget.NativeEditor;
import com.melmeza.cochat.editor.common.widget.PlayVoiceBar;
import com.melmeza.cochat.gaodemap.activity.ChoosePositionActivity;
import com.melmeza.cochat.gaodemap.helper.GaoDeMapHelper;
import com.melmeza.cochat.mail.activity.InputTools;
import com.melmeza.cochat.note.adapter.NoteCameraHelper;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.NoteDate;
import com.melmeza.function.note.util.RichPlaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志编辑器基础界面
 * 子类需实现 NoteConfigInte，提供存储路径、标题等配置
 */

public class EditorActivity extends BaseActivity2 {

    /**
     * Alias of this, used inside the anonymous and inner listener classes, where a bare this would
     * name the listener instead of the activity.
     */
    private BaseActivity activity = this;
    protected View ll_time;
    protected EditorButton button_edit;
    protected TextView edit_time;
    private PlayVoiceBar playVoiceBar;
    protected String noteContent;
    /**
     * 使用的是图片
     **/
    public static final String EDITOR_PIC = "editor_pic";
    /**
     * 编辑的时间
     **/
    public static final String EDITOR_TIME = "editor_time";
    /**
     * 摘要信息
     **/
    public static final String EDITOR_SUMMARY = "summary";
    /**
     * 笔记集合
     **/
    public static final String EDITOR_PARAGS = "parags";
    /**
     * 标题
     **/
    public static final String EDITOR_TITLE = "title";


    /**
     * Request code for the position picker. If it equaled the album or camera code, the earlier
     * branch in onActivityResult would take the result and no map would be inserted.
     */
    private static final int REQUEST_CODE_MAP = 100;

    /**
     * Data-source flags passed to editor.render; initEditor renders intent content as LOCALSOURCE.
     */
    protected static final int LOCALSOURCE = 1;
    protected static final int SERVERSOURCE = 2;

    private RecoderController recoderController;
    /**
     * Note id read from the "editorId" intent extra. It keys resource file paths, the recorder and
     * the saved bean, and is null when the extra is absent.
     */
    protected String editorId;
    protected NativeEditor editor;
    private PlayVoiceController playVoiceController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        setBarTitle(((NoteConfigInte) this).setEditorTitle());
        editor = (NativeEditor) findViewById(R.id.ne_editor);
        editor.setActivity(this);
        playVoiceBar = (PlayVoiceBar) findViewById(R.id.voice_bar);

        button_edit = (EditorButton) findViewById(R.id.eb_editbutton);
        ll_time = findViewById(R.id.ll_time);
        edit_time = (TextView) findViewById(R.id.edit_time);

        button_edit.setEditorButtonListener(new NoteEditorButtonListener());
        playVoiceBar.setOnPlayorPauseListener(new NoteVoicePlayListener());

        // The edit button is clickable only while the editor holds focus, so inserts happen only
        // while the editor has focus.
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button_edit.setClickable(true);
                } else {
                    button_edit.setClickable(false);
                }
            }
        });

        editor.setEditorResourceClickListener(new NoteResourceClickListener());
        // initEditor must run before the RecoderController is built, because it sets editorId,
        // which the constructor receives.
        initEditor();

        recoderController = new RecoderController(((NoteConfigInte) this).setEditorPath(), editorId,
                new NoteRecoderListener(), activity);
        playVoiceController = new PlayVoiceController(playVoiceBar);

    }

    /**
     * 初始化空笔记
     */
    public void initEmptyEditor() {
        editor.initEmptyEditor();
    }

    /**
     * 处理相册、拍照和地图选择的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CameraHelper.RESULT_CODE_FROM_ALBUM && resultCode == Activity.RESULT_OK) {//相册多选
                // Each selected album path is scaled into note storage, and the returned index is
                // inserted at once, giving one image per selection in list order.
                ArrayList<String> resultList = CameraHelper.getMultiAlbumFilePath(this, data);
                for (int i = 0; i < resultList.size(); i++) {
                    String picIndex = NoteCameraHelper.scaledImg2Note(((NoteConfigInte) this).setEditorPath(),
                            editorId, resultList.get(i));
                    insertImage(picIndex);
                }
            } else if (requestCode == NoteCameraHelper.RESULT_CODE_FROM_CAMERA) {//拍照
                // The camera result is read from a file path derived from the editor path and
                // editorId, not from the returned Intent.
                String picIndex = NoteCameraHelper.getCameraFilePath(((NoteConfigInte) this).setEditorPath(),
                        editorId);
                insertImage(picIndex);
            } else if (requestCode == REQUEST_CODE_MAP) {//地图
                // The map gets a fresh UUID as its resource index before its snapshot loads
                // asynchronously.
                String mappicIndex=Lang.getUUID();
                insertMap(data, mappicIndex);
            }
        }
    }

    private void insertMap(Intent data, final String mappicIndex) {
        // The snapshot loads asynchronously. On success the bitmap, its index and the helper are
        // inserted together, so a later tap can reach onMapClick with the same helper. On failure
        // only a toast is shown and nothing is inserted.
        final GaoDeMapHelper gaoDeMapHelper = new GaoDeMapHelper(activity, data);
        gaoDeMapHelper.getMapImage(new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                editor.insertMap(loadedImage, mappicIndex, gaoDeMapHelper);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ToastUtils.shortMsg("获取地图信息失败");
            }
        });
    }

    /**
     * 将本地图片插入到编辑区
     */
    private Bitmap insertImage(String picIndex) {
        // The bitmap is read back from note storage by path, editorId and index. A null result
        // shows a toast, inserts nothing and returns null.
        Bitmap originalBitmap = EditorFileUtils.getBitmapFromLocal(((NoteConfigInte) this).setEditorPath(),
                editorId, picIndex);
        if (originalBitmap != null) {
            editor.insertImage(originalBitmap, picIndex);
        } else {
            ToastUtils.shortMsg("获取图片失败");
        }
        return originalBitmap;
    }

    /**
     * 返回事件
     */
    @Override
    public void back(View view) {
        onBackPressed();
    }

    /**
     * 初始化编辑器
     */
    private void initEditor() {
        Intent intent = getIntent();
        editorId = intent.getStringExtra("editorId");
        // A non-empty editor_content string is rendered as local content. Otherwise the subclass
        // hook initEditorContent fills the editor.
        String json = intent.getStringExtra("editor_content");
        ((NoteConfigInte) this).handleOtherIntent();
        editor.setType(((NoteConfigInte) this).setEditorPath());
        editor.setEditorId(editorId);
        if (StringUtils.isNotEmpty(json)) {
            noteContent = json;
            render(LOCALSOURCE, noteContent);
        } else {
            ((NoteConfigInte) this).initEditorContent();
        }
    }

    protected void saveEdit(final ShortConnHandler handler) {
        // An unchanged note reports success at once with an empty OutBean, and no files are
        // touched and no bean is built.
        if (!editor.isChanged()) {
            handler.onSuccess(new OutBean());
            return;
        }
        // A running recording is stopped first, so the recording has ended before the content is
        // captured.
        if (recoderController.isRecording()) {
            recoderController.stopRecoderEvent(((NoteConfigInte) this).setEditorPath());
        }

        // File deletion and bean building run off the main thread. The caller's onSuccess is
        // posted back through runOnUiThread, so the handler runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingDlg("正在保存");
                handlerEditorResFile(editor.getDeletedResList(), editor.getAddedResList());
                Bean editorBaseBean = getEditorBean();
                ((NoteConfigInte) EditorActivity.this).handlerEditorBaseBean(editorBaseBean);
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(new OutBean());
                    }
                });
            }
        }).start();
    }

    protected void handlerEditorResFile(List<RichPlaceHolder.RichTextModel> deletedResList, List<RichPlaceHolder.RichTextModel> addedResList) {
        // Deletes the files of resources the editor reports as removed, under the configured path
        // and editorId. Subclasses may override this to treat addedResList as well.
        EditorFileUtils.deleteResFile(((NoteConfigInte) this).setEditorPath(), editorId, deletedResList);
    }


    /**
     * 获取笔记基本信息
     */
    @NonNull
    private Bean getEditorBean() {
        // Builds two beans. The inner one holds paragraphs, title, noteId and summary. It is
        // serialized with toString into EDITOR_PARAGS of the outer bean, so that key holds the
        // whole content as a string, not just the paragraph list.
        Bean editorContentBean = new Bean();
        EditContentParser editContentParser = editor.getEditContentParser();
        ArrayList<Bean> paragsList = editContentParser.getParagsList();
        String summary = editContentParser.getSummary();
        String smallImg = editContentParser.getSmallImg();
        String title = editContentParser.getTitle();
        editorContentBean.set(EDITOR_PARAGS, paragsList);
        editorContentBean.set(EDITOR_TITLE, title);
        editorContentBean.set("noteId", editorId);
        editorContentBean.set(EDITOR_SUMMARY, summary);
        // The edit time is the moment of saving, not the time the note was opened.
        String editorTime = NoteDate.getCurrentTime();
        Bean editorBaseBean = new Bean();
        editorBaseBean.set(EDITOR_PIC, smallImg).set(EDITOR_SUMMARY, summary).set(EDITOR_TITLE, title)
                .set(EDITOR_TIME, editorTime).set(EDITOR_PARAGS, editorContentBean.toString());
        return editorBaseBean;
    }

    /**
     * 设置存储笔记文件名
     */
    protected String getFileName() {
        // Defaults the stored file name to the note id; handleEditorContentBean writes under
        // whatever this returns.
        return editorId;
    }


    /**
     * 将编辑器Bean写入文件
     */
    protected void handleEditorContentBean(Bean editorContentBean) {
        EditorFileUtils.writeBean(((NoteConfigInte) this).setEditorPath(), getFileName(), editorContentBean);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void render(int dataSource, String noteContent) {
        // The keyboard starts hidden, and the window resizes rather than pans when the keyboard
        // opens, before the editor renders the content.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        editor.render(dataSource, noteContent);

    }

    protected void reset() {
        editor.reset();
    }

    /**
     * 设置网络编辑器路径
     */
    protected String setEditorContentPath() {
        // Returns the note id unless a subclass overrides it.
        return editorId;
    }

    /**
     * 资源点击事件
     */
    private class NoteResourceClickListener implements NativeEditor.OnEditorResourceClickListener {
        @Override
        public void onImageClick(String[] fileUrls, int index) {
            // The viewer receives every image URL plus the tapped index, so it can page across all
            // images in the note.
            Intent intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra("FILE_URL", fileUrls);
            intent.putExtra("INDEX", index);
            startActivity(intent);
        }

        @Override
        public void onVoiceClick(final String voiceIndex) {
            playRecoderEvent(voiceIndex);
        }

        @Override
        public void onMapClick(GaoDeMapHelper gaoDeMapHelper) {
            gaoDeMapHelper.setMapClickEvent();
        }
    }

    /**
     * 播放语音，本地不存在时先下载
     */
    private void playRecoderEvent(final String voiceIndex) {
        // The local file path is built from the configured editor path, editorId and a name
        // derived from voiceIndex.
        String filename = EditorFileUtils.getFileName(voiceIndex);
        final File voiceFile = new File(ConstantUtil.getFilePath(((NoteConfigInte) this).setEditorPath(), editorId,
                filename));
        // The loading dialog is shown before the existence check and cancelled on every outcome: a
        // local hit, a download success or a download error.
        activity.showLoadingDlg("正在加载语音文件");
        if (!voiceFile.exists()) {
            // A missing file is downloaded into voiceFile first. Callbacks are posted to the UI
            // thread before touching the dialog or the player.
            EditorFileUtils.getVoiceFile(voiceFile, voiceIndex, new HttpPostProgressHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.cancelLoadingDlg();
                            playVoiceController.startPlay(voiceIndex, voiceFile);
                        }
                    });
                }

                @Override
                public void onError(OutBean outBean) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.cancelLoadingDlg();
                            ToastUtils.shortMsg("获取语音文件失败，无法播放。");
                        }
                    });
                }

                @Override
                public void onProgress(long l) {

                }
            });
        } else {
            activity.cancelLoadingDlg();
            playVoiceController.startPlay(voiceIndex, voiceFile);
        }
    }

    /**
     * 录音事件
     */
    private class NoteRecoderListener implements RecoderController.RecoderListener {
        @Override
        public void startRecoder(String voiceIndex, String filePath) {
            // A placeholder image marks the recording spot while recording; on stop the voice
            // entry is inserted with its file path and length, and the button returns to normal.
            editor.insertRecordingImage(voiceIndex);
            button_edit.setRecoderStatus();
        }

        @Override
        public void stopRecoder(String voiceIndex, String filePath, String voiceLength) {
            editor.insertVoice(voiceIndex, filePath, voiceLength);
            button_edit.setNomalStatus();
        }
    }

    /**
     * 编辑器按钮操作监听
     */
    private class NoteEditorButtonListener implements EditorButton.EditorButtonListener {
        @Override
        public void choosePhoto() {
            CameraHelper.openAlbumMulti(activity,9);
        }

        @Override
        public void openCamera() {
            NoteCameraHelper.openCamera(activity);
        }

        @Override
        public void doLocation() {
            Intent intent=new Intent(activity, ChoosePositionActivity.class);
            intent.putExtra("right_text",false);
            startActivityForResult(intent,REQUEST_CODE_MAP);
        }

        @Override
        public void doRecord() {
            // The record button toggles. The first press starts a recording named with a new UUID
            // plus ".aac", and the next press stops it.
            if (!recoderController.isRecording()) {
                String voiceIndex = Lang.getUUID() + ".aac";
                recoderController.startRecoderEvent(voiceIndex);
            } else {
                recoderController.stopRecoderEvent(((NoteConfigInte) EditorActivity.this).setEditorPath());
            }
        }
    }

    private class NoteVoicePlayListener implements PlayVoiceBar.PlayorPauseListener {
        @Override
        public void onPause() {
            playVoiceController.pausePlay();
        }

        @Override
        public void onRestart() {
            playVoiceController.reStartPlay();
        }

        @Override
        public void onSelectProcess(int process) {
            playVoiceController.setProcess(process);
        }

        @Override
        public void onStop() {
            playVoiceController.stopPlay();
        }

        @Override
        public void onChangeProcess(boolean onTouch) {
            // While the user drags the seek bar, onTouch is true, so progress updates are turned
            // off and do not move the bar under the finger; releasing turns them back on.
            playVoiceController.isNeedUpdate(!onTouch);
        }
    }

    /**
     * 关闭软件盘
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the activity leaves the foreground.
        InputTools.hideInput(activity);

    }

    /**
     * 设置right2的Drawable
     */
    public void setBarRight2Drawable(Drawable drawable,
                                     View.OnClickListener onClickListener) {
        // Shows the image slot and hides the text slot. If the image view is not in the layout,
        // nothing changes. A null listener leaves any earlier click listener in place.
        ImageView right = (ImageView) findViewById(R.id.right_image2);
        TextView right2 = (TextView) findViewById(R.id.right_text2);
        if (right != null) {
            right.setImageDrawable(drawable);
            right2.setVisibility(View.GONE);
            right.setVisibility(View.VISIBLE);
            if (onClickListener != null) {
                right.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * 设置right2的图片id（获取R.drawble下的图片）
     */
    public void setBarRight2Drawable(int rid,
                                     View.OnClickListener onClickListener) {
        // Same as the Drawable overload, but takes a drawable resource id.
        ImageView right = (ImageView) findViewById(R.id.right_image2);
        TextView right2 = (TextView) findViewById(R.id.right_text2);
        if (right != null) {
            right.setImageResource(rid);
            right2.setVisibility(View.GONE);
            right.setVisibility(View.VISIBLE);
            if (onClickListener != null) {
                right.setOnClickListener(onClickListener);
            }
        }
    }
    protected boolean isEmpty() {
        // Checks only the editor's text content as returned by getText.
        return StringUtils.isEmpty(editor.getText().toString());
    }

}
