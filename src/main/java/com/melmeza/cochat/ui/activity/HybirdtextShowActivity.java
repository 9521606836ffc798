/*
 * Shows a received titled post. It looks up the message by the id passed in INTENT_MESSAGE_ID and
 * fills in the title, a line with the time and sender, and the body text. It then adds one image
 * view per image id. Each image is sized to the screen width once it loads, and tapping it opens
 * the full-screen viewer at that image's position.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.HybirdTextMsgBody;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;

import java.util.Date;

public class HybirdtextShowActivity extends BaseActivity {
    public static final String INTENT_MESSAGE_ID = "INTENT_MESSAGE_ID";

    private TextView title;
    private TextView time_name;

    private TextView title_top;
    private TextView content;

    private LinearLayout img_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybirdtext_show);
        initView();
        doUI();
    }

    private void doUI() {

        final String messageId = getIntent().getStringExtra(INTENT_MESSAGE_ID);

        // The message is expected to be stored locally, and its body is cast to HybirdTextMsgBody
        // without a check.
        final EMMessage message = EMMessageManager.getInstance().getMessage(messageId);
        HybirdTextMsgBody body = (HybirdTextMsgBody) message.getBody();
        title.setText(body.getTitle());
        title_top.setText(body.getTitle());
        // The header line is the formatted timestamp, a space, and then the sender's display name.
        time_name.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())) + " " + message.getFromName());
        content.setText(body.getContent());

        String[] imgIDs = body.getImgIDs();
        // Without image ids, only the text is shown.
        if (imgIDs == null) {
            return;
        }
        // 加载图片
        final String[] imgs = new String[imgIDs.length];
        // fromUsers repeats the sender once per image. Both arrays are passed whole to the viewer
        // so it can page through every image of the post.
        final String[] fromUsers = new String[imgIDs.length];
        for (int i = 0; i < imgIDs.length; i++) {
            imgs[i] = ImagebaseUtils.getImageUrl(imgIDs[i]);
            fromUsers[i] = message.getFrom();
        }
        for (int i = 0; i < imgs.length; i++) {
            String uri = imgs[i];
            final ImageView img = (ImageView) View.inflate(this, R.layout.hybirdtext_show_img, null);
            // Captured for the click listener so the viewer opens on the tapped image.
            final int index = i;
            // A full-width spacer 20 px high goes before each image.
            View v = new View(this);
            v.setLayoutParams(new ViewGroup.LayoutParams(-1, 20));
            img_container.addView(v);
            img_container.addView(img);
            ImageLoaderService.getInstance().displayImage(uri, img, ImagebaseUtils.getRoundedOptions(10),
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Width is the screen width minus 32dp, and height keeps the bitmap's
                            // aspect ratio. For example, on a 1080 px screen where 32dp is 96 px,
                            // the width is 984, and an 800x600 bitmap gets a height of 0.75 * 984
                            // = 738.
                            ViewGroup.LayoutParams lpm = view.getLayoutParams();
                            DisplayMetrics dm = ImagebaseUtils.getScreenMetrics(HybirdtextShowActivity.this);
                            lpm.width = dm.widthPixels - MomentsUtils.dip2px(HybirdtextShowActivity.this, 32);
                            lpm.height = (int) (loadedImage.getHeight() / (float) loadedImage.getWidth() * lpm.width);
                            view.setLayoutParams(lpm);
                        }
                    }, ImageLoaderParam.getChatImageParam(message.getConversationChatter()));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent imgViewIntent = new Intent(HybirdtextShowActivity.this, ImageViewActivity.class);
                    imgViewIntent.putExtra("FILE_URL", imgs);
                    imgViewIntent.putExtra("INDEX", index);
                    imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY", ImageViewActivity.IMAGE_PARAM_TYPE.CHAT);
                    imgViewIntent.putExtra("IMAGE_FROM_USER", fromUsers);
                    startActivity(imgViewIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }

    }

    private void initView() {
        title = (TextView) findViewById(com.melmeza.R.id.title);
        time_name = (TextView) findViewById(R.id.time_name);
        content = (TextView) findViewById(com.melmeza.base.R.id.content);
        img_container = (LinearLayout) findViewById(R.id.img_container);
        title_top = (TextView) findViewById(R.id.title_top);

    }
}
