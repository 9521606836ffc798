/*
 * Shows the details of one store app. The fragment arguments supply its name and id, and the name
 * is displayed at once; the rest of the record comes from a showApp request on CC_APP_APPSTORE. On
 * success setInfo runs on the UI thread, fills the update time, version, introduction and log
 * text, and loads the screenshot URLs into mImageResourceIds, which ImageAdapter shows in the
 * horizontal list. Failure shows a toast, and both callbacks drop the result once the fragment is
 * no longer attached.
 */
package com.melmeza.cochat.shopcenter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.widget.HorizontalListView;
import com.melmeza.cochat.widget.MyScrollview;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class DetailFragment extends BaseFragment{
    private Gallery gl_gallery;
    private String app_id;
    private String app_name;
    private TextView appli_name;
    private TextView updata_time;
    private TextView version_num;
    private MyScrollview scrollView;
    private HorizontalListView hlv;
    private TextView app_introduce;
    private TextView updata_log;
    private  List<String> mImageResourceIds=new ArrayList<>();
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_application_details, null);
        // Requires arguments holding "appName" and "id"; without a Bundle the getString calls
        // fail.
        Bundle b = getArguments();
        app_name = b.getString("appName");
        app_id = b.getString("id");
        initView(view);
        getDetails();
        return view;
    }
    private void initView(View view) {
        hlv=(HorizontalListView)view.findViewById(R.id.hlv);
        gl_gallery = (Gallery)view.findViewById(R.id.gl_gallery);
        appli_name=(TextView)view.findViewById(R.id.appli_name);
        updata_time=(TextView)view.findViewById(R.id.updata_time);
        version_num=(TextView)view.findViewById(R.id.version_num);
        app_introduce=(TextView)view.findViewById(R.id.app_introduce);
        updata_log=(TextView)view.findViewById(R.id.updata_log);
        appli_name.setText(app_name);
        scrollView= (MyScrollview)view.findViewById(R.id.scroll);
        scrollView.addUnTouchableView(gl_gallery);
      }
    private void getDetails() {
        Bean bean=new Bean();
        // The app id is the only field sent, and the server response is read directly from the
        // OutBean in setInfo.
        bean.set("ID",app_id);
        ShortConnection.doAct("CC_APP_APPSTORE", "showApp", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                    // A null activity means the fragment was detached before the reply came, so
                    // the result is discarded.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            setInfo(outBean);
                        }
                    });
            }

            @Override
            public void onError(OutBean outBean) {
                    // Held as final so the inner Runnable can use it as the Toast context.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            Toast.makeText(activity, "获取数据失败！", Toast.LENGTH_SHORT).show();
                        }
                    });

            }
        });
    }

    private void setInfo(OutBean outBean) {
        // Keeps the first ten characters of S_MTIME, so the value must be at least ten characters
        // long.
        String updateTime = outBean.getStr("S_MTIME").substring(0, 10);
        updata_time.setText(updateTime);
        version_num.setText(outBean.getStr("VAR_NO"));
        app_introduce.setText(outBean.getStr("INFO_CTX"));
        updata_log.setText(outBean.getStr("LOG_INFO"));

        // IMG_LIST arrives as a JSON string, parsed into beans that each supply one IMG_URL.
        List<Bean> l2= JsonUtils.toBeanList(outBean.getStr("IMG_LIST"));
        // mImageResourceIds is cleared here, so each call holds only its own URLs.
        mImageResourceIds.clear();
        for(int i=0;i<l2.size();i++){
            mImageResourceIds.add(l2.get(i).getStr("IMG_URL"));
        }
        // A new adapter is set each time, so the list rebinds to the refreshed URLs.
        hlv.setAdapter(new ImageAdapter());
    }
    /**
     * Being an inner class, it reads the fragment's mImageResourceIds directly and uses
     * getActivity to inflate rows.
     */
    public class ImageAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mImageResourceIds.size();
        }

        @Override
        public Object getItem(int position) {
            return mImageResourceIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           viewHolder holder = null;
            // A recycled convertView already carries its holder in the tag, so inflating and
            // findViewById happen only for new rows.
            if (convertView == null) {
                holder = new viewHolder();
                convertView = View.inflate(getActivity(), R.layout.gallery_image, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_image);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();

            }

            String s=mImageResourceIds.get(position);
            // The image is loaded asynchronously from the URL with the gallery default options.
            ImageLoaderService.getInstance().displayImage(s,
                    holder.imageView, ImagebaseUtils.getGalleryDefaultOptions(),
                    ImageLoaderParam.getIconImageParam());
            return convertView;
        }

    }
    /**
     * Caches the row's ImageView so recycled rows skip another lookup.
     */
    private class viewHolder {
        ImageView imageView ;
    }
}
