/*
 * Shows the full result list for one category of the global search, chosen by the searchType
 * extra. Each text change clears the list and posts SEARCH_NOW to a static handler, which spaces
 * out searches while the user types. The query then runs on one background thread against the DAO
 * for that category, wraps each row in a result object and posts SEARCH_FINISH or ILLEGAL_STRING
 * back. The handler drops stale results, refills the shared list and switches the empty view and
 * header. Tapping a result opens a user profile, a chat or a per-conversation message list.
 */
package com.melmeza.cochat.fullsearch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.fullsearch.adapter.FullSearchMoreAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.user.activity.SearchActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.dao.AppDefDao;
import com.melmeza.function.dao.GroupDao;
import com.melmeza.function.dao.MessageDao;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.fullsearch.interfaces.AppSearchResult;
import com.melmeza.function.fullsearch.interfaces.FriendsSearchResult;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;
import com.melmeza.function.fullsearch.interfaces.GroupSearchResult;
import com.melmeza.function.fullsearch.interfaces.MsgSearchResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  好友，群聊，公众号，聊天记录更多页面专用
 * 
 * */
public class FullTextSearchShowMoreActivity extends BaseActivity implements View.OnClickListener, TextWatcher, FullSearchMoreAdapter.OnResultListener
{

	private EditText query;
	private ImageButton btn_clear;
	// 列表视图
	private ListView listView;
	private View ll_empty;

	/**
	 * A single worker thread runs searches one at a time, in the order they are posted.
	 */
	private ExecutorService singleThreadPool;
	// 搜索数据集合
	private List<FullTextSerachInterface> searchList;

	// 查询关键字
	private String keyWords;
	// 二级界面adapter
	private FullSearchMoreAdapter adapter;
	// 搜索类型
	private FullTextSerachInterface.SearchType searchType;
	// 搜索到更多时，顶部相应的模块名称（例如：好友，群聊，聊天记录，公众号）
	private TextView titleView;

	private View headView;

