/*
 * Builds one row view per mail attachment Bean inside a caller-supplied container and opens a
 * bottom action menu when a row is tapped. render clears the container and adds the result of
 * getView for each bean. getView fills in the name, the formatted size and an icon chosen by file
 * suffix; image attachments get a thumbnail, loaded either from the server id or from a 200px
 * scaled copy kept in a local cache folder. A row click goes to itemClick, whose menu depends on
 * whether the attachment is local and whether online preview is enabled, and it sends the chosen
 * code to mail forwarding, chat forwarding, online preview, download or local viewing.
 * formEmailToMessageBody converts the bean into an image or file message body for chat forwarding.
 */
package com.melmeza.cochat.mail.adpter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.mail.activity.SendReplyActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.FileMessageBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.mail.service.MailFileMgr;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : 邮件附件的适配器
 */
public class MailFileAdapter {

    private ViewGroup container;
    private List<Bean> beanList;
    private BaseActivity activity;

    /**
     * A null list is replaced by an empty one, so render then just empties the container instead
     * of failing.
     */
    public MailFileAdapter(BaseActivity activity, List<Bean> beanList, ViewGroup container) {
        this.activity = activity;
        this.beanList = beanList;
        this.container = container;
        if (this.beanList == null) {
            this.beanList = new ArrayList<>();
        }
    }

    public void render() {
        // The container is emptied first so that calling render again redraws the list rather than
        // appending a second copy of every row.
        container.removeAllViews();
        for (Bean data : beanList) {
            container.addView(getView(data));
        }
    }

