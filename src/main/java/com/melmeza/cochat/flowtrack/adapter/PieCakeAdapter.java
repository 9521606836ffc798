/*
 * Lists the people behind the pie-chart entries, one PieCakeDetailBean per row in
 * item_pie_cake_detail. Each row shows the name, post, department and avatar, and a spent time
 * that specialTime converts to minutes, hours or days. Views are recycled through a ViewHolder
 * kept in each row view's tag.
 */
package com.melmeza.cochat.flowtrack.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.flowtrack.bean.PieCakeDetailBean;
import com.melmeza.function.flowtrack.service.FlowTrackMgr;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 饼状图详情页面的adapter
 */
public class PieCakeAdapter extends BaseArrayAdapter {

    public PieCakeAdapter(Activity activity, List<PieCakeDetailBean> dataList) {
        super(activity, 1, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Children are looked up once per inflated view; recycled views reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_pie_cake_detail, null);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
            holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_part = (TextView) convertView.findViewById(R.id.tv_part);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_danwei = (TextView) convertView.findViewById(R.id.tv_danwei);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //获取相应的数据
        PieCakeDetailBean ftBean = (PieCakeDetailBean) getItem(position);
        holder.tv_name.setText(ftBean.getUserName());
        holder.tv_position.setText(ftBean.getUserPost());
        holder.tv_part.setText(ftBean.getDeptName());
        // Fills both the number and its unit label from the minutes string.
        specialTime(holder, ftBean.getSpendMin());
        // The avatar is keyed by the user id and labelled with the user name.
        String uri = ImagebaseUtils.getUserIconUrl(ftBean.getUserId());
        ImageLoaderService.getInstance().displayImage(uri, holder.iv_avatar,
                //头像
                ImagebaseUtils.getUserImageOptions(ftBean.getUserName(), holder.iv_avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        return convertView;
    }

    class ViewHolder {
        TextView tv_name;//人名
        TextView tv_time;//花费的时间
        TextView tv_position;//岗位
        TextView tv_danwei;//单位
        ImageView iv_avatar;//头像
        TextView tv_part;
    }

    /**
     * Parses the minutes and lets FlowTrackMgr.showUnit pick the unit. Result 1 keeps minutes,
     * result 2 divides by 60 for hours, and any other result divides by 1440 for days. For
     * example, 90 minutes in the hours branch shows "1.50" with 小时 (hours). The ".00" pattern
     * prints no leading zero, so 30 minutes in the hours branch shows ".50". A non-numeric string
     * makes parseDouble throw.
     */
    private void specialTime(ViewHolder holder, String spendMin) {
        Double topfiveTime = Double.parseDouble(spendMin);
        int unitTagOne = FlowTrackMgr.showUnit(topfiveTime);
        if (unitTagOne == 1) {
            holder.tv_time.setText("" + new DecimalFormat(".00").format(topfiveTime));
            holder.tv_danwei.setText("分钟");
        } else if (unitTagOne == 2) {
            holder.tv_time.setText("" + new DecimalFormat(".00").format(topfiveTime / 60));
            holder.tv_danwei.setText("小时");
        } else {
            holder.tv_time.setText("" + new DecimalFormat(".00").format(topfiveTime / 1440));
            holder.tv_danwei.setText("天");
        }
    }
}
