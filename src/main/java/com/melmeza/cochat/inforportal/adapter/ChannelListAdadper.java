/*
 * Binds a mixed list of beans into two row kinds chosen by OTYPE. Kind "2" rows show a company
 * name. Kind "3" rows show a channel with an icon and a follow button whose look follows
 * ATTENTION_FLAG. Tapping the button reads the current flag and follows or unfollows through
 * NewsMgr; on success the cached channel bean's flag is updated, a NewsEventBean is posted on the
 * default EventBus, and a message with code 12 carrying the bean goes to the handler from
 * setHandler. Each notifyDataSetChanged also splits the kind "3" beans into followed and
 * not-followed lists and sends a message with code 11 carrying a count of unfollowed beans.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.inforportal.bean.NewsEventBean;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.news.service.NewsMgr;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChannelListAdadper extends BaseArrayAdapter {
    private Activity activity;
    /**
     * Same list instance handed to the superclass; getView indexes it and persionCount iterates it
     * directly.
     */
    private List<Bean> dataList;
    /**
     * Receives messages 11 and 12; while it is null, both are dropped without notice.
     */
    private Handler oshandler;
    /**
     * Kind "3" beans whose ATTENTION_FLAG is 1, rebuilt by persionCount.
     */
    private List<Bean> okList = new ArrayList<>();
    /**
     * Kind "3" beans with any other flag value, rebuilt by persionCount.
     */
    private List<Bean> noList = new ArrayList<>();

    public ChannelListAdadper(Activity activity, int resource, List<Bean> list) {
        super(activity, resource, list);
        this.activity = activity;
        this.dataList = list;
    }

    public void setHandler(Handler oshandler) {
        this.oshandler = oshandler;
    }

    /**
     * Returns the live list, which is cleared and refilled on each notifyDataSetChanged, so a
     * caller holding it sees later changes.
     */
    public List<Bean> getOkList() {
        return okList;
    }

    public List<Bean> getNoList() {
        return noList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bean bean = dataList.get(position);
        String otype = bean.getStr("OTYPE");
        // OTYPE is compared as a string here; empty or missing values match neither branch.
        if (StringUtils.isNotEmpty(otype) && otype.equals("2")) {

            ViewHolder viewHolder = null;
            // Each row kind stores its holder under its own tag key, so a recycled view of the
            // other kind yields a null holder and a fresh layout is inflated.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag(R.id.company_item_text);
            }
            if (viewHolder == null) {
                convertView = View.inflate(getContext(), R.layout.channel_company_item, null);
                viewHolder = new ViewHolder();
                convertView.setTag(R.id.company_item_text, viewHolder);
                viewHolder.header = (TextView) convertView.findViewById(R.id.company_name12);
                viewHolder.company = (TextView) convertView.findViewById(R.id.company_position_item);
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.com_header);
                viewHolder.right_check = (ImageView) convertView.findViewById(R.id.right_check);
            }

            viewHolder.company.setText(bean.getStr("NAME"));
        } else if (StringUtils.isNotEmpty(otype) && otype.equals("3")) {
            ViewHolder userViewHolder = null;
            if (convertView != null) {
                userViewHolder = (ViewHolder) convertView.getTag(R.id.company_item_user);
            }
            if (userViewHolder == null) {
                convertView = View.inflate(getContext(), R.layout.new_channel_people, null);
                userViewHolder = new ViewHolder();
                convertView.setTag(R.id.company_item_user, userViewHolder);
                userViewHolder.img = (ImageView) convertView.findViewById(R.id.img);
                userViewHolder.text = (TextView) convertView.findViewById(com.melmeza.R.id.text);
                userViewHolder.upgrade = (TextView) convertView.findViewById(R.id.upgrade);
            }
            userViewHolder.text.setText(bean.getStr("NAME"));
            String url = ImagebaseUtils.getImageUrl(AppDefMgr.instance().getImg(bean.getStr("IMG")));
            ImageLoaderUtils.displayImage(url, userViewHolder.img,ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());

            // Flag 1 means followed; any other value, including the 2 stored after an unfollow,
            // shows the follow prompt.
            int flag = bean.getInt("ATTENTION_FLAG");
            if (flag != 1) {
                userViewHolder.upgrade.setBackgroundResource(R.drawable.back_add_channel);
                userViewHolder.upgrade.setTextColor(activity.getResources().getColor(R.color.black_deep));
                userViewHolder.upgrade.setText(activity.getResources().getText(R.string.need_attention));
            } else {
                userViewHolder.upgrade.setBackgroundResource(R.drawable.back_add_channel_no_border);
                userViewHolder.upgrade.setTextColor(activity.getResources().getColor(R.color.gray_9));
                userViewHolder.upgrade.setText(activity.getResources().getText(R.string.already_attention));
            }

            userViewHolder.upgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the item up at click time instead of using the bound bean, so the flag
                    // read is the one current when tapped.
                    Bean data = (Bean) getItem(position);
                    int attention_flag = data.getInt("ATTENTION_FLAG");
                    change(attention_flag, data);
                }

            });

        }

        return convertView;
    }

    /**
     * Flag 1 leads to an unfollow request; any other value leads to a follow request.
     */
    private void change(int flag, Bean bean) {
        if (flag == 1) {
            del(bean);
        } else {
            addAttention(bean);
        }

    }

    private void addAttention(final Bean bean) {
        NewsMgr.getInstance().attention(bean.getStr("ID"), bean.getStr("PORTAL_ID"), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Updates the channel copy held by NewsMgr, found by ID; when none is found, only
                // the event and the message are sent.
                Bean dataBean = NewsMgr.getInstance().byChannelID(bean.getStr("ID"));
                if (dataBean != null) {
                    dataBean.set("ATTENTION_FLAG", 1);
                    NewsMgr.getInstance().updateFlag(dataBean);
                }
                NewsEventBean eventbean = new NewsEventBean();
                EventBus.getDefault().post(eventbean);
                sendHandler(bean);


            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }

    private void del(final Bean bean) {
        NewsMgr.getInstance().delAttention(bean.getStr("ID"), bean.getStr("PORTAL_ID"), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The unfollowed state is stored as 2, which getView and persionCount both treat
                // as not followed.
                Bean dataBean = NewsMgr.getInstance().byChannelID(bean.getStr("ID"));
                if (dataBean != null) {
                    dataBean.set("ATTENTION_FLAG", 2);
                    NewsMgr.getInstance().updateFlag(dataBean);
                }

                NewsEventBean eventbean = new NewsEventBean();
                EventBus.getDefault().post(eventbean);
                sendHandler(bean);
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });

    }

    /**
     * Code 12 tells the handler which bean changed its follow state; nothing is sent before
     * setHandler is called.
     */
    private void sendHandler(Bean bean) {
        Message message = new Message();
        message.what = 12;
        message.obj = bean;
        if (oshandler != null) {
            oshandler.sendMessage(message);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Recounts after the superclass refresh, so the count sent matches the data just shown.
        persionCount();
    }

    /**
     * Here OTYPE is read as an int. Count stays -1 when there are no kind "3" beans; otherwise it
     * is the number not followed. Example: beans (OTYPE 3, flag 1), (OTYPE 3, flag 2), (OTYPE 2)
     * put one bean in each list and send 1; a list of only OTYPE 2 beans sends -1.
     */
    private void persionCount() {
        int count = -1;
        // Cleared first so repeated refreshes do not duplicate entries.
        okList.clear();
        noList.clear();
        for (Bean bean : dataList) {
            if (bean.getInt("OTYPE") == 3) {
                if (count < 0) {
                    count = 0;
                }
                if (bean.getInt("ATTENTION_FLAG") == 1) {
                    okList.add(bean);
                } else {
                    noList.add(bean);
                    count++;
                }

            }
        }

        Message message = new Message();
        message.what = 11;
        message.obj = count;
        if (oshandler != null) {
            oshandler.sendMessage(message);
        }
    }

    /**
     * One holder type serves both row kinds; each kind fills only the fields its own layout
     * provides.
     */
    private static class ViewHolder {
        TextView header;
        TextView company;
        LinearLayout linearLayout;
        ImageView img;
        TextView text;
        TextView upgrade;
        ImageView right_check;
    }

}
