// Stand-in for GSYRickText's text utilities (com.shuyu.textutillib.TextCommonUtils): only getEmojiText and getUrlSmileText, as the app calls them.
package com.shuyu.textutillib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.shuyu.textutillib.listener.SpanAtUserCallBack;
import com.shuyu.textutillib.listener.SpanUrlCallBack;
import com.shuyu.textutillib.model.UserModel;

import java.util.List;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns plain text into a Spannable where each emoticon token of SmileUtils' table is drawn as
 * its image, SmileUtils' app size square.
 */
public class TextCommonUtils {

    public static Spannable getEmojiText(Context context, String text) {
        Spannable spannable = new SpannableString(text);
        int size = SmileUtils.getAppSize();
        for (Map.Entry<Pattern, Integer> entry : SmileUtils.getPattern().entrySet()) {
            Matcher matcher = entry.getKey().matcher(text);
            while (matcher.find()) {
                Drawable d = context.getResources().getDrawable(entry.getValue());
                d.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(d), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private static final Pattern PHONE = Pattern.compile("(?<!\\d)(1\\d{10}|0\\d{2,3}-?\\d{7,8})(?!\\d)");

    /**
     * Emoticons as images, then web addresses and phone numbers (when needNum) as clickable spans in the given
     * colour, reported to spanUrlCallBack. The app passes no users to mention (listUser is null).
     */
    public static Spannable getUrlSmileText(Context context, String text, List<UserModel> listUser, TextView textView,
            final int color, boolean needNum, final SpanAtUserCallBack spanAtUserCallBack,
            final SpanUrlCallBack spanUrlCallBack) {
        // listUser, textView and spanAtUserCallBack are never read in this stub, so no @mention
        // spans are made; the library links the names of listUser's users and reports taps on them
        // to spanAtUserCallBack.
        if (text == null) {
            text = "";
        }
        Spannable spannable = getEmojiText(context, text);
        Matcher url = Patterns.WEB_URL.matcher(text);
        while (url.find()) {
            final String link = url.group();
            spannable.setSpan(new ColorSpan(color) {
                @Override
                public void onClick(View widget) {
                    if (spanUrlCallBack != null) {
                        spanUrlCallBack.url(link);
                    }
                }
            }, url.start(), url.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (needNum) {
            Matcher phone = PHONE.matcher(text);
            while (phone.find()) {
                if (spannable.getSpans(phone.start(), phone.end(), ClickableSpan.class).length > 0) {
                    continue;
                }
                final String number = phone.group();
                spannable.setSpan(new ColorSpan(color) {
                    @Override
                    public void onClick(View widget) {
                        if (spanUrlCallBack != null) {
                            spanUrlCallBack.phone(number);
                        }
                    }
                }, phone.start(), phone.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private abstract static class ColorSpan extends ClickableSpan {

        private final int color;

        ColorSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
