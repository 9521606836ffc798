/*
 * Shows a document screen by screen in a full-screen ViewPager fed by DocViewAdapter. It also
 * holds state that the pages read and write through its public accessors: cached page data keyed
 * by page index, a file index counter, a file total, the screen count, rest data and a success
 * flag. setScreenTotal resizes the adapter, so the pager grows as more screens become known. The
 * page listener treats a drag that ends idle on the first or last page as an attempt to go past
 * the edge. At the last page, a false isSuccess makes it ask that page's fragment to show again
 * instead of showing the end toast.
 */
package com.melmeza.cochat.docview.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.docview.adapter.DocViewAdapter;
import com.melmeza.cochat.docview.fragment.DocViewFragment;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.List;

public class DocViewActivity extends BaseActivity {

    private ViewPager viewPager;
    private View rl_top_bar;
    /**
     * Per-page cache: keys are page indexes, values are the Bean stored for that page.
     */
    private Bean pageDataMap = new Bean();
    private DocViewAdapter docViewAdapter;
    private List<Bean> restData;
    private int fileIndex             = 0;
    private int fileTotal             = 0;
    /**
     * Starts at 1 so the pager has one page before any total is known.
     */
    private int screenTotal           = 1;
    private boolean  isSuccess        = true;

    public DocViewAdapter getDocViewAdapter() {
        return docViewAdapter;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_doc_view);

        setBarTitle("文档预览");

        initView();

        docViewAdapter = new DocViewAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(docViewAdapter);
        viewPager.setPageMargin(10);
        viewPager.setPageMarginDrawable(R.color.white);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Holds the previous scroll state, so the idle case can tell whether it came straight
            // from dragging.
            private int state;
            // Last page reported by onPageSelected; stays 0 until a page is selected.
            private int position = 0;

            @Override public void onPageScrollStateChanged(int state) {
                switch (state) {
                    //tab切换状态，手指滑动并且抬起后的状态才是touchend
                    case ViewPager.SCROLL_STATE_IDLE:
                    {
                        //tabheader滑到结尾，当滑动到结尾后继续滑动(这个过程酒会走ViewPager.SCROLL_STATE_DRAGGING状态,结束的位置要判断)
                        if (this.state == ViewPager.SCROLL_STATE_DRAGGING) {
                            //滑动到头了
                            if (position == 0) {
                                showShortMsg("已翻到第一页");
                            } else if (position == docViewAdapter.getCount() - 1) {
                                //滑动到头了
                                if (isSuccess) {
                                    showShortMsg("已翻到最后一页");
                                } else {
                                    try {
                                        // The fragment for the last position is fetched from the
                                        // adapter and asked to show again; any exception is shown
                                        // to the user as a toast with its text.
                                        DocViewFragment docViewFragment =
                                                (DocViewFragment)docViewAdapter.instantiateItem(null, position);
                                        docViewFragment.show();
                                    } catch (Exception e) {
                                        showShortMsg(e.toString());
                                    }
                                }
                            }
                        }
                        break;
                    }

                    //tab切换状态 一直滑动的状态 包括滑倒头未松手的状态
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    //tab是在执行滑动到某个tab的动画时候触发
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
                // Saved after the switch so that the next call compares against this state.
                this.state = state;
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                this.position = position;
            }
        });
    }

    /**
     * Toggles the top bar: visible becomes GONE, anything else becomes VISIBLE.
     */
    public void showTopBar() {
        if (rl_top_bar.getVisibility() == View.VISIBLE) {
            rl_top_bar.setVisibility(View.GONE);
        } else {
            rl_top_bar.setVisibility(View.VISIBLE);
        }
    }

    public void hideTopBar() {
        rl_top_bar.setVisibility(View.GONE);
    }

    private void initView() {

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        rl_top_bar = findViewById(R.id.rl_top_bar);
    }

    /**
     * Returns null when pageDataMap.isNotEmpty is false for that index, so callers must handle a
     * missing page.
     */
    public Bean getPageData(int pageIndex) {
        if (pageDataMap.isNotEmpty(pageIndex)) {
            return pageDataMap.getBean(pageIndex);
        }
        return null;
    }

    public void addPageData(int key, Bean value) {
        // A null value is ignored, so an entry already cached for that key is kept.
        if (value != null) {
            pageDataMap.set(key, value);
        }
    }

    /**
     * Increments before returning: with fileIndex 0, getFileIndex(true) returns 1 and a later
     * getFileIndex(false) also returns 1.
     */
    public int getFileIndex(boolean increase) {
        if (increase) {
            fileIndex = fileIndex + 1;
        }
        return fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    public int getFileTotal() {
        return fileTotal;
    }

    public void setFileTotal(int fileTotal) {
        this.fileTotal = fileTotal;
    }

    public int getScreenTotal() {
        return screenTotal;
    }

    public void setScreenTotal(int screenTotal) {
        this.screenTotal = screenTotal;
        // For example, setScreenTotal(5) sets the adapter count to 5, and the notify call makes
        // the pager add the new pages.
        this.docViewAdapter.setCount(screenTotal);
        this.docViewAdapter.notifyDataSetChanged();
    }

    public List<Bean> getRestData() {
        return restData;
    }

    public void setRestData(List<Bean> restData) {
        this.restData = restData;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean success) {
        isSuccess = success;
        //解析失败时当前的fileIndex是不存在的，所以得减1
        if (!success) {
            // For example, if getFileIndex(true) has just returned 3 and parsing fails, the index
            // goes back to 2. A false flag also changes what a drag past the last page does.
            fileIndex = fileIndex - 1;
        }
    }
}
