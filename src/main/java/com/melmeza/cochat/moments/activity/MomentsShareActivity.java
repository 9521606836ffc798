/*
 * Composes a moments post of one kind (photos, link, plain text, file or video), chosen by the
 * TYPE launch extra. initData reads the launch extras and runs the matching init method, and the
 * Send button in the title bar runs the matching send method for the same TYPE. Location and
 * visibility are chosen in other screens and come back through onActivityResult into addressBean
 * and visitorBean. commonFormatBean merges those two beans, plus an ID, owner and timestamps, into
 * each outgoing bean. Every send path except the file one returns the bean to the caller through
 * backToActivity; the file path posts the feed itself and then closes.
 */
package com.melmeza.cochat.moments.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.base.utils.UriUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.gaodemap.activity.ChoosePositionActivity;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.mail.activity.AbstractSendActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.adapter.MomentsSharePhotoAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.widget.DragGridView;
import com.melmeza.cochat.widget.EmojiFragmentView;
import com.melmeza.echat.R;
import com.melmeza.function.album.utils.MediaUtils;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.dao.FileDao;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


/**
 * The emoji panel calls deleteSmartly through DeleteEmojiListener, and onKey is installed on
 * msgView, so panel deletes and key deletes go through the same emoji-aware removal.
 */
public class MomentsShareActivity extends BaseActivity2 implements EmojiFragmentView.DeleteEmojiListener, View.OnKeyListener {

    /**
     * Request codes for the location and visibility pickers; onActivityResult switches on them in
     * the same switch as CameraHelper's album and camera codes.
     */
    public static final int REQUEST_CODE_MAP = 110;
    public static final int REQUEST_CODE_VISITOR = 120;
    protected EditText msgView;
    protected EditText linkUrlView;
    protected LinearLayout fileMode;
    protected RelativeLayout videoMode;
    private LinearLayout bottom;
    /**
     * Emoji panel fragment; initView binds it to msgView and adds it into the bottom container.
     */
    private EmojiFragmentView view;
    private ImageView ivVideoImg;

    private MomentsSharePhotoAdapter photoAdapter;
    private DragGridView dragGridView;
    private LinearLayout ll_buttom;
    private InputMethodManager manager;
    private List<String> photoList;
    private TextView tv_buttom_text;

    private TextView shareLocationView;
    private TextView shareVisitorView;
    private TextView file_size;
    private TextView file_title;

    /**
     * addressBean stays null until the location picker returns; commonFormatBean adds POSITION
     * only when it is set.
     */
    private Bean addressBean;
    /**
     * visitorBean stays null until the visibility picker returns or setVisitor(View) first runs;
     * commonFormatBean adds its fields only when it is set.
     */
    private Bean visitorBean;
    /**
     * Filled from FileDao when the ISMESSAGE extra is false; body below is filled from a chat
     * message when it is true, and sendFileMode reads whichever one that same flag selects.
     */
    private Bean fileBean;

    /**
     * Last link preview result: null before any preview and after the cancel button, and an empty
     * bean after a preview that parsed nothing.
     */
    private Bean linkBean;

    private NormalFileMessageBody body;
    private ImageView file_image;
    private View linkMode;
    View linkInputView;
    View linkShowView;


    /**
     * Intent key for the list of ids that initFileMode reads.
     */
    public static final String MSGID = "msgId";
    /**
     * Visitor selection returned by the visibility picker; it starts empty and is sent back to the
     * picker each time it is reopened.
     */
    private String[] select = new String[] {};
    /**
     * When true, the visibility row is hidden and link preview images load with the task image
     * parameters.
     */
    private boolean IS_TASK = false;

