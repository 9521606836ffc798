/*
 * Hosts a Cordova web view as a rich note editor. Native toolbar actions for album photos, camera
 * shots, map locations and voice clips feed content into the page through H5EditorHelper. onCreate
 * inflates the layout, wires the listeners and tracks the soft keyboard, then initEditor either
 * renders the content passed in the intent or hands over to the NoteConfigInte hooks. The activity
 * casts itself to NoteConfigInte in many places, so a concrete subclass must implement that
 * interface or those casts throw ClassCastException. Saving reads the editor state from the helper
 * asynchronously, builds a Bean of title, summary, thumbnail, time, paragraphs and data, and
 * passes it to the subclass on a worker thread.
 */
package com.melmeza.cochat.editor.htmleditor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.AppCallBack;
import com.melmeza.cochat.editor.common.control.PlayVoiceController;
import com.melmeza.cochat.editor.common.control.RecoderController;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.cochat.editor.common.widget.EditorButton;
import com.melmeza.cochat.editor.common.widget.PlayVoiceBar;
import com.melmeza.cochat.gaodemap.activity.ChoosePositionActivity;
import com.melmeza.cochat.gaodemap.helper.GaoDeMapHelper;
import com.melmeza.cochat.mail.activity.InputTools;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.note.adapter.NoteCameraHelper;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.webview.Config2;
import com.melmeza.cochat.webview.activity.CordovaActivity;
import com.melmeza.echat.R;
import com.melmeza.function.editor.TypeEnum;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.editor.manager.EditorHtmlHelper;
import com.melmeza.function.editor.manager.RichEditorFileMgr;
import com.melmeza.function.gaodemap.Location;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.NoteDate;
import com.melmeza.function.note.util.RichPlaceHolder;
import com.melmeza.function.utils.FileUtils;

import hei.permission.StatusBarCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;

