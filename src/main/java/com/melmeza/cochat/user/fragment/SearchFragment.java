/*
 * Searches the organisation address book in two stages. Each edit of the query box is debounced,
 * checked for punctuation and matched against the local database on a worker thread. The results
 * end with a synthetic row that, when tapped, sends the text to the server as a paged search.
 * Later server pages are appended when the last row scrolls into view, and pageNumber, hasNextPage
 * and pageRequestIdle keep at most one page request in flight. Row taps either change the
 * selection in a UserSelectorActivity or open a calendar, department or person screen, depending
 * on the adapter's checkbox flag and the intent's "cal_tag".
 */
package com.melmeza.cochat.user.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.NewOrgAdadper;
import com.melmeza.cochat.calendar.activity.ShareCalDetailActivity;
import com.melmeza.cochat.mail.activity.InputTools;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.user.activity.FindsOrgUserActivity;
import com.melmeza.cochat.user.activity.SearchActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends SelectOrgAddressFrameAbs implements View.OnTouchListener{

    private ListView listView;
    /**
     * Time of the previous keystroke, used by textChange to decide whether to delay the next local
     * query.
     */
    long							lastTime				= 0;
    private String CALTAG;
    private ArrayList<Bean> dateList = new ArrayList<Bean>();
    private PullToRefreshListView listView1;
    /**
     * Last remote page requested or received. textChange resets it to 1, and the server's "N"
     * overwrites it on success.
     */
    private int pageNumber = 1;
    private int totalPage = -1;
    private AdapterView.OnItemClickListener ItemClicklistener =  new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list position is treated as one past the adapter index, hence the minus one. The
			// footer is hidden before the tap is handled.
			Bean bean = newOrgAdadper.getItem(position - 1);
			footview.setVisibility(View.GONE);
			footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
			footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
			click(bean);			
		}
	};
    private NewOrgAdadper newOrgAdadper;
    private RelativeLayout background;
    private LinearLayout no_result_bg;
	public TextView cancel;
	private EditText queryOrgAdress;
	private ImageButton search_clear;
	private boolean check = false;
	private Handler parentHandler;
	/**
	 * Messages from the adapter: ref refreshes the list, start shows the loading dialog, end closes
	 * it.
	 */
	Handler adapterHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what==OrgAddressMgr.ref){
				newOrgAdadper.notifyDataSetChanged();
			}else if(msg.what==OrgAddressMgr.start){
				showLoadingDlg("");
			}else if(msg.what==OrgAddressMgr.end){
				cancelLoadingDlg();
			}
		};
	};
	private Drawable selectedIcon;
	private Drawable normalIcon;
	private Bean userBean;
	private View footview;
	/**
	 * False while a next-page request is pending, so repeated last-item callbacks cannot start a
	 * second one. search() sets it back to true on both success and error.
	 */
	private boolean pageRequestIdle = true;
	boolean isadd;
	public static int toUser =190;/**跳转到 详细页面**/
	public static final String header  ="HEADER";
	/**
	 * Static, so a value set on one instance applies to every SearchFragment. It only takes effect
	 * when the adapter is built in onActivityCreated.
	 */
	private static boolean isShowRight = false;
	private final int queryWhat = 804;
	/**
	 * Handler() binds to the looper of the constructing thread, so chaxun runs there. textChange
	 * replaces any pending message of this kind before posting a new one.
	 */
	public SearchFragment(){
		queryHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == queryWhat){
					CharSequence s = (CharSequence) msg.obj;
					chaxun(s);
				}
			}
		};
	}
	
	/**
	 * ID of the synthetic "query server" row that query() appends after the local matches. click()
	 * treats a tap on it as a remote search of page 1 with the upper-cased text.
	 */
	public static final String searchId = "dearchid";
	/**
	 * This handler receives message 1 when cancel is tapped. Without one, cancel does nothing.
	 */
	public void setHandler(Handler oo){
		this.parentHandler = oo;
	}
	public void setShowCheckBox(boolean is){
		check = is;
	}
	public void setIsShowRight(boolean is){
		isShowRight = is;
	}
    @Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.activity_search, container, false);
    	view.setOnTouchListener(this);
    	return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Bundle data = getArguments();
    	if(data!=null){
    		isadd = data.getBoolean("add",false);
    	}
    	// The load-more footer starts hidden and is shown only when a remote result reports a next
    	// page.
    	footview = View.inflate(getActivity(), R.layout.jiazhai, null);
    	selectedIcon = getResources().getDrawable(R.drawable.selected);
		normalIcon = getResources().getDrawable(R.drawable.normal);
		background = (RelativeLayout) getView().findViewById(R.id.background);
		no_result_bg = (LinearLayout) getView().findViewById(R.id.no_result_bg);
		cancel = (TextView) getView().findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(parentHandler!=null){
					InputTools.hideInput(getActivity());
					parentHandler.sendEmptyMessage(1);
				}
			}
		});
		listView1 = (PullToRefreshListView) getView().findViewById(R.id.list);
		// Pull gestures stay disabled. Further pages load only through the last-item-visible
		// listener below.
		listView1.setMode(PullToRefreshBase.Mode.DISABLED);
		footview.setVisibility(View.GONE);
		footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
		footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
		listView1.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!hasNextPage) {// 判断是否更多数据
					return;
				}
				Log.e("=========N=========", Integer.toString(pageNumber));
				if (!pageRequestIdle) {// 防止频繁重复滐动
					return;
				}
				// Example: with page 1 shown and NEXT true, reaching the end clears the flag and
				// asks for page 2. Further callbacks are ignored until the response arrives.
				pageRequestIdle = false;
				pageNumber ++;
				search(queryOrgAdress.getText().toString(), pageNumber,false);
			}
		});
		listView = listView1.getRefreshableView();
		listView.addFooterView(footview);
		// The sets must exist before the adapter is built, because it receives these same set
		// objects.
		if(selectedIds==null){
			selectedIds = new HashSet<String>();
		}
		if(disabledIds==null){
			disabledIds = new HashSet<String>();
		}
		newOrgAdadper = new NewOrgAdadper(getActivity(),1,dateList,selectedIds,disabledIds,isShowRight,false,true,false);
		newOrgAdadper.setHideCheckbox(check);
		newOrgAdadper.setHandler(adapterHandler);
		listView1.setAdapter(newOrgAdadper);
		listView.setOnItemClickListener(ItemClicklistener);
		queryOrgAdress = (EditText) getView().findViewById(R.id.query);
		search_clear = (ImageButton) getView().findViewById(R.id.search_clear);
		queryOrgAdress.requestFocus();
		queryOrgAdress.setOnKeyListener(keyListener);
		InputTools.KeyBoard(queryOrgAdress, true);
		queryOrgAdress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textChange(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		search_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryOrgAdress.getText().clear();
			}
		});
		// A "cal_tag" extra of "cal" makes row taps open a shared calendar instead of the normal
		// screens.
		CALTAG = getActivity().getIntent().getStringExtra("cal_tag");
		
		
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Setting the text fires the text watcher, which runs the local query. query() then finds
    	// the same extra, removes it and starts the remote search, so a search passed in by
    	// SearchActivity runs once.
    	if(getActivity() instanceof SearchActivity){
    		String searchText = getActivity().getIntent().getStringExtra("searchText");
            if(StringUtils.isNotEmpty(searchText)){
            	queryOrgAdress.setText(searchText);
            	queryOrgAdress.setSelection(searchText.length());
            }
    	}
    }
    
    private void textChange(CharSequence s){
    	listView1.setMode(PullToRefreshBase.Mode.DISABLED);
		footview.setVisibility(View.GONE);
		footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
		footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
		
		//查询本地
		pageNumber = 1;
		// A keystroke within 500 ms of the previous one is delayed by 500 ms, replacing the
		// pending query. Example: keys at 0, 200 and 400 ms send the first query at once, and the
		// one queued for 700 ms is removed. Only the text from 400 runs, at 900 ms.
		long thisTime = System.currentTimeMillis();
		queryHandler.removeMessages(queryWhat);
		Message msg = queryHandler.obtainMessage(queryWhat);
		msg.obj = s.toString();
		msg.what = queryWhat;
		if((thisTime - lastTime)<500){
			queryHandler.sendMessageDelayed(msg, 500);
		}else{
			queryHandler.sendMessage(msg);
		}
		lastTime = thisTime;
		
    }
    
    Handler queryHandler;
    private void chaxun(final CharSequence s){
		if(StringUtils.isNotEmpty(s.toString())){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Any character from the punctuation class blocks the local query and shows a
					// toast instead.
					int num = 0;
					String regChar = "[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]";
					Pattern pat4 = Pattern.compile(regChar);
			        Matcher mat4 = pat4.matcher(s.toString().toLowerCase());
			        while(mat4.find()){
			        	num ++;
			        }
			        if(num == 0){
			        	// The database search runs on this worker thread, and query() posts its
			        	// results back through the handler.
			        	query(s.toString().toLowerCase());
			        }else{
			        	if(getActivity().isFinishing()){
			        		return;
			        	}
			        	runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	ToastUtils.shortMsg("不能输入非法字符！");
			                }
			            });
			        }
				}
			}).start();
			
		}else{
			// Empty text clears the results at once without touching the database.
			dateList.clear();
			notifyDataSetChanged();
		}
		if(s.length()>0){
			search_clear.setVisibility(View.VISIBLE);
		}else{
			search_clear.setVisibility(View.GONE);
		}
    }
    
    private void click(Bean bean){
    	// In this mode taps act on the UserSelectorActivity selection. The synthetic row searches
    	// the server, disabled IDs are ignored, an ID already in ids is removed, and any other row
    	// is added once chooseItem approves it.
    	if(newOrgAdadper.getHideCheckBox()){
			if(bean.getStr("ID").equals(searchId)){
				search(queryOrgAdress.getText().toString().toUpperCase(),1,true);
	        	return;
	        }
    		if(!disabledIds.contains(bean.getStr("ID"))){
				if(ids.contains(bean.getStr("ID"))){
					((UserSelectorActivity) getActivity()).removeSelectedUser(bean.getStr("ID"));
				}else{
					String addFriend = (String) getArguments().get("addFriend");
					// 邀请时不经过 chooseItem 校验
					if(!(StringUtils.isNotEmpty(addFriend)&&!(addFriend).equals(" ")&&addFriend.contains("邀请"))
							&& !chooseItem(bean)){
						return;
					}
					selectedIds.add(bean.getStr("ID"));
					((UserSelectorActivity) getActivity()).addSelectedUser(bean.getStr("ID"),
							bean.getStr("NAME"),bean.getStr("EMAIL"));
					((UserSelectorActivity) getActivity()).swipeToRight();
				}
			}
			notifyDataSetChanged();
			return;
		}
		if(bean.getStr("ID").equals(searchId)){
			search(queryOrgAdress.getText().toString().toUpperCase(),1,true);
        	return;
        }
		// Kept so onActivityResult can write the returned UF_FLAG back into the tapped row.
		userBean = bean;
		// With the calendar tag, every row opens the shared calendar for its ID regardless of
		// OTYPE. Without a data connection only a toast is shown.
		if (StringUtils.isNotEmpty(CALTAG) && CALTAG.equals("cal")) {
			if(NetUtils.hasDataConnection(getActivity())){
				String userCode = bean.getStr("ID");
				Intent intent = new Intent(getActivity(), ShareCalDetailActivity.class);
				intent.putExtra("USER_CODE", userCode);
				getActivity().startActivity(intent);
			}else{
				ToastUtils.shortMsg(EChatApp.getInstance().getString(R.string.network_exception));
			}
				
			InputTools.hideInput(getActivity());
		} else if ("2".equals(bean.getStr("OTYPE"))) {//点击机构部门
			LogUtil.longi("dzw", "机构部门 bean.json:" + JsonUtils.toJson(bean));
			Intent intent = new Intent(getActivity(), FindsOrgUserActivity.class);
			
			intent.putExtra(FindsOrgUserActivity.ORG_INFO, JsonUtils.toJson(bean));
			getActivity().startActivity(intent);
		} else if("3".equals(bean.getStr("OTYPE"))){//点击人员
			startActivityForResult(new Intent(getActivity(),UserDetailActivity.class).putExtra("user",bean),toUser);
		}
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 12 carries a map whose UF_FLAG replaces the value on the remembered row
		// before the list is redrawn.
		if(requestCode==toUser&&resultCode==12&&userBean!=null){
			userBean.put("UF_FLAG", ((HashMap<String, String>)(data.getSerializableExtra("map"))).get("UF_FLAG"));
			newOrgAdadper.notifyDataSetChanged();
		}
	}

	Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    	};
    };
    
    /**
     * Posting through handler and then the list view defers setSelection(0) until the current
     * runnable ends. That includes the clear, append and redraw that search() does right after
     * calling this.
     */
    private void toFirst(){
    	handler.post(new Runnable() {
			
			@Override
			public void run() {
				listView.post(new Runnable() {

					@Override
					public void run() {
						listView.setSelection(0);

					}

				});
			}
		});
    }
    boolean hasNextPage = false;
    /**
     * number is the page to fetch. Page 1 or lower replaces the list and scrolls to the top, later
     * pages append, and isShow only controls the loading dialog.
     */
    public void search(String findStr,final int number,final boolean isShow){
        if(isShow) {
            showLoadingDlg(null);
        }
        OrgAddressMgr.search(findStr,number, new CmdCallback(){
            @Override
            public void onSuccess(final OutBean outBean) {
            	cancelLoadingDlg();
            	LogUtil.longi("dzw", "OrgAddressMgr.search() 11outBean.json:" + JsonUtils.toJson(outBean));
            	handler.post(new Runnable() {
					 
					@Override
					public void run() {
						// The response can arrive after the screen is closed, so nothing is
						// touched once the activity is gone or finishing.
						if(getActivity() == null
								|| getActivity().isFinishing()){
							return;
						}
						if(number<=1){
							toFirst();
							dateList.clear();
						}
						dateList.addAll(outBean.getDataList());
						// Every row, including rows from earlier pages, gets the results header.
						for(Bean bean:dateList){
							bean.set(header, getString(com.melmeza.base.R.string.query_results));
						}
						// The server's page number and NEXT flag replace the local values. Setting
						// pageRequestIdle lets the next scroll request another page.
						pageNumber = outBean.getInt("N");
						hasNextPage = outBean.getBoolean("NEXT");
						pageRequestIdle = true;
						if (hasNextPage) {
							listView1.setMode(PullToRefreshBase.Mode.DISABLED);
							footview.setVisibility(View.VISIBLE);
							footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
							footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
						} else {
							listView1.setMode(PullToRefreshBase.Mode.DISABLED);
							footview.setVisibility(View.GONE);
							footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
							footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
						}
						notifyDataSetChanged();
					}
				});
            }

            @Override
            public void onError(OutBean outBean) {
            	cancelLoadingDlg();
                pageRequestIdle = true;
            	// Steps back one page so the next scroll asks for the failed page again. Example:
            	// a failed page 3 leaves pageNumber at 2, and the next scroll requests 3.
            	if(pageNumber>0){
            		pageNumber --;
            	}
            	/*查询失败**/
            	handler.post(new Runnable() {
					 
					@Override
					public void run() {
						ToastUtils.shortMsg("获取网络数据失败");
					}
				});
            }
        });
    }

	@Override
	public void back() {
		getActivity().finish();
	}
	
	private void query(String strQuery){
		// Runs on chaxun's worker thread. Only entries with OTYPE 3 and a UF_FLAG other than "3"
		// are kept.
		List<Bean> localList = (new OrgAddrDao()).fullSearch(strQuery);
		final List<Bean> list = new ArrayList<Bean>();
		list.clear();
		for(int i = 0;i<localList.size();i++){
			if(!localList.get(i).getStr("UF_FLAG").equals("3")&&localList.get(i).getInt("OTYPE") == 3){
				list.add(localList.get(i));
			}
		}
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				newOrgAdadper.setHeader();
				dateList.clear();
				for(Bean bean:list){
					bean.set(header, "查询结果");
				}
				dateList.addAll(list);
				// The synthetic row always ends the list, even with no local matches, so the
				// server search stays reachable.
				Bean bean = new Bean();
				bean.set("ID", searchId);
				bean.set("NAME", "查询服务器端数据");
				bean.set(header, "查询结果");
				dateList.add(bean);
				notifyDataSetChanged();
				if(getActivity() instanceof SearchActivity){
					String searchText = getActivity().getIntent().getStringExtra("searchText");
		            if(StringUtils.isNotEmpty(searchText)){
		            	getActivity().getIntent().removeExtra("searchText");
		            	// Passing dateList.size() as the position makes the tap handler fetch
		            	// index size minus one, the synthetic row, which starts the remote search.
		            	ItemClicklistener.onItemClick(listView, listView.getChildAt(dateList.size()), dateList.size(), 0);
		            }
				}
			}
		});
	}
	
	@Override
	public void notifyDataSetChanged(){
		no_result_bg.setVisibility(View.GONE);
		newOrgAdadper.setSearchText(queryOrgAdress.getText().toString());
		newOrgAdadper.notifyDataSetChanged();
		// Any rows give the common background, and no rows with text entered show the no-result
		// view. Otherwise the default background is used. After a local query the synthetic row
		// keeps the count above zero.
		if(newOrgAdadper.getCount()>0){
			background.setBackgroundResource(R.color.common_bg);
		}else if(StringUtils.isNotEmpty(queryOrgAdress.getText().toString())){
			no_result_bg.setVisibility(View.VISIBLE);
		}else{
			background.setBackgroundResource(R.color.bg);
		}
	}

	@Override
	public boolean hasHistory() {
		return false;
	}
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter skips the debounce and the local stage, going straight to a remote search of
			// page 1 with the loading dialog.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				search(queryOrgAdress.getText().toString().toUpperCase(), 1, true);
				InputTools.hideInput(getActivity());
				return true;
			}
			return false;
		}
	};
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

}
