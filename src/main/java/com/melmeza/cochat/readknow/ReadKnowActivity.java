package com.melmeza.cochat.readknow;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.newflow.adapter.TodoAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.newflow.bean.TodoBean;
import com.melmeza.function.newflow.service.TodoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 待阅：the to-read items of the to-do centre (catalog 2), ten a page, filtered by title; a tap
 * opens the item's page.
 */
public class ReadKnowActivity extends BaseActivity {
    /**
     * Shared with the adapter: pages are appended in place, and the list is cleared only when page
     * 1 arrives.
     */
    private final List<TodoBean> beanList = new ArrayList<>();
    private PullToRefreshListView pulltoRefreshListView;
    private ListView listView;
    private TodoAdapter adapter;
    private View footview;
    /**
     * The page last requested, counted from 1.
     */
    private int newPage = 1;
    /**
     * True from the start of a request until its callback runs on the UI thread; both getData and
     * the scroll listener check it.
     */
    private boolean isLock = false;
    private boolean lastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todo_list_ly);
        setBarTitle(R.string.ui7_to_read);
        pulltoRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        // Pull gestures are off: refreshes come from onResume and paging from the last-item
        // listener.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        TextView tvHint = (TextView) findViewById(R.id.tv_hint);
        tvHint.setText(R.string.ui7_no_to_read);
        pulltoRefreshListView.setEmptyView(tvHint);
        final EditText query = (EditText) findViewById(R.id.query);
        final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                query.setText("");
            }
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // adapter is assigned further down in onCreate, before any text can be typed.
                adapter.getFilter().filter(s);
                clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView = pulltoRefreshListView.getRefreshableView();
        footview = View.inflate(this, R.layout.jiazhai, null);
        // The footer is added before setAdapter, so the ListView wraps the adapter and its
        // positions include the footer row.
        listView.addFooterView(footview);
        adapter = new TodoAdapter(this, beanList);
        adapter.setService(new BaseArrayAdapter.IService<TodoBean>() {
            @Override
            public boolean add(TodoBean bean, String query) {
                // A case-sensitive substring match on the title; an empty query matches
                // everything, because indexOf("") is 0.
                return bean.getTodoTitle().indexOf(query) > -1;
            }
        });
        listView.setAdapter(adapter);
        pulltoRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // The page number goes up before the request; onError steps it back, so the next
                // scroll asks for the same page again.
                if (!lastPage && !isLock) {
                    newPage++;
                    getData(newPage);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = listView.getAdapter().getItem(position);
                if (!(item instanceof TodoBean)) {
                    return;
                }
                TodoBean todoBean = (TodoBean) item;
                WebviewParam webviewParam = new WebviewParam();
                webviewParam.text = todoBean.getTodoTitle();
                webviewParam.hideHeader = true;
                webviewParam.url = todoBean.getTodoAppUrl();
                OpenUrlUtils.open(ReadKnowActivity.this, webviewParam);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting at page 1 makes the success callback clear beanList, so returning from an
        // opened item reloads the list instead of appending duplicates.
        newPage = 1;
        lastPage = false;
        footview.setVisibility(View.VISIBLE);
        getData(newPage);
    }

    private void getData(final int pageNum) {
        if (isLock) {
            return;
        }
        isLock = true;
        TodoManager.getUnReadList(pageNum, "", new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is released before the finishing check, so later requests are
                        // never left blocked.
                        isLock = false;
                        pulltoRefreshListView.onRefreshComplete();
                        if (isFinishing()) {
                            return;
                        }
                        // The "data" field holds JSON text; if it parses to null, the list is left
                        // as it was.
                        Bean data = JsonUtils.toBean(outBean.getStr("data"));
                        if (data == null) {
                            return;
                        }
                        // pageNum is the value captured for this request, so a later change to
                        // newPage does not decide whether this response replaces or appends.
                        if (pageNum == 1) {
                            beanList.clear();
                        }
                        List<Bean> listBean = data.getList("list");
                        for (Bean bean : listBean) {
                            beanList.add(new TodoBean(bean));
                        }
                        adapter.notifyDataSetChanged();
                        Bean pageInfo = data.getBean("pageInfo");
                        // Paging ends when the current-page string equals the total-page string,
                        // e.g. "3" and "3". The footer then hides and the scroll listener stops
                        // loading.
                        if (pageInfo.getStr("newPage").equals(pageInfo.getStr("totalPage"))) {
                            lastPage = true;
                            footview.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLock = false;
                        // Page 1 is never decremented, so a failed first load is retried as page
                        // 1.
                        if (newPage > 1) {
                            newPage--;
                        }
                        footview.setVisibility(View.GONE);
                        pulltoRefreshListView.onRefreshComplete();
                    }
                });
            }
        });
    }
}