public class H5EditorActivity extends CordovaActivity {
    /**
     * These keys name the entries of the Bean that getEditorBean builds and that saveEdit hands to
     * the NoteConfigInte save hook.
     */
    public static final String EDITOR_DATA = "editor_data";
    public static final String EDITOR_PARAGS = "parags";
    public static final String EDITOR_PIC = "editor_pic";
    public static final String EDITOR_SUMMARY = "summary";
    public static final String EDITOR_TIME = "editor_time";
    public static final String EDITOR_TITLE = "title";
    /**
     * Toolbar whose NoteEditorButtonListener starts the album, camera, map and recording flows.
     */
    protected EditorButton button_edit;
    private PlayVoiceBar playVoiceBar;
    private RecoderController recoderController;
    private PlayVoiceController playVoiceController;
    /**
     * Same object as this, typed as BaseActivity so the loading dialog, runOnUiThread and helper
     * constructors can take it from inner classes.
     */
    private BaseActivity activity = this;
    /**
     * Set in createViews only when the Cordova view is a SystemWebView, and passed to the helper
     * in onCreate.
     */
    private CordovaWebViewEngine.EngineView engineView;
    /**
     * Read from the "editorId" intent extra in initEditor. It names the note's folder under
     * setEditorPath() and is the file name used by getFileName and setEditorContentPath.
     */
    protected String editorId;
    /**
     * JSON taken from the "editor_content" extra; it is set only when that extra is not empty.
     */
    protected String noteContent;
    /**
     * Bridge to the page: it receives inserted images, locations and recordings, and reports
     * content, changes and resource clicks.
     */
    protected H5EditorHelper h5EditorHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int res = setLayoutId();
        setContentView(res);
        // The subclass supplies the bar title; an empty or null title leaves the layout's own
        // title in place.
        String title = ((NoteConfigInte) this).setEditorTitle();
        if (StringUtils.isNotEmpty(title)) {
            setBarTitle(title);
        }
        playVoiceBar = findViewById(R.id.voice_bar);
        button_edit = findViewById(R.id.eb_editbutton);
        button_edit.setEditorButtonListener(new NoteEditorButtonListener());
        playVoiceBar.setOnPlayorPauseListener(new NoteVoicePlayListener());
        // The helper gets the resource click listener here, so clicks on images, maps and voice
        // clips in the page come back to NoteResourceClickListener.
        h5EditorHelper = new H5EditorHelper(this, new NoteResourceClickListener());
        h5EditorHelper.setEngineView(engineView);
        final View container = findViewById(R.id.ll_wn_note);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root height and the container's bottom edge in window coordinates. For example,
                // with a 1920 px root and a container bottom at 1100 px the gap is 820 px, which
                // exceeds 70 dp (210 px at density 3), so editing is set true.
                int height_r = container.getRootView().getHeight();
                int[] location = new int[2];
                container.getLocationInWindow(location);
                int height_c = location[1] + container.getHeight();
                // The soft keyboard is taken as open when the space below the container's bottom
                // edge in the root view is more than 70 dp. Status and title bars sit above the
                // container, so they are not counted.
                if ((height_r - height_c) > DensityUtil.dip2px(H5EditorActivity.this, 70)) {
                    h5EditorHelper.setEditingState(true);
                } else {
                    h5EditorHelper.setEditingState(false);
                }
            }
        });
        initEditor();
        // Built after initEditor, so editorId already holds the intent value when the recorder
        // gets it.
        recoderController = new RecoderController(((NoteConfigInte) this).setEditorPath(), editorId,
                new NoteRecoderListener(), activity);
        // The player drives the same voice_bar view that dispatchTouchEvent shows and hides.
        playVoiceController = new PlayVoiceController(playVoiceBar);
    }

    @Override
    protected void loadConfig() {
        // Config comes from RHConfigXmlParser instead of the default parser. Intent extras are
        // merged into the preferences and copied back into the intent, and the parser is stored in
        // the static Config2.parser for other code to read.
        RHConfigXmlParser parser = new RHConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        preferences.copyIntoIntentExtras(this);
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        Config2.parser = parser;
    }

    /**
     * Subclasses may return another layout. It must still contain voice_bar, eb_editbutton,
     * ll_wn_note, web_view_container and the right-bar views, since onCreate and
     * setBarRight2Drawable look them up by id.
     */
    protected int setLayoutId() {
        return R.layout.activity_editor_h5;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void createViews() {
        // The web view gets the fixed id 100 and fills its parent.
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The web view is added into web_view_container inside the inflated layout rather than
        // being set as the content view.
        LinearLayout view = (LinearLayout) findViewById(R.id.web_view_container);
        View webView = appView.getView();
        webView.clearFocus();
        view.addView(webView);
        // JavaScript is enabled only for the system engine; any other engine keeps its own
        // settings and leaves engineView unset.
        if (webView instanceof SystemWebView) {
            SystemWebView systemWebView= (SystemWebView) webView;
            systemWebView.getSettings().setJavaScriptEnabled(true);
            engineView=systemWebView;
        }
        // The background color is applied only when the preference exists; Color.WHITE is the
        // fallback of the lookup.
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.WHITE);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Builds a mobile Chrome-style user agent from the device's release version and name, ending
     * in the "cochat:android" token.
     */
    private String createUserAgentString() {
        String androidVersion = DeviceUtils.getReleaseVersion();
        String version = DeviceUtils.getDeviceName();
        return "Mozilla/5.0 (Linux; " + androidVersion + "; " + version
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Mobile Safari/537.36 cochat:android";
    }

    /**
     * Opens a blank note ready for typing: editable, editing state on and the page reloaded.
     */
    public void initEmptyEditor() {

        h5EditorHelper.setEditable(true);
        h5EditorHelper.setEditingState(true);
        render();
        Timer timer = new Timer();
        // The toggle runs 500 ms later on the Timer's own thread. toggleSoftInput shows the
        // keyboard if it is hidden and hides it if it is shown.
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the voice bar shows, only touches in a strip 50 dp tall just below the status bar
        // and within the screen width pass through. For example, with a 72 px status bar at
        // density 3, raw Y from 72 to 222 px passes.
        if (playVoiceBar.getVisibility() == View.VISIBLE) {
            float rowX = ev.getRawX(); // 获取相对屏幕， 触屏坐标
            float rawY = ev.getRawY() - StatusBarCompat.getStatusBarHeight(this);
            if (rowX > 0 && rowX < DensityUtil.getScreenWidth(this) && rawY > 0 && rawY < DensityUtil.dip2px(this, 50)) {
                //如果已完全在 statbar 与keyboard 之间的空白处，放行

            } else {
                //否则一律隐藏播放控制条，并暂停播放
                playVoiceBar.setVisibility(View.GONE);
                try {
                    playVoiceController.stopPlay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The touch that closes the bar is consumed, so views under it never receive it.
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled.
        if (resultCode == RESULT_OK) {
            // Each album pick is scaled and copied into the note folder, then inserted in
            // selection order; picIndex is the name of the copy.
            if (requestCode == CameraHelper.RESULT_CODE_FROM_ALBUM && resultCode == RESULT_OK) {
                ArrayList<String> resultList = CameraHelper.getMultiAlbumFilePath(this, data);
                for (int i = 0; i < resultList.size(); i++) {
                    String picIndex = NoteCameraHelper.scaledImg2Note(((NoteConfigInte) this).setEditorPath(), editorId,
                            resultList.get(i));
                    insertImage(picIndex);
                }

            } else if (requestCode == NoteCameraHelper.RESULT_CODE_FROM_CAMERA) {
                // The camera wrote to a path known from the note folder and editorId, so no data
                // from the intent is needed.
                String picIndex = NoteCameraHelper.getCameraFilePath(((NoteConfigInte) this).setEditorPath(), editorId);
                insertImage(picIndex);
            } else if (requestCode == REQUEST_CODE_MAP) {
                // The map result Intent carries the chosen position, which GaoDeMapHelper reads in
                // insertMap.
                final String mappicIndex = Lang.getUUID();
                insertMap(data, mappicIndex);
            }
        }
    }

    /**
     * Loads a static map image for the chosen position. On success the bitmap is saved into the
     * note folder and a location block is inserted; on failure only a toast is shown.
     */
    private void insertMap(final Intent data, final String mappicIndex) {
        GaoDeMapHelper gaoDeMapHelper = new GaoDeMapHelper(activity, data);
        gaoDeMapHelper.getMapImage(new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // A new UUID is made here and used as the saved file name and the index of the
                // inserted location.
                final String mappicIndex = Lang.getUUID();

                final String filePath = ConstantUtil.getFilePath(((NoteConfigInte) H5EditorActivity.this).setEditorPath(),
                        editorId, mappicIndex);
                EditorFileUtils.saveBitmap(loadedImage, filePath);
                // A second helper on the same Intent gives the Location object inserted with the
                // map image.
                GaoDeMapHelper gaoDeMapHelper = new GaoDeMapHelper(activity, data);
                gaoDeMapHelper.getStaticUrl();
                Location location = gaoDeMapHelper.getLocation();

                h5EditorHelper.insertLocation(mappicIndex, location, filePath);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ToastUtils.shortMsg("获取地图信息失败");
            }
        });

    }

    /**
     * Inserts an image only if its file can be decoded from the note folder; otherwise shows a
     * toast. Returns the decoded bitmap, or null when loading failed.
     */
    private Bitmap insertImage(String picIndex) {
        Bitmap originalBitmap = EditorFileUtils.getBitmapFromLocal(((NoteConfigInte) this).setEditorPath(), editorId,
                picIndex);
        if (originalBitmap != null) {
            String filePath = ConstantUtil.getFilePath(((NoteConfigInte) this).setEditorPath(), editorId, picIndex);
            h5EditorHelper.insertImage(filePath, picIndex);
        } else {
            ToastUtils.shortMsg("获取图片失败");
        }
        return originalBitmap;
    }

    @Override
    public void back(View view) {
        onBackPressed();
    }

    private void initEditor() {
        // Order matters: editorId and content are read first, then the subclass's
        // handleOtherIntent runs, then either the passed content is rendered or the subclass fills
        // the editor.
        Intent intent = getIntent();
        editorId = intent.getStringExtra("editorId");
        String json = intent.getStringExtra("editor_content");
        ((NoteConfigInte) this).handleOtherIntent();
        LogUtil.longi("dzw", "initEditor() editorId:" + editorId + ",json:" + json);
        if (StringUtils.isNotEmpty(json)) {
            noteContent = json;
            render(LOCALSOURCE, noteContent);
        } else {
            ((NoteConfigInte) this).initEditorContent();
        }
    }

    /**
     * Saves only when the page reports changes and no load is in progress. In those skipped cases
     * the handler still gets onSuccess with an empty OutBean on the UI thread.
     */
    protected void saveEdit(final ShortConnHandler handler) {
        // An ongoing recording is stopped before the editor content is read.
        if (recoderController.isRecording()) {
            recoderController.stopRecoderEvent(((NoteConfigInte) this).setEditorPath());
        }
        getEditorBean(new AppCallBack<Bean>() {
            @Override
            public void onReceiveValue(final Bean editorBaseBean) {
                if (!h5EditorHelper.isChanged()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(new OutBean());
                        }
                    });
                    return;
                }

                // While render is waiting for HTML or isGetNote is set, saving is skipped and
                // reported as success.
                if (isLoadingRes || isGetNote) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(new OutBean());
                        }
                    });
                    return;
                }
                // The subclass's handlerEditorBaseBean runs on a worker thread. The handler is
                // called only when the bean is not empty, and the dialog is cancelled either way.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDlg("正在保存");
                        if (!editorBaseBean.isEmpty()) {
                            ((NoteConfigInte) H5EditorActivity.this).handlerEditorBaseBean(editorBaseBean);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onSuccess(new OutBean());
                                }
                            });
                        }
                        cancelLoadingDlg();
                    }
                }).start();

            }
        });


    }

    /**
     * Uploads every image and voice file in the editor data in one batch. On success it swaps
     * local paths for remote URLs in the page, then calls the handler.
     */
    private void uploadNoteFile(final ShortConnHandler handler) {
        h5EditorHelper.getEditorBaseInfo(new AppCallBack<EditorBaseInfo>() {
            @Override
            public void onReceiveValue(EditorBaseInfo value) {
                final List<Bean> data = value.data;
                List<Bean> upLoadData = new ArrayList<>();
                for (Bean bean : data) {
                    int type = bean.getInt("type");
                    // TypeEnum maps the numeric "type" field; types other than image and voice are
                    // added to the batch without a FILE_PATH.
                    TypeEnum typeEnum = TypeEnum.valueOf(type);
                    switch (typeEnum) {
                        case image:
                            // batchUploadFile reads FILE_PATH, so images use their src and voice
                            // clips their voiceFileSrc.
                            bean.set("FILE_PATH", bean.getStr("src"));
                            break;
                        case voice:
                            bean.set("FILE_PATH", bean.getStr("voiceFileSrc"));
                            break;
                    }
                    upLoadData.add(bean);
                }
                ShortConnection.batchUploadFile(upLoadData, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        Log.i("melmeza", "文件上传成功====" + outBean.toString());
                        for (Bean bean : data) {
                            int type = bean.getInt("type");
                            TypeEnum typeEnum = TypeEnum.valueOf(type);
                            switch (typeEnum) {
                                case image:
                                    // After upload each bean carries SERV_FILE_ID. It is turned
                                    // into a remote URL and written back to the page: images
                                    // through insert and voice clips through updateRecoder.
                                    bean.set("src", FileUtils.getRemoteFileUrl(bean.getStr("SERV_FILE_ID")));
                                    h5EditorHelper.insert(bean);
                                    break;
                                case voice:
                                    bean.set("voiceFileSrc", FileUtils.getRemoteFileUrl(bean.getStr("SERV_FILE_ID")));
                                    h5EditorHelper.updateRecoder(bean);
                                    break;
                            }
                        }
                        handler.onSuccess(new OutBean());
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        handler.onError(new OutBean());
                        Log.i("melmeza", "文件上传失败====" + outBean.toString());
                    }
                });


                // The result Intent is set right after the upload starts, not after it finishes,
                // with the editor info as a string under "data".
                Log.i("melmeza", value.toString());
                Intent intent = new Intent();
                intent.putExtra("data", value.toString());
                setResult(RESULT_OK, intent);
            }
        });
    }


    /**
     * Deletes the files of removed resources from the note folder; added resources need no file
     * work here.
     */
    protected void handlerEditorResFile(List<RichPlaceHolder.RichTextModel> deletedResList,
            List<RichPlaceHolder.RichTextModel> addedResList) {
        EditorFileUtils.deleteResFile(((NoteConfigInte) this).setEditorPath(), editorId, deletedResList);
    }

    /**
     * Collects the page state and builds the save Bean; when nothing changed the callback gets an
     * empty Bean, which saveEdit treats as nothing to save.
     */
    private void getEditorBean(final AppCallBack<Bean> callback) {
        h5EditorHelper.getEditorBaseInfo(new AppCallBack<EditorBaseInfo>() {
            @Override
            public void onReceiveValue(EditorBaseInfo value) {
                if (!h5EditorHelper.isChanged()) {
                    if (callback != null) {
                        callback.onReceiveValue(new Bean());
                    }
                    return;
                }
                EditorBaseInfo editor = value;

                String summary = editor.summary;
                String smallImg = editor.smallImg;
                String title = editor.title;
                String content = editor.content;
                List<Bean> data = editor.data;
                String editorTime = NoteDate.getCurrentTime();
                // With no thumbnail from the page, the first image path found in the content is
                // used, taken in the set's iteration order. A server path becomes a remote URL
                // directly, while a local path is looked up in RichEditorFileMgr to get its
                // uploaded remoteUrl. If no record exists, the thumbnail stays empty.
                if (StringUtils.isEmpty(smallImg)) {
                    Set<String> strings = TransMessManager.getImgStr(content);
                    if (strings.size() > 0) {
                        String path = new ArrayList<>(strings).get(0);
                        if (ImagebaseUtils.isServerFile(path)) {
                            smallImg = FileUtils.getRemoteFileUrl2(path);
                        } else {
                            RichEditorFileMgr fileMgr = RichEditorFileMgr.getInstance(editorId);
                            RichEditorFile file = fileMgr.getAllInfoByLocalPath(path);
                            if (file != null) {
                                smallImg = FileUtils.getRemoteFileUrl2(file.remoteUrl);
                            }
                        }
                    }
                }

                // The time stamp is the moment of saving, and the data list is stored as a JSON
                // string under EDITOR_DATA.
                Bean editorBaseBean = new Bean();
                editorBaseBean.set(EDITOR_PIC, smallImg).set(EDITOR_SUMMARY, summary).set(EDITOR_TITLE,
                        title).set(EDITOR_TIME, editorTime).set(EDITOR_PARAGS, content)
                        .set(EDITOR_DATA, JsonUtils.toJson(data));

                if (callback != null) {
                    callback.onReceiveValue(editorBaseBean);
                }
            }


        });


    }

    /**
     * 获取文件名
     *
     * @return
     */
    protected String getFileName() {
        // The note's file name is its editorId, so each note writes to one file in the editor
        // path.
        return editorId;
    }

    /**
     * 处理 笔记内容的bean
     *
     * @param editorContentBean
     */
    protected void handleEditorContentBean(Bean editorContentBean) {
        // Writes the bean into the editor path under the name from getFileName, so overriding
        // getFileName moves the file.
        EditorFileUtils.writeBean(((NoteConfigInte) this).setEditorPath(), getFileName(), editorContentBean);
    }

    /**
     * True from the start of render(int, String) until its HTML arrives; saveEdit skips saving
     * while it is set.
     */
    private boolean isLoadingRes = false;
    /**
     * Protected so subclasses can set it; saveEdit treats it like isLoadingRes.
     */
    protected boolean isGetNote;

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Passed to render(int, String) as dataSource to mark where the content came from.
     */
    protected static final int LOCALSOURCE = 1;
    protected static final int SERVERSOURCE = 2;
    /**
     * Request code for ChoosePositionActivity, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_MAP = 100;

    /**
     * Turns stored note JSON into local HTML and loads it into the page. The window resizes for
     * the keyboard and starts with it hidden while the dialog shows.
     */
    protected void render(int dataSource, String noteContent) {
        LogUtil.longi("dzw", "render() noteContent:" + noteContent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        showLoadingDlg("正在加载页面");
        isLoadingRes = true;
        EditorHtmlHelper.getLocalHtml(noteContent, editorId, new CmdCallback() {

            @Override
            public void onSuccess(OutBean outBean) {
                LogUtil.longi("dzw", "render()onSuccess() outBean:" + outBean);

                cancelLoadingDlg();
                isLoadingRes = false;
                // If the activity is closing when the HTML arrives, the page is left alone.
                if (H5EditorActivity.this.activity.isFinishing()) {
                    return;
                }

                // Content is set on the helper first and the page reloaded after, so the reload
                // shows it.
                h5EditorHelper.setContent((String) outBean.getData());
                render();

            }

            @Override
            public void onError(OutBean outBean) {
                LogUtil.longi("dzw", "render()onError() outBean:" + outBean);
                // A failed load shows a toast and closes the editor on the UI thread.
                cancelLoadingDlg();
                showShortMsg("资源下载失败,请稍后重试");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Reloads the editor page through the helper, showing whatever content was last set.
     */
    public void render() {
        h5EditorHelper.reLoadUrl();
    }

    /**
     * Lets the helper run its fetchQueue step; this activity does not call it itself.
     */
    public void initData() {
        h5EditorHelper.fetchQueue();
    }


    /**
     * 设置 笔记内容的存放目录
     *
     * @return
     */
    protected String setEditorContentPath() {
        // Returns editorId, so a note's content folder is named after the note.
        return editorId;
    }

    /**
     * Handles taps on resources inside the page: images open the full-screen viewer at the tapped
     * index with a fade, maps open the stored position, and voice clips start playback.
     */
    private class NoteResourceClickListener implements H5EditorHelper.OnEditorResourceClickListener {

        @Override
        public void onImageClick(String[] fileUrls, int index) {
            Intent intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra("FILE_URL", fileUrls);
            intent.putExtra("INDEX", index);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        @Override
        public void onMapClick(Location local) {
            GaoDeMapHelper.openLocation(activity, local.latitude, local.longitude, local.address, local.name);
        }

        @Override
        public void onVoiceClick(String viocePath, String voiceIndex) {
            playRecoderEvent(viocePath, voiceIndex);
        }
    }

    /**
     * Plays a voice clip. A missing or empty file at voicePath falls back to the note folder file
     * named from voiceIndex. If that is also missing it is downloaded first and played on the UI
     * thread, or a toast is shown on failure.
     */
    private void playRecoderEvent(String voicePath, final String voiceIndex) {
        File voiceFile = new File(voicePath);
        if (!voiceFile.exists() || voiceFile.length() <= 0) {
            String filename = EditorFileUtils.getFileName(voiceIndex);
            voiceFile = new File(ConstantUtil.getFilePath(((NoteConfigInte) this).setEditorPath(), editorId, filename));
        }
        final File finalVoiceFile = voiceFile;

        activity.showLoadingDlg("正在加载语音文件");
        // The loading dialog is cancelled in every branch: at once for a local file, or in the
        // download callbacks.
        if (!finalVoiceFile.exists()) {
            EditorFileUtils.getVoiceFile(finalVoiceFile, voiceIndex, new HttpPostProgressHandler() {
                @Override
                public void onProgress(long progress) {
                }

                @Override
                public void onSuccess(OutBean data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.cancelLoadingDlg();
                            playVoiceController.startPlay(voiceIndex, finalVoiceFile);
                        }
                    });

                }

                @Override
                public void onError(OutBean data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.cancelLoadingDlg();
                            ToastUtils.shortMsg("获取语音文件失败，无法播放。");
                        }
                    });

                }
            });
        } else {
            activity.cancelLoadingDlg();
            playVoiceController.startPlay(voiceIndex, finalVoiceFile);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the editor leaves the foreground.
        InputTools.hideInput(activity);
    }


    /**
     * Keeps the page and toolbar in step with the recorder: a clip block is started and finished
     * in the page, and the button switches between recording and normal look.
     */
    private class NoteRecoderListener implements RecoderController.RecoderListener {
        @Override
        public void startRecoder(String voiceIndex, String filePath) {
            h5EditorHelper.startRecoder(voiceIndex, filePath);
            button_edit.setRecoderStatus();
        }

        @Override
        public void stopRecoder(String voiceIndex, String filePath, String duration) {
            h5EditorHelper.stopRecoder(voiceIndex, filePath, duration);
            button_edit.setNomalStatus();
        }
    }

    /**
     * Forwards the bar's controls to the player.
     */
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
        public void onSelectProcess(int progress) {
            playVoiceController.setProcess(progress);
        }

        @Override
        public void onStop() {
            playVoiceController.stopPlay();
        }

        @Override
        public void onChangeProcess(boolean type) {
            // Progress updates are turned off while type is true and back on when it is false.
            playVoiceController.isNeedUpdate(!type);
        }
    }


    private class NoteEditorButtonListener implements EditorButton.EditorButtonListener {

        @Override
        public void choosePhoto() {
            // Up to 9 album images can be picked; they come back through onActivityResult as album
            // results.
            CameraHelper.openAlbumMulti(H5EditorActivity.this.activity, 9);
        }

        @Override
        public void openCamera() {
            NoteCameraHelper.openCamera(H5EditorActivity.this.activity);
        }

        @Override
        public void doLocation() {
            Intent intent = new Intent(H5EditorActivity.this.activity, ChoosePositionActivity.class);
            intent.putExtra("right_text", false);
            // The chosen position comes back through onActivityResult with REQUEST_CODE_MAP.
            startActivityForResult(intent, REQUEST_CODE_MAP);
        }

        @Override
        public void doRecord() {
            // One button toggles recording. A new clip is named with a UUID and ".aac", and a stop
            // saves into the editor path.
            if (!recoderController.isRecording()) {
                String voiceIndex = Lang.getUUID() + ".aac";
                recoderController.startRecoderEvent(voiceIndex);
            } else {
                recoderController.stopRecoderEvent(((NoteConfigInte) H5EditorActivity.this).setEditorPath());
            }
        }
    }

    /**
     * Filled by the helper's getEditorBaseInfo and read by getEditorBean and uploadNoteFile; data
     * holds one Bean per resource with a numeric "type".
     */
    public static class EditorBaseInfo {
        public String summary;
        public String title;
        public List<Bean> data;
        public String content;
        public String smallImg;

    }

    /**
     * Shows the drawable in the second right slot of the bar and hides the text there. Nothing
     * changes if the layout has no right_image2, and a null listener keeps any earlier one.
     */
    public void setBarRight2Drawable(Drawable drawable, View.OnClickListener l) {
        ImageView imageView= (ImageView) findViewById(R.id.right_image2);
        TextView textView= (TextView) findViewById(R.id.right_text2);
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            if (l != null) {
                imageView.setOnClickListener(l);
            }
        }
    }
    /**
     * Same as the Drawable version, with an image resource id.
     */
    public void setBarRight2Drawable(int resId, View.OnClickListener l) {
        ImageView imageView= (ImageView) findViewById(R.id.right_image2);
        TextView textView= (TextView) findViewById(R.id.right_text2);
        if (imageView != null) {
            imageView.setImageResource(resId);
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            if (l != null) {
                imageView.setOnClickListener(l);
            }
        }
    }

    /**
     * Always false here; subclasses may override it.
     */
    protected boolean isEmpty(){
        return false;
    }

    /**
     * Back key events are consumed here, and back runs once, on ACTION_UP.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                back(null);
            }
            // Down and up are both consumed, so the framework's own back handling never runs for
            // this key.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