    /**
     * Stays def unless initData reads a TYPE extra; def runs the photo path in both the init
     * switch and the send switch.
     */
    private MomentsUtils.ShareType TYPE = MomentsUtils.ShareType.def;
    protected AbstractSendActivity.SEND_TYPE action;
    /**
     * Initial photo paths from the PATH extra; only photo mode uses them.
     */
    private ArrayList<String> listPaht;
    /**
     * videoPath and thumPath come from the VIDEO_PATH and THUMPATH extras and are used only by the
     * video mode methods.
     */
    private String videoPath;
    private String thumPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views, and initView must run before
        // initData, which changes their visibility.
        this.setContentView(R.layout.activity_moments_share);
        initView();
        initData();
    }


    private void initView() {
        msgView = (EditText) this.findViewById(R.id.share_msg);
        bottom = (LinearLayout) this.findViewById(com.melmeza.R.id.bottom);
        view = new EmojiFragmentView();
        // Binding msgView before the fragment is added means the panel's emoji input goes into the
        // message field.
        view.setEditText(msgView);
        msgView.setOnKeyListener(this);
        view.setViewVISIBLE(this.findViewById(R.id.bott));
        getSupportFragmentManager().beginTransaction().add(com.melmeza.R.id.bottom, view).show(view).commit();

        linkMode = this.findViewById(R.id.linkMode);
        shareLocationView = (TextView) this.findViewById(R.id.share_location);
        shareVisitorView = (TextView) this.findViewById(R.id.share_visitor);


        linkInputView = this.findViewById(R.id.linkMode_input);
        linkShowView = this.findViewById(R.id.linkMode_show);

        fileMode = (LinearLayout) this.findViewById(R.id.ll_file);
        file_image=(ImageView) this.findViewById(R.id.file_image);
        file_title = (TextView) this.findViewById(R.id.file_title);
        file_size = (TextView) this.findViewById(R.id.file_size);
        videoMode = (RelativeLayout) this.findViewById(R.id.rl_video_img);
        ivVideoImg = (ImageView) this.findViewById(R.id.iv_video_img);
        dragGridView = (DragGridView) this.findViewById(R.id.dragGridView);
        ll_buttom=(LinearLayout)this.findViewById(R.id.ll_buttom);
        tv_buttom_text=(TextView)this.findViewById(R.id.tv_buttom_text);
        manager = ((InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE));

        setBarTitle(com.melmeza.base.R.string.new_share);
        // Send dispatches on TYPE, which initData has already fixed; def sends as photos because
        // initData also set up photo mode for it.
        setBarRightText(com.melmeza.base.R.string.button_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (TYPE) {
                    case photo:
                        sendPhotoMode();
                        break;
                    case link:
                        sendLinkMode();
                        break;
                    case word:
                        sendWordMode();
                        break;
                    case file:
                        sendFileMode();
                        break;
                    case video:
                        sendVideoMode();
                        break;
                    case def:
                        sendPhotoMode();
                        break;
                    default:
                        break;
                }
            }
        });
        final RelativeLayout container = (RelativeLayout) findViewById(R.id.wai);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // A large height difference means the soft keyboard is shown
                int i = container.getRootView().getHeight() - container.getHeight();
                EMLog.i("sendMailActivity", i + "");

                // This listener only ever shows the bott panel; nothing here hides it again when
                // the keyboard closes.
                if (i > 100) {
                    MomentsShareActivity.this.findViewById(R.id.bott).setVisibility(View.VISIBLE);
                    view.InputWindowUp();
                }
            }
        });
        // Tapping the video thumbnail opens the image viewer with the video path as its only item,
        // at index 0.
        ivVideoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent imgViewIntent = new Intent(MomentsShareActivity.this, ImageViewActivity.class);
                String[] imgs = { videoPath };
                imgViewIntent.putExtra("FILE_URL", imgs);
                imgViewIntent.putExtra("INDEX", 0);
                imgViewIntent.putExtra("showindex", "0");
                imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS);
                imgViewIntent.putExtra("IMAGE_FROM_USER", EMSessionManager.getUserCode());
                imgViewIntent.putExtra("SERV_ID", "MOMENTS");
                startActivity(imgViewIntent);
            }
        });

    }


    private void initData() {
        photoList = new ArrayList<>();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Without any extras, the bundle branch is skipped and TYPE keeps its def value.
            TYPE = (MomentsUtils.ShareType) bundle.get("TYPE");
            IS_TASK = bundle.getBoolean("IS_TASK");
            if (IS_TASK) {
                // A task post hides the visibility row, so visitorBean stays null unless
                // setVisitor(View) is called some other way.
                this.findViewById(R.id.visibleMode).setVisibility(View.GONE);
            }
            videoPath = intent.getStringExtra("VIDEO_PATH");
            thumPath = intent.getStringExtra("THUMPATH");
            listPaht = bundle.getStringArrayList("PATH");
        }
        switch (TYPE) {
            case photo:
                if (listPaht != null) {
                    // The passed paths are copied into photoList, which the adapter is then built
                    // on.
                    photoList.addAll(listPaht);
                }
                initPhotoAdapter(photoList);
                initPhotoMode();
                break;
            case link:
                initLinkMode();
                break;

            case word:
                initWordMode();
                break;
            case file:
                initFileMode();
                break;
            case video:
                initVideoMode();
                // addVideo reads thumPath, so a video launch needs the THUMPATH extra.
                addVideo();
                break;
            case def:
                initPhotoAdapter(photoList);
                initPhotoMode();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the photo grid on the given list and wires the add tile and the drag gestures.
     */
    private void initPhotoAdapter(List<String> list) {
        photoAdapter = new MomentsSharePhotoAdapter(this, list);
        dragGridView.setAdapter(photoAdapter);
        dragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (photoAdapter.isAddBtn(position)) {
                    // Only the add tile opens the album. The count passed is 9 minus the current
                    // size plus 1; with 3 photos already chosen, it asks for up to 7.
                    CameraHelper.openAlbumMulti(MomentsShareActivity.this, 9 - MomentsShareActivity.this.photoList.size() + 1);
                }
            }
        });

        // While an item is being dragged, the ll_buttom bar is shown, and the keyboard and emoji
        // input are pushed aside; the bar is hidden again when the drag ends.
        dragGridView.setOnLongListner(new DragGridView.LongClickListener() {
            @Override
            public void onStartLongClick() {
                if (ll_buttom.getVisibility() != View.VISIBLE) {
                    ll_buttom.setVisibility(View.VISIBLE);
                }
                hideKeyboard();
                view.InputWindowUp();
            }

            @Override
            public void onEndLongClick() {
                if (ll_buttom.getVisibility() != View.GONE) {
                    ll_buttom.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean getDragGridViewIsDrag() {
        return dragGridView.getIsDrag();
    }


    /**
     * Does nothing when the window's soft input mode equals SOFT_INPUT_STATE_HIDDEN or when no
     * view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard() {
        if (MomentsShareActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (MomentsShareActivity.this.getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(MomentsShareActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns here, so the cases below never read a result from a cancel.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_MAP:
                setLocation(data);
                break;
            case REQUEST_CODE_VISITOR:
                // The selection is stored before the visitor bean is rebuilt, so the next
                // setVisitor(View) hands it back to the picker.
                select = data.getStringArrayExtra("select");
                setVisitor(data);
                break;
            // The album and camera request codes are CameraHelper's constants; the chosen files
            // are resolved and appended to the grid.
            case CameraHelper.RESULT_CODE_FROM_ALBUM:
                List<String> tempStrList2 = CameraHelper.getMultiAlbumFilePath(MomentsShareActivity.this, data);
                addNewPhotos(tempStrList2);
                break;
            case CameraHelper.RESULT_CODE_FROM_CAMERA:
                // The camera result path is read from CameraHelper, not from the returned intent.
                addNewPhoto(CameraHelper.getCameraFilePath());
                break;
        }
    }


    // Asks for confirmation before discarding the edit
    @Override
    public void finish() {
        // finish itself does not close the screen; only the confirm listener calls superFinish.
        // Paths that must close without asking call superFinish directly.
        final ConfirmAndCancelDialog cd = new ConfirmAndCancelDialog(MomentsShareActivity.this);
        cd.setContentText("确认要放弃此次编辑吗？").setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                superFinish();
            }
        });
    }

    /**
     * Closes the screen without the discard confirmation that the overridden finish adds.
     */
    protected void superFinish() {
        super.finish();
    }

    public void setLocation(View v) {
        startActivityForResult(new Intent(MomentsShareActivity.this, ChoosePositionActivity.class), REQUEST_CODE_MAP);
    }

    /**
     * Opens the visibility picker with the current range, groups and selection, so the picker
     * starts from the earlier choice.
     */
    public void setVisitor(View v) {
        // On the first call the picker gets the defaults: range VISIBLE_RANGE_PUBLIC and no groups.
        if (visitorBean == null) {
            visitorBean = new Bean();
        }
        int range = visitorBean.get("VISIBLE_RANGE", MomentsShareVisitorActivity.VISIBLE_RANGE_PUBLIC);
        String groups = visitorBean.getStr("VISITOR_GROUPS");
        Intent intent = new Intent(MomentsShareActivity.this, MomentsShareVisitorActivity.class);
        intent.putExtra("VISIBLE_RANGE", range);
        intent.putExtra("VISITOR_GROUPS", groups);
        intent.putExtra("select", select);
        startActivityForResult(intent, REQUEST_CODE_VISITOR);
    }

    private void initWordMode() {
        linkMode.setVisibility(View.GONE);
        fileMode.setVisibility(View.GONE);
        videoMode.setVisibility(View.GONE);
    }

    private void initPhotoMode() {
        linkMode.setVisibility(View.GONE);
        fileMode.setVisibility(View.GONE);
        videoMode.setVisibility(View.GONE);
    }

    private void initVideoMode() {
        linkMode.setVisibility(View.GONE);
        fileMode.setVisibility(View.GONE);
    }

    /**
     * Link mode leaves linkMode visible, pre-fills the URL from the clipboard when it holds a web
     * address, and wires the preview and cancel buttons.
     */
    protected void initLinkMode() {
        fileMode.setVisibility(View.GONE);
        videoMode.setVisibility(View.GONE);

        linkUrlView = (EditText) findViewById(R.id.linkUrl);
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        CharSequence clipboardSequence = clipboard.getText();
        if (!TextUtils.isEmpty(clipboardSequence)) {
            String clipboardText = clipboardSequence.toString();
            // The clipboard is used only if it contains an http or https scheme and the matched
            // text starts with one. In that case the preview runs at once; otherwise a hint asks
            // the user to copy a link address.
            if (clipboardText.contains("https://") || clipboardText.contains("http://")) {
                String url = MomentsActivity.URLMatcher(clipboardText).group(0);
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    linkUrlView.setText(url);
                    showLinkPrev();
                } else {
                    showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
                }
            } else {
                showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
            }

        }
        findViewById(R.id.linkPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview button checks that the field is not empty and has an http or https
                // prefix before it asks the server to parse the page.
                String linkUrl = linkUrlView.getText().toString();
                if (TextUtils.isEmpty(linkUrl)) {
                    showShortMsg("请输入URL后在点击预览");
                    focus(linkUrlView);
                } else {
                    if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
                        showShortMsg("输入的网址必须以http://或https://开头");
                    } else {
                        showLinkPrev();
                    }
                }
            }
        });
        findViewById(R.id.linkCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns to the input view, clears the URL and drops linkBean, so a later
                // send carries no rich text.
                linkInputView.setVisibility(View.VISIBLE);
                linkShowView.setVisibility(View.GONE);
                linkUrlView.setText("");
                linkBean = null;
            }
        });
    }

    /**
     * Asks the server to parse the URL currently in the field. The result handler may run off the
     * UI thread, so view changes are posted with runOnUiThread and focus also posts.
     */
    private void showLinkPrev() {
        final TextView linkTextView = (TextView) findViewById(R.id.linkText);
        final ImageView linkImgView = (ImageView) findViewById(R.id.linkImg);
        MomentsNetServices.linkPreview(linkUrlView.getText().toString(), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {

                // linkBean is replaced before the check, so after a failed parse it is an empty
                // bean rather than the previous result.
                linkBean = (Bean) bean.getData();
                if (linkBean.isEmpty()) {
                    showShortMsg("解析失败，请输入正确的网址");
                    focus(linkUrlView);
                } else {
                    String title = linkBean.getStr("title");
                    // The preview shows the page title, or the text field when the title is empty.
                    final String s = TextUtils.isEmpty(title) ? linkBean.getStr("text") : title;
                    final String media = linkBean.getStr("media");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            linkTextView.setText(s);
                            if (IS_TASK) {
                                ImageLoaderUtils.displayImage(media, linkImgView, null, ImageLoaderParam.getTaskImageParam());
                            } else {
                                ImageLoaderUtils.displayImage(media, linkImgView, null, ImageLoaderParam.getMomentsImageParam());
                            }
                            linkInputView.setVisibility(View.GONE);
                            linkShowView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            // A failed request changes nothing, so linkBean keeps whatever the last successful
            // preview left.
            @Override
            public void onError(OutBean bean) {

            }
        });
    }

    /**
     * Resolves each picked file to an absolute image path and appends it to photoList; paths that
     * resolve to null are dropped.
     */
    private void addNewPhotos(List<String> files) {
        List<String> list = new ArrayList<>();
        if (files == null) {
            return;
        }
        for(String s : files) {
            File file = new File(s);
            s = UriUtils.getInstance().getImageAbsolutePath(MomentsShareActivity.this, Uri.fromFile(file));
            if (s != null) {
                list.add(s);
                photoList.add(s);
            }
        }

        // The adapter is refreshed only when at least one path was added.
        if (list.size() != 0) {
            photoAdapter.setDataList(photoList);
            photoAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows the video thumbnail only when the file at thumPath exists and is not empty.
     */
    private void addVideo() {
        File localFiel = new File(thumPath);
        if (localFiel.exists() && localFiel.length() > 0) {
            String localUri = ImagebaseUtils.getLocalImageUrl(localFiel.getAbsolutePath());
            ImageLoaderUtils.displayImage(localUri, ivVideoImg,
                    ImagebaseUtils.getDefaultOptions(),
                    ImageLoaderParam.getIconImageParam());
        }
    }

    /**
     * Resolves a single camera photo path the same way as addNewPhotos; a null or empty path, or
     * one that resolves to null, adds nothing.
     */
    private void addNewPhoto(String filePath) {
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        String newfilepath = UriUtils.getInstance().getImageAbsolutePath(MomentsShareActivity.this, Uri.fromFile(file));
        if (newfilepath != null) {
            photoList.add(newfilepath);
            photoAdapter.setDataList(photoList);
            photoAdapter.notifyDataSetChanged();
        }
    }

    private void sendWordMode() {
        String msg = msgView.getText().toString();
        // The trimmed text is used only to reject a blank post; the message is sent untrimmed.
        if (TextUtils.isEmpty(msg.trim())) {
            showShortMsg("请输入分享内容");
            focus(msgView);
        } else {
            Bean bean = new Bean();
            bean.set("CONTENT", msg);
            bean.set("TYPE", "text");
            backToActivity(bean);
        }
    }

    protected void sendLinkMode() {
        String linkUrl = linkUrlView.getText().toString();
        if (TextUtils.isEmpty(linkUrl)) {
            showShortMsg("请输入要分享的连接");
            focus(linkUrlView);
        } else {

            // The URL must fully match MomentsActivity.str, which is stricter than the prefix
            // check the preview button makes.
            if (linkUrl.matches(com.melmeza.cochat.moments.activity.MomentsActivity.str)) {
                Bean bean = new Bean();
                bean.set("LINK", linkUrl);
                bean.set("TYPE", "link");
                // RICHTEXT is whatever the last successful preview returned, cleared when that
                // preview is cancelled. It is null if no preview ran.
                bean.set("RICHTEXT", linkBean);
                String msg = msgView.getText().toString();
                // CONTENT is added only for a non-empty message, unlike the photo and video paths,
                // which always set it.
                if (!TextUtils.isEmpty(msg)) {
                    bean.set("CONTENT", msg);
                }
                backToActivity(bean);
            } else {
                showShortMsg("请先输入有效的链接地址");
            }

        }
    }

    private void sendPhotoMode() {
        // Reads the paths from the adapter, not from photoList. A post is rejected only when both
        // the message and the photo list are empty.
        List<String> picDataLiat = photoAdapter.getDataList();
        String msg = msgView.getText().toString();
        if (TextUtils.isEmpty(msg) && picDataLiat.size() < 1) {
            showShortMsg("请输入分享内容或者选择分享的图片");
        } else {
            Bean bean = new Bean();
            bean.set("CONTENT", msg);
            bean.set("TYPE", "image");
            bean.set("LOCAL_IMAGES", getLocalImageStr(picDataLiat));
            backToActivity(bean);
        }
    }


    /**
     * Fills the file card from the ids in the MSGID extra, taking each one from a chat message or
     * from FileDao according to the ISMESSAGE extra.
     */
    private void initFileMode() {
        linkMode.setVisibility(View.GONE);
        if (getIntent().getStringArrayListExtra(MSGID) != null) {
            fileMode.setVisibility(View.VISIBLE);
            ArrayList<String> fileIdsId = getIntent().getStringArrayListExtra(MSGID);
            // Each id overwrites body or fileBean and the card views, so with several ids the last
            // one is shown and sent.
            for (String msgId : fileIdsId) {
                Boolean isMessage = getIntent().getBooleanExtra("ISMESSAGE", false);

                if (isMessage) {
                    EMMessage msg1 = EMChatManager.getInstance().getMessage(msgId);
                    body = (NormalFileMessageBody) msg1.getBody();
                    file_title.setText(body.getFileName());
                    String sizeall = body.getFileSize() + "";
                    // The size is parsed from its string form into a long and formatted for
                    // display.
                    file_size.setText(TextFormater.getDataSize(Long.valueOf(sizeall)));
                    String ext = body.getRemoteUrl();
                    String suffix = FileUtils.getFileSuffix(ext);
                    // The type icon changes only when the file suffix has an entry in
                    // TaskUtils.fileType.
                    if (TaskUtils.fileType.isNotEmpty(suffix)) {
                        file_image.setImageResource(TaskUtils.fileType.getInt(suffix));
                    }
                } else {
                    fileBean = FileDao.newInstance().find(msgId);
                    file_title.setText(fileBean.getStr("FILE_NAME"));
                    String sizeall = fileBean.getStr("FILE_SIZE");
                    file_size.setText(TextFormater.getDataSize(Long.valueOf(sizeall)));
                    String ext = fileBean.getStr("FILE_ID");
                    String suffix = FileUtils.getFileSuffix(ext);
                    if (TaskUtils.fileType.isNotEmpty(suffix)) {
                        file_image.setImageResource(TaskUtils.fileType.getInt(suffix));
                    }
                }
            }
        }

    }


    /**
     * Video posts are not checked for empty text. The bean is formatted here and again in
     * backToActivity.
     */
    private void sendVideoMode() {
        String msg = msgView.getText().toString();
        Bean paramBean = new Bean();
        List<Bean> videoList = new ArrayList<>();
        Bean videobean = new Bean();
        File thumFile = new File(thumPath);
        File videoFile = new File(videoPath);
        // VIDEO_ID is left empty, and the thumbnail is referenced by its file name under
        // FIRST_IMAGE_ID.
        videobean.set("VIDEO_ID","");
        videobean.set("FILE_TYPE", "video");
        videobean.set("FIRST_IMAGE_ID", thumFile.getName());
        videobean.set("VIDEO_TIME_LENGTH", MediaUtils.getMediaDuration(videoPath));
        // File.length gives the size in bytes, or 0 when the file does not exist.
        videobean.set("VIDEO_SIZE", videoFile.length());
        videoList.add(videobean);
        Bean localBean = new Bean();
        localBean.set("LOCAL_FIRST_IMAGE_NAME", thumFile.getName());
        localBean.set("LOCAL_VIDEO_NAME", videoFile.getName());
        localBean.set("LOCAL_VIDEO_PATH", videoPath);
        localBean.set("LOCAL_IMAGE", thumPath);
        paramBean.set("LOCAL_VIDEO_BEAN", localBean);
        paramBean.set("CONTENT", msg);
        paramBean.set("TYPE", "video");
        paramBean.set("FILES", videoList);
        Bean bean = commonFormatBean(paramBean);
        backToActivity(bean);
    }

    private void sendFileMode() {
        String msg = msgView.getText().toString();
        // An empty message blocks the send only when the source is a chat file message; a file
        // from FileDao can go out with no text.
        if (TextUtils.isEmpty(msg) && body != null && body.getType() == EMMessage.Type.file) {
            showShortMsg("请输入分享内容");
        } else {
            Bean paramBean = new Bean();
            List<Bean> fileList = new ArrayList<>();
            Bean bean = new Bean();
            Boolean isMessage = getIntent().getBooleanExtra("ISMESSAGE", false);
            // This must follow the same ISMESSAGE flag that initFileMode used, since only that
            // branch's body or fileBean was filled.
            if (isMessage) {
                bean.set("FILE_ID", body.getRemoteUrl()).set("FILE_NAME", body.getFileName()).set("FILE_SIZE", body.getFileSize());
            } else {
                bean.set("FILE_ID", fileBean.getStr("FILE_ID")).set("FILE_NAME", fileBean.getStr("FILE_NAME")).set("FILE_SIZE", fileBean.getStr("FILE_SIZE"));
            }
            fileList.add(bean);
            paramBean.set("CONTENT", msg);
            paramBean.set("FILES", fileList);
            paramBean.set("TYPE", "file");
            Bean feedBean = commonFormatBean(paramBean);
            // Unlike the other modes, the file feed is sent here. On success the screen closes and
            // the dialog is cancelled on the UI thread; on error the dialog is cancelled directly
            // and the screen stays open.
            showLoadingDlg("发送中...");
            MomentsServices services = new MomentsServices();
            services.sendFeed(feedBean, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean out) {
                    showShortMsg("分享成功");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            superFinish();
                            cancelLoadingDlg();
                        }
                    });
                }

                @Override
                public void onError(OutBean out) {
                    showShortMsg("分享失败");
                    cancelLoadingDlg();
                }
            });
        }
    }

    /**
     * Joins the paths with commas. A null entry adds no text but keeps its comma, so ["a", null,
     * "b"] gives "a,,b", and an empty list gives "".
     */
    private String getLocalImageStr(List<String> finalList) {
        int count = finalList.size();
        String rtnStr = "";
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String imageFile = finalList.get(i);
                if (imageFile != null) {
                    rtnStr = rtnStr + imageFile;
                }
                if (i < count - 1) {
                    rtnStr = rtnStr + ",";
                }
            }
        }
        return rtnStr;
    }

    /**
     * Posts the focus request to the UI thread, so it can be called from network callbacks.
     */
    private void focus(final View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }
        });
    }

    /**
     * Stamps the given bean in place and returns the same object: a new UUID, the owner, and TIME
     * and S_MTIME taken from the same instant.
     */
    private Bean commonFormatBean(Bean feedBean) {

        Long time = new Date().getTime();

        feedBean.set("ID", Lang.getUUID())
                .set("OWNER", MomentsUtils.getUserCode())
                .set("OWNER_NAME", MomentsUtils.getUserName())
                .set("TIME", DateUtils.longToStr(time, "yyyy-MM-dd HH:mm:ss"))
                .set("S_MTIME", DateUtils.longToStr(time, "yyyy-MM-dd HH:mm:ss"))
                .set("SEND_STATE", 2)
        ;
        if (addressBean != null) {
            feedBean.set("POSITION", addressBean);
        }
        if (visitorBean != null) {
            // The visibility fields are merged at the top level of the feed, while the location is
            // nested under POSITION.
            feedBean.putAll(visitorBean);
        }
        return feedBean;
    }


    /**
     * Missing coordinates default to 0. addressBean is replaced on each pick, using the map
     * screen's own keys.
     */
    private void setLocation(Intent data) {
        double latitude = data.getDoubleExtra(GaoDeMapActivity.KEY_LATITUDE,
                0);
        double longitude = data.getDoubleExtra(GaoDeMapActivity.KEY_LONGITUDE,
                0);
        String address = data.getStringExtra(GaoDeMapActivity.KEY_ADDRESS);
        String name = data.getStringExtra(GaoDeMapActivity.name);
        shareLocationView.setText(address);
        addressBean = new Bean();
        addressBean.set(GaoDeMapActivity.KEY_ADDRESS, address);
        addressBean.set(GaoDeMapActivity.KEY_LATITUDE, latitude);
        addressBean.set(GaoDeMapActivity.KEY_LONGITUDE, longitude);
        addressBean.set(GaoDeMapActivity.name, name);
    }

    private void setVisitor(Intent data) {
        // A missing range falls back to VISIBLE_RANGE_PUBLIC, the same default setVisitor(View)
        // sends.
        int range = data.getIntExtra("VISIBLE_RANGE", MomentsShareVisitorActivity.VISIBLE_RANGE_PUBLIC);
        String groups = data.getStringExtra("VISITOR_GROUPS");
        String showStr = data.getStringExtra("SHOW_STR");
        // The picker's display text goes straight to the label, and visitorBean is rebuilt from
        // scratch rather than merged.
        shareVisitorView.setText(showStr);
        visitorBean = new Bean().set("VISIBLE_RANGE", range).set(
                "VISITOR_GROUPS", groups);
    }

    /**
     * The feed is returned to the caller as the bean's string form under "feedBean", with result
     * code MomentsUtils.RESULT_CODE_FROM_SHARE. The caller has to check for that code, not
     * RESULT_OK.
     */
    private void backToActivity(Bean feedBean) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // commonFormatBean runs here on every returned bean, so a bean that was already formatted,
        // such as the video one, gets a fresh ID and fresh times.
        bundle.putString("feedBean", commonFormatBean(feedBean).toString());
        intent.putExtras(bundle);
        setResult(MomentsUtils.RESULT_CODE_FROM_SHARE, intent);
        superFinish();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int selectionIndex = msgView.getSelectionStart();
                int selectionEnd = msgView.getSelectionEnd();
                if (selectionIndex != selectionEnd) {
                    return false;
                } else {
                    deleteSmartly();

                    return true;
                }

            }
        }
        return false;
    }

    // Deletes a whole emoji key such as "[xx]" when the cursor sits right after one
    @Override
    public void deleteSmartly() {
        int selectionStart = msgView.getSelectionStart();
        // With the cursor at position 0 there is nothing before it, so nothing is deleted.
        if (selectionStart > 0) {
            CharSequence tmpSequence = msgView.getText().toString();
            // For example, with the text "hi[smile]" and the cursor at 9, the char before it is
            // ']'. The last '[' before the cursor is at 2, so "[smile]" is checked and, if
            // SmileUtils accepts it, positions 2 to 9 are removed, leaving "hi".
            if (tmpSequence.charAt(selectionStart-1) == ']') {
                tmpSequence = tmpSequence.toString().substring(0,selectionStart);
                int lastLeft = tmpSequence.toString().lastIndexOf("[");
                if (lastLeft != -1) {
                    CharSequence tmpString = tmpSequence.toString().subSequence(lastLeft,selectionStart);

                    if (SmileUtils.equalKey(tmpString.toString())) {
                        msgView.getEditableText().delete(lastLeft,selectionStart);
                    } else {
                        // A bracketed run that is not a known emoji key loses only its last
                        // character, like any other text.
                        msgView.getEditableText().delete(selectionStart-1,selectionStart);
                    }
                } else {
                    msgView.getEditableText().delete(selectionStart-1,selectionStart);
                }
            } else {
                msgView.getEditableText().delete(selectionStart-1,selectionStart);
            }


        }
    }
}
