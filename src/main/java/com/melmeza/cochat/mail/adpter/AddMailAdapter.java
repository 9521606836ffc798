/*
 * Builds the rows of a mail-provider picker from a list of Beans. Each row shows a logo and, for
 * some providers, a text label. A row uses the remote image named by the bean's IMG field when
 * that field is set. Otherwise it picks a bundled logo by matching SMTP_HOST against a fixed set
 * of host names. getView reuses recycled rows through a ViewHolder stored as the view's tag.
 */
package com.melmeza.cochat.mail.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.utils.FileUtils;

import java.util.List;

public class AddMailAdapter extends BaseAdapter {

    private Context context;
    /**
     * Layout inflated for each new row. It must contain the views iv_mail_name and tv_mail_name,
     * because getView looks both up by id.
     */
    private int resource;
    private List<Bean> mailList;
    public AddMailAdapter(Context context, int resource, List<Bean> list){
        this.context=context;
        this.resource=resource;
        this.mailList=list;
    }

    /**
     * Only swaps the backing list and does not call notifyDataSetChanged, so the caller must
     * refresh the list view after replacing the data.
     */
    public void setMailList(List<Bean> mailList) {
        this.mailList = mailList;
    }

    @Override
    public int getCount() {
        return mailList.size();
    }

    @Override
    public Bean getItem(int position) {
        return mailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are only stable while the list order stays
        // the same.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        // A null convertView means no row is available for reuse: inflate one and cache its child
        // views in a holder. Recycled rows get their holder back from the tag.
        if(convertView==null){
            convertView=View.inflate(context,resource,null);
            holder=new ViewHolder();
            holder.ivMailName= (ImageView) convertView.findViewById(R.id.iv_mail_name);
            holder.tvMailName= (TextView) convertView.findViewById(R.id.tv_mail_name);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        Bean bean = mailList.get(position);
        String picTag = bean.getStr("SMTP_HOST");
        String imgurl=bean.getStr("IMG");

        // Reset on every bind because the row may be recycled. Only the branches that set a name
        // make the label visible again.
        holder.tvMailName.setVisibility(View.GONE);

        // A non-empty IMG value takes precedence, and the SMTP_HOST switch below runs only when no
        // remote image is given.
        if(StringUtils.isNotEmpty(imgurl)){
            ImageLoaderService.getInstance().displayImage(FileUtils.getRemoteFileUrl(imgurl), holder.ivMailName, ImagebaseUtils.getNullOptions(), ImageLoaderParam.getDefaultImageParam());
        }else{
            RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) holder.ivMailName.getLayoutParams();

            // Matching is exact string equality on the host. For example "smtp.163.com" selects
            // the 163 logo plus the label "163邮箱", while a host outside the five cases changes
            // neither the image nor the width.
            switch (picTag){
                case "smtp.qq.com":
                    holder.ivMailName.setImageResource(R.drawable.logo_qqmail);
                    holder.tvMailName.setVisibility(View.GONE);
                    // The two QQ logos carry their own wording, so the label stays hidden and the
                    // image is allowed to size to its content.
                    params.width =(RelativeLayout.LayoutParams. WRAP_CONTENT);
                    break;
                case "smtp.exmail.qq.com":
                    holder.ivMailName.setImageResource(R.drawable.logo_exmail);
                    holder.tvMailName.setVisibility(View.GONE);
                    params.width =(RelativeLayout.LayoutParams. WRAP_CONTENT);
                    break;
                case "smtp.sina.cn":
                    holder.ivMailName.setImageResource(R.drawable.logo_mailbox_sina);
                    holder.tvMailName.setText("新浪邮箱");
                    holder.tvMailName.setVisibility(View.VISIBLE);
                    // Logos that come with a text label get a fixed width from the img_height_45
                    // dimension. That size is converted to whole pixels by the int cast.
                    params.width =(int) context.getResources().getDimension(R.dimen.img_height_45) ;
                    holder.ivMailName.setLayoutParams(params);
                    break;
                case "smtp.126.com":
                    holder.ivMailName.setImageResource(R.drawable.logo_mailbox_dark_126);
                    holder.tvMailName.setText("126邮箱");
                    holder.tvMailName.setVisibility(View.VISIBLE);
                    params.width =(int) context.getResources().getDimension(R.dimen.img_height_45) ;
                    holder.ivMailName.setLayoutParams(params);
                    break;
                case "smtp.163.com":
                    holder.ivMailName.setImageResource(R.drawable.logo_mailbox_dark_163);
                    holder.tvMailName.setText("163邮箱");
                    holder.tvMailName.setVisibility(View.VISIBLE);
                    params.width =(int) context.getResources().getDimension(R.dimen.img_height_45);
                    holder.ivMailName.setLayoutParams(params);
                    break;
            }
        }

        return convertView;
    }

    class ViewHolder{
        ImageView ivMailName;
        TextView tvMailName;
    }


}
