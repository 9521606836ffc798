/*
 * Shows a list of people in which each row has an avatar, a name, a post and a department, under a
 * HEADER label that appears only where the label changes. Each row sits in a HorizontalScrollView
 * that the user swipes. After the finger lifts, the scroll offset is polled until it settles, then
 * the row is snapped fully open or closed, and pos records the one open row. Opening a row, or
 * touching any row while one is open, closes the others through notifyDataSetChanged and the
 * scroll reset at bind time. The two action buttons call ShareManager and drop the row from list
 * on success, and blackService supplies the text test for a query string.
 */
package com.melmeza.cochat.calendar.adpter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.ShareManager;

import java.util.ArrayList;

public class BlackListAdapter extends BaseArrayAdapter {


    private int res;
    private Context context;
    private LayoutInflater layoutInflater;
    private boolean isFling = false;
    /**
     * Position of the row swiped open, or -1 when no row is open; getView scrolls every other row
     * back to the left.
     */
    protected int pos = -1;
    /**
     * Screen width in pixels, read once in the constructor and applied to each row's container.
     */
    protected int screenWidth ;
    private ListView listView;
    private ArrayList<Bean> list;

    /**
     * Sets scroll and recycler listeners on the given ListView, replacing any it already had. The
     * same list is kept so that successful actions can remove beans from it.
     */
    public BlackListAdapter(Activity context, ArrayList<Bean> list, int res,ListView listView) {
        super(context, res, list);
        this.context = context;
        this.res = res;
        this.listView = listView;
        this.list = list;
        handleListView();
        layoutInflater = LayoutInflater.from(context);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        setService(new blackService());
    }

