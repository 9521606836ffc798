/*
 * Moments screens get a shared long-press menu here. Static item lists decide which choices
 * appear, and registerMenu attaches a long-click listener that opens CommonMenuDialog. The chosen
 * item's code then routes to copying text to the clipboard, saving a favorite built from the bean,
 * or deleteComment. The class also builds click listeners that open a user's moments page, and it
 * declares public methods whose bodies are empty here.
 */
package com.melmeza.cochat.moments.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.service.FavDataService;
import com.melmeza.function.widget.CommonMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentsBaseActivity extends BaseActivity2 {
    /**
     * The four lists are static and filled once in the static block, so every instance shares
     * them. Each item pairs a code that openMenuDialog matches with its display text.
     */
    public static final List<CommonMenuItem> COPY = new ArrayList<CommonMenuItem>();
    public static final List<CommonMenuItem> COLLECT = new ArrayList<CommonMenuItem>();
    public static List<CommonMenuItem> COPY_AND_COLLECT = new ArrayList<CommonMenuItem>();
    public static final List<CommonMenuItem> COPY_AND_DELETE = new ArrayList<CommonMenuItem>();
    private static final int GET_PERMISSION_REQUEST = 1;

    public static final String PATH = "PATH";
    public static final String FILETYPE = "FILETYPE";
    public static final String IMAGE = "IMAGE";
    public static final String VIDEO = "VIDEO";

    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final String VIDEO_PATH = "VIDEO_PATH";
    public static final String THUMPATH = "THUMPATH";

    static {
        COPY.add(CommonMenuItem.create("COPY", "复制"));
        COLLECT.add(CommonMenuItem.create("COLLECT", "收藏"));

        COPY_AND_DELETE.add(CommonMenuItem.create("COPY", "复制"));
        COPY_AND_DELETE.add(CommonMenuItem.create("DELETE", "删除"));

        COPY_AND_COLLECT.add(CommonMenuItem.create("COPY", "复制"));
        COPY_AND_COLLECT.add(CommonMenuItem.create("COLLECT", "收藏"));
    }

    /**
     * 注册菜单到视图
     *
     * @param view     要注册的视图
     * @param showList 要显示的菜单
     * @param copyText 要复制的文字
     * @param bean     要收藏的bean
     */
    public void registerMenu(final View view, final List<CommonMenuItem> showList,
                             final String copyText, final Bean bean) {
        // Returning true consumes the long press, so the view's ordinary click does not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                openMenuDialog(showList, copyText, bean);
                return true;
            }
        });
    }

    public void openMenuDialog(List<CommonMenuItem> list, final String copyText, final Bean bean) {
        // copyText and bean are captured per dialog, so each registered view copies or collects
        // its own data.
        final CommonMenuDialog dialog = new CommonMenuDialog(this, list);
        dialog.itemClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before acting. The clicked item is read from the row
                // view's tag, which must hold a CommonMenuItem.
                dialog.dismiss();
                CommonMenuItem item = (CommonMenuItem) v.getTag();
                if ("COPY".equals(item.getCode())) {
                    copy(copyText);
                } else if ("COLLECT".equals(item.getCode())) {
                    doCollect(bean);
                } else if ("DELETE".equals(item.getCode())) {
                    // DELETE expects the bean to carry ID, INDEX and POSITION, which are passed to
                    // deleteComment; its body is empty in this class.
                    deleteComment(bean.getStr("ID"), bean.getInt("INDEX"), bean.getInt("POSITION"));
                }
            }
        });
    }

    public void deleteComment(String id, int index, int positon) {

    }

    /**
     * Builds a favorite whose CONTENT is a serialized Bean chosen by the source TYPE: text, file,
     * img or link. Any other TYPE leaves TYPE and CONTENT unset, but the bean is still passed to
     * FavDataService.sava.
     */
    private void doCollect(Bean bean) {
        Bean favBean = new Bean();
        // CLIENT_ID and CREATE_TIME come from two separate clock reads, so they can differ by a
        // millisecond.
        favBean.set("CLIENT_ID", System.currentTimeMillis());
        favBean.set("CREATE_TIME", System.currentTimeMillis());
        favBean.set("OWNER", EMSessionManager.getLoginInfo().getCode());
        // The pattern separates the time part with hyphens, so 14:05:09 is written as 14-05-09.
        SimpleDateFormat sdfTwo = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        Date date = new Date();
        String da = sdfTwo.format(date);
        favBean.set("TIME", da);
        String type = bean.getStr("TYPE");
        if (type.equals("text")) {
            favBean.set("TYPE", "text");
            Bean contentBean = new Bean();
            contentBean.set("author", IDUtils.getFullId(bean.getStr("OWNER"), IDUtils.IDType.TYPE_USER));
            contentBean.set("authorName", bean.getStr("OWNER_NAME"));
            contentBean.set("text", bean.getStr("CONTENT"));
            favBean.set("CONTENT", contentBean.toString());
        } else if (type.equals("file")) {
            favBean.set("TYPE", "file");
            Bean contentBean = new Bean();
            contentBean.set("author", IDUtils.getFullId(bean.getStr("OWNER"), IDUtils.IDType.TYPE_USER));
            contentBean.set("authorName", bean.getStr("OWNER_NAME"));
            String length = bean.getStr("FILE_SIZE");
            String remoteUrl = bean.getStr("FILE_ID");
            contentBean.set("fileName", bean.getStr("FILE_NAME"));
            contentBean.set("fileSize", length);
            contentBean.set("fileId", remoteUrl);
            // localPath is stored empty; only the remote FILE_ID, the name and the size are kept.
            contentBean.set("localPath", "");
            favBean.set("CONTENT", contentBean.toString());
        } else if (type.equals("img")) {
            favBean.set("TYPE", "img");
            Bean contentBean = new Bean();
            contentBean.set("img", bean.getStr("IMAGES"));
            // Unlike the text, file and link branches, author here is the raw OWNER value and is
            // not passed through IDUtils.getFullId.
            contentBean.set("author", bean.getStr("OWNER"));
            contentBean.set("authorName", bean.getStr("OWNER_NAME"));
            favBean.set("CONTENT", contentBean.toString());
        } else if (type.equals("link")) {
            // For links, author comes from the outer bean, while authorName, link, media, text and
            // title come from the nested RICHTEXT bean.
            Bean richbean = bean.getBean("RICHTEXT");
            favBean.set("TYPE", "link");
            Bean contentBean = new Bean();
            contentBean.set("author", IDUtils.getFullId(bean.getStr("OWNER"), IDUtils.IDType.TYPE_USER));
            contentBean.set("authorName", richbean.getStr("OWNER_NAME"));
            contentBean.set("link", richbean.getStr("link"));
            contentBean.set("media", richbean.getStr("media"));
            contentBean.set("text", richbean.getStr("text"));
            contentBean.set("title", richbean.getStr("title"));
            favBean.set("CONTENT", contentBean.toString());
        }
        FavDataService.sava(favBean, null);
    }

    private void copy(String str) {
        // setText replaces the current clipboard contents before the confirmation message is
        // shown.
        ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cbm.setText(str);
        showShortMsg("复制成功");
    }

    /**
     * Returns a new listener that captures userCode and userName and passes them to
     * MomentsUtils.toMomentsMeActivity, with this activity as the context.
     */
    public View.OnClickListener toMomentsMeActivity(final String userCode, final String userName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentsUtils.toMomentsMeActivity(MomentsBaseActivity.this, userCode, userName);
            }
        };
    }

    public void sendFeed(Bean feedBean) {

    }

    public void replySomeBody(String replyType, String name, int fromIndex, int toIndex, String uId,
                              View parent, View view) {

    }

    /**
     * @param position   点击的位置
     * @param convertView 评论或赞对应的view
     */
    @TargetApi(11)
    public void showMyComment(View parent, final int position, View convertView, boolean isDeleteEnable) {

    }

    /**
     * 删除整条分享
     */
    public void feedDel(int position) {

    }

}
