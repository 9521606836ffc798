/*
 * Shows one saved favorite, passed in as a serialized map under "favbean": the author's avatar and
 * name, the last-modified date, either its text or its image, and its tag names. onCreate finds
 * the views, fills them from that map and then wires the tag row, and onResume re-reads the tag
 * relations each time the screen comes back so tag edits show up. The title-bar menu depends on
 * the favorite's type, and only text favorites can open the editor, whose result comes back
 * through onActivityResult. Deleting hands mHandler to FavoritesManager, and a message with what 1
 * closes the screen with RESULT_OK.
 */
package com.melmeza.cochat.favorite.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.favorite.dao.FavoritesTagDao;
import com.melmeza.function.favorite.dao.FavoritesTagRelationDao;
import com.melmeza.function.favorite.manager.FavoritesManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 收藏详情
 *
 */
public class FavoritesDetailActivity extends BaseActivity
{
    private ImageView			detail_icon;
    private TextView			detail_name;
    private TextView			fav_context_detail;
    private ImageView			fav_context_image_detail;
    private TextView			time;
    private Bean				favbean;
    private Bean				content			= null;
    /**
     * Stays empty unless CONTENT parses in initData, because it is assigned inside the same try;
     * the tag lookups in editTag and onResume use it.
     */
    private String				CLIENT_ID		= "";
    /**
     * Used by onResume; editTag builds its own relation DAO instead.
     */
    private FavoritesTagRelationDao	tagRelationDao	= new FavoritesTagRelationDao();
    private FavoritesTagDao		tagDao			= new FavoritesTagDao();
    private LinearLayout		tag_find_detail;
    private TextView			tag_text;

