/*
 * Builds a two-level emoji panel: an outer pager whose pages are themselves pagers, one of text
 * emoticons (Chat mode only) and one of GIF files read from the storage folder. setType stores the
 * mode and calls initView, which builds the pages once. Each emoticon page's spanned text is built
 * here and stored in its TextView's tag, while the GIF grids are rebuilt by refreshGifPager after
 * a deletion and whenever the GIF page is selected. Emoticon taps append the SmileUtils value to
 * the EditText from setEditText, GIF taps pass the file path to the EmojiClick callback, and a
 * long press on a GIF offers deletion.
 */
package com.melmeza.cochat.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.cochat.adapter.EmojiPagerAdapter;
import com.melmeza.cochat.adapter.ExpressionPagerAdapter;
import com.melmeza.cochat.adapter.GifAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.MyGifActivity;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;
import com.viewpagerindicator.library.PageIndicator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class EmojiView extends LinearLayout {
    private List<String> reslist;
    private EditText mEditTextContent;
    /**
     * The outer pager from the layout, and the inner GIF pager whose adapter refreshGifPager
     * replaces.
     */
    private ViewPager expressionViewpager, gifpager2;
    private PageIndicator indicator;
    /**
     * Emoticon grid pages; a non-empty list tells initView it has already run.
     */
    private List<View> views;
    /**
     * Chat adds the emoticon pager and an open-GIF-screen cell on the first GIF page; Show has
     * GIFs only.
     */
    private EmojiViewType type = EmojiViewType.Chat;

    /**
     * The other constructors delegate here, so the layout is always inflated; the pages are built
     * later, by setType or a direct initView call.
     */
    public EmojiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_emoji, this, true);
    }

    public void setType(EmojiViewType type) {
        this.type = type;
        initView();
    }


    /**
     * Receives the path of a tapped GIF file.
     */
    public interface EmojiClick {
        public void onClick(String path);
    }

    public EmojiView(Context context) {
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setEditText(EditText mEditTextContent) {
        this.mEditTextContent = mEditTextContent;
    }

    public List<String> getExpressionRes() {
        return SmileUtils.getExpressionRes();
    }

    /**
     * Returns the regular files that exist, in reverse array order, dropping directories; array
     * must not be null.
     */
    public static ArrayList getArray(File[] array) {
        ArrayList<File> files = new ArrayList<File>();
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i].exists() && array[i].isFile()) {
                files.add(array[i]);
            }
        }
        return files;
    }

    private EmojiClick click;

    public void setEmojiClick(EmojiClick click) {
        this.click = click;
    }

    /**
     * Builds GIF grid page i from the folder listing, slicing it by the mode as below.
     */
    private View getGifChildView(final int i) {
        View layout = View.inflate(getContext(), R.layout.gif_gridview, null);
        ExpandGridView gv = (ExpandGridView) layout.findViewById(R.id.gridview);
        List<File> list = new ArrayList<File>();
        File file = new File(StorageHelper.getInstance().getGifPath());
        File[] filess2 = file.listFiles();
        List<File> files = getArray(filess2);
        int start = 0;
        int end = 0;
        if (type == EmojiViewType.Show) {
            start= i * 8;
            end=start + 8;
        } else {
            // In Chat mode page 0 holds files 0 to 6, because its first cell opens the GIF screen,
            // and each later page starts one file earlier than i*8. Example: page 1 covers files 7
            // to 14 and page 2 covers 15 to 22. Show mode uses plain slices of eight.
            start= i * 8;
            if (i != 0) {
                start--;
            }
            end=start + 8;
            if (i == 0) {
                if (end >= 8) {
                    end--;
                }
            }
        }

        if (start < files.size()) {
            if (end > files.size()) {
                end = files.size();
            }
            list.addAll(files.subList(start, end));
        }
        final GifAdapter expressionAdapter = new GifAdapter(getContext(), 1, list);
        // The click handlers treat position 0 of a type 1 adapter as the open-GIF cell, so only
        // the first Chat page gets type 1.
        if (type == EmojiViewType.Chat) {
            if (i == 0) {
                expressionAdapter.setType(1);
            } else {
                expressionAdapter.setType(2);
            }
        } else {
            expressionAdapter.setType(2);
        }
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 && expressionAdapter.getType() == 1) {
                    // Request code 213 is used with startActivityForResult; the context must be an
                    // Activity for this cast to succeed.
                    Intent intent = new Intent(getContext(), MyGifActivity.class);
                    ((Activity) getContext()).startActivityForResult(intent, 213);
                    return;
                }
                File file = expressionAdapter.getItem(position);
                if (click != null) {
                    click.onClick(file.getPath());
                }
            }


        });
        // Returning true consumes the press, so no click fires; the open-GIF cell gets no menu.
        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position == 0 && expressionAdapter.getType() == 1) {
                    return true;
                }
                List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
                list.add(CommonMenuItem.create("DETELE", getContext().getResources().getString(com.melmeza.base.R.string.delete)));
                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog((Activity) getContext(), list);
                commonMenuDialog.itemClick(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commonMenuDialog.dismiss();
                        // Deleting the file is followed by a rebuild of all GIF pages, so the cell
                        // indexes match the folder again.
                        if ("DETELE".equals(((CommonMenuItem) v.getTag()).getCode())) {
                            File file = expressionAdapter.getItem(position);
                            if (file.exists()) {
                                file.delete();
                            }
                            refreshGifPager();
                        }
                    }
                });


                return true;
            }
        });
        return layout;
    }

    /**
     * Lays out one emoticon page as a single text: up to 20 names plus the delete name, each
     * followed by two spaces, except that every seventh item is followed by a blank line and the
     * 21st by nothing. Example: items 7 and 14 end rows, and the delete name closes a full page.
     */
    private View getGridChildView(int i) {
        final TextView textView = new CanChangeSpanBgTextview(getContext());
        final List<String> list = new ArrayList<String>();
        int start = i * 20;
        int end = start + 20;
        if (start < reslist.size()) {
            if (end > reslist.size()) {
                end = reslist.size();
            }
            list.addAll(reslist.subList(start, end));
        }
        list.add("delete_emot_iconbtn");
        StringBuilder text = new StringBuilder();
        for (int i1 = 0; i1 < list.size(); i1++) {
            final String emotName = list.get(i1);
            text.append(emotName);
            if ((i1 + 1) % 7 == 0 && list.indexOf(emotName) != 0) {
                if ((i1 + 1) / 7 != 3)
                    text.append("\n\n");
            } else {
                text.append("  ");
            }
        }
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        int identifier2 = getContext().getResources().getIdentifier("delete_emot_iconbtn", "drawable", getContext().getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), identifier2);
        int width = bitmap.getWidth();

        // Stretches the spaces so seven icons span the window: the width left after seven icon
        // widths is split into eight gaps, then divided by the width of two spaces to give a
        // horizontal text scale. Example: window 1080 and icon width 120 leave 240, 240/8 = 30,
        // and with a space pair measuring 40 the scale is 0.75.
        final float scalex = Float.valueOf((DensityUtil.getWindowWidth(EchatAppUtil.getAppContext()) - width * 7) / 8 / textView.getPaint().measureText("  "));
        EChatApp.getHandler().post(new Runnable() {
            @Override
            public void run() {
                textView.setTextScaleX(scalex);
            }
        });
        SpannableString spannableString = new SpannableString(text);
        int index = 0;
        // Each name gets an image span and a clickable span over its own characters. index then
        // skips the name plus two more characters, which matches both the two-space and the
        // two-newline separators.
        for (final String emotName : list) {
            int identifier = getContext().getResources().getIdentifier(emotName, "drawable", getContext().getPackageName());
            ImageSpan imageSpan = new ImageSpan(getContext(), identifier);
            Drawable drawable = imageSpan.getDrawable();
            int size = MomentsUtils.dip2px(getContext(), 5);
            drawable.setBounds(0, 0, size, size);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String filename = emotName;
                    if (mEditTextContent == null) {

                    }
                    try {
                        // Emoticon names are read as SmileUtils fields by reflection and appended
                        // as smiley text; any exception is caught and only logged.
                        if (filename != "delete_emot_iconbtn") {
                            Class<?> clz = Lang.loadClass(SmileUtils.class.getName());
                            Field field = clz.getField(filename);
                            String val = (String) field.get(null);
                            mEditTextContent.append(SmileUtils.getSmiledText(getContext(), val));
                        } else {
                            if (!TextUtils.isEmpty(mEditTextContent.getText())) {
                                // Falls back to the built-in cursor delete when no listener was
                                // set, and keeps it for later taps.
                                if (deleteEmojiListener==null){
                                    deleteEmojiListener=defaltDeleteEmojiListener;
                                }
                                deleteEmojiListener.onDeleteEmoji();
                            }
                        }
                    } catch (Exception e) {
                        EMLog.e("chat", e.getMessage(), e);
                    }

                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.comment_person));// 设置字体颜色
                    ds.setUnderlineText(false);// 设置字体下划线
                    // 去掉字体的阴影效果
                    ds.clearShadowLayer();
                }
            };
            spannableString.setSpan(imageSpan, index, index + emotName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(clickableSpan, index, emotName.length() + index, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = index + emotName.length() + 1;
            index++;
        }
        textView.setTag(spannableString);
        return textView;
    }

    private DeleteEmojiListener deleteEmojiListener;

    public void setDeleteEmojiListener(DeleteEmojiListener deleteEmojiListener) {
        this.deleteEmojiListener = deleteEmojiListener;
    }

    public void initView() {
        long b1 = System.currentTimeMillis();
        long b2 = System.currentTimeMillis();
        Log.i("ChatActivity", "onCreate: findViewById=======" + (b2 - b1));
        // Pages are built only once, so a later setType changes type but keeps the existing pages.
        if (views != null && views.size() > 0) {
            return;
        }
        indicator = (PageIndicator) findViewById(R.id.indicator);
        expressionViewpager = (ViewPager) findViewById(R.id.vPager);
        reslist = getExpressionRes();
        views = new ArrayList<>();
        int page = (reslist.size() - 1) / 20 + 1;
        for (int i = 0; i < page; i++) {
            views.add(getGridChildView(i));
        }
        final List<View> pagers = new ArrayList<>();
        // The inner pagers copy the outer pager's layout params. In Chat mode the emoticon pager
        // comes first, so the GIF pager is at index 1; in Show mode it is at index 0.
        if (type == EmojiViewType.Chat) {
            ViewPager pager = new ViewPager(getContext());
            pager.setLayoutParams(expressionViewpager.getLayoutParams());
            pagers.add(pager);
            pager.setAdapter(new ExpressionPagerAdapter(views));
            pager.setOnPageChangeListener(listener);
        }
        ViewPager pager2 = new ViewPager(getContext());
        pager2.setLayoutParams(expressionViewpager.getLayoutParams());
        pagers.add(pager2);
        // gifpager2 must be assigned before refreshGifPager, which sets its adapter.
        gifpager2 = pager2;
        pager2.setOnPageChangeListener(listener);
        refreshGifPager();

        EmojiPagerAdapter pp = new EmojiPagerAdapter(pagers,type);
        expressionViewpager.setAdapter(pp);
        indicator.setViewPager(expressionViewpager);
        indicator.setCurrentItem(0);

        // On each outer page change, the dot indicator is rebound to the matching inner pager, and
        // the GIF grids are reloaded when the GIF page comes up.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                EMLog.i("onPageSelected", "" + position);
                CircleIndicator indicator2 = (CircleIndicator) findViewById(R.id.ll_emoji_page);
                indicator2.setViewPager((ViewPager) pagers.get(position));
                if (type == EmojiViewType.Show && position == 0) {
                    refreshGifPager();
                } else if (type == EmojiViewType.Chat && position == 1) {
                    refreshGifPager();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                EMLog.i("onPageScrollStateChan", "" + state);
            }
        });

        // pagers always holds at least the GIF pager, so the dots start bound to the first inner
        // pager.
        if (pagers.size() > 0) {
            CircleIndicator indicator2 = (CircleIndicator) findViewById(R.id.ll_emoji_page);
            indicator2.setViewPager((ViewPager) pagers.get(0));
        }
    }

    public enum EmojiViewType {
        Chat, Show
    }

    /**
     * Rebuilds every GIF page from the folder. The page count is (number of files, plus one in
     * Chat)/8 + 1: 7 files in Chat give 8/8+1 = 2 pages, the second of them empty. If an exception
     * occurs, the pages built before it are still installed.
     */
    public void refreshGifPager() {
        List<View> gifviews = new ArrayList<>();
        try {
            File file = new File(StorageHelper.getInstance().getGifPath());
            int length = file.listFiles() == null ? 0 : file.listFiles().length;
            if (type == EmojiViewType.Chat) {
                length++;
            }
            int pages = length / 8 + 1;
            for (int i = 0; i < pages; i++) {
                gifviews.add(getGifChildView(i));
            }
        } catch (Exception e) {

        }
        gifpager2.setAdapter(new ExpressionPagerAdapter(gifviews));

    }


    /**
     * Listener shared by both inner pagers; none of its callbacks acts.
     */
    ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * Deletes before the cursor: one character, unless that character is ']'. In that case it
     * looks back to the last '[' and removes the whole bracketed span if SmileUtils.equalKey
     * accepts it, otherwise just the one character. A cursor at 0 deletes nothing.
     */
    DeleteEmojiListener defaltDeleteEmojiListener = new DeleteEmojiListener() {
        @Override
        public void onDeleteEmoji() {
            int selectionStart = mEditTextContent.getSelectionStart();// 获取光标的位置
            if (selectionStart > 0) {
                String body = mEditTextContent.getText().toString();
                if (body.charAt(selectionStart - 1) != ']') {
                    mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                    return;
                }

                String tempStr = body.substring(0, selectionStart);
                int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                if (i != -1) {
                    CharSequence cs = tempStr.substring(i, selectionStart);
                    if (SmileUtils.equalKey(cs.toString())) {
                        mEditTextContent.getEditableText().delete(i, selectionStart);
                        return;
                    }
                }
                mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);

            }
        }
    };

    /**
     * Lets the host replace the cursor delete used by the delete icon.
     */
    public interface DeleteEmojiListener {

        void onDeleteEmoji();
    }
}
