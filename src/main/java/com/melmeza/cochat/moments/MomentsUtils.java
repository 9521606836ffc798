/*
 * Static helpers for the moments screens: reading the logged-in user, turning server maps into
 * Beans, parsing times, converting units, opening image and profile screens, showing text that may
 * be a link, and writing video thumbnails. The class keeps no mutable state of its own; the
 * last-modified marker lives in KeyValueMgr and user data is read from EMSessionManager on each
 * call. The int constants are codes shared with callers.
 */
package com.melmeza.cochat.moments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.cochat.moments.activity.MomentsMeActivity;
import com.melmeza.cochat.moments.activity.MomentsMeShareActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MomentsUtils {


    private static final String TAG = "MomentsUtils";
    public static final int DELETE = 13;
    public static final int NEXTPAGE = 11;
    public static final int REFRESH = 10;
    public static final int REFRESH_ONE = 12;
    public static final String MULTI_IMAGE_SIZE = "200";
    public static final String SINGLE_IMAGE_SIZE = "200";
    public static final String SHARED_FILE_NAME = "shared_app";
    public static final int RESULT_CODE_FROM_SHARE = 91;
    public static final int RESULT_CODE_FROM_CHANGECOVER = 94;
    public static final int RESULT_CODE_FROM_DETAIL = 95;
    public static final int RESULT_CODE_FROM_MESSAGE = 96;

    public enum ShareType{
        word, photo, link,def, video, singleImg, file, photos, videos
    }

    /**
     * Walks up from view through its parents and returns the first whose id equals rid, the view
     * itself included; returns null once a parent is not a View or the chain ends.
     */
    public static View getParent(int rid, View view) {
        if (view == null) {
            return null;
        }
        if (view.getId() == rid)
            return view;
        return getParent(rid, view.getParent() instanceof View ? (View) view.getParent() : null);
    }

    /**
     * 显示图片，通过URL
     *
     * @param image
     * @param url
     */
    public static boolean showMomentsLocalCache(ImageView image, String url) {
        return ImagebaseUtils.showImageLoaderCache(image, url, ImageLoaderParam.getMomentsImageParam());
    }

    /**
     * Any exception while reading the login info is logged and yields an empty string, so callers
     * get "" instead of a throw.
     */
    public static String getUserCode() {
        String usercode = "";
        try {
            usercode = EMSessionManager.getLoginInfo().getCode();
        } catch (Exception e) {
            EMLog.d(TAG, e.toString());
        }
        return usercode;
    }

    /**
     * Same fallback as getUserCode: "" on any exception.
     */
    public static String getUserName() {
        String userName = "";
        try {
            userName = EMSessionManager.getLoginInfo().getName();
        } catch (Exception e) {
            EMLog.d(TAG, e.toString());
        }
        return userName;
    }

    /**
     * RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving memory but
     * dropping alpha; decodeFile returns null if the file cannot be decoded.
     */
    public static Bitmap getBitmapFromFilePath2(String filePath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable= true;
        opt.inInputShareable= true;
        //从文件解码图片
        return BitmapFactory.decodeFile(filePath, opt);
    }

    /**
     * Wraps the map in a Bean and renames its message keys through fomartBean.
     */
    public static Bean hashMapToBean(HashMap map) {
        return fomartBean(new Bean(map));
    }

    /**
     * Converts each map in order, so the result has the same size and order as the input.
     */
    public static java.util.List<Bean> hashMapToBean(List<HashMap> list) {
        List<Bean> list_rtn = new ArrayList<Bean>();
        for (HashMap map : list) {
            list_rtn.add(hashMapToBean(map));
        }
        return list_rtn;
    }


    /**
     * Each listed key is moved to an underscore-prefixed key, TEXT becoming _TEXT, TO becoming _TO
     * and so on, and the original is removed; an absent key is still set under the new name with
     * whatever bean.get gives for it.
     */
    public static Bean fomartBean(Bean bean) {
        String keys[] = new String[]{"TEXT", "TO", "TO_NAME", "FROM", "FROM_NAME"};

        for(String key:keys){
            bean.set("_"+key, bean.get(key)).remove(key);
        }
        return bean;

    }

    /**
     * Marker persisted under the single MOMENTS_LASTMODIFIED key; setLastMoidfy overwrites it.
     */
    public static String getLastMoidfy() {
        return KeyValueMgr.getValue(KeyValueMgr.MOMENTS_LASTMODIFIED);
    }

    public static void setLastMoidfy(String time) {
        KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED,time);
    }


    /**
     * Parses "yyyy-MM-dd HH:mm:ss" to epoch milliseconds; any failure is logged and 0 is returned,
     * so callers cannot tell a bad string from the epoch itself.
     */
    public static long getLongTime(String time){
        long time_long = 0 ;
        try{
            time_long = DateUtils.StringToDate(time, "yyyy-MM-dd HH:mm:ss").getTime();
        }catch (Exception e){
            EMLog.e(TAG, time + "转换为long类型时间出错");
        }
        return time_long;
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest: at density 1.5, 11dp gives 16.5 + 0.5 =
     * 17.0, so 17 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 25 px at density 1.5 gives 16.67 + 0.5 = 17.17, so
     * 17 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Fills three arrays as long as fileIds: full image URLs, URLs at size imgsize, and the
     * sender's full user id repeated for every image. id is the index the viewer opens at. context
     * must be an Activity, since it is cast for the fade transition.
     */
    public static void toImageViewActivity(Context context, String[] fileIds, int id, String imgsize,
                                           ImageViewActivity.IMAGE_PARAM_TYPE type, String fromUser, String dataId) {
        String fileUrl[] = new String[fileIds.length];
        String smallFileUrl[] = new String[fileIds.length];
        String smallImageUserId[] = new String[fileIds.length];
        for(int i = 0; i < fileIds.length; i ++){
            String fil = fileIds[i];
            String url = ImagebaseUtils.getImageUrl(fil);
            String smallurl = ImagebaseUtils.getImageUrl(fil,imgsize);
            fileUrl[i] = url;
            smallFileUrl[i] = smallurl;
            smallImageUserId[i] = IDUtils.getFullId(fromUser, IDUtils.IDType.TYPE_USER);
        }

        Intent imgViewIntent = new Intent(context, ImageViewActivity.class);
        imgViewIntent.putExtra("FILE_URL", fileUrl);
        imgViewIntent.putExtra("INDEX", id);
        imgViewIntent.putExtra("SMALL_FILE_URL", smallFileUrl);
        imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", type);
        imgViewIntent.putExtra("IMAGE_FROM_USER", smallImageUserId);
        imgViewIntent.putExtra("DATA_ID", dataId);
        // The MOMENTS type sends SERV_ID "MOMENTS"; every other type sends "TASK".
        if(type.equals(ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS)){
            imgViewIntent.putExtra("SERV_ID", "MOMENTS");
        }else{
            imgViewIntent.putExtra("SERV_ID", "TASK");
        }
        context.startActivity(imgViewIntent);
        ((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    public static void toMomentsMeActivity(Context context, final String userCode, String userName){

        // A profile whose code matches the logged-in user opens MomentsMeShareActivity, any other
        // MomentsMeActivity; both get the code and name as extras.
        String loginInfo = EMSessionManager.getLoginInfo().getCode();
        Intent momentsMeViewIntent = null;
        if(loginInfo.equals(userCode)) {
            momentsMeViewIntent = new Intent(context, MomentsMeShareActivity.class);
        }else{
            momentsMeViewIntent = new Intent(context, MomentsMeActivity.class);
        }
        momentsMeViewIntent.putExtra("USER_CODE", userCode);
        momentsMeViewIntent.putExtra("USER_NAME", userName);
        context.startActivity(momentsMeViewIntent);
    }

    public static boolean isUrl(String dis){
        try {
            new URL(dis);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Link text gets padding, a gray background and a click that opens it through OpenUrlUtils;
     * text of either kind is then shown with smileys.
     */
    public static void setText(final Activity context, final TextView textView, final String str){
        if(isUrl(str)){
            textView.setPadding(10,0,10,10);
            textView.setBackgroundResource(R.color.gray_backgroud);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebviewParam param = WebviewParam.toParam("MOMENTS", "", str, CommTypeUtils.MOMENTS);
                    OpenUrlUtils.open(context, param);
                }
            });
        }
        showSmiledText(context, str, textView);
    }

    /**
     * SmileUtils turns the string into a Spannable, which replaces the view's text.
     */
    public static void showSmiledText(final Context context, final String dis, TextView linkDisView){
        Spannable span = SmileUtils.getSmiledText(context, dis);
        linkDisView.setText(span);
    }

    /**
     * The file is named by the current time to the second under the camera path's thum folder, so
     * two calls in one second give the same name. The path is returned even when no thumbnail was
     * made or writing failed, so the file may be absent or incomplete.
     */
    public static String getThumFilePath(String videoPath){
        File videoThumFile = new File(StorageHelper.getInstance().getRealCameraPath().getPath()+"/thum", "thum_"+ DateUtils.getCurrentTime("yyyyMMdd_HHmmss")+".jpg");
        // Creates the thum folder if needed before the stream opens it.
        videoThumFile.getParentFile().mkdirs();
        Bitmap videoThumbnail= ThumbnailUtils.createVideoThumbnail(videoPath, 0);
        if (videoThumbnail == null) {
            return videoThumFile.getPath();
        }

        try {
            FileOutputStream fout = new FileOutputStream(videoThumFile);
            BufferedOutputStream bos = new BufferedOutputStream(fout);
            // Quality 100 is the highest JPEG setting; the buffered stream is flushed and closed
            // only when no IOException occurs first.
            videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return videoThumFile.getPath();

    }
}