    /* 编辑的请求码 */
    private static final int	REQUEST_EDIT_TEXT	= 100;
    private RelativeLayout		text_layout_detail;
    private RelativeLayout		photo_fav_detail;
    /**
     * Last text returned by the editor; null until the first edit result, and passed back so a
     * second edit opens on the edited text rather than the stored one.
     */
    private String				textEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.melmeza.echat.R.layout.activity_favorites_detil);
        setBarTitle(getString(com.melmeza.base.R.string.mail_detail_btn));
        // The button starts with no click handler; initData sets it again with the menu listener
        // that fits the favorite's type.
        setBarRightDrawable(getResources().getDrawable(com.melmeza.echat.R.drawable.barbuttonicon_mo), null);
        // initData writes into the views, so initView must run first.
        initView();
        initData();
        initEvent();
    }

    private void initView()
    {
        detail_icon = (ImageView) findViewById(com.melmeza.echat.R.id.detail_icon);
        detail_name = (TextView) findViewById(com.melmeza.echat.R.id.detail_name);
        fav_context_detail = (TextView) findViewById(com.melmeza.echat.R.id.fav_context_detail);
        photo_fav_detail = (RelativeLayout) findViewById(com.melmeza.echat.R.id.photo_fav_detail);
        fav_context_image_detail = (ImageView) findViewById(com.melmeza.echat.R.id.fav_context_image_detail);
        text_layout_detail = (RelativeLayout) findViewById(com.melmeza.echat.R.id.text_layout_detail);
        time = (TextView) findViewById(com.melmeza.R.id.time);
        tag_text = (TextView) findViewById(com.melmeza.echat.R.id.tag_text);
        tag_find_detail = (LinearLayout) findViewById(com.melmeza.echat.R.id.tag_find_detail);
    }

    private void initData()
    {
        // Unchecked cast: the extra is assumed to be a HashMap, and anything else fails here.
        Object strfavbean = getIntent().getSerializableExtra("favbean");
        favbean = new Bean((HashMap<String, Object>) strfavbean);

        String uri;

        // The value is parsed as a long, so a non-numeric string would throw
        // NumberFormatException.
        if (favbean.isNotEmpty("LAST_MODIFIED"))
        {
            String modifytime = favbean.getStr("LAST_MODIFIED");
            // This local shadows the field, which is why the next line uses this.time.
            String time = DateUtils.longToStr(Long.parseLong(modifytime), "yyyy-MM-dd");
            this.time.setText(time);
        }

        // If CONTENT fails to parse, content becomes an empty Bean and CLIENT_ID keeps its empty
        // default.
        try
        {
            content = JsonUtils.toBean(favbean.getStr("CONTENT"));
            CLIENT_ID = favbean.getStr("CLIENT_ID");
        }
        catch (Exception e)
        {
            content = new Bean();
        }

        // The author's prefix picks the lookup path: "g__" goes through the group lookup, and
        // anything else is treated as a user for the avatar.
        String author = content.getStr("author");
        // 头像
        if (author.startsWith("g__"))
        {
            // A known group supplies its own image for the icon URL; otherwise the URL is built
            // from the raw author string.
            if (EMGroupManager.getGroup(IDUtils.getId(author)) != null)
            {
                uri = ImagebaseUtils.getGroupIconUrl(
                        EMGroupManager.getGroup(IDUtils.getId(author)).getGroupImg());
            }
            else
            {
                uri = ImagebaseUtils.getGroupIconUrl(author);
            }

            ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
            ImageLoaderService.getInstance().displayImage(uri, detail_icon, ImagebaseUtils.getGroupImageOptions(), param);
        }
        else
        {
            uri = ImagebaseUtils.getUserIconUrl(author);
            ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
            // The user image options also receive the author name, the target view and a count
            // from BuildConfig.
            ImageLoaderService.getInstance().displayImage(uri, detail_icon,
                    ImagebaseUtils.getUserImageOptions(content.getStr("authorName"), detail_icon, BuildConfig.userImageOptionsShowtextNum), param);
        }

        String authorName = content.getStr("authorName");

        // 名字
        if (author.startsWith("g__"))
        {
            // Name resolution follows this order: a known group's name, else authorName for "g__"
            // and "a__" authors, else a name looked up by FavoritesManager from the author string.
            if (EMGroupManager.getGroup(IDUtils.getId(author)) != null)
            {
                EMGroup group = EMGroupManager.getGroup(IDUtils.getId(author));
                detail_name.setText(group.getName());
            }
            else
            {
                detail_name.setText(authorName);
            }
        }
        else if (author.startsWith("a__"))
        {
            detail_name.setText(authorName);
        }
        else
        {
            detail_name.setText(FavoritesManager.getConUserName(author));
        }

        // 消息内容
        if (favbean.getStr("TYPE").equals("img"))
        {
            // Only TYPE "img" takes the image layout and the shorter photo menu; every other type
            // is shown as text with the full menu.
            setBarRightDrawable(getResources().getDrawable(com.melmeza.echat.R.drawable.barbuttonicon_mo), listener_photo);
            text_layout_detail.setVisibility(View.GONE);
            photo_fav_detail.setVisibility(View.VISIBLE);
            // A URI starting with "file" is used as it is; any other value is turned into a URL by
            // getImageUrl.
            String uriImg = content.getStr("img");
            if (!uriImg.startsWith("file"))
                uriImg = ImagebaseUtils.getImageUrl(uriImg);
            // The inner listener needs an effectively final copy, because uriImg may be reassigned
            // above.
            String finalUriImg = uriImg;
            // loadImage does not bind a view, so the listener sets the drawable itself in each
            // outcome.
            ImageLoaderService.getInstance().loadImage(uriImg, new ImageLoadingListener()
            {

                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // On failure the default image is shown, and no tap-to-enlarge handler is
                    // attached, because loadBigPic runs only on success.
                    Drawable avatar = FavoritesDetailActivity.this.getResources()
                            .getDrawable(com.melmeza.echat.R.drawable.default_image);
                    fav_context_image_detail.setImageDrawable(avatar);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    BitmapDrawable drawable = new BitmapDrawable(
                            FavoritesDetailActivity.this.getResources(), loadedImage);
                    fav_context_image_detail.setImageDrawable(drawable);
                    // The photo area becomes clickable only after the thumbnail has loaded.
                    loadBigPic(finalUriImg);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                }
            }, ImageLoaderParam.getFavoritesImageParam());

        }
        else
        {
            // Text favorites get the menu that includes EDIT_CONTENT.
            setBarRightDrawable(getResources().getDrawable(com.melmeza.echat.R.drawable.barbuttonicon_mo), listener);
            text_layout_detail.setVisibility(View.VISIBLE);
            photo_fav_detail.setVisibility(View.GONE);
            String text = content.getStr("text");
            fav_context_detail.setText(SmileUtils.getSmiledText(this, text));
        }
    }

    /**
     * Attaches a click handler to the photo area that opens ImageViewActivity with one-element
     * arrays: the URI as loaded under SMALL_FILE_URL and its getFavBigUrl form under FILE_URL,
     * plus the favorites type and the favorite's id.
     */
    private void loadBigPic(final String finalUriImg)
    {
        photo_fav_detail.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent imgViewIntent = new Intent(FavoritesDetailActivity.this,
                        ImageViewActivity.class);
                String[] imgs = { finalUriImg };
                String[] imag3 = {
                        ImagebaseUtils.getFavBigUrl(finalUriImg) };
                imgViewIntent.putExtra("SMALL_FILE_URL", imgs);
                imgViewIntent.putExtra("FILE_URL", imag3);
                imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.FAVORITES);
                imgViewIntent.putExtra("SERV_ID", "FAVORIT");
                // Reads CLIENT_ID straight from favbean, so it is set even when the CLIENT_ID
                // field stayed empty.
                imgViewIntent.putExtra("DATA_ID", favbean.getStr("CLIENT_ID"));
                startActivity(imgViewIntent);
                overridePendingTransition(com.melmeza.echat.R.anim.fade_in, com.melmeza.echat.R.anim.fade_out);
            }
        });
    }

    private void initEvent()
    {
        // The tag row opens the same tag editor as the menu's EDIT_TAG item.
        tag_find_detail.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                editTag();
            }
        });
    }

    /**
     * Collects this favorite's current tag names by mapping each relation's FAVORITES_TAG_ID to
     * the tag's NAME. It starts the editor with a one-element ID list and those names under
     * "list". The editor is not started for a result; onResume refreshes the tag line when the
     * screen returns.
     */
    private void editTag()
    {
        FavoritesTagRelationDao relationDao = new FavoritesTagRelationDao();
        // Uses the CLIENT_ID field, which may be empty, while the ID extra below reads favbean
        // directly.
        List<Bean> guanxiList = relationDao.findRelationByFavoriteId(CLIENT_ID);

        Intent intent = new Intent(this, EditFavoritesTagActivity.class);
        ArrayList<String> idList = new ArrayList<String>();
        idList.add(favbean.getStr("CLIENT_ID"));
        intent.putStringArrayListExtra("ID", idList);
        ArrayList<String> list = new ArrayList<String>();
        for (Bean bean : guanxiList)
        {
            String favTagId = bean.getStr("FAVORITES_TAG_ID");
            Bean tag = tagDao.find(favTagId);
            // Relations whose tag record no longer exists are skipped.
            if (tag != null)
                list.add(tag.getStr("NAME"));
        }
        intent.putStringArrayListExtra("list", list);
        startActivity(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after onCreate and again on every return to this screen, for example from the tag
        // editor.
        List<Bean> guanxiList = tagRelationDao.findRelationByFavoriteId(CLIENT_ID);
        String strs = "";
        for (Bean x : guanxiList)
        {
            try
            {
                // If find returns null, the NullPointerException is caught and that tag is
                // skipped, which matches the null check in editTag.
                strs += tagDao.find(x.getStr("FAVORITES_TAG_ID")).getStr("NAME") + ",";
            }
            catch (Exception e)
            {
            }
        }
        // Drops the trailing comma, so "work,home," becomes "work,home".
        if (StringUtils.isNotEmpty(strs))
        {
            strs = strs.substring(0, strs.length() - 1);
            tag_text.setText(strs);
            tag_text.setTextColor(getResources().getColor(com.melmeza.echat.R.color.green));
        }
        else
        {
            // With no tags, an add-tag prompt is shown in the normal color instead of green.
            tag_text.setText(getResources().getString(R.string.addtag));
            tag_text.setTextColor(getResources().getColor(com.melmeza.echat.R.color.normal_color));
        }
    }

    // 头部的右边菜单
    OnClickListener listener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The menu is rebuilt on each click; the dialog's item click reads the CommonMenuItem
            // from the clicked view's tag and dispatches on its code.
            List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
            list.add(CommonMenuItem.create(
                    "SEND_TOFRIENDS",
                    getResources().getString(R.string.SEND_TOFRIENDS)));
            list.add(CommonMenuItem.create(
                    "EDIT_CONTENT",
                    getResources().getString(R.string.EDIT_CONTENT)));
            list.add(CommonMenuItem.create("EDIT_TAG",
                    getResources().getString(R.string.EDIT_TAG)));
            list.add(CommonMenuItem.create("DETELE",
                    getResources().getString(R.string.DETELE)));

            final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(
                    FavoritesDetailActivity.this, list);
            commonMenuDialog.itemClick(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The dialog is closed before the chosen action starts.
                    commonMenuDialog.dismiss();
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    // The codes compared here must match the create calls above exactly, or the
                    // tap does nothing.
                    if (menuItem.getCode()
                            .equals("SEND_TOFRIENDS"))
                    {
                        sendToOthers();
                    }
                    else if ("EDIT_CONTENT".equals(menuItem.getCode()))
                    {
                        edit();
                    }
                    else if ("EDIT_TAG".equals(menuItem.getCode()))
                    {
                        editTag();
                    }
                    else if ("DETELE".equals(menuItem.getCode()))
                    {
                        delFavorite();
                    }
                }
            });
        }
    };
    // 头部的右边菜单(图片类型)
    OnClickListener listener_photo = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // EDIT_CONTENT is left out here, so edit() can only be reached for non-image
            // favorites.
            List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
            list.add(CommonMenuItem.create(
                    "SEND_TOFRIENDS",
                    getResources().getString(R.string.SEND_TOFRIENDS)));
            list.add(CommonMenuItem.create("EDIT_TAG",
                    getResources().getString(R.string.EDIT_TAG)));
            list.add(CommonMenuItem.create("DETELE",
                    getResources().getString(R.string.DETELE)));
            final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(
                    FavoritesDetailActivity.this, list);
            commonMenuDialog.itemClick(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    commonMenuDialog.dismiss();
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    if (menuItem.getCode()
                            .equals("SEND_TOFRIENDS"))
                    {
                        sendToOthers();
                    }
                    else if ("EDIT_TAG".equals(menuItem.getCode()))
                    {
                        editTag();
                    }
                    else if ("DETELE".equals(menuItem.getCode()))
                    {
                        delFavorite();
                    }
                }
            });
        }
    };

    // 编辑
    private void edit()
    {
        // The first time, textEdit is null, so the editor falls back to the text inside CONTENT.
        Intent intent = new Intent(this, FavoritesEditActivity.class);
        intent.putExtra("favbean", favbean);
        intent.putExtra("text", textEdit);
        // The content edit result comes back under REQUEST_EDIT_TEXT and is handled in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_EDIT_TEXT);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity; only what == 1 is acted on.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // The isFinishing check keeps a repeated message from finishing the activity twice.
            if (msg.what == 1)
                if (!isFinishing())
                {
                    // RESULT_OK tells the opener that the favorite was removed.
                    setResult(RESULT_OK);
                    finish();
                }
        }
    };

    // 删除一个收藏
    private void delFavorite()
    {
        // Passes mHandler so that a message with what 1 closes this screen.
        FavoritesManager.delThisFavorite(favbean.getStr("CLIENT_ID"), mHandler);
    }

    // 给好友发送
    private void sendToOthers()
    {
        // ForwardActivity is started without any extras about this favorite.
        Intent intent = new Intent(this,ForwardActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent, such as a cancel, is ignored; resultCode itself is never
        // checked.
        if (data == null)
        {
            return;
        }

        switch (requestCode)
        {
        case REQUEST_EDIT_TEXT:
            /*
             * 编辑的返回结果
             */
            Bean bean = favbean.getBean("CONTENT");
            // The editor returns the saved text under "fav"; it is written into the in-memory
            // CONTENT and kept for the next edit.
            textEdit = data.getStringExtra("fav");
            bean.set("text", textEdit);
            favbean.set("CONTENT", bean);
            // Set as plain text, without the SmileUtils pass that initData uses.
            fav_context_detail.setText(textEdit);
            break;

        default:
            break;
        }
    }

}