	/**
	 * Runs on the main thread, both starting queries and applying their results; searchList and
	 * the views are touched there, except that the worker builds its own list.
	 */
	private SearchHandler searchHandler;
	public static final int SEARCH_NOW = 10001;
	public static final int SEARCH_FINISH = 10002;
	public static final int ILLEGAL_STRING = 10003;
	/**
	 * Milliseconds to wait when text changes come closer together than this.
	 */
	public static final long SERCH_TIME = 1500;
	private TextView cancel;
	/**
	 * Time of the previous text change in milliseconds; its start value of zero makes the first
	 * change count as a long pause.
	 */
	long lastTime = 0;
	private View footView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_text_search_more);

		initData();
		initview();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// With no keyword the header is removed. Otherwise setting the text fires onTextChanged,
		// which starts the search, and the cursor is moved to the end.
		if(TextUtils.isEmpty(keyWords))
		{
			listView.removeHeaderView(headView);
		}
		else
		{
			query.setText(keyWords);
			query.setSelection(query.getText().length());

		}
	}

	// 初始化数据
	private void initData()
	{
		searchList = new ArrayList<>();
		// The handler is made here on the main thread, so results posted from the worker thread
		// are applied on the main thread.
		searchHandler = new SearchHandler(this);
		// 获取查询关键字与类型等信息
		searchType = (FullTextSerachInterface.SearchType) getIntent().getSerializableExtra("searchType");
		keyWords = getIntent().getStringExtra("searchKeywords");
		// 初始化其他数据
		singleThreadPool = Executors.newSingleThreadExecutor();
		// 用于数据匹配显示的exAdapter
		adapter = new FullSearchMoreAdapter(this, searchList, searchType);
	}

	// 初始化view
	private void initview()
	{
		listView = (ListView) findViewById(R.id.search_listview);
		ll_empty = findViewById(R.id.ll_empty);

		// 初始化头部
		headView = LayoutInflater.from(this).inflate(R.layout.item_fullsearch_top, null);
		titleView = (TextView) headView.findViewById(com.melmeza.R.id.title);
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		listView.addHeaderView(headView);
		// Only the contact category gets a footer, which opens the user search screen with the
		// current text; afterTextChanged keeps its label in step with the box.
		if(searchType != null && searchType == FullTextSerachInterface.SearchType.FRIENDS)
		{
			footView = LayoutInflater.from(this).inflate(R.layout.row_search2, null);
			footView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(FullTextSearchShowMoreActivity.this, SearchActivity.class);
					// 不显示邀请通讯录按钮
					intent.putExtra("ISSHOWRIGHT", false);
					intent.putExtra("add", true);
					intent.putExtra("searchText", query.getText().toString());
					startActivityForResult(intent, FullTextSerachActivity.req);
				}
			});
			listView.addFooterView(footView);
		}
		

		// 给listview设置adapter
		listView.setAdapter(adapter);

		// 获取editText并添加监听器
		query = (EditText) findViewById(R.id.query);
		query.addTextChangedListener(this);

		// 获取clear按钮并添加监听器
		btn_clear = (ImageButton) findViewById(R.id.search_clear);
		btn_clear.setOnClickListener(this);

		// Sets the category heading shown in the header view.
		switch(searchType)
		{
			case FRIENDS:
				titleView.setText("联系人");
				break;
			case GROUP:
				titleView.setText("群聊");
				break;
			case APP:
				titleView.setText("公众号");
				break;
			case MSG:
				titleView.setText("沟通记录");
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == btn_clear.getId())
		{
			// Clearing the text goes through onTextChanged, which empties the list and hides this
			// button.
			query.setText("");
		}
		else if(v.getId() == cancel.getId())
		{
			finish();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// 传入搜索关键字
		adapter.setKeyWords(s.toString());
		// 先隐藏显示
		ll_empty.setVisibility(View.GONE);

		// Old results and the header go at once, so nothing from the previous keyword stays on
		// screen while the new search waits.
		listView.removeHeaderView(headView);
		searchList.clear();
		adapter.notifyDataSetChanged();

		if(TextUtils.isEmpty(s))
		{
			btn_clear.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		}
		else
		{
			listView.setVisibility(View.VISIBLE);
			btn_clear.setVisibility(View.VISIBLE);
		}

		// After the next line, lastTime holds the current time, so the next change measures its
		// gap from this one.
		long intervalTiem = System.currentTimeMillis() - lastTime;
		lastTime += intervalTiem;

		// Removing any pending SEARCH_NOW means only the last text of a quick burst is searched.
		searchHandler.removeMessages(SEARCH_NOW);
		Message msg = searchHandler.obtainMessage(SEARCH_NOW);
		msg.obj = s.toString();
		msg.what = SEARCH_NOW;
		// Example: a change 400 ms after the previous one waits the full 1500 ms, while a change
		// after a 2000 ms gap is searched at once.
		if(intervalTiem < SERCH_TIME)
		{
			searchHandler.sendMessageDelayed(msg, SERCH_TIME);
		}
		else
		{
			searchHandler.sendMessage(msg);
		}

	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// footView exists only for the contact category.
		if (footView != null) {
			TextView textView = (TextView) footView.findViewById(R.id.dept_item_person);
			textView.setText(s.toString());
		}
	}

	/**
	 * 非法字符判断
	 */
	private boolean checkString(String text)
	{
		// A character class of ASCII punctuation, so a single match anywhere in the text is
		// enough.
		String reg = "[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]";
		Pattern pat4 = Pattern.compile(reg);
		Matcher mat4 = pat4.matcher(text.toString().toLowerCase());
		int filterCount = 0;
		if(mat4.find()) filterCount++;
		// When a listed character is found, the text passes only while the activity is not
		// finishing; text without one always passes.
		if(filterCount != 0)
		{
			return !isFinishing();
		}
		return true;
	}

	private void query(final String text)
	{
		// Empty text skips the worker and posts SEARCH_FINISH with no list and no text, which the
		// handler compares with an empty string.
		if(StringUtils.isNotEmpty(text))
		{
			singleThreadPool.execute(new Runnable()
			{

				@Override
				public void run()
				{
					List<FullTextSerachInterface> fList = new ArrayList<>();
					if(checkString(text))
					{
						// Each DAO gets the keyword in lower case, and every row it returns is
						// wrapped in the result type for that category.
						switch(searchType)
						{
							case FRIENDS:
							{
								List<Bean> friendsList = new OrgAddrDao().fullSearch(text.toLowerCase());
								for(Bean fb:friendsList)
								{
									fList.add(new FriendsSearchResult(fb));
								}
								break;
							}
							case GROUP:
							{
								List<Bean> groupsList = new GroupDao().fullSearch(text.toLowerCase());
								for(Bean gb:groupsList)
								{
									fList.add(new GroupSearchResult(gb));
								}
								break;
							}
							case APP:
							{
								List<Bean> appsList = new AppDefDao().fullSearch(text.toLowerCase());
								for(Bean ab:appsList)
								{
									fList.add(new AppSearchResult(ab));
								}
								break;
							}
							case MSG:
							{
								List<Bean> msgsList = new MessageDao(FullTextSearchShowMoreActivity.this).fullSearch(text.toLowerCase());
								for(Bean mb:msgsList)
								{
									fList.add(new MsgSearchResult(mb));
								}
								break;
							}
							default:
								break;
						}
						// The searched text travels with the results so the handler can drop them
						// if the box has changed since.
						Message msg = searchHandler.obtainMessage(SEARCH_FINISH);
						msg.obj = fList;
						msg.getData().putString("text", text);
						searchHandler.sendMessage(msg);
					}
					else
					{
						searchHandler.sendEmptyMessage(ILLEGAL_STRING);
					}
				}
			});
		}
		else
		{
			searchHandler.sendEmptyMessage(SEARCH_FINISH);
		}
	}

	/**
	 * 接口回调
	 */
	@Override
	public void onclick(FullTextSerachInterface item)
	{
		// Contacts open the profile, groups and public accounts open a chat with the matching id
		// type, and messages branch on hasMore.
		if(item.getSearchType() == FullTextSerachInterface.SearchType.FRIENDS)
		{
			Intent intent = new Intent(this, UserDetailActivity.class);
			intent.putExtra("userId", item.getID());
			startActivity(intent);
		}
		else if(item.getSearchType() == FullTextSerachInterface.SearchType.GROUP)
		{
			startChat(item.getID(), item.getName(), IDUtils.IDType.TYPE_GROUP);
		}
		else if(item.getSearchType() == FullTextSerachInterface.SearchType.APP)
		{
			startChat(item.getID(), item.getName(), IDUtils.IDType.TYPE_APP);
		}
		else if(item.getSearchType() == FullTextSerachInterface.SearchType.MSG)
		{
			MsgSearchResult result = (MsgSearchResult) item;
			// With more hits, the per-conversation list opens with the chatter id and the current
			// text under the key that screen reads. Otherwise the chat opens directly, with the id
			// type taken from the chatter.
			if(result.hasMore())
			{
				// 跳转页面
				Intent intent = new Intent(this, FullTextSearchAllMsgfromConActivity.class);
				intent.putExtra("toChatObjId", result.getChatter());
				intent.putExtra("groupId", result.getChatter());
				intent.putExtra("searchText", query.getText().toString());
				startActivity(intent);
			}
			else
			{
				String id = ((MsgSearchResult) item).getChatter();
				startChat(id, item.getName(), IDUtils.getType(id));
			}
		}
	}

	/**
	 * 定义Handler 静态
	 */
	private static class SearchHandler extends Handler
	{

		WeakReference<FullTextSearchShowMoreActivity> mActivity;
		FullTextSearchShowMoreActivity activity;

		public SearchHandler(FullTextSearchShowMoreActivity activity)
		{
			mActivity = new WeakReference<FullTextSearchShowMoreActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			// The activity may have been collected after a delayed message was posted; in that
			// case the message is ignored.
			if(mActivity.get() == null)
			{
				return;
			}
			activity = mActivity.get();
			switch(msg.what)
			{
				case SEARCH_NOW:
				{
					// Returning here skips the empty-view update below, which runs only once
					// results or a warning arrive.
					activity.query((String) msg.obj);
				}
					return;
				case SEARCH_FINISH:
				{
					// Results for text that has since changed are dropped.
					if(!msg.getData().getString("text", "").equals(activity.query.getText().toString()))
					{
						return;
					}
					activity.searchList.clear();
					// A finish for empty text carries no list, so the list is only cleared.
					if(msg.obj != null)
					{
						activity.searchList.addAll((List<FullTextSerachInterface>) msg.obj);
					}
					activity.adapter.refreshSourceMap(mActivity.get().searchList);
				}
					break;
				case ILLEGAL_STRING:
				{
					// Shows a short warning and empties the list.
					ToastUtils.shortMsg("不能输入非法字符！");
					activity.searchList.clear();
					activity.adapter.refreshSourceMap(mActivity.get().searchList);
				}
					break;
			}
			// An empty list with text in the box shows the empty view. Otherwise the header is
			// added back only when it is missing, so it is never added twice.
			if(activity.searchList.isEmpty() && !TextUtils.isEmpty(activity.query.getText().toString()))
			{
				activity.ll_empty.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.ll_empty.setVisibility(View.GONE);
				if(activity.listView.getHeaderViewsCount() == 0)
				{
					activity.listView.addHeaderView(activity.headView);
				}
			}
		}
	}
}
