/*
 * Lists the image and file messages of one conversation that still have a non-empty local or
 * cached copy, in a grid where a tap opens an image gallery or the file itself. A select button
 * switches the grid into a selection mode: taps toggle a per-position flag in the adapter's map
 * and add or remove the message in messpath, and the bottom icons then forward, favourite or
 * delete the local copies of the chosen messages. rightTag tracks the mode, and render always
 * returns the screen to normal mode with freshly filtered data. The list is recomputed by
 * getFileList in onResume and after each deletion. The distribute and slide flags let
 * dispatchTouchEvent show the date of the first visible item while the grid is dragged, then fade
 * it out.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TimeUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.app.adapter.ChatFileAdapter;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;
import com.melmeza.function.body.FileMessageBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.service.FavDataService;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatFileActivity extends BaseActivity2 {

    /**
     * Set when the grid is touched or an item is clicked, and cleared by the select button and by
     * empty lists; while it is set, ACTION_MOVE events show the floating date label.
     */
    private boolean distribute = false;


    /**
     * Conversation id from the "toChatObjId" extra. It keys the conversation, names the folder
     * made in onCreate, is passed to FileUtils for file paths, and serves as the favourite's
     * author when it starts with "g__".
     */
    private String Objid;
    private String GroupId;
    private List<String> imgpath;
    private TextView select;
    private ChatFileAdapter adapter;
    private TextView file_count;
    private TextView back_name;

    private ImageView iv_del;
    private ImageView iv_share;
    private ImageView iv_fav;
    private RelativeLayout no_picture;
    private GridView grid_show;
    public LinearLayout llfile;
    public LinearLayout bottom_more;
    private EMConversation conversation;
    private File file;
    private RelativeLayout rltu_time;
    private TextView tu_time;


    /**
     * "1" means the next rightBtnChange enters selection mode; "2" means it leaves it.
     */
    public String rightTag = "1";
    public static final String Select = "1";
    /**
     * Records that the date label was shown during a drag, so that only the ACTION_UP ending such
     * a drag starts the fade-out.
     */
    private Boolean slide = false;
    private List<EMMessage> fileList;
    private Bean msgBean = new Bean().set("author", "").set("img", "");
    /**
     * Messages picked in selection mode, in tap order; the share, favourite and delete actions all
     * read this list.
     */
    private List<EMMessage> messpath = new ArrayList<>();

    private String fromid;
    public static final String chatFile = "ChatFile";
    public static final String groupid = "groupId";
    public static final String msgId = "msgId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgpath = new ArrayList<String>();
        setContentView(R.layout.activity_chat_file);
        Objid = getIntent().getStringExtra("toChatObjId");
        GroupId = getIntent().getStringExtra("groupId");
        select = (TextView) findViewById(R.id.select);
        bottom_more = (LinearLayout) findViewById(R.id.bottom_more);
        grid_show = (GridView) findViewById(R.id.image_show);
        iv_del = (ImageView) findViewById(R.id.iv_del);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_fav = (ImageView) findViewById(R.id.iv_fav);
        no_picture = (RelativeLayout) findViewById(R.id.no_picture);
        rltu_time = (RelativeLayout) findViewById(R.id.rltu_time);
        tu_time = (TextView) findViewById(R.id.tu_time);
        llfile = (LinearLayout) findViewById(R.id.llfile);
        back_name = (TextView) findViewById(R.id.back_name);
        file_count = (TextView) findViewById(R.id.file_count);
        // getToChatObjId returns Objid, so this lookup must stay after Objid is read from the
        // intent.
        conversation = EMChatManager.getInstance().getConversation(getToChatObjId());
        fromid = EMSessionManager.getUserCode();

        // Folder named after the conversation under the app's file storage. If it exists, the
        // adapter is built at once; otherwise the folder is created and the adapter waits for
        // onResume. Both branches register the item click listener.
        file = new File(StorageHelper.getInstance().getFilePath()
                .getAbsolutePath() + "/" + Objid);
        if (file.exists()) {
            initData();
            itemPosistion();
        } else {
            file.mkdirs();
            itemPosistion();
        }

        // Toggles between normal and selection mode; distribute is cleared so the tap does not arm
        // the date label.
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distribute = false;
                rightBtnChange();
                adapter.notifyDataSetChanged();
            }
        });

        // Only message ids are passed, under "forward_msg_id"; ForwardActivity resolves them
        // itself.
        iv_share.setOnClickListener(new View.OnClickListener() {
            //选择转发
            @Override
            public void onClick(View v) {
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < messpath.size(); i++) {
                    list.add(messpath.get(i).getMsgId());
                }

                Intent intent = new Intent(ChatFileActivity.this,
                        ForwardActivity.class);
                intent.putStringArrayListExtra("forward_msg_id",
                        list);
                startActivity(intent);
            }
        });
        // Each selected message is handled on its own, so a mixed selection favourites its images
        // and shows the toast once for each non-image message.
        iv_fav.setOnClickListener(new View.OnClickListener() {
            //选择收藏
            @Override
            public void onClick(View v) {
                for (int i = 0; i < messpath.size(); i++) {
                    if (!(messpath.get(i).getBody() instanceof ImageMessageBody)) {
                        ToastUtils.shortMsg("文件不能收藏！");
                    } else {
                        String imageUrl;
                        ImageMessageBody imgBody = (ImageMessageBody) messpath.get(i).getBody();
                        // A message not in SUCCESS state is read from its local file. Otherwise
                        // the image is taken from a loader cache, or else from its local file.
                        if (!messpath.get(i).status.name().equals("SUCCESS")) {
                            imageUrl = "file://" + imgBody.getLocalUrl();
                        } else {
                            String url = ImagebaseUtils.getImageUrl(imgBody.getRemoteUrl());
                            // The chat-specific cache entry is tried first, then the "MESSAGE"
                            // service entry; if neither exists, the body's local path is used.
                            File file = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getChatImageParam(messpath.get(i).getConversationChatter()));
                            if (file == null) {
                                file = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getServImageParam("MESSAGE"));
                            }
                            imageUrl = "file://" + (file != null ? file.toString() : imgBody.getLocalUrl());
                        }
                        doCollect(imageUrl, Objid);
                    }
                }

            }
        });


        // Returning false lets the grid still scroll and deliver item clicks; the listener only
        // arms the date label.
        grid_show.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                distribute = true;
                return false;
            }
        });
    }

    /**
     * The favourite has TYPE "img" and a CONTENT holding the serialised content bean, which has
     * "img" and, for group chats, author fields.
     */
    private void doCollect(String imageUrl, String from) {
        Bean favBean = new Bean();
        favBean.set("TYPE", "img");
        Bean content = new Bean();
        verdictChatType(content, from);
        content.set("img", imageUrl);
        favBean.set("CONTENT", content.toString());
        FavDataService.sava(favBean, null);
    }

    /**
     * For "u__" ids nothing is added. For "g__" ids the author is the chat id, and the author name
     * is the group's name found through IDUtils.getId. Any other prefix adds nothing.
     */
    private void verdictChatType(Bean content, String chatObjId) {
        if (chatObjId.startsWith("u__")) {
            //单聊不记录作者
        } else if (chatObjId.startsWith("g__")) {
            content.set("author", chatObjId);
            content.set("authorName", EMGroupManager.getGroup(IDUtils.getId(chatObjId)).getName());
        }
    }

    /**
     * Null until initData has run, which happens in onCreate only when the folder already exists,
     * or in onResume when the list is non-empty.
     */
    public ChatFileAdapter getAdapter() {
        return adapter;
    }

    /**
     * Runs before the grid sees the event. During a drag with distribute set, the label shows the
     * formatted time of the item at the first visible position; for example, after scrolling so
     * that item 12 is at the top, it shows item 12's message time. The ACTION_UP that ends such a
     * drag fades the label out over 1000 ms. The event is always passed on to super, so scrolling
     * and clicks work as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(distribute && ev.getAction()==MotionEvent.ACTION_MOVE){
            rltu_time.setVisibility(View.VISIBLE);
            int position = grid_show.getFirstVisiblePosition();
            EMMessage message = adapter.getItem(position);
            String time = TimeUtils.formatPhotoDate(message.getMsgTime());
            tu_time.setText(time);
            slide = true;
        }
        if(slide && ev.getAction()==MotionEvent.ACTION_UP){
            AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
            animation.setDuration(1000);
            rltu_time.startAnimation(animation);
            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The flags are reset when the fade starts, so further moves during the fade
                    // do not show the label again.
                    distribute = false;
                    slide = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The label is hidden only when the fade ends; otherwise it would reappear at
                    // full opacity once the animation finished.
                    rltu_time.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return super.dispatchTouchEvent(ev);
    }

    private void doTrans(String imageUrl, String from) {
        msgBean.set("author", from).set("img", imageUrl);
        startActivity(new Intent(this, ForwardActivity.class));
    }

    /**
     * Recomputes the list on every return, for example after the image viewer or forwarding. A
     * non-empty list gets a fresh adapter with all flags false, fresh delete and add listeners,
     * and render, which leaves selection mode. An empty list shows the placeholder and disables
     * the select button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fileList = getFileList();
        if (fileList.size() > 0) {
            no_picture.setVisibility(View.GONE);
            grid_show.setVisibility(View.VISIBLE);
            initData();
            initEvent();
            render();
        } else {
            no_picture.setVisibility(View.VISIBLE);
            select.setTextColor(Color.GRAY);
            select.setClickable(false);
            grid_show.setVisibility(View.GONE);
            distribute = false;
        }
    }

    /**
     * The map holds one false entry per list position; the adapter reads it to draw check marks,
     * and the item click listener flips entries by position.
     */
    private void initData() {
        fileList = getFileList();
        HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        for (int i = 0; i < fileList.size(); i++) {
            map.put(i, false);
        }
        adapter = new ChatFileAdapter(this, fileList, map, 1);
        grid_show.setAdapter(adapter);

    }

    /**
     * "删除"事件
     */
    private void initEvent() {
        // Deletion runs only from the dialog's confirm button, never straight from the icon.
        iv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(ChatFileActivity.this);
                dialog.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        confirmDel();
                    }
                }).setContentText(getString(com.melmeza.base.R.string.task_delete_confirm));
            }

        });
        // The adapter's add button opens the photo album through CameraHelper.
        adapter.setOnAddBtnClickListener(new ChatFileAdapter.AddBtn() {
            @Override
            public void onaddBtnClick() {
                CameraHelper.openAlbum(ChatFileActivity.this);
            }
        });
    }

    /**
     * Deletes only the local copies, meaning the local file and any cached images. The messages stay
     * in the conversation, and the next getFileList drops them because their files are now gone.
     */
    private void confirmDel() {
        // Messages that are neither image nor file bodies are skipped.
        for (int i = 0; i < messpath.size(); i++) {
            if (messpath.get(i).getBody() instanceof ImageMessageBody) {
                ImageMessageBody imgbody = (ImageMessageBody) messpath.get(i).getBody();
                String localPath;
                // An image not in SUCCESS state has only its local file, so only that is deleted.
                // A SUCCESS image may also sit in either loader cache, so both cache entries are
                // removed too, since getFileList would still count a cached copy.
                if (!messpath.get(i).status.name().equals("SUCCESS")) {
                    localPath = imgbody.getLocalUrl();
                } else {
                    String url = ImagebaseUtils.getImageUrl(imgbody.getRemoteUrl());
                    File file = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getChatImageParam(messpath.get(i).getConversationChatter()));
                    if (file != null) {
                        file.delete();
                    }
                    File servFile = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getServImageParam("MESSAGE"));
                    if (servFile != null) {
                        servFile.delete();
                    }
                    localPath = imgbody.getLocalUrl();
                }
                File file = new File(localPath);
                file.delete();
            } else if (messpath.get(i).getBody() instanceof FileMessageBody) {
                FileMessageBody filebody = (FileMessageBody) messpath.get(i).getBody();
                // This is the same derived path that getFileList checks for file messages.
                String localPath = FileUtils.getLocalFilePathFromFileId(filebody.getRemoteUrl(), Objid);
                File file = new File(localPath);
                file.delete();
            }
        }
        // Clears the check flags, and render then leaves selection mode and reloads the adapter
        // with the filtered list.
        adapter.initMap();
        render();
        // The list is fetched again only to choose between the grid and the placeholder; the field
        // fileList is not updated here.
        List<EMMessage> fileList = getFileList();
        if (fileList.size() > 0) {
            no_picture.setVisibility(View.GONE);
            grid_show.setVisibility(View.VISIBLE);
        } else {
            no_picture.setVisibility(View.VISIBLE);
            select.setTextColor(Color.GRAY);
            select.setClickable(false);
            grid_show.setVisibility(View.GONE);
            distribute = false;
        }
    }

    /**
     * Setting rightTag to "2" first forces rightBtnChange into its leave branch, so render always
     * ends in normal mode with tag "1", whatever mode was active.
     */
    private void render() {
        rightTag = "2";
        rightBtnChange();
        adapter.setData(getFileList());//刷新界面数据(这里去除已经被删除的数据)
        adapter.notifyDataSetChanged();
    }

    private void rightBtnChange() {
        // Entering selection mode shows the bottom bar and count, and clears any earlier selection
        // and check flags. Because messpath was just cleared, the disabled-icon branch below is
        // the one taken, so the icons start greyed out.
        if (rightTag.equals(Select)) {
            rightTag = "2";
            adapter.tag = "2";
            bottom_more.setVisibility(View.VISIBLE);
            llfile.setVisibility(View.VISIBLE);
            back_name.setVisibility(View.GONE);
            select.setText(getString(com.melmeza.base.R.string.cancel));
            grid_show.setClickable(true);
            grid_show.setEnabled(true);
            messpath.clear();
            file_count.setText(messpath.size() + "");
            adapter.initMap();
            if (messpath.size() > 0 && messpath != null) {
                iv_del.setClickable(true);
                iv_del.setImageResource(R.drawable.more_del_icon_pressed);
                iv_share.setClickable(true);
                iv_share.setImageResource(R.drawable.more_share_icon_pressed);
                iv_fav.setClickable(true);
                iv_fav.setImageResource(R.drawable.more_fav_icon_pressed);
            } else {
                iv_del.setClickable(false);
                iv_del.setImageResource(R.drawable.more_del_icon);
                iv_share.setClickable(false);
                iv_share.setImageResource(R.drawable.more_share_icon);
                iv_fav.setClickable(false);
                iv_fav.setImageResource(R.drawable.more_fav_icon);
            }
            // Registers the item click listener again.
            itemPosistion();
        } else {
            // Leaving selection mode hides the bottom bar and restores the back title. messpath
            // keeps its contents until selection mode is next entered.
            rightTag = Select;
            adapter.tag = "1";
            grid_show.setClickable(true);
            grid_show.setEnabled(true);
            bottom_more.setVisibility(View.GONE);
            llfile.setVisibility(View.GONE);
            back_name.setVisibility(View.VISIBLE);
            select.setText(getString(com.melmeza.base.R.string.select));
        }
    }

    /**
     * The listener tells the modes apart by the select button's label text, not by rightTag, so
     * that text and the label set in rightBtnChange must stay in step.
     */
    private void itemPosistion() {
        grid_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                distribute = true;

                // Example: tapping position 3 twice sets map[3] to true and adds the message, then
                // sets it back to false and removes it, so the count shows 1 and then 0.
                if (select.getText().toString().equals("取消")) {//"取消"
                    EMMessage message = adapter.getItem(position);
                    HashMap<Integer, Boolean> map = adapter.getMap();
                    Boolean aBoolean = map.get(position);
                    map.put(position, !aBoolean);
                    adapter.notifyDataSetChanged();

                    if (!messpath.contains(message)) {
                        messpath.add(message);
                    } else {
                        messpath.remove(message);
                    }

                    file_count.setText(messpath.size() + "");
                    // The three action icons are enabled and shown pressed only while at least one
                    // message is selected.
                    if (messpath.size() != 0) {
                        iv_del.setClickable(true);
                        iv_del.setImageResource(R.drawable.more_del_icon_pressed);
                        iv_share.setClickable(true);
                        iv_share.setImageResource(R.drawable.more_share_icon_pressed);
                        iv_fav.setClickable(true);
                        iv_fav.setImageResource(R.drawable.more_fav_icon_pressed);
                    } else {
                        iv_del.setClickable(false);
                        iv_del.setImageResource(R.drawable.more_del_icon);
                        iv_share.setClickable(false);
                        iv_share.setImageResource(R.drawable.more_share_icon);
                        iv_fav.setClickable(false);
                        iv_fav.setImageResource(R.drawable.more_fav_icon);
                    }
                } else {
                    EMMessage message = adapter.getItem(position);
                    List<EMMessage> allMsg = getFileList();
                    List<String> imgIdArray = new ArrayList<String>();
                    int defaultOpenIndex = 0;
                    String place = "";

                    // Any body that is not an image is treated as a file body and opened through
                    // MailFileHelper, using the derived local path for this conversation.
                    if (!(message.getBody() instanceof ImageMessageBody)) {
                        FileMessageBody fileMessageBody = (FileMessageBody) message.getBody();
                        String locapath = FileUtils.getLocalFilePathFromFileId(fileMessageBody.getRemoteUrl(), Objid);

                        MailFileHelper.openFileStandard(ChatFileActivity.this, fileMessageBody.getRemoteUrl(), fileMessageBody.getFileName(), locapath,
                                "MESSAGE", message.getMsgId());
                        return;
                    }
                    ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
                    place = imgBody.getEMMessage().getMsgId();
                    List<String> msgFromList = new ArrayList<String>();
                    msgFromList.add(message.getFrom());
                    // Builds the gallery from every image message in the filtered list, in list
                    // order, and records the tapped image's index among images only. Example: for
                    // [image A, file F, image B], tapping B gives index 1.
                    for (EMMessage msg : allMsg) {
                        if (msg.getType() == EMMessage.Type.img) {
                            if (imgBody.getEMMessage().getMsgId().equals(msg.getMsgId())) {
                                defaultOpenIndex = imgIdArray.size();
                            }
                            ImageMessageBody imBody = (ImageMessageBody) msg.getBody();
                            // Images not in SUCCESS state are shown from their local file. The
                            // rest keep their remote id here and are turned into full URLs by
                            // ImagebaseUtils in the next loop, which leaves "file:" entries
                            // unchanged.
                            if (!msg.status.name().equals("SUCCESS")) {
                                imgIdArray.add("file://" + imBody.getLocalUrl());
                            } else {
                                imgIdArray.add(imBody.getRemoteUrl());
                            }
                        }
                    }

                    String[] imgs = new String[imgIdArray.size()];
                    for (int i = 0; i < imgIdArray.size(); i++) {
                        if (imgIdArray.get(i).startsWith("file:")) {
                            imgs[i] = imgIdArray.get(i);
                        } else {
                            imgs[i] = ImagebaseUtils.getImageUrl(imgIdArray.get(i));
                        }
                    }

                    Intent imgViewIntent = new Intent(ChatFileActivity.this, ImageViewActivity.class);
                    imgViewIntent.putExtra("FILE_URL", imgs);
                    imgViewIntent.putExtra("INDEX", defaultOpenIndex);
                    // The chatFile, groupid and msgId keys carry the value "1", the conversation
                    // id and the tapped message's id. IMAGE_FROM_USER holds only the tapped
                    // message's sender.
                    imgViewIntent.putExtra(chatFile, Select);
                    imgViewIntent.putExtra(groupid, Objid);
                    imgViewIntent.putExtra(msgId, place);
                    imgViewIntent.putExtra("showindex", "0");
                    imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.CHAT);
                    imgViewIntent.putExtra("CONVERSATION_ID", conversation.getCode());
                    imgViewIntent.putExtra("IMAGE_FROM_USER", msgFromList.toArray(new String[msgFromList.size()]));
                    imgViewIntent.putExtra("SERV_ID", "MESSAGE");
                    startActivity(imgViewIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
    }


    /**
     * Keeps, in conversation order, image messages that have a non-empty local file or a non-empty
     * copy in either loader cache. File messages are kept if the body's local path or the path
     * derived from the remote id points to a non-empty file. File.length() gives 0 for a missing
     * file, so missing and empty copies are both dropped, and other message types are always left
     * out.
     */
    private List<EMMessage> getFileList() {
        List<EMMessage> files = new ArrayList<EMMessage>();
        List<EMMessage> list = conversation.getAllMessages();
        for (EMMessage message : list) {
            if (message.getBody() instanceof ImageMessageBody) {
                ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
                File file;
                String url = ImagebaseUtils.getImageUrl(imgBody.getRemoteUrl());
                file = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getChatImageParam(message.getConversationChatter()));
                if (file == null) {
                    file = ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getServImageParam("MESSAGE"));
                }
                if (new File(imgBody.getLocalUrl()).length() > 0 || (file != null && file.length() > 0)) {
                    files.add(message);
                }
            } else if (message.getBody() instanceof FileMessageBody) {
                FileMessageBody fileBody = (FileMessageBody) message.getBody();
                String localPath = FileUtils.getLocalFilePathFromFileId(fileBody.getRemoteUrl(), Objid);
                File file = new File(localPath);
                if ((StringUtils.isNotEmpty(fileBody.getLocalUrl()) && new File(fileBody.getLocalUrl()).length() > 0) || file.length() > 0) {
                    files.add(message);
                }
            }
        }

        return files;
    }
    public String getToChatObjId(){
        return Objid;
    }

}