    /**
     * Each call inflates a fresh row; nothing is recycled, and the holder is kept only as the
     * view's tag.
     */
    public View getView(final Bean data) {
        View convertView = View.inflate(activity, R.layout.row_mail_file, null);
        ViewHolder holder = new ViewHolder();
        convertView.setTag(holder);
        holder.name = (TextView) convertView.findViewById(R.id.mail_name);
        holder.mail = (TextView) convertView.findViewById(R.id.mail_size);
        holder.icon = (ImageView) convertView.findViewById(R.id.what_mail);
        holder.file_sent = (TextView) convertView.findViewById(R.id.file_sent);
        holder.content = (LinearLayout) convertView.findViewById(com.melmeza.base.R.id.content);
        holder.right_setting = (LinearLayout) convertView.findViewById(R.id.right_setting);

        // The unknown-file icon is set before any lookup, so every path that fails or finds no
        // mapping still shows an icon.
        holder.icon.setImageResource(R.drawable.app_attach_file_icon_unknow);

        String name = data.getStr("FILE_NAME");
        holder.name.setText(name);
        holder.mail.setText(StorageHelper.getInstance().getFormatSize(data.getLong("FILE_SIZE")));

        String suffix = FileUtils.getFileSuffix(name);
        try {
            // TaskUtils.fileType maps a suffix to a drawable id, where 0 means no mapping; any
            // exception here or in the thumbnail work falls to the catch below and leaves the
            // unknown icon.
            int res = TaskUtils.fileType.getInt(suffix);
            if (res == 0) {
                res = R.drawable.app_attach_file_icon_unknow;
            }
            if (res == R.drawable.app_attach_file_icon_pic) {
                // The default URL comes from MailFileMgr at size "200". A SERV_FILE_ID replaces it
                // with a server image URL, and a local "file:" URL is replaced by a cached scaled
                // copy.
                String url = MailFileMgr.getUrlFormBean(data, "200");
                if (data.isNotEmpty("SERV_FILE_ID")) {
                    url = ImagebaseUtils.getImageUrl(data.getStr("SERV_FILE_ID"), "200");
                } else if (MailFileMgr.getUrlFormBean(data, "200").startsWith("file:")) {
                    String path = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/ScaleImage";
                    // 存放邮件小图片的文件夹
                    if (!new File(path).exists()) {
                        new File(path).mkdirs();
                    }
                    // The cached copy is named only after the source file's name, and an existing
                    // file with that name is reused without being scaled again.
                    String ss = path + "/" + new File(Uri.parse(url).getPath()).getName();
                    File file = new File(ss);
                    if (!file.exists()) {
                        try {
                            // The empty target file is created before scaling to 200x200. A
                            // failure is swallowed, and the URL below still points at that cache
                            // file.
                            file.createNewFile();
                            ImagebaseUtils.getScaledImage(Uri.parse(url).getPath(), ss, 200, 200, true);
                        } catch (Exception e) {
                        }
                    }
                    url = Uri.fromFile(new File(ss)).toString();
                }
                ImageLoaderService.getInstance().displayImage(url, holder.icon, ImageLoaderParam.getDefaultImageParam());
            } else {
                holder.icon.setImageResource(res);
            }
        } catch (Exception e) {
            holder.icon.setImageResource(R.drawable.app_attach_file_icon_unknow);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick(data);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView name;   //文件名称
        TextView mail;   //文件大小
        TextView file_sent;//发送方式
        ImageView icon; //文件图标
        LinearLayout content;
        LinearLayout right_setting;
    }

    /**
     * Item点击
     */
    private void itemClick(final Bean data) {
        // Builds the menu for one attachment; the items' codes are the keys the click switch below
        // dispatches on.
        final List<CommonMenuItem> menuList = new ArrayList<>();
        // Online preview is treated as enabled unless the ENABLE_ONLINE_PREVIEW setting is
        // something other than "1"; the default is "1".
        final String show = KeyValueMgr.getValue("ENABLE_ONLINE_PREVIEW", "1");
        final String name = data.getStr("FILE_NAME");
        final String suffix = FileUtils.getFileSuffix(name);
        // Files with a "dsm" suffix get a single-button notice dialog whose confirm button only
        // dismisses it, and no menu is built for them.
        if ("dsm".equalsIgnoreCase(suffix)) {
            final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
            dialog.setContentText("暂不支持在移动终端上查看加密文件").setConfirmText("确定")
                    .hideCancelBtn().setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        } else {
            // 添加选项 查看
            if (MailFileMgr.isLocal(data)) {
                menuList.add(CommonMenuItem.create("VIEW", activity.getString(com.melmeza.base.R.string.view)));
            } else {
                // doc video 在线预览
                if ((FileUtils.isDoc(name) || FileUtils.isVideo(name)) && show.equals("1")) {
                    menuList.add(CommonMenuItem.create("VIEW_ONLINE", activity.getString(com.melmeza.base.R.string.openonline)));
                }
                // 标准下载
                menuList.add(CommonMenuItem.create("DOWNLOAD", activity.getString(com.melmeza.base.R.string.download_view)));
            }
            // 转发 转发至聊天
            menuList.add(CommonMenuItem.create("FORWARD", activity.getString(com.melmeza.base.R.string.forward)));
            menuList.add(CommonMenuItem.create("FOR_CONTACT", activity.getString(com.melmeza.base.R.string.for_contact)));
            final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(activity, menuList, null);
            popup.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before acting; the tapped view's tag holds the
                    // CommonMenuItem whose code selects the branch.
                    popup.dismiss();
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    switch (menuItem.getCode()) {
                        case "FORWARD":
                            Intent intent = new Intent(activity, SendReplyActivity.class);
                            // The whole bean goes to SendReplyActivity under "ATTACH" so the
                            // attachment can be sent on by mail.
                            intent.putExtra("ATTACH", data);
                            activity.startActivity(intent);
                            break;
                        case "FOR_CONTACT":
                            Intent chaIntent = new Intent(activity, ForwardActivity.class);
                            MessageBody messageBody = formEmailToMessageBody(data); // 将附件封装成MessageBody
                            chaIntent.putExtra("forward_data", messageBody);
                            activity.startActivity(chaIntent);
                            break;
                        case "VIEW_ONLINE":
                            // Video is checked before doc, so a name that matches both is played
                            // as video.
                            if (FileUtils.isVideo(name)) {
                                MailFileHelper.playVideoOnline(activity, data);
                            } else if (FileUtils.isDoc(name)) {
                                MailFileHelper.openFileOnline(activity, data);
                            }
                            break;
                        case "DOWNLOAD":
                            MailFileHelper.openFileStandard(activity, data);
                            break;
                        case "VIEW":
                            if (FileUtils.isImage(data.getStr("FILE_NAME"))) {
                                // Only "file:" URLs are handled here. The image is scaled to
                                // 800x800 into the PreviewImage cache, and an existing file of the
                                // same name is reused.
                                String url = MailFileMgr.getUrlFormBean(data, "800");
                                // 邮件查看附件的预览图片文件夹
                                if (url.startsWith("file:")) {
                                    final String path = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/PreviewImage";
                                    if (!new File(path).exists()) {
                                        new File(path).mkdirs();
                                    }
                                    final String ss = path + "/" + new File(Uri.parse(url).getPath()).getName();
                                    File file = new File(ss);
                                    if (!file.exists()) {
                                        try {
                                            file.createNewFile();
                                            ImagebaseUtils.getScaledImage(Uri.parse(url).getPath(), ss, 800, 800, true);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // The viewer is opened from a new thread with the file URI of
                                    // the cached preview copy.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String finalUrl = Uri.fromFile(new File(ss)).toString();
                                            MailFileHelper.openImage(activity, finalUrl);
                                        }
                                    }).start();
                                }
                            } else {
                                // Non-image local files are opened straight from FILE_PATH, using
                                // FILE_NAME for the display name.
                                File localfile = new File(data.getStr("FILE_PATH"));
                                MailFileHelper.openFile(localfile, data.getStr("FILE_NAME"), activity);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * 将邮件附件封装成FileMessageBody
     */
    private MessageBody formEmailToMessageBody(Bean data) {
        String fileName = data.getStr("FILE_NAME");
        String filePath = data.getStr("FILE_PATH");
        String remoteUrl = data.getStr("SERV_FILE_ID");
        String fileSize = data.getStr("FILE_SIZE");
        EMMessage message = EMMessage.createSendMessage();
        FileMessageBody body;
        // Images become ImageMessageBody without a size. Other files get FILE_SIZE parsed with
        // Long.parseLong, which throws NumberFormatException if the value is not numeric.
        if (FileUtils.isImage(fileName)) {
            body = new ImageMessageBody();
        } else {
            body = new NormalFileMessageBody();
            ((NormalFileMessageBody) body).setFileSize(Long.parseLong(fileSize));
        }
        // A server id is used as the remote URL; otherwise the local file is copied so the chat
        // message gets its own local file.
        if (StringUtils.isNotEmpty(remoteUrl)) {
            body.setRemoteUrl(remoteUrl);
        } else {
            File oldfile = new File(filePath);
            // The copy's name is the first two characters of a fresh UUID followed by the original
            // name, so "ab" plus "photo.jpg" gives "abphoto.jpg". If the copy fails, the error is
            // only printed and this path is still set.
            String path = StorageHelper.getInstance().getImagePath() + "/" + Lang.getUUID().substring(0, 2) + oldfile.getName();
            try {
                FileUtils.copyFile(oldfile, new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
            body.setLocalUrl(path);
        }
        body.setFileName(fileName);
        // The body is attached to a newly created send message, but only the body is returned to
        // the caller.
        message.addBody(body);
        return body;
    }


}
