/*
 * Shows favorite records as list rows and reuses inflated rows through a holder kept in each
 * view's tag. getView inflates or recycles a row, then bindData fills in the author icon and name,
 * the time, and at most one of four content areas, chosen by the record's TYPE. The isShow flag,
 * set through setShowCheck, controls whether every row's check box is visible. A row's box shows
 * as checked when its "isshow" value is non-empty. A link row with no media may start a preview
 * request, and the result is written to the row only if that row still holds the same Bean.
 */
package com.melmeza.cochat.favorite.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.widget.SelectCheckBox;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.favorite.manager.FavoritesManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.utils.FileUtils;

import java.util.Date;
import java.util.List;

public class FavoritesAdapter extends BaseAdapter {
    private Context context;
    private List<Bean> dataList;
    /**
     * Shared by all holders: each bindData call overwrites it and then reads it back within the
     * same call, so it only ever holds the author of the row bound last.
     */
    private String author;
    /**
     * Read during binding, and setShowCheck does not trigger a rebind, so rows already on screen
     * change only when they are bound again.
     */
    private boolean isShow = false;

    /**
     * Keeps the caller's list reference, and getCount reads its size on every call, so later
     * changes to that list show after the next rebind.
     */
    public FavoritesAdapter(Context context, List<Bean> data) {
        dataList = data;
        this.context = context;
    }

    public void setShowCheck(boolean is) {
        isShow = is;
    }

    public boolean getIsShow() {
        return isShow;
    }

    public int getCount() {
        return dataList.size();
    }

    public Bean getItem(int i) {
        return dataList.get(i);
    }

