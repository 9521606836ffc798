/*
 * Opens image sets in the image viewer activities and reshapes news beans for forwarding and web
 * view display. Each image-set method turns a list of beans into parallel arrays of image URLs,
 * captions and sender ids filled at the same index. It then starts NewsImageViewActivity or
 * ImageViewActivity with a fade transition; one variant first fetches the set over the network and
 * does the same on the UI thread. getShareForwardBean, setVideoSetbean and beanForwardToWebView
 * build the photosList or video fields that the forward and web view paths read. pathSize and
 * bytes2kb report a file's size in megabytes.
 */
package com.melmeza.cochat.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.inforportal.activity.NewsImageViewActivity;
import com.melmeza.cochat.news.activity.NewsMainActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.bean.NewsBean;
import com.melmeza.function.news.service.NewsMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ImageVideoSetUtils {
    /**
     * Extra key and values naming which screen opened the viewer; this class sets FROM_NEWSRICH
     * itself and toShowImageSetForward passes through the caller's value.
     */
    public static final String FROM = "from";
    public static final String FROM_CHAT = "from_chat";
    public static final String FROM_NEWSRICH = "from_newsrich";
    public static final String FROM_MOMENTS = "from_moments";
    public static final String FROM_TASK = "from_taskmoments";
    public static final String FROM_PHOTOS = "from_photos";

    /**
     * 图集查看
     *
     * @param mActivity
     * @param newsBean
     */
    public static void toShowImageSet(Activity mActivity, NewsBean newsBean) {
        // Each LIST item gives one FILE_ID and one DESCRIPTION. The three arrays share index i, so
        // the viewer pairs image i with caption i and sender i; an empty LIST gives empty arrays.
        List<Bean> beanList = newsBean.getList("LIST");
        String imgs[] = new String[beanList.size()];
        String names[] = new String[beanList.size()];
        String fromUsers[] = new String[beanList.size()];
        for (int i = 0; i < beanList.size(); i++) {
            String url = beanList.get(i).getStr("FILE_ID");
            names[i] = beanList.get(i).getStr("DESCRIPTION");
            imgs[i] =  ImagebaseUtils.getImageUrl(url);
            // Every image gets the current user's full id as sender, not a value taken from the
            // item.
            fromUsers[i] = IDUtils.getFullId(EMSessionManager.getUserCode(), IDUtils.IDType.TYPE_USER);
        }
        Intent imgViewIntent = new Intent(mActivity, NewsImageViewActivity.class);

        imgViewIntent.putExtra("FILE_URL", imgs);//图片列表地址
        imgViewIntent.putExtra("FILE_BOTTOM_NAME", names);//图片描述
        // Viewing starts at the first image; INDEX is sent as an int and showindex as the string
        // "0".
        imgViewIntent.putExtra("INDEX", 0);
        imgViewIntent.putExtra("showindex", "0");
        imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.DEFAULT);
        imgViewIntent.putExtra("IMAGE_FROM_USER", fromUsers);
        // The whole news bean travels as its toString form under NEWSBEAN.
        imgViewIntent.putExtra("NEWSBEAN", newsBean.toString());
        imgViewIntent.putExtra(FROM, FROM_NEWSRICH);
        mActivity.startActivity(imgViewIntent);
        mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * 图集查看
     *
     * @param mActivity
     */
    public static void toShowImageSet(Activity mActivity, Bean bean) {
        // FILE_ID holds comma-separated ids: "a,b,c" gives three URLs, and an empty FILE_ID splits
        // into a single empty id. This variant sends only URLs and the start index, with no
        // captions, senders or source.
        String file_ids[] = bean.getStr("FILE_ID").split(",");
        for (int i = 0; i < file_ids.length; i++) {
            file_ids[i] =  ImagebaseUtils.getImageUrl(file_ids[i]);
        }

        Intent intent = new Intent(mActivity, ImageViewActivity.class);
        intent.putExtra("FILE_URL", file_ids);
        intent.putExtra("INDEX", 0);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 图集查看.根据图集id
     *
     * @param mActivity
     */
    public static void toShowImageSet(Activity mActivity, String apiUri) {
        // Posts to apiUri with no parameters. Both callbacks return early if the activity is
        // finishing, and otherwise do their work through runOnUiThread, since they start and show
        // UI.
        ShortConnection.getHtmlFromUrlPost(apiUri, null, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                if (mActivity.isFinishing()) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The response data must be a Bean with the same LIST shape as in
                        // toShowImageSet(Activity, NewsBean), or the cast fails. Unlike that
                        // variant, no FROM extra is added here.
                        Bean newsBean = (Bean) outBean.getData();
                        List<Bean> beanList = newsBean.getList("LIST");
                        String imgs[] = new String[beanList.size()];
                        String names[] = new String[beanList.size()];
                        String fromUsers[] = new String[beanList.size()];
                        for (int i = 0; i < beanList.size(); i++) {
                            String url = beanList.get(i).getStr("FILE_ID");
                            names[i] = beanList.get(i).getStr("DESCRIPTION");
                            imgs[i] =  ImagebaseUtils.getImageUrl(url);
                            fromUsers[i] = IDUtils.getFullId(EMSessionManager.getUserCode(), IDUtils.IDType.TYPE_USER);
                        }
                        Intent imgViewIntent = new Intent(mActivity, NewsImageViewActivity.class);
                        imgViewIntent.putExtra("FILE_URL", imgs);//图片列表地址
                        imgViewIntent.putExtra("FILE_BOTTOM_NAME", names);//图片描述
                        imgViewIntent.putExtra("INDEX", 0);
                        imgViewIntent.putExtra("showindex", "0");
                        imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.DEFAULT);
                        imgViewIntent.putExtra("IMAGE_FROM_USER", fromUsers);
                        imgViewIntent.putExtra("NEWSBEAN", newsBean.toString());
                        mActivity.startActivity(imgViewIntent);
                        mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                if (mActivity.isFinishing()) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg(outBean.getRealErrorMsg());
                    }
                });
            }
        });
    }

    /**
     * 图集转发
     *
     * @param mActivity
     * @param
     */
    public static void toShowImageSetForward(Activity mActivity, Bean bean, String from) {
        // Reads photosList, the key that getShareForwardBean writes for tag 1, so it expects a
        // bean in that output shape.
        List<Bean> beanList = bean.getList("photosList");
        String imgs[] = new String[beanList.size()];
        String names[] = new String[beanList.size()];
        String fromUsers[] = new String[beanList.size()];
        for (int i = 0; i < beanList.size(); i++) {
            String url = beanList.get(i).getStr("FILE_ID");
            names[i] = beanList.get(i).getStr("DESCRIPTION");
            imgs[i] =  ImagebaseUtils.getImageUrl(url);
            fromUsers[i] = IDUtils.getFullId(EMSessionManager.getUserCode(), IDUtils.IDType.TYPE_USER);
        }
        Intent imgViewIntent = new Intent(mActivity, NewsImageViewActivity.class);
        imgViewIntent.putExtra("FILE_URL", imgs);//图片列表地址
        imgViewIntent.putExtra("FILE_BOTTOM_NAME", names);//图片描述
        imgViewIntent.putExtra("INDEX", 0);
        imgViewIntent.putExtra("showindex", "0");
        imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.DEFAULT);
        imgViewIntent.putExtra("IMAGE_FROM_USER", fromUsers);
        // The caller's from value is passed through, and IMAGE_SET_FORWARD is set to 2, which the
        // other image-set methods never send.
        imgViewIntent.putExtra(FROM, from);
        imgViewIntent.putExtra("IMAGE_SET_FORWARD", 2);
        imgViewIntent.putExtra("NEWSBEAN", bean.toString());
        mActivity.startActivity(imgViewIntent);
        mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * @param newsBean
     * @return
     * @description 构建视频Bean
     * 备注 返回的并没有视频评论Id 和数量的相关信息
     */
    public static Bean setVideoSetbean(NewsBean newsBean) {
        // Returns null when LIST is missing or empty, or when reading FILE_JSON throws. Any
        // non-null result has duration, imageUrl, title, link, summary and type set.
        Bean bean = new Bean();
        // Clears the shared static videoSetLink on every call, even when null is returned.
        NewsMainActivity.videoSetLink = null;
        List<Bean> list = newsBean.getList("LIST");
        if (list != null && list.size() > 0) {
            try {
                Bean file = list.get(0).getBean("FILE_JSON");
                // Uses the first item's FILE_JSON for cover and duration when its imgId is
                // non-empty; otherwise the cover is the news IMAGE_ID and duration is "0".
                // Duration is stored as text, e.g. int 95 becomes "95".
                if (file != null && !"".equals(file.getStr("imgId"))) {
                    bean.set("duration", String.valueOf(file.getInt("duration")));
                    bean.set("imageUrl", file.getStr("imgId"));
                } else {
                    bean.set("imageUrl", newsBean.getStr("IMAGE_ID"));
                    bean.set("duration", "0");
                }
                bean.set("title", newsBean.getStr("SUBJECT"));
                // The link is a URL built by NewsMgr from the news ID rather than a value read
                // from the bean.
                bean.set("link", NewsMgr.getInstance().getUrl(newsBean.getStr("ID")));
                bean.set("summary", "");
                bean.set("type", "videos");
                return bean;
            } catch (Exception e) {
                Log.i("dzw", "Exception e=" + e.toString());
            }
        }
        return null;
    }

    /**
     * Opens the bean's link in a web view titled with its title, with the share menu and circle
     * loading off. beanForwardToWebView with tag 1 returns the bean unchanged, so the same bean
     * goes along as extra data.
     */
    public static void toShowVideoSetForward(Activity mActivity, Bean bean) {
        Log.i("ImageVideoSetUtils", "toShowVideoSetForward() newsBean.tojson=" + JsonUtils.toJson(bean));
        WebviewParam webviewParam = new WebviewParam();
        webviewParam.hideHeader = false;
        webviewParam.showNewsHead = true;
        webviewParam.newsTitle = bean.getStr("title");
        webviewParam.title = bean.getStr("title");
        webviewParam.displayShareMenu = false;
        webviewParam.showCircleLoading = false;
        webviewParam.url = bean.getStr("link");
        OpenUrlUtils.open(mActivity, webviewParam, ImageVideoSetUtils.beanForwardToWebView(1, bean));
    }

    /**
     * 将服务器返回的数据转化为转发所需要的格式
     *
     * @param tag
     * @param newsBean
     * @return
     */
    public static Bean getShareForwardBean(int tag, Bean newsBean) {
        Bean bean = new Bean();
        // Tag 1 reduces an image-set bean to FILE_ID/DESCRIPTION pairs under photosList, with TYPE
        // "photos". Tags 2 to 4 return the input bean itself rather than a copy, and any other tag
        // returns an empty Bean.
        switch (tag) {
            case 1:
                List<Bean> beanList = newsBean.getList("LIST");
                List<Bean> list = new ArrayList<>();
                for (int i = 0; i < beanList.size(); i++) {
                    String url = beanList.get(i).getStr("FILE_ID");
                    String description = beanList.get(i).getStr("DESCRIPTION");
                    Bean sin = new Bean();
                    sin.set("FILE_ID", url);
                    sin.set("DESCRIPTION", description);
                    list.add(sin);
                }
                bean.set("photosList", list);
                // Here link is the raw ID value, while the video path stores a URL that NewsMgr
                // builds from ID.
                bean.set("link", newsBean.get("ID"));
                bean.set("TYPE", "photos");
                bean.set("title", newsBean.getStr("SUBJECT"));
                break;
            case 2:
            case 3:
            case 4:
                bean = newsBean;
                break;
        }
        return bean;
    }

    /**
     * beanForwardToWebView把转发的bean转为WebView能直接使用的数据
     *
     * @param tag
     * @param sinBean
     * @return
     */
    public static Bean beanForwardToWebView(int tag, Bean sinBean) {
        // Tag 2 builds the same video bean as setVideoSetbean, returning null on an empty LIST or
        // a read failure, but leaves videoSetLink untouched. Every other tag returns sinBean
        // unchanged.
        if (tag == 2) {
            Bean bean = new Bean();
            List<Bean> list = sinBean.getList("LIST");
            if (list != null && list.size() > 0) {
                try {
                    Bean file = list.get(0).getBean("FILE_JSON");
                    if (file != null && !"".equals(file.getStr("imgId"))) {
                        bean.set("duration", String.valueOf(file.getInt("duration")));
                        bean.set("imageUrl", file.getStr("imgId"));
                    } else {
                        bean.set("imageUrl", sinBean.getStr("IMAGE_ID"));
                        bean.set("duration", "0");
                    }
                    bean.set("title", sinBean.getStr("SUBJECT"));
                    bean.set("link", NewsMgr.getInstance().getUrl(sinBean.getStr("ID")));
                    bean.set("summary", "");
                    bean.set("type", "videos");
                    return bean;
                } catch (Exception e) {
                    Log.i("dzw", "Exception e=" + e.toString());
                }
            }
        } else {
            return sinBean;
        }
        return null;
    }

    /**
     * Opens the file and takes available() as its length; if opening fails, the size is counted as
     * 0.
     */
    public static float pathSize(String imgPath) {
        File file = new File(imgPath);
        FileInputStream fileInputStream = null;
        int fileLen = 0;
        try {
            fileInputStream = new FileInputStream(file);
            fileLen = fileInputStream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes2kb(fileLen);
    }

    /**
     * Divides by 1048576 and rounds up to two decimals, so the result is in megabytes. For
     * example, 1536000 bytes is 1.46484375, which rounds up to 1.47; 1 byte gives 0.01, and 0
     * gives 0.0.
     */
    public static float bytes2kb(long bytes) {
        BigDecimal filesize = new BigDecimal(bytes);
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        float returnValue = filesize.divide(megabyte, 2,
                BigDecimal.ROUND_UP).floatValue();
        return returnValue;
    }
}
