/*
 * Shows a flow chart image and, when an animation link exists, a row that opens it. The data comes
 * from a JSON string saved under the key "ft_bean" in KeyValueDao, which is parsed once into
 * ftBean. Its "imgURL" is loaded into the image view, and its "aniURL" decides whether the row is
 * shown. onActivityCreated finds the views, then loads the data, then sets the listeners. That
 * order matters because the data step touches the views and the listeners read the fields the data
 * step fills. Tapping the row opens a web view on the animation link, and tapping the image opens
 * a full-size viewer on the same image URL.
 */
package com.melmeza.cochat.flowtrack.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.KeyValueDao;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.webview.activity.ChangeMelmezaWebViewActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.echat.R;

public class FlowChartFragment extends BaseFragment {

    private LinearLayout ll_tonext;
    private ImageView iv_chart;
    /**
     * Parsed "ft_bean" record; the row's click handler reads "aniURL" from it again at click time
     * rather than caching it.
     */
    private Bean ftBean;
    /**
     * Kept so the image click handler can pass the same URL to the viewer that was used for the
     * thumbnail.
     */
    private String imgUrl;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_flow_chart, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        iv_chart = (ImageView) getView().findViewById(R.id.iv_chart);

        ll_tonext = (LinearLayout) getView().findViewById(R.id.ll_tonext);
    }

    private void initData() {
        // This method only reads the record under "ft_bean", so the screen shows whatever was last
        // stored there.
        String ftStr = new KeyValueDao(getActivity()).getValue("ft_bean");
        ftBean = JsonUtils.toBean(ftStr);
        String aniUrl = ftBean.getStr("aniURL");
        // Must run after initView, since it changes the visibility of ll_tonext.
        btnVisible(aniUrl);
        imgUrl = ftBean.getStr("imgURL");


        ImageLoaderService.getInstance().displayImage(imgUrl
                , iv_chart
                , ImagebaseUtils.getDefaultOptions()
                , ImageLoaderParam.getIconImageParam()
        );


    }

    private void btnVisible(String aniUrl) {
        // An empty or missing link hides the row with GONE, so it takes no space and there is
        // nothing to tap.
        if (StringUtils.isNotEmpty(aniUrl)) {
            ll_tonext.setVisibility(View.VISIBLE);
        }else {
            ll_tonext.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        ll_tonext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到流程动画界面
                Intent intent = new Intent(getActivity(), ChangeMelmezaWebViewActivity.class);
                intent.putExtra(MelmezaWebViewActivity.PARAM_URL, ftBean.getStr("aniURL"));
                // Flag read by ChangeMelmezaWebViewActivity, passed as true for this animation
                // page.
                intent.putExtra(ChangeMelmezaWebViewActivity.PARAM_CHANGE_SCREEN,true);
                intent.putExtra(MelmezaWebViewActivity.PARAM_HEADER_TITLE, getString(com.melmeza.base.R.string.graphical_flow));
                intent.putExtra(MelmezaWebViewActivity.PARAM_TYPE, CommTypeUtils.NULL);
                startActivity(intent);
            }
        });
        iv_chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到查看大图
                Intent imgViewIntent = new Intent(getActivity(), ImageViewActivity.class);
                // The viewer takes arrays for both full and small URLs; a one-element array
                // holding imgUrl in each makes it show just this image.
                String[] smallFileUrls = {imgUrl};
                String[] fileUrls = {imgUrl};
                imgViewIntent.putExtra("FILE_URL", fileUrls);
                imgViewIntent.putExtra("SMALL_FILE_URL", smallFileUrls);
                imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.DEFAULT);
                startActivity(imgViewIntent);
                // Called right after startActivity so the fade animations replace the default
                // transition for this launch.
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}