    /**
     * The position doubles as the id, so an item's id changes when items before it are added or
     * removed.
     */
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View vtemp = view;
        ViewHolder holder = null;
        // A fresh row gets a holder that tags itself onto the view. A recycled row gets its holder
        // back from that tag.
        if (view == null) {
            vtemp = LayoutInflater.from(context).inflate(R.layout.fav_item, null);
            holder = new ViewHolder(vtemp);
        } else {
            holder = (ViewHolder) vtemp.getTag();
        }
        // The holder is null only if a recycled view carries no holder tag; such a row is returned
        // without being bound.
        if (holder != null) {
            holder.bindData(getItem(position), position);
        }
        return vtemp;
    }

    class ViewHolder {
        ImageView icon, image_context, linkImage,fileImage;
        TextView fav_name, fav_context, linkText, favTime,tvFileName,tvFileSize;
        LinearLayout linkMode_show_fav,fileMode_fav;
        RelativeLayout text_layout, photo_fav;
        SelectCheckBox checkBox;
        /**
         * Identity of the record this holder last showed; the link-preview callback compares
         * against it to tell whether the row has since been recycled.
         */
        Bean boundBean;

        ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.fav_icon);
            fav_name = (TextView) view.findViewById(R.id.fav_name);
            fav_context = (TextView) view.findViewById(R.id.fav_context);
            image_context = (ImageView) view.findViewById(R.id.fav_context_image);
            text_layout = (RelativeLayout) view.findViewById(R.id.text_layout);
            linkMode_show_fav = (LinearLayout) view.findViewById(R.id.linkMode_show_fav);
            photo_fav = (RelativeLayout) view.findViewById(R.id.photo_fav);
            linkImage = (ImageView) view.findViewById(R.id.link_img_fav);
            fileImage = (ImageView) view.findViewById(R.id.file_image_fav);
            fileMode_fav = (LinearLayout) view.findViewById(R.id.file_mode_fav);
            linkText = (TextView) view.findViewById(R.id.link_text_fav);
            favTime = (TextView) view.findViewById(R.id.fav_time);
            tvFileName = (TextView) view.findViewById(R.id.tv_file_name);
            tvFileSize = (TextView) view.findViewById(R.id.tv_file_size);
            checkBox = (SelectCheckBox) view.findViewById(R.id.checkBox);
            view.setTag(this);
        }

        void bindData(final Bean favbean, final int position) {
            boundBean = favbean;
            Bean content = favbean.getBean("CONTENT");
            String uri;
            if (isShow) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // Both branches set the state so that a recycled row does not keep the previous
            // record's check mark.
            if(StringUtils.isNotEmpty(favbean.getStr("isshow"))){
                checkBox.setChecked(true);
            }else{
                checkBox.setChecked(false);
            }

            author = content.getStr("author");
            // Authors starting with "g__" get the group icon. If EMGroupManager knows the group,
            // its image is used; otherwise the author string itself goes to getGroupIconUrl.
            if (author.startsWith("g__")) {
                if (EMGroupManager.getGroup(IDUtils.getId(author)) != null) {
                    uri = ImagebaseUtils.getGroupIconUrl(EMGroupManager.getGroup(IDUtils.getId(author)).getGroupImg());
                } else {
                    uri = ImagebaseUtils.getGroupIconUrl(author);
                }

                ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
                ImageLoaderService.getInstance().displayImage(uri, icon, ImagebaseUtils.getGroupImageOptions(), param);
            } else if (author.startsWith("u__")) {
                uri = ImagebaseUtils.getUserIconUrl(author);

                ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
                ImageLoaderService.getInstance().displayImage(uri, icon, ImagebaseUtils.getUserImageOptions(content.getStr("authorName"), icon, 2), param);
            } else if (author.startsWith("a__") || author.startsWith("a__APP^")) {
                uri = ImagebaseUtils.getUserIconUrl(author);

                ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
                ImageLoaderService.getInstance().displayImage(uri, icon, ImagebaseUtils.getAppImageOptions(), param);
            }
            // LAST_MODIFIED is a decimal count of milliseconds, as Date(long) expects; parseLong
            // throws on any other text, and that exception is not caught here.
            if (favbean.isNotEmpty("LAST_MODIFIED")) {
                Long longtime = Long.parseLong(favbean.getStr("LAST_MODIFIED"));
                String time = DateUtils.getTimestampString(new Date(longtime));
                favTime.setText(time);
            }
            String authorName = content.getStr("authorName");
            // The row name is the group's name when the group is known and authorName when it is
            // not. "a__" authors always use authorName. Every other author uses authorName, or
            // FavoritesManager.getConUserName(author) when authorName is empty.
            if (author.startsWith("g__")) {
                if (EMGroupManager.getGroup(IDUtils.getId(author)) != null) {
                    EMGroup group = EMGroupManager.getGroup(IDUtils.getId(author));
                    fav_name.setText(group.getName());
                } else {
                    fav_name.setText(authorName);
                }
            } else if (author.startsWith("a__")) {
                fav_name.setText(authorName);
            } else {
                if (StringUtils.isNotEmpty(authorName)) {
                    fav_name.setText(authorName);
                } else {
                    fav_name.setText(FavoritesManager.getConUserName(author));
                }
            }
            // Hiding all four areas before showing one keeps a recycled row from showing two
            // layouts; a TYPE other than the four handled leaves all of them hidden.
            text_layout.setVisibility(View.GONE);
            linkMode_show_fav.setVisibility(View.GONE);
            photo_fav.setVisibility(View.GONE);
            fileMode_fav.setVisibility(View.GONE);
            String type = favbean.getStr("TYPE");
            if (type.equals("link")) {
                linkMode_show_fav.setVisibility(View.VISIBLE);
                String textContent = content.getStr("text");
                String titleContent = content.getStr("title");
                // Text is preferred over title, so empty text with title "Docs" shows "Docs".
                linkText.setText(TextUtils.isEmpty(textContent) ? titleContent : textContent);
                String media = content.getStr("media");
                ImageLoaderUtils.displayImage(media, linkImage, ImagebaseUtils.getLinkOptions(), ImageLoaderParam.getMomentsImageParam());
                // A preview is requested only when the record has no media and this ImageView has
                // no tag yet; onSuccess sets the tag to the fetched media.
                if (linkImage.getTag() == null && StringUtils.isEmpty(media)) {
                    MomentsNetServices.linkPreview(content.getStr("link"), new ShortConnHandler() {
                        @Override
                        public void onError(OutBean outBean) {
                        }

                        @Override
                        public void onSuccess(OutBean outBean) {
                            // This runs after the request returns, possibly after the row was
                            // recycled for another position, so it writes only while these views
                            // still show the item that asked.
                            final Bean linkBean = (Bean) outBean.getData();
                            // An empty result shows a short message through the hosting activity,
                            // which requires context to be a BaseActivity. This happens before the
                            // row check, so the message appears even if the row has been recycled.
                            if (linkBean.isEmpty()) {
                                ((BaseActivity) context).showShortMsg("解析失败，请输入正确的网址");
                                return;
                            }
                            if (boundBean != favbean) {
                                return;
                            }
                            String title = linkBean.getStr("title");
                            linkText.setText(TextUtils.isEmpty(title) ? linkBean.getStr("text") : title);
                            final String media = linkBean.getStr("media");
                            linkImage.setTag(media);
                            Bean linkbean = JsonUtils.toBean(getItem(position).getStr("CONTENT"));
                            linkbean.set("media", media);
                            // The bitmap is decoded from the base64 image first. When that string
                            // is empty, the image is loaded from the media URL instead.
                            String media64 = linkBean.getStr("mediaBase64");
                            linkImage.setImageBitmap(Lang.base64ToBitmap(media64));
                            if (StringUtils.isEmpty(media64)) {
                                ImageLoaderService.getInstance().displayImage(media, linkImage, ImageLoaderParam.getDefaultImageParam());
                            }
                        }
                    });
                }
            } else if (type.equals("img")) {
                photo_fav.setVisibility(View.VISIBLE);

                String uriImg = content.getStr("img");
                // Values starting with "file" are local URIs and are used as they are. Any other
                // value is reduced to an image id and turned into a URL for size "200".
                if (!uriImg.startsWith("file")) {
                    uriImg = ImagebaseUtils.getImageUrl(ImagebaseUtils.getImageId(uriImg), "200");
                }

                ImageLoaderService.getInstance().displayImage(uriImg, image_context, ImageLoaderParam.getFavoritesImageParam());
            } else if (type.equals("text")) {
                text_layout.setVisibility(View.VISIBLE);
                String text = content.getStr("text");
                // Passed through SmileUtils so that smiley codes in the text show as images.
                fav_context.setText(SmileUtils.getSmiledText(context, text));
            }else if(type.equals("file")){
                try {
                    fileMode_fav.setVisibility(View.VISIBLE);
                    String fileName = "";
                    // Same key preference as FavoriteHelper's file branch: title over fileName,
                    // and text over fileSize.
                    if (content.contains("title")) {//取出文件名
                        fileName = content.getStr("title");
                    } else {
                        fileName = content.getStr("fileName");
                    }
                    tvFileName.setText(fileName);

                    String fileSize = "";
                    if (content.contains("text")) {//取出文件大小
                        fileSize = content.getStr("text");
                    } else {
                        fileSize = content.getStr("fileSize");
                    }
                    // Takes everything after the first dot: "report.v2.pdf" gives "v2.pdf", and a
                    // name with no dot gives indexOf -1, start 0, so the whole name is used.
                    String form = fileName.substring(fileName.indexOf(".") + 1, fileName.length());
                    if (StringUtils.isNotEmpty(fileSize)) {
                        // A size that already contains "B" is treated as formatted and shown as it
                        // is. Otherwise it is parsed as a byte count and formatted, so "a.pdf"
                        // with "2048" shows "PDF  " followed by the formatted size.
                        if(fileSize.contains("B")){
                            tvFileSize.setText(form.toUpperCase() + "  " + fileSize);
                        }else{
                            tvFileSize.setText(form.toUpperCase() + "  " + TextFormater.getDataSize(Long.parseLong(fileSize)));
                        }
                    }
                    String suffix = FileUtils.getFileSuffix(fileName);//取出文件后缀
                    // The suffix is looked up in TaskUtils.fileType to get a drawable id, and the
                    // unknown-file icon is used when there is no entry.
                    if (TaskUtils.fileType.isNotEmpty(suffix)) {//通过后缀取出对应的ICON
                        fileImage.setImageResource(TaskUtils.fileType.getInt(suffix));
                    } else {//找不到后缀使用没找到的ICON
                        fileImage.setImageResource(R.drawable.app_attach_file_icon_unknow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
