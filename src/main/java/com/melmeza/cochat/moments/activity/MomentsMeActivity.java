/*
 * Shows one user's moments feed in a ListView under a profile header with avatar, name and cover
 * image. The first page loads on create, and further pages load when a scroll reaches the bottom,
 * using the last item's S_MTIME as the cursor. When the user code matches
 * MomentsUtils.getUserCode(), a "today" row opens a take-photo or album menu. The picked media
 * goes to the share screen, and the feed it returns is sent to the server, prepended locally, and
 * then replaced by a fresh first page. Network callbacks share userFeedList and adapter and post
 * list changes to the UI thread with runOnUiThread.
 */
package com.melmeza.cochat.moments.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.adapter.MomentsMeAdapter;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the list's scroll listener in initEvent, so that onScrollStateChanged drives
 * paging.
 */
public class MomentsMeActivity extends MomentsBaseActivity implements AbsListView.OnScrollListener {
    public ListView listView;
    private ImageView coverView;
    private ImageView userImgView;
    private TextView userNameView;
    private TextView hint_work;
    public MomentsMeAdapter adapter;
    /**
     * Backing list for adapter; deleteFeed, addOne and refresh change it in place and then call
     * notifyDataSetChanged, while getDate and saveLocation replace it together with a new adapter.
     */
    public List<Bean> userFeedList;
    public String userCode;
    public String userName;
    private View footerView;

    /**
     * Page size sent with each request.
     */
    private final int COUNT = 10;
    /**
     * Set to false only when a page comes back empty, and never set back to true here, so paging
     * stops for the rest of this screen's life.
     */
    private boolean hasLoadMore = true;
    /**
     * Index in userFeedList of the feed last opened in detail, or -1 if none has been opened; it
     * is not reset after a deletion.
     */
    private int position = -1;

