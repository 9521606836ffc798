/*
 * Shows the list of users who liked a post as one line: a like icon, then the names joined by
 * commas, each name tappable and passed back through OnClickSpan. setLikeText also reports whether
 * the current session user appears in the list, and it hides the view when the list is empty.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;

import java.util.List;

public class MomentsLikeTextview extends CanChangeSpanBgTextview {
    public interface OnClickSpan {
        void onClick(String userCode,String userName);
    }

    /**
     * Reset at the start of every setLikeText call and set only when the session user's code
     * matches a liker.
     */
    boolean iLIke = false;

    public boolean isILike() {
        return iLIke;
    }

    private OnClickSpan clickListener;

    public MomentsLikeTextview(Context context) {
        super(context);
    }

    public MomentsLikeTextview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MomentsLikeTextview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClickSpanLister(OnClickSpan listener){
        this.clickListener = listener;
    }

    public boolean setLikeText(List<Bean> likeList) {
        iLIke = false;
        // The four characters of this prefix are later covered by the icon span, so the prefix
        // itself is never shown.
        String text = "img:";
        if (!likeList.isEmpty()) {
            for (int i = 0; i < likeList.size(); i++) {
                String likeUname = likeList.get(i).getStr("USER_NAME");
                if (i == likeList.size()-1) {
                    text += likeUname ;
                } else {
                    text += likeUname + ",";
                }
            }
        }

        // Rebuilds the same string step by step to get each name's start and end offsets; it has
        // to match text exactly or the spans would be misplaced.
        String text_copy = "img:";
        if (likeList.size() > 0) {
            SpannableString spannableString = new SpannableString(text);
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.likeicon);
            // The ImageSpan covers offsets 0 to 4, replacing the prefix with the like icon.
            spannableString.setSpan(imageSpan, 0, text_copy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            for (int i = 0; i < likeList.size(); i++) {
                Bean likeBean = likeList.get(i);
                String likeUCode = likeBean.getStr("USER_CODE");
                if (likeUCode.equals(EMSessionManager.getUserCode())) {
                    iLIke = true;
                }
                String likeUname = likeBean.getStr("USER_NAME");
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (clickListener!=null) {
                            clickListener.onClick(likeUCode,likeUname);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.comment_person));
                        ds.setUnderlineText(false);
                        ds.clearShadowLayer();
                    }
                };
                // Example: names A and Bob give "img:A,Bob"; A's span covers 4 to 6 (including the
                // comma) and Bob's covers 6 to 9.
                int start = text_copy.length();

                if (i == likeList.size() - 1) {
                    text_copy += likeUname ;
                } else {
                    text_copy += likeUname + ",";
                }
                int end = text_copy.length();

                spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            setVisibility(View.VISIBLE);
            setText(spannableString);
        } else {
            // Clears the old text before hiding, so a reused row shows no stale names.
            setText("");
            setVisibility(View.GONE);
        }
        return isILike();
    }


}
