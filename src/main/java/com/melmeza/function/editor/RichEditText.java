/*
 * An EditText whose text holds placeholder strings, built by RichPlaceHolder from a type and an
 * index, each covered by an ImageSpan so the placeholder shows as a scaled bitmap. Images are
 * either inserted at the cursor wrapped in newlines or appended to the end of the text. Later
 * calls find a placeholder again by substring match over each span's text to swap its bitmap,
 * attach a ClickableSpan or delete it. setRichText loads text containing image markup and fills
 * each image asynchronously through ImageLoader, first with a default picture and then with the
 * loaded one.
 */
package com.melmeza.function.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.base.log.EMLog;
import com.melmeza.function.R;
import com.melmeza.function.editor.util.RecordHelper;
import com.melmeza.function.note.util.BitmapUtils;
import com.melmeza.function.note.util.RichPlaceHolder;
import com.melmeza.function.note.util.RichPlaceHolder.RichTextType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichEditText extends AppCompatEditText {
    private static final String TAG = "RichEditText";

    /**
     * Context passed to every constructor; used for system services, resources and building
     * ImageSpans.
     */
    private Context mContext;
    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    public RichEditText(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The add variants insert at the cursor; the append variants add at the end of the text.
     */
    protected void addNomalImage(Bitmap bitmap, String picIndex, ClickableSpan clickableSpan) {
        addImage(bitmap, picIndex, RichTextType.img, clickableSpan);
    }

    protected void appendNomalImage(Bitmap bitmap, String picIndex, ClickableSpan clickableSpan) {
        appendImage(bitmap, picIndex, RichTextType.img, clickableSpan);
    }

    protected void addMapImage(Bitmap bitmap, String picIndex, ClickableSpan clickableSpan) {
        addImage(bitmap, picIndex, RichTextType.mapimg, clickableSpan);
    }

    protected void appendMapImage(Bitmap bitmap, String picIndex, ClickableSpan clickableSpan) {
        appendImage(bitmap, picIndex, RichTextType.mapimg, clickableSpan);
    }

    /**
     * Inserts the recording bitmap with no click handler; replaceRecording2edImage later swaps in
     * the recorded bitmap and attaches a click.
     */
    protected void addRecordingImage(String voiceIndex) {// 添加录制图片占位符
        Bitmap bitmap = RecordHelper.getRecordingImage(mContext);
        addImage(bitmap, voiceIndex, RichTextType.voice, null);
    }

    protected void appendRecordedImage(String voiceIndex, String time, ClickableSpan click_span_voice) {// 添加录制图片占位符
        Bitmap bitmap = RecordHelper.getRecordedImage(mContext, time);
        // A null click span is passed so that click_span_voice is attached on the next line only
        // to the placeholder matching voiceIndex, since the one-argument setClickableSpan covers
        // every image.
        appendImage(bitmap, voiceIndex, RichTextType.voice, null);
        setClickableSpan(voiceIndex, click_span_voice);
    }

    protected void replaceRecording2edImage(String voiceIndex, String time, ClickableSpan click_span_voice) {// 替换录制图片占位符
        Bitmap bitmap = RecordHelper.getRecordedImage(mContext, time);
        replaceImage(bitmap, voiceIndex, click_span_voice);
    }

    /**
     * Keeps the placeholder text and its range, removing the old ImageSpan and setting a new one
     * over the same start and end, so no text offsets shift. Matching is by substring, so every
     * placeholder whose text contains index is replaced; index "1" also matches a placeholder
     * containing "12".
     */
    protected void replaceImage(Bitmap bitmap, String index, ClickableSpan clickableSpan) {
        Spanned s = getText();
        ImageSpan bs[] = s.getSpans(0, s.length(), ImageSpan.class);
        for (ImageSpan imageSpan : bs) {
            int start = s.getSpanStart(imageSpan);
            int end = s.getSpanEnd(imageSpan);
            String image_src = s.subSequence(start, end).toString();
            EMLog.i(TAG, "replaceRecording2edImage , image_src = " + image_src + " , start = " + start + " , end = " + end);
            if (!TextUtils.isEmpty(image_src) && image_src.contains(index)) {
                ((Spannable) s).removeSpan(imageSpan);
                String voicepathTag = image_src;
                EMLog.i(TAG, "replaceRecording2edImage , voicepathTag = " + voicepathTag);
                ImageSpan span = getImageSpan(bitmap);

                ((Spannable) s).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                EMLog.i(TAG, "length = " + s.getSpans(start, end, ClickableSpan.class).length);
            }
        }
        // The click span is attached after the loop, again to each placeholder containing index.
        if (clickableSpan != null) {
            setClickableSpan(
                    index,
                    clickableSpan);
        }
    }

    protected void deleteRecordingImage(String voiceIndex) {// 删除录制图片占位
        Spanned s = getText();
        ImageSpan bs[] = s.getSpans(0, s.length(), ImageSpan.class);
        for (ImageSpan imageSpan : bs) {
            int start = s.getSpanStart(imageSpan);
            int end = s.getSpanEnd(imageSpan);
            String image_src = s.subSequence(start, end).toString();
            EMLog.i(TAG, "replaceRecording2edImage , image_src = " + image_src + " , start = " + start + " , end = " + end);
            if (!TextUtils.isEmpty(image_src) && image_src.contains(voiceIndex)) {
                // Expects one character on each side of the placeholder, the newlines addImage
                // inserts, and deletes them together with it.
                getText().delete(start - 1, end + 1);
            }
        }
    }

    /**
     * Builds the placeholder string from the type and index, then inserts it at the cursor.
     */
    private void addImage(Bitmap bitmap, String picIndex, RichTextType tag, ClickableSpan clickableSpan) {
        EMLog.i("picIndex", picIndex);
        String pathTag = RichPlaceHolder.getplaceStr(tag, picIndex);
        addImage(bitmap, pathTag, clickableSpan);
    }

    private void addImage(Bitmap bitmap, String pathTag, ClickableSpan clickableSpan) {
        SpannableString spanString = new SpannableString(pathTag);
        ImageSpan imgSpan = getImageSpan(bitmap);
        spanString.setSpan(imgSpan, 0, pathTag.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getSelectionStart() == -1) {// 如果焦点不在文本框上就直接返回，不添加图片
            return;
        }
        // Inserting at the cursor moves it past the inserted text, so the three inserts give
        // newline, image, newline in order, with the cursor ending after the last newline.
        getText().insert(getSelectionStart(), "\n");
        int start = getSelectionStart();
        getText().insert(start, spanString);
        if (clickableSpan != null) {
            // The one-argument setClickableSpan covers every ImageSpan in the text, not only the
            // one just inserted.
            setClickableSpan(clickableSpan);
        }
        getText().insert(getSelectionStart(), "\n");
    }

    /**
     * Appends a placeholder showing the default_link drawable, with no click handler.
     */
    protected void appendDefaltImage(String picIndex) {
        Bitmap bitmap = getDefaultBitmap();
        appendNomalImage(bitmap, picIndex, null);
    }

    protected void appendDefaltMapImage(String picIndex) {
        Bitmap bitmap = getDefaultBitmap();
        appendMapImage(bitmap, picIndex, null);
    }

    /**
     * 获取默认bitmap
     */
    private Bitmap getDefaultBitmap() {
        // The cast requires default_link to be a bitmap drawable; any other drawable type throws
        // ClassCastException here.
        Drawable drawable = getResources().getDrawable(R.drawable.default_link);
        BitmapDrawable bd = (BitmapDrawable) drawable;
        return bd.getBitmap();
    }

    private void appendImage(Bitmap bitmap, String picIndex, RichTextType tag, ClickableSpan clickableSpan) {
        EMLog.i("picIndex", picIndex);
        String pathTag = RichPlaceHolder.getplaceStr(tag, picIndex);
        appendImage(bitmap, pathTag, clickableSpan);
    }

    /**
     * Appends with no newline wrapping, unlike the cursor insert, and works whether or not the
     * field has a cursor.
     */
    private void appendImage(Bitmap bitmap, String pathTag, ClickableSpan clickableSpan) {
        SpannableString spanString = new SpannableString(pathTag);
        ImageSpan imgSpan = getImageSpan(bitmap);
        spanString.setSpan(imgSpan, 0, pathTag.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getText().append(spanString);
        if (clickableSpan != null) {
            setClickableSpan(clickableSpan);
        }
    }

    /**
     * Last target width computed by getImageSpan, overwritten on every call; the range-replacing
     * image methods use their own local width.
     */
    private int zoomWidth;

    /**
     * Scales the bitmap to the screen width minus editor_margin on both sides, keeping the aspect
     * ratio: with a 1080 px display, a margin of 20 and a 520x300 bitmap, zoomWidth is 1040 and
     * zoomHeight is 1040 / 520 * 300 = 600.
     */
    private ImageSpan getImageSpan(Bitmap bitmap) {// 获取占位符
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        float editor_margin = mContext.getResources().getDimension(R.dimen.editor_margin);
        zoomWidth = (int) (wm.getDefaultDisplay().getWidth() - editor_margin * 2);
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        int zoomHeight = (int) ((float) zoomWidth / bmWidth * bmHeight);
        Bitmap newBitmap = BitmapUtils.zoomImage(bitmap, zoomWidth, zoomHeight);
        return new ImageSpan(mContext, newBitmap, ImageSpan.ALIGN_BASELINE);
    }

    /**
     * Unlike the one-argument overload, this attaches the click span only to placeholders whose
     * text contains voiceIndex. LinkMovementMethod is what lets ClickableSpans in an EditText
     * receive taps.
     */
    private void setClickableSpan(String voiceIndex, ClickableSpan click_span_voice) {
        Spanned s = getText();
        setMovementMethod(LinkMovementMethod.getInstance());
        ImageSpan bs[] = s.getSpans(0, s.length(), ImageSpan.class);
        for (ImageSpan imageSpan : bs) {
            int start = s.getSpanStart(imageSpan);
            int end = s.getSpanEnd(imageSpan);
            String image_src = s.subSequence(start, end).toString();
            EMLog.i(TAG, "replaceRecordingImage , image_src = " + image_src + " , start = " + start + " , end = " + end);
            if (!TextUtils.isEmpty(image_src) && image_src.contains(voiceIndex)) {
                String voicepathTag = image_src;
                EMLog.i(TAG, "replaceRecordingImage , voicepathTag = " + voicepathTag);
                ((Spannable) s).setSpan(click_span_voice, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                EMLog.i(TAG, "length = " + s.getSpans(start, end, ClickableSpan.class).length);
            }
        }
    }

    private void setClickableSpan(ClickableSpan clickableSpan) {
        Spanned s = getText();
        setMovementMethod(LinkMovementMethod.getInstance());
        ImageSpan bs[] = s.getSpans(0, s.length(), ImageSpan.class);
        for (ImageSpan imageSpan : bs) {
            // getSource() is used only in the log line below.
            String image_src = imageSpan.getSource();
            int start = s.getSpanStart(imageSpan);
            int end = s.getSpanEnd(imageSpan);
            EMLog.i(TAG, "setClickableSpan , image_src = " + image_src + " , start = " + start + " , end = " + end);
            ((Spannable) s).setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            EMLog.i(TAG, "length = " + s.getSpans(start, end, ClickableSpan.class).length);
        }
    }

    /**
     * Replaces the range start..end, the raw markup from setRichText, with an image placeholder
     * sized to the view width minus horizontal padding, or the screen width minus padding when
     * getWidth() is still 0 before layout.
     */
    private void addImage(Bitmap bitmap, String picIndex, int start, int end) {
        EMLog.i("imgpath", picIndex);
        String pathTag = RichPlaceHolder.getplaceStr(RichTextType.img, picIndex);
        SpannableString spanString = new SpannableString(pathTag);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        int zoomWidth = getWidth() - (paddingLeft + paddingRight);
        if (zoomWidth <= 0) {
            zoomWidth = getResources().getDisplayMetrics().widthPixels - (paddingLeft + paddingRight);
        }
        int zoomHeight = (int) ((float) zoomWidth / bmWidth * bmHeight);
        Bitmap newBitmap = BitmapUtils.zoomImage(bitmap, zoomWidth, zoomHeight);
        // Uses ImageSpan's default bottom alignment, unlike getImageSpan's baseline alignment.
        ImageSpan imgSpan = new ImageSpan(mContext, newBitmap);
        spanString.setSpan(imgSpan, 0, pathTag.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable editable = getText();
        // Offsets after start shift by the difference between the placeholder length and end -
        // start.
        editable.delete(start, end);
        editable.insert(start, spanString);
    }

    // 添加默认的图片
    private void addDefaultImage(String picIndex, int start, int end) {
        // Same replacement as the range-based addImage but with the decoded default_img;
        // onLoadingStarted uses it to show a default picture until the loaded bitmap arrives.
        EMLog.i("imgpath", picIndex);
        String pathTag = RichPlaceHolder.getplaceStr(RichTextType.img, picIndex);
        SpannableString spanString = new SpannableString(pathTag);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.default_img);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        int zoomWidth = getWidth() - (paddingLeft + paddingRight);
        if (zoomWidth <= 0) {
            zoomWidth = getResources().getDisplayMetrics().widthPixels - (paddingLeft + paddingRight);
        }
        int zoomHeight = (int) ((float) zoomWidth / bmWidth * bmHeight);
        Bitmap newBitmap = BitmapUtils.zoomImage(bitmap, zoomWidth, zoomHeight);
        ImageSpan imgSpan = new ImageSpan(mContext, newBitmap);
        spanString.setSpan(imgSpan, 0, pathTag.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getText().delete(start, end);
        getText().insert(start, spanString);
    }

    /**
     * Clears the field and appends the text unchanged, then starts one asynchronous load per image
     * markup match; onLoadingStarted replaces the markup with the default picture and
     * onLoadingComplete replaces that range again with the loaded bitmap, while failure or
     * cancellation leaves the range as it is.
     */
    protected void setRichText(String text) {
        setText("");
        getText().append(text);
        // Group 1 is the path, matched lazily up to optional spaces before "]$". Example: in
        // "a$[img:/x.png]$b" group 1 is "/x.png", with start 1 and end 15.
        final String regex = "\\$\\[img:([/\\w\\W/\\/.]*?)\\s*\\]\\$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            final String localFilePath = matcher.group(1);
            String matchString = matcher.group();
            // indexOf finds the first occurrence in the original text, so identical markup
            // appearing twice resolves both matches to the first range.
            final int matchStringStartIndex = text.indexOf(matchString);
            final int matchStringEndIndex = matchStringStartIndex + matchString.length();// 字符串截取长度左闭右开
            // The captured path is passed to ImageLoader as its URI, and onLoadingComplete passes
            // the uri it receives back as picIndex.
            ImageLoader.getInstance().loadImage(localFilePath, getDisplayImageOptions(),
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String uri, View view) {
                            addDefaultImage(localFilePath, matchStringStartIndex, matchStringEndIndex);
                        }

                        @Override
                        public void onLoadingFailed(String uri, View view,
                                                    FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String uri, View view,
                                                      Bitmap bitmap) {
                            addImage(bitmap, uri, matchStringStartIndex, matchStringEndIndex);
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {

                        }
                    });
        }
    }

    /**
     * Shows default_img while loading, for an empty URI and on failure, caches on disk and in
     * memory, decodes as RGB_565 and applies EXIF orientation.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img)// 加载图片时显示的图片
                .showImageForEmptyUri(R.drawable.default_img)// 地址为空时的图片
                .showImageOnFail(R.drawable.default_img)// 加载失败时的图片
                .cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .build();
        return options;
    }

    /**
     * Returns the placeholder strings inside the plain text, because toString() drops all spans.
     */
    public String getRichText() {
        return getText().toString();
    }
}