    /**
     * Lets only one loadFeeds request run at a time; both callbacks clear it.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_me_list);
        // Order matters: initData writes into the header views and list that initView creates, and
        // initEvent attaches listeners to them.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.momentsMe_feeds);
        View view = LayoutInflater.from(this).inflate(R.layout.header_moments_list, null);

        coverView = (ImageView) view.findViewById(R.id.moments_cover);
        userImgView = (ImageView) view.findViewById(R.id.moment_header_userImg);
        userNameView = (TextView) view.findViewById(R.id.moment_header_userName);
        userNameView.setVisibility(View.VISIBLE);
        hint_work = (TextView) view.findViewById(R.id.hint_work);
        hint_work.setVisibility(View.GONE);

        // Added as the first header, so list positions include it along with any footer when
        // onScrollStateChanged compares positions.
        listView.addHeaderView(view);
        view.findViewById(R.id.toChat).setVisibility(View.GONE);
        findViewById(R.id.ll_task).setVisibility(View.GONE);
    }

    private void initData() {
        Intent intent = getIntent();
        userCode = intent.getStringExtra("USER_CODE");
        userName = intent.getStringExtra("USER_NAME");
        userNameView.setText(userName);
        setBarTitle(userName);

        loadHeadImg();
        loadCover();
        showLoadingDlg(getString(com.melmeza.base.R.string.loading));
        // Starts the first-page request; its callback replaces adapter, so the list stays empty
        // until it returns.
        getDate();

        // Only the signed-in user's own feed gets the send row and the message button in the bar.
        if(userCode.equals(MomentsUtils.getUserCode())){
            View header = LayoutInflater.from(this).inflate(R.layout.row_moments_me_send, null);
            TextView day = (TextView)header.findViewById(R.id.day);
            ImageView sendMsg = (ImageView)header.findViewById(R.id.sendMsg);
            day.setText("今天");
            listView.addHeaderView(header);

            setBarRightDrawable(R.drawable.barbuttonicon_mo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toMomentsMessageActivity();
                }
            });

            sendMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toMomentShare();
                }
            });
        }
    }

    /**
     * Offers a two-item menu whose codes are matched in the click handler. Picker results return
     * through onActivityResult as RESULT_CODE_FROM_CAMERA or RESULT_CODE_FROM_ALBUM.
     */
    public void toMomentShare() {
        final CommonMenuDialog dialog;
        List<CommonMenuItem> menuItemList = new ArrayList<>();
        menuItemList.add(CommonMenuItem.create("MOMENTS_PHOTO_TAKE", getString(com.melmeza.base.R.string.attach_take_pic)));
        menuItemList.add(CommonMenuItem.create("MOMENTS_PHOTO_ALBUM", getString(com.melmeza.base.R.string.task_select_from_album)));

        dialog = new CommonMenuDialog(MomentsMeActivity.this, menuItemList);
        dialog.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The clicked row's tag carries the CommonMenuItem it was built from.
                CommonMenuItem item = (CommonMenuItem) v.getTag();
                if (item.getCode().equals("MOMENTS_PHOTO_TAKE")) {
                    CameraHelper.openCameraWithVideo(MomentsMeActivity.this);
                } else if ("MOMENTS_PHOTO_ALBUM".equals(item.getCode())) {
                    // The album picker allows at most PHOTO_MAX_NUM (9) images.
                    CameraHelper.openAlbumMulti(MomentsMeActivity.this, PHOTO_MAX_NUM);
                }
            }
        });
    }

    /**
     * Requests the first page with an empty time cursor. On error it still installs an empty list
     * and adapter, so later paging and addOne have a list to work on.
     */
    public void getDate(){
        MomentsNetServices.getUserFeeds(userCode, "", COUNT, new ShortConnHandler(){

            @Override
            public void onSuccess(OutBean outBean) {
                saveLocation(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                userFeedList = new ArrayList<>();
                adapter = new MomentsMeAdapter(MomentsMeActivity.this, R.layout.row_moments_me_list, userFeedList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(adapter);
                    }
                });
            }
        });
    }

    /**
     * Replaces the list and adapter with the first page returned by the server. It runs from the
     * network callback, so only setAdapter is posted to the UI thread; a subclass overrides it to
     * persist the page.
     */
    public void saveLocation(OutBean outBean){
        cancelLoadingDlg();
        userFeedList = outBean.getDataList();
        adapter = new MomentsMeAdapter(MomentsMeActivity.this, R.layout.row_moments_me_list, userFeedList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });
    }

    private void initEvent() {
        listView.setOnScrollListener(this);

        userImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUserDetailActivity();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires on every scroll state change once the last visible position reaches the final row,
        // headers included. For example, with two headers and ten feeds the count is 12, so the
        // check passes when position 11 is visible.
        if(view.getLastVisiblePosition() >= view.getCount() - 1){
            if(hasLoadMore){
                EMLog.d("=========", "loadNextPage");
                loadNextPage();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from any screen is ignored, so a feed is removed after detail only
        // when detail returns a non-cancel result.
        if(resultCode == Activity.RESULT_CANCELED){
            return;
        }

        switch (requestCode) {
            // returned from the feed detail screen
            case MomentsUtils.RESULT_CODE_FROM_DETAIL:
                // A position of -1 means no detail screen was opened from this list.
                if(position != -1){
                    deleteFeed();
                }
                break;
            // camera or album picker
            case CameraHelper.RESULT_CODE_FROM_CAMERA:
            case CameraHelper.RESULT_CODE_FROM_ALBUM:
                // Both come from the picker and go on to the share screen.
                toMomentsShareActivity(data);
                break;
            // returned from the share screen with a new feed
            case MomentsUtils.RESULT_CODE_FROM_SHARE:
                // The share screen returns the feed as JSON. Its RICHTEXT and POSITION values come
                // back as HashMaps and are wrapped into Bean before use.
                Bean feedBean = JsonUtils.toBean(data.getExtras().getString("feedBean"));
                HashMap richMap = (HashMap) feedBean.get("RICHTEXT");
                if (richMap != null) {
                    Bean bean = new Bean(richMap);
                    feedBean.set("RICHTEXT", bean);
                }
                HashMap map = (HashMap) feedBean.get("POSITION");
                if (map != null) {
                    Bean b = new Bean(map);
                    feedBean.set("POSITION", b);
                }

                sendFeed(new Bean(feedBean));
                // Shows the new feed at the top right away, before the server confirms it.
                addOne(feedBean);
                break;
            default:
                break;
        }
    }

    @Override
    public void sendFeed(Bean saveBean) {
        new MomentsServices().sendFeed(saveBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                showShortMsg("分享成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list must be cleared first, because refresh appends the reloaded
                        // page to whatever is already there.
                        userFeedList.clear();
                        adapter.notifyDataSetChanged();
                        loadFeeds("");
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                showShortMsg("分享失败");
            }
        });
    }

    private void loadFooterView() {
        // Removes any previous footer before adding a new one, so this method never leaves two
        // loading footers in place.
        if(footerView != null){
            listView.removeFooterView(footerView);
        }
        footerView = LayoutInflater.from(this).inflate(R.layout.row_moments_footer, null);
        TextView loadingView_msg = (TextView)footerView.findViewById(R.id.loadingView_msg);
        loadingView_msg.setText("正在加载...");
        listView.addFooterView(footerView);
    }

    private void loadNextPage(){
        // With no loaded items there is no last S_MTIME to page from.
        if (adapter == null || adapter.getCount() == 0)
            return;
        Bean lastBean = adapter.getItem(adapter.getCount() - 1);
        // The last item's modification time becomes the cursor for the next request.
        String time = lastBean.getStr("S_MTIME");
        loadFeeds(time);
    }

    private void deleteFeed() {
        // Removes the item at the index recorded by toMomentsDetailActivity.
        userFeedList.remove(position);
        adapter.notifyDataSetChanged();
    }

    private void addOne(final Bean newFeed){
        // Builds [newFeed, old items...] and then copies it back into the same userFeedList object
        // on the UI thread, so the adapter's list object is kept.
        final List<Bean> newList = new ArrayList<>();
        newList.add(newFeed);
        newList.addAll(userFeedList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userFeedList.clear();
                userFeedList.addAll(newList);
                adapter.notifyDataSetChanged();

            }
        });
    }

    private void refresh(final List<Bean> newFeedsList){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The loading footer is removed whatever the result.
            	listView.removeFooterView(footerView);
                // An empty page turns hasLoadMore off, so later bottom scrolls no longer request
                // pages.
                if(newFeedsList.isEmpty()){
                    hasLoadMore = false;
                    listView.removeFooterView(footerView);
                }else{
                    // A short page is still appended and leaves hasLoadMore true. For example, 7
                    // of COUNT 10 items are added, and the next bottom scroll sends one more
                    // request, which comes back empty and stops paging.
                    if(newFeedsList.size() < COUNT)
                        listView.removeFooterView(footerView);

                    userFeedList.addAll(newFeedsList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * An empty time loads the first page; otherwise the next page after that time is loaded. The
     * footer is shown before the request and removed in refresh, which runs only on success.
     */
    private void loadFeeds(String time) {
        if (isLoading)
            return;
        isLoading = true;
        loadFooterView();
        MomentsNetServices.getUserFeeds(userCode, time, COUNT, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
            	isLoading = false;
                refresh(outBean.getDataList());
            }

            @Override
            public void onError(OutBean outBean) {
            	isLoading = false;
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    private void loadHeadImg() {
        // Waits for the first layout pass, when userImgView has its size, before loading the
        // avatar. The listener removes itself first so it runs only once, using the older method
        // name below API 16.
        ViewTreeObserver vto = userImgView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16){
                    userImgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }else{
                    userImgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                String url = ImagebaseUtils.getUserIconUrl(userCode);
                ImageLoaderUtils.displayImage(url, userImgView, ImagebaseUtils.getUserImageOptions(userName, userImgView, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
            }
        });
    }

    private void loadCover(){
    	// Shows the cover id from getCoverFile at once, if there is one, and then asks
    	// getUserFeedsIndex for the IMAGE id. If the index is null or empty, or has no IMAGE, the
    	// first cover stays.
    	String id = new MomentsServices().getCoverFile(userCode);
    	if(!TextUtils.isEmpty(id)){
    		hint_work.setVisibility(View.GONE);
    		String url1 = ImagebaseUtils.getImageUrl(id);
            ImageLoaderUtils.displayImage(url1, coverView, ImagebaseUtils.getMomentDefaultOptions(), ImageLoaderParam.getMomentsImageParam());
    	}

        MomentsServices service = new MomentsServices();
        service.getUserFeedsIndex(userCode, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean indexBean = (Bean)outBean.getData();
                if(indexBean == null || indexBean.isEmpty())
                    return;

                final String imgId = indexBean.getStr("IMAGE");
                if(TextUtils.isEmpty(imgId))
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = ImagebaseUtils.getImageUrl(imgId);
                        ImageLoaderService.getInstance().displayImage(url, coverView, ImagebaseUtils.getNullOptions(), ImageLoaderParam.getMomentsImageParam());
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    public void toMomentsDetailActivity(int position, String feedId) {
        // Records the index so that a non-cancel return from detail removes this item through
        // deleteFeed.
        this.position = position;
        Intent intent = new Intent(this, MomentsDetailActivity.class);
        intent.putExtra("FEED_ID", feedId);
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_DETAIL);
    }

    private static final int PHOTO_MAX_NUM = 9;
    /**
     * Keeps its value between calls; toMomentsShareActivity sets it before building each share
     * intent.
     */
    private MomentsUtils.ShareType TYPE = MomentsUtils.ShareType.def;

    /**
     * If FILETYPE is set, the result came from the camera: IMAGE gives one path and VIDEO gives a
     * video path and a thumbnail path. If FILETYPE is missing, the result came from the album
     * picker with several paths. While TYPE is def, no TYPE extra is added to the intent.
     */
    private void toMomentsShareActivity(Intent data) {
        Intent intent = new Intent(this, MomentsShareActivity.class);

        ArrayList<String> pathList = new ArrayList<>();
        String videoPath = "";
        String thumPath = "";
        String fileType = data.getStringExtra("FILETYPE");
        if(StringUtils.isNotEmpty(fileType)) {
            if(fileType.equals("IMAGE")){
                String imgPath = data.getStringExtra("IMAGE_PATH");
                pathList.add(imgPath);
                TYPE = MomentsUtils.ShareType.photo;
            } else if(fileType.equals("VIDEO")){
                videoPath = data.getStringExtra("VIDEO_PATH");
                thumPath = data.getStringExtra("THUMPATH");
                TYPE = MomentsUtils.ShareType.video;
            }
        } else {
            pathList.addAll(CameraHelper.getMultiAlbumFilePath(this, data));
            TYPE = MomentsUtils.ShareType.photo;
        }

        switch(TYPE){
            case photo:
                intent.putStringArrayListExtra("PATH", pathList);
                intent.putExtra("TYPE", MomentsUtils.ShareType.photo);
                break;
            case video:
                intent.putExtra("VIDEO_PATH", videoPath);
                intent.putExtra("THUMPATH", thumPath);
                intent.putExtra("TYPE", MomentsUtils.ShareType.video);
                break;
			default:
				break;
        }
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_SHARE);
    }

    public void toMomentsMessageActivity() {
        Intent intent = new Intent(this, MomentsMessageActivity.class);
        startActivity(intent);
    }

    public void toUserDetailActivity() {
        Intent intent = new Intent(this, UserDetailActivity.class);
        // The user code is passed under the key "userId".
        intent.putExtra("userId", userCode);
        startActivity(intent);
    }
}
