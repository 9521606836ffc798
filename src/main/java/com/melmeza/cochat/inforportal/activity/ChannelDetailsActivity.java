/*
 * Shows a channel's name and portal name, both read from a JSON string passed in the
 * "channel_details" intent extra. setTitle parses that string into detailsBean and must run before
 * showData, which fills the two text views only when the bean was parsed. Without the extra, the
 * bar shows a generic detail title and the text views keep their layout values.
 */
package com.melmeza.cochat.inforportal.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

/**
 * 频道详情
 */
public class ChannelDetailsActivity extends BaseActivity {
    TextView channel_name;
    TextView belong_to_which_pro;
    private Bean detailsBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_details);
        setTitle();
        initView();
        showData();
    }

    private void setTitle() {
        String bean = getIntent().getStringExtra("channel_details");
        if (StringUtils.isNotEmpty(bean)) {
            // detailsBean is set only here, so showData depends on setTitle having run first.
            detailsBean = JsonUtils.toBean(bean);
            setBarTitle(detailsBean.getStr("CHANNEL_NAME"));
        }else {
            setBarTitle(getResources().getString(R.string.detail_text));
        }
    }

    private void initView() {
        channel_name = (TextView)findViewById(R.id.tv_channel_name);
        belong_to_which_pro = (TextView)findViewById(R.id.tv_belong_to_portal);
    }

    private void showData() {
        // Stays null when the extra was missing or empty, leaving both text views untouched.
        if (detailsBean != null){
            channel_name.setText(detailsBean.getStr("CHANNEL_NAME"));
            belong_to_which_pro.setText(detailsBean.getStr("PORTAL_NAME"));
        }
        
    }
}
