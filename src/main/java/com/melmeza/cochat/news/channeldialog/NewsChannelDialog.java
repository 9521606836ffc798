/*
 * Shows a dialog pinned near the top of the screen where the user arranges news channel tabs in
 * two four-column grids: chosen tabs, which can be reordered by dragging, and other tabs. Both
 * lists come from NewsMgr in initData, and the adapters built in initviews wrap those same list
 * objects, so initData has to run first. Tapping an other tab floats its view along a straight
 * line to the next free chosen cell, then moves the bean from otherTabs to choseTabs. Any
 * dismissal runs saveData, which renumbers and stores both lists, and then sends a message with
 * what 20 to the caller's handler.
 */
package com.melmeza.cochat.news.channeldialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.news.adapter.AllTabsAdapter;
import com.melmeza.cochat.news.adapter.ChoseTabsAdapter;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.news.helper.SpaceItemDecoration;
import com.melmeza.function.news.listener.OnTabsClickListener;
import com.melmeza.function.news.listener.OnTabsLongClickListener;
import com.melmeza.function.news.listener.SimpleItemTouchHelperCallback;
import com.melmeza.function.news.service.NewsMgr;

import java.util.List;

public class NewsChannelDialog implements OnTabsClickListener {

    private Activity activity;
    private RecyclerView choseRecycle;
    private RecyclerView otherRecycle;
    private List<Bean> choseTabs;
    private List<Bean> otherTabs;
    private ItemTouchHelper mItemTouchHelper;
    private AlertDialog dialog;
    private ChoseTabsAdapter choseAdapter;
    private AllTabsAdapter otherAdapter;
    private RelativeLayout linearLayout;
    private int selectedPosition=-1;
    private Bundle bundle;
    private int position=0;
    private List<Bean> allChannelTab;
    private int location;
    private final Bean currentBean;
    /**
     * Dismisses the dialog on any message it gets, then hands the message to the base Handler.
     */
    Handler handler1 = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            dialog.dismiss();
            super.handleMessage(msg);
        }
    };
    Handler handler;
    public NewsChannelDialog(Activity context, int location, Handler handler, Bean currentBlock) {
        this.handler=handler;
        this.activity = context;
        this.location = location;
        this.currentBean=currentBlock;
        // The current block's sort attribute is parsed as a decimal integer, so Integer.parseInt
        // throws NumberFormatException if the bean holds anything else.
        position=Integer.parseInt(currentBlock.getStr("sort"));
        // show() comes before setContentView because AlertDialog installs its own layout when it
        // is first shown, which would replace a custom view set earlier.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        View view = View.inflate(context, R.layout.channel_grid_dialog2, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window win = dialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        WindowManager mWindowManager = (WindowManager) EChatApp.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        // The window spans the full display width and, with gravity TOP, params.y shifts it down
        // by location pixels; a dimAmount of 0 leaves the screen behind it undimmed.
        params.width = mWindowManager.getDefaultDisplay().getWidth();
        params.dimAmount = 0f;
        win.setGravity(Gravity.TOP);
        win.setWindowAnimations(R.style.ChannelTop);
        params.y = location;
        win.setAttributes(params);
        initData();
        initviews(view);
        // This fires on every kind of dismissal, including a touch outside, so tab changes are
        // saved and the caller is notified however the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                saveData();
                Message msg = new Message();
                msg.what=20;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The same list objects are passed to the adapters and edited by OnTabsClick, so saveData
     * writes back exactly what the grids show.
     */
    private void initData() {
        choseTabs = NewsMgr.getInstance().getChooseChannelTab();
        otherTabs = NewsMgr.getInstance().getOtherChannelTab();
    }


    private void initviews(View view) {
        linearLayout = (RelativeLayout) view.findViewById(R.id.tbs_ll);

        choseRecycle = (RecyclerView) view.findViewById(R.id.chose_recycle);
        otherRecycle = (RecyclerView) view.findViewById(R.id.all_recycle);
        choseAdapter = new ChoseTabsAdapter(activity, choseTabs);
        otherAdapter = new AllTabsAdapter(activity, otherTabs);
        otherAdapter.setOnTabsClickListener(this);
        choseAdapter.setOnTabsClickListener(new OnTabsClickListener() {
            @Override
            public void OnTabsClick(View view, int position) {
                EMLog.i("recycleview----OnTabsClick", position + "");
            }
        });
        choseAdapter.setOnTabsLongClickListener(new OnTabsLongClickListener() {
            @Override
            public void OnTabsLongClick(View view, int position) {
                EMLog.i("recycleview----OnTabsLongClick", position + "");
            }
        });

        // mItemTouchHelper is only assigned at the end of initviews, but this listener reads it
        // only when a drag starts, which is after construction.
        choseAdapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                mItemTouchHelper.startDrag(viewHolder);
            }
        });
        choseAdapter.setOnDeleteListener(new ChoseTabsAdapter.OnDeleteListener() {
            @Override
            public void onDelete(View itemView, int position) {
            }
        });

        // Both grids use four columns, and OnTabsClick's target-cell math relies on that count.
        choseRecycle.setLayoutManager(new GridLayoutManager(activity, 4));
        otherRecycle.setLayoutManager(new GridLayoutManager(activity, 4));
        choseRecycle.addItemDecoration(new SpaceItemDecoration(15));
        otherRecycle.addItemDecoration(new SpaceItemDecoration(15));
        choseRecycle.setAdapter(choseAdapter);
        otherRecycle.setAdapter(otherAdapter);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(choseAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(choseRecycle);

    }

    /**
     * Called for a tap on an other tab. The target is worked out from the chosen count. With 6
     * tabs, 6 % 4 = 2, so the target is one cell width to the right of child 5 in the same row.
     * With 8 tabs, 8 % 4 = 0, so it is one cell height below child 4, the first cell of the last
     * full row. With no chosen tabs, the target is offset by one cell width and height from the
     * overlay origin.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void OnTabsClick(final View view, final int position) {

        final Bean tappedBean = otherTabs.get(position);
        final float[] mCurrentPosition = new float[2];
        final int[] parentloc = new int[2];
        linearLayout.getLocationInWindow(parentloc);
        int startLoc[] = new int[2];
        view.getLocationInWindow(startLoc);
        final View startView = view;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
        // The tapped view is moved out of the grid into the overlay layout, keeping its measured
        // size, so it can travel above both grids.
        otherRecycle.removeView(view);
        linearLayout.addView(startView, layoutParams);
        int[] endloc = new int[2];
        float stopY;
        float stopX;

        int size = choseTabs.size();
        if (size == 0) {
            stopX = view.getWidth();
            stopY = view.getHeight();
        } else if (size % 4 == 0) {
            View endView = choseRecycle.getChildAt(size - 4);
            endView.getLocationInWindow(endloc);
            // All coordinates are made relative to the overlay by subtracting its window position,
            // so start and stop share one frame.
            stopX = endloc[0] - parentloc[0];
            stopY = endloc[1] + view.getHeight() - parentloc[1];
        } else {
            View endView = choseRecycle.getChildAt(size - 1);
            endView.getLocationInWindow(endloc);
            stopX = endloc[0] + view.getWidth() - parentloc[0];
            stopY = endloc[1] - parentloc[1];

        }


        Log.e("tag",otherTabs.size()+"@");
        Log.e("tag",choseTabs.size()+"@@");

        float startX = startLoc[0] - parentloc[0];
        float startY = startLoc[1] - parentloc[1];


        // PathMeasure maps an animated distance from 0 to the path length onto points of the
        // straight line, giving constant speed over 500 ms.
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
        final PathMeasure mPathMeasure = new PathMeasure(path, false);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, mPathMeasure.getLength());
        valueAnimator.setDuration(500);
        // 匀速线性插值器
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 当前动画值是沿路径已经走过的长度
                float value = (Float) animation.getAnimatedValue();
                // 获取该长度处的坐标点，填充到mCurrentPosition
                mPathMeasure.getPosTan(value, mCurrentPosition, null);
                // 把移动的视图平移到该点
                startView.setTranslationX(mCurrentPosition[0]);
                startView.setTranslationY(mCurrentPosition[1]);
            }
        });

        valueAnimator.start();
        // The listener is attached after start() but still gets the end callback, because the
        // animation advances on later frames.
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 把移动的视图从父布局里移除
                otherRecycle.setItemAnimator(new DefaultItemAnimator());
                choseRecycle.setItemAnimator(new DefaultItemAnimator());
                // The bean captured at tap time is looked up again, since earlier moves may have
                // shifted its index. It is appended to choseTabs before it is removed from otherTabs.
                int index = otherTabs.indexOf(tappedBean);
                choseTabs.add(choseTabs.size(), tappedBean);
                otherTabs.remove(index);
                otherAdapter.notifyDataSetChanged();
                choseAdapter.notifyDataSetChanged();
                otherAdapter.notifyItemRemoved(index);
                choseAdapter.notifyItemInserted(choseTabs.size());
                // Once the bean has moved between the lists, the floating view is taken out of the
                // overlay.
                linearLayout.removeView(startView);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Sort restarts at 0 in each list, so isadd tells the two groups apart. For example, chosen
     * [A, B] and other [C] give A sort 0 with "1", B sort 1 with "1", and C sort 0 with "2".
     */
    public void saveData() {
        for (int i = 0; i < choseTabs.size(); i++) {
            Bean channelTabChild = choseTabs.get(i);
            channelTabChild.set("sort" , i);
            channelTabChild.set("isadd" , "1");
        }
        for (int i = 0; i < otherTabs.size(); i++) {
            Bean channelTabChild = otherTabs.get(i);
            channelTabChild.set("sort" , i);
            channelTabChild.set("isadd" , "2");
        }
        NewsMgr.getInstance().saveTabs(choseTabs);
        NewsMgr.getInstance().saveTabs(otherTabs);
    }



    /**
     * The chosen adapter calls this to start a drag, and the dialog forwards the call to its
     * ItemTouchHelper.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
}
