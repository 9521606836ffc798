/*
 * Shows the expression list as a swipeable set of grid pages inside a fragment and writes a tapped
 * expression's text into an EditText supplied by the caller. Once the activity exists,
 * onActivityCreated finds the container, the pager and the dot row, splits the SmileUtils list
 * into pages of twenty plus a trailing delete cell, and keeps the dot row in step with the
 * selected page. Callers must pass the EditText through setEditText before a cell is tapped.
 * setVisibility, InputWindowUp and the toggle from setViewVISIBLE all use ll_face_container, so
 * they need onActivityCreated to have run first.
 */
package com.melmeza.cochat.widget;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.cochat.adapter.ExpressionAdapter;
import com.melmeza.cochat.adapter.ExpressionPagerAdapter;
import com.melmeza.cochat.mail.activity.InputTools;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class EmojiFragmentView extends BaseFragment {
    /**
     * Bound to the looper of the thread that builds the fragment; used to delay showing the panel
     * until the keyboard has been hidden.
     */
    Handler handler = new Handler();
    private List<String> reslist;
    private EditText mEditTextContent;
    /**
     * Last value passed to setVisibility; getVisibility answers from this field, not from the live
     * view state.
     */
    private int visibility;
    private ViewPager expressionViewpager;
    private LinearLayout ll_emoji_page;
    private LinearLayout ll_face_container;

    public void setEditText(EditText mEditTextContent) {
        this.mEditTextContent = mEditTextContent;
    }


    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji, container, false);
    }

    public List<String> getExpressionRes() {
        return SmileUtils.getExpressionRes();
    }

    /**
     * Page i takes reslist items from i*20 up to i*20+20, clipped to the list size, then the
     * delete marker as the last cell. Example: with 45 names, page 2 holds indexes 40 to 44 plus
     * the marker, six cells in all. A page past the end still gets the lone marker.
     */
    private View getGridChildView(int i) {
        View layout = View.inflate(getActivity(), R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) layout.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        int start = i * 20;
        int end = start + 20;
        if (start < reslist.size()) {
            if (end > reslist.size()) {
                end = reslist.size();
            }
            list.addAll(reslist.subList(start, end));
        }
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(getActivity(), 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = expressionAdapter.getItem(position);
                if (mEditTextContent == null) {

                }
                try {
                    // Other names are looked up by reflection as public static fields of
                    // SmileUtils, and the field's String value is appended; any exception here,
                    // such as a name with no matching field, is caught and only logged.
                    if (filename != "delete_expression") {
                        Class<?> clz = Lang.loadClass(SmileUtils.class.getName());
                        Field field = clz.getField(filename);
                        mEditTextContent.append((String) field.get(null));
                    } else {
                        // The delete cell does nothing on empty text; otherwise it hands the
                        // deletion to the host activity, and only when that activity implements
                        // DeleteEmojiListener.
                        if (!TextUtils.isEmpty(mEditTextContent.getText())) {
                            if (getActivity() instanceof DeleteEmojiListener){
                                ((DeleteEmojiListener) getActivity()).deleteSmartly();
                            }

                        }
                    }
                } catch (Exception e) {
                    EMLog.e("chat", e.getMessage(), e);
                }
            }
        });
        return layout;
    }

    /**
     * Turns view into a toggle for the panel: a tap hides a visible panel; otherwise it hides the
     * soft keyboard first and shows the panel 100 ms later.
     */
    public void setViewVISIBLE(View view) {
        if (view == null) return;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_face_container.getVisibility() == View.VISIBLE) {
                    ll_face_container.setVisibility(View.GONE);
                } else {
                    InputTools.hideInput(getActivity());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_face_container.setVisibility(View.VISIBLE);
                        }
                    }, 100);

                }
            }
        });
    }

    /**
     * Stores the requested state as well as applying it, because getVisibility reads the stored
     * value.
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
        ll_face_container.setVisibility(visibility);
        ll_face_container.getVisibility();
    }

    public int getVisibility() {
        // Every state other than VISIBLE, INVISIBLE included, is reported as GONE.
        if (this.visibility != View.VISIBLE) {
            return View.GONE;
        } else {
            return this.visibility;
        }
    }

    /**
     * Hides the panel without updating the stored field, so getVisibility can still report VISIBLE
     * afterwards.
     */
    public void InputWindowUp() {
        ll_face_container.setVisibility(View.GONE);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ll_face_container = (LinearLayout) getView().findViewById(R.id.ll_face_container);
        expressionViewpager = (ViewPager) getView().findViewById(R.id.vPager);
        ll_emoji_page = (LinearLayout) getView().findViewById(R.id.ll_emoji_page);
        reslist = getExpressionRes();
        List<View> views = new ArrayList<>();
        // Ceiling of size/20: 40 names give 39/20+1 = 2 pages and 41 give 3. An empty list gives
        // -1/20+1 = 1, because integer division truncates toward zero, so there is one page
        // holding only the delete cell.
        int page = (reslist.size() - 1) / 20 + 1;
        for (int i = 0; i < page; i++) {
            views.add(getGridChildView(i));
        }

        expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));
        expressionViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int count = ll_emoji_page.getChildCount();
                // A position with no matching dot changes nothing; otherwise the dot at that
                // position gets the selected drawable and every other non-null dot gets the normal
                // one.
                if (position < count) {
                    for (int i = 0; i < count; i++) {
                        ImageView child = (ImageView) ll_emoji_page.getChildAt(i);
                        if (child == null) {
                            continue;
                        }
                        if (i == position) {
                            child.setImageDrawable(getResources().getDrawable(R.drawable.wallet_coin_purse_guide_purse_dot_select));
                        } else {
                            child.setImageDrawable(getResources().getDrawable(R.drawable.wallet_coin_purse_guide_purse_dot_normal));
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Implemented by the host activity to remove text when the delete cell is tapped.
     */
    public interface DeleteEmojiListener {
        void deleteSmartly();
    }
}
