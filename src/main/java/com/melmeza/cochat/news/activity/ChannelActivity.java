/*
 * Lets the user reorder and pick news channels in a four-column grid, then returns the choice to
 * NewsMainActivity. initData takes the chosen and other tab lists from NewsMgr and the current
 * selection from the intent's "selected" extra. It hands them to ChannelAdapter, which is wired to
 * an ItemTouchHelper for dragging. The back button, a tap on a chosen channel and system back all
 * end in onBackPressed. That method saves both lists through saveData and returns the selected id
 * with result code CHANNELRESULT.
 */
package com.melmeza.cochat.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.news.adapter.ChannelAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.news.helper.ItemDragHelperCallback;
import com.melmeza.function.news.service.NewsMgr;

import java.util.List;

public class ChannelActivity extends BaseActivity {

	private RecyclerView mRecy;
	private List<Bean> choseTabs;
	private List<Bean> otherTabs;
	private String selectedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		mRecy = (RecyclerView) findViewById(R.id.recy);
		setBarTitle(com.melmeza.base.R.string.channel_change);
		LinearLayout btn_function_back = (LinearLayout) findViewById(R.id.btn_function_back);
		btn_function_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		init();
	}

	private void init() {
		initData();
		//处理列表加载
		final GridLayoutManager manager = new GridLayoutManager(this, 4);  //每行显示个数4个
		mRecy.setLayoutManager(manager);
		ItemDragHelperCallback callback = new ItemDragHelperCallback();
		ItemTouchHelper helper = new ItemTouchHelper(callback);
		helper.attachToRecyclerView(mRecy);
		final ChannelAdapter adapter = new ChannelAdapter(this, helper, choseTabs, otherTabs,selectedId);
		//设置超过4个每行之后，每个item的占比，就比如头部控件以外的在一行平均分4份，超过一行平均分一份
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int type = adapter.getItemViewType(position);
				return (type == ChannelAdapter.TYPE_MY || type == ChannelAdapter.TYPE_OTHER) ? 1 : 4;
			}
		});
		mRecy.setAdapter(adapter);
		adapter.setOnMyChannelItemClickListener(new ChannelAdapter.OnMyChannelItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// The tapped chosen channel becomes the selection and the screen closes at once,
				// which also saves the current order.
				Bean bean = choseTabs.get(position);
				selectedId = bean.getStr("id");
				ToastUtils.shortMsg(bean.getStr("title"));
				ChannelActivity.this.onBackPressed();
			}
		});
	}
	@Override
	public void onBackPressed() {
		saveData();
		Intent intent = new Intent(ChannelActivity.this, NewsMainActivity.class);
		intent.putExtra("selected",selectedId);
		setResult(NewsMainActivity.CHANNELRESULT, intent);
		finish();
	}

	private void initData() {
		choseTabs = NewsMgr.getInstance().getChooseChannelTab();
		otherTabs = NewsMgr.getInstance().getOtherChannelTab();
		selectedId = getIntent().getStringExtra("selected");
	}
	/** 保存信息结果 */
	public void saveData(){
		for (int i = 0; i < choseTabs.size(); i++) {
			Bean bean = choseTabs.get(i);
			bean.set("sort",i);
			bean.set("isadd","1");
		}
		for (int i = 0; i < otherTabs.size(); i++) {
			Bean bean = otherTabs.get(i);
			bean.set("sort",i);
			bean.set("isadd","2");
		}
		NewsMgr.getInstance().saveTabs(choseTabs);
		NewsMgr.getInstance().saveTabs(otherTabs);
	}
}