    private void handleListView() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 静止
                        isFling = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 用户正在拖动
                        isFling = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 正在滚动
                        isFling = true;
                        break;
                     default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // When a row goes to the scrap heap its avatar drawable is dropped, so an
                // off-screen row does not hold the image; the next bind loads it again.
                if (view.getTag() != null) {
                    BlackListHolder holder = (BlackListHolder) view.getTag();
                    if (holder.iv_vactar.getDrawable() != null) {
                        holder.iv_vactar.setImageDrawable(null);//回收时释放头像图片
                    }
                }
                }
        });
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        BlackListHolder holder = null;
        // A row is reused only when its tag holds a holder; otherwise a new row is inflated from
        // res and its views are looked up once.
        if (convertView != null) {
            holder = (BlackListHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = layoutInflater.inflate(res, null);
            holder = new BlackListHolder();
            convertView.setTag(holder);
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.iv_vactar = (ImageView) convertView.findViewById(R.id.iv_vactar);
            holder.sl = (HorizontalScrollView) convertView.findViewById(R.id.sl);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.job = (TextView) convertView.findViewById(R.id.tv_job);
            holder.depart = (TextView) convertView.findViewById(R.id.tv_depart);
            holder.tv_del = (TextView) convertView.findViewById(R.id.tv_del);
            holder.tv_move_out = (TextView) convertView.findViewById(R.id.tv_move_out);
            holder.contiear = (LinearLayout) convertView.findViewById(R.id.container);
        }
        final Bean bean = (Bean) getItem(position);
        ImageLoaderService.getInstance().displayImage(
                ImagebaseUtils.getUserIconUrl(bean.getStr("FROM_PERSON")),
                holder.iv_vactar,
                ImagebaseUtils.getUserImageOptions(bean.getStr("FROM_PERSON__NAME"),
                        holder.iv_vactar,BuildConfig.userImageOptionsShowtextNum.intValue()), ImageLoaderParam.getIconImageParam());
        holder.header.setText(bean.getStr("HEADER"));
        // The header shows on the first row and wherever HEADER differs from the row above. With
        // headers A, A, B it shows at positions 0 and 2 and is hidden at 1.
        if (position > 0 && !((Bean) getItem(position - 1)).getStr("HEADER").equals(bean.getStr("HEADER"))) {
            holder.header.setVisibility(View.VISIBLE);
        } else if (position == 0) {
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }
        holder.name.setText(bean.getStr("NAME"));
        holder.job.setText(bean.getStr("USER_POST"));
        holder.depart.setText(bean.getStr("DEPT_NAME"));
        ViewGroup.LayoutParams params = holder.contiear.getLayoutParams();
        params.width = screenWidth;
        holder.contiear.setLayoutParams(params);
        // A new touch listener, with its own lastX and handler, is set on each bind, so it records
        // this bind's position when the swipe settles.
        holder.sl.setOnTouchListener(new View.OnTouchListener() {
            private int lastX = 0;
            // Message code that marks the settle-polling messages; the handler ignores any other
            // message.
            private int biaoji = -9983761;

            Handler handler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    final View scroller = (View) msg.obj;
                    // Polls every 5 ms. While scrollX still differs from the last sample, it
                    // records the new value and posts again; two equal samples in a row mean the
                    // scroll has stopped. lastX starts at 0, so on a first release at offset 0
                    // polling stops at once.
                    if (msg.what == biaoji) {
                        if (lastX == scroller.getScrollX()) {
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(biaoji, scroller), 5);
                            lastX = scroller.getScrollX();
                        }
                    }
                }

            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While any row is open, a touch on any row closes it instead of starting a swipe.
                // This row is scrolled left after the current event, pos is cleared, and the
                // refresh scrolls the open row back at bind time. Returning false still lets the
                // scroll view handle the event.
                if (pos != -1) {
                    final HorizontalScrollView scroller = (HorizontalScrollView) v;
                    scroller.post(new Runnable() {
                        @Override
                        public void run() {
                            scroller.fullScroll(View.FOCUS_LEFT);
                        }
                    });
                    pos = -1;
                    notifyDataSetChanged();
                    return false;
                }
                // Polling starts only when the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendMessageDelayed(handler.obtainMessage(biaoji, v), 5);
                }
                return false;
            }

            // Snaps by the settled offset after MomentsUtils.px2dip. Above 45, for example 60, the
            // row scrolls fully right, stays recorded in pos and triggers a refresh that closes
            // other rows. At 45 or below, for example 30, it scrolls left and pos returns to -1,
            // with no refresh.
            private void handleStop(Object view) {
                HorizontalScrollView scroller = (HorizontalScrollView) view;
                System.out.println(scroller.getScrollX());
                System.out.println(scroller.getHeight());
                System.out.print("float" + MomentsUtils.px2dip(context, scroller.getScaleX()));
                int wid = scroller.getScrollX();
                int xx = MomentsUtils.px2dip(context, wid);
                System.out.print("float" + MomentsUtils.px2dip(context, wid));
                pos = position;
                if (xx > 45) {
                    System.out.println("右边");
                    scroller.fullScroll(View.FOCUS_RIGHT);
                    notifyDataSetChanged();
                } else {
                    System.out.println("左边");
                    scroller.fullScroll(View.FOCUS_LEFT);
                    pos = -1;

                }
            }

        });
        // Rows other than the open one are scrolled back left on every bind, which also resets
        // recycled views that were left open.
        if (position != pos) {
            holder.sl.fullScroll(View.FOCUS_LEFT);
        }
        holder.tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userCode ;
                // FROM_PERSON, the same key used for the avatar, identifies the user sent to
                // ShareManager.
                userCode = (String) bean.get("FROM_PERSON");
                ShareManager.getAuthToMe(userCode, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Only success removes the user from list and refreshes. The handler
                        // runs on the looper of the thread that created it, here the UI thread
                        // handling the click.
                        if (msg.what == ShareManager.success) {
                            list.remove(bean);
                            ToastUtils.shortMsg("已将该用户删除!");
                            notifyDataSetChanged();
                        }else if (msg.what == ShareManager.error){
                            OutBean outBean = (OutBean) msg.obj;
                        }
                    }
                });
            }
        });
        holder.tv_move_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userCode ;
                // Uses the same FROM_PERSON user code as the delete action.
                userCode = (String) bean.get("FROM_PERSON");
                ShareManager.recoverBlackUser(userCode, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // As with delete, the user leaves list only on success.
                        if (msg.what == ShareManager.success) {
                            list.remove(bean);
                            ToastUtils.shortMsg("已将该用户恢复!");
                            notifyDataSetChanged();
                        }else if (msg.what == ShareManager.error){
                            OutBean outBean = (OutBean) msg.obj;
                        }
                    }
                });
            }
        });
        return convertView;


    }

    public void closeAllItems() {
        // Closes any open row: with pos at -1, every row is scrolled left when the list rebinds.
        pos = -1;
        notifyDataSetChanged();
    }

    public class BlackListHolder {
        TextView header;
        ImageView iv_vactar;
        HorizontalScrollView sl;
        TextView name;
        TextView job;
        TextView depart;
        TextView tv_del;
        TextView tv_move_out;
        LinearLayout contiear;
    }

    /**
     * Query test registered through setService in the constructor; findStr is matched as a plain
     * substring of three fields.
     */
    class blackService implements BaseArrayAdapter.IService{

        @Override
        public boolean add(Object item, String findStr) {
            Bean user = (Bean) item;
            // The name is matched as typed, while USER_POST and DEPT_NAME are lowercased first, so a
            // query with capitals can match only the name. An empty query matches every row.
            return user.getStr("FROM_PERSON__NAME").indexOf(findStr)>=0||
                    user.getStr("USER_POST").toLowerCase().indexOf(findStr)>=0||
                    user.getStr("DEPT_NAME").toLowerCase().indexOf(findStr)>=0;

        }
    }

}
