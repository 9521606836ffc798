/*
 * Shows one app's detail page from a ShopInfoEntity passed in the intent, with two tab buttons
 * that swap a DetailFragment or a DiscussFragment into fragment_content, each given the app name
 * and ID. onCreate copies the entity fields, requests the first page of comments to label the
 * comments button, binds the views and shows the detail tab. Tapping the praise row sends an app
 * upvote or its removal according to isParse, then updates the icon, the shown count and the
 * entity, and posts the entity as a ParseMessage. The activity stays registered on EventBus from
 * onCreate to onDestroy and raises its comment count when a "discussOk" message arrives.
 */
package com.melmeza.cochat.shopcenter.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.BitmapUtils;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.cochat.evenbusmsg.ParseMessage;
import com.melmeza.cochat.newsinfo.BitMapHelp;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;
import com.melmeza.cochat.shopcenter.manager.AppCenterManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class ApplyDetailActivity extends BaseActivity implements View.OnClickListener {

	private FragmentManager fm;
	private FragmentTransaction ft;
	private Button detaiBtn;
	private Button discussBtn;
	private List<Button> btnList = new ArrayList<Button>();
	private ShopInfoEntity shopInfoEntity;
	/**
	 * Intent extra key under which the caller must put a Serializable ShopInfoEntity. onCreate
	 * casts and dereferences the extra with no null check.
	 */
	public static final String ShopCenter = "ShopCenter";
	private String apply_img;
	private String apply_name;
	private String apply_describe;
	private String apply_down_total;
	private String apply_id;
	private String app_upvote;
	private String app_changed;
	private String app_voted;
	private String isUpvote = "";
	/**
	 * "parsed" means the current user has upvoted this app, and a single space means not. Only
	 * equals("parsed") is ever tested.
	 */
	private String isParse = " ";
	private CircleImageView app_icon;
	private TextView app_name;
	private TextView app_down;
	private TextView app_describe;
	private LinearLayout ll_praise;
	private TextView tv_praise_count;
	private ImageView iv_praise;
	private BitmapUtils bitmapUtils;
	private List<Bean> dataList;
	/**
	 * Comment count shown on discussBtn. It is set from the size of the first comment page and
	 * then raised by discussOk events.
	 */
	private int commonNum;
	/**
	 * The entity ID. It is sent as APPID for upvotes and comment queries and passed to both
	 * fragments as "id".
	 */
	private String id;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_detail);
		EventBus.getDefault().register(this);
		setBarTitle(R.string.apply_detai);

		shopInfoEntity = (ShopInfoEntity) getIntent().getSerializableExtra(ShopCenter);

		apply_img = shopInfoEntity.getAPP_IMG();
		apply_name = shopInfoEntity.getAPP_NAME();
		apply_describe = shopInfoEntity.getDESCRIBE();
		apply_down_total = shopInfoEntity.getDOWN_TOTAL();
		// apply_id holds the app type ID, not the app's own ID, which is kept in id.
		apply_id = shopInfoEntity.getAPP_TYPE_ID();
		app_upvote = shopInfoEntity.getUPVOTE_TOTAL();
		app_changed = shopInfoEntity.getCHANGED();
		app_voted = shopInfoEntity.getVOTED();
		id = shopInfoEntity.getID();

		getDiscussList();
		initView();
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		// Must follow initView, which fills btnList. On an empty list this loop would do nothing
		// and leave both buttons uncoloured.
		setBackgroundColorById(R.id.detail_btn);

		Bundle bundle1 = new Bundle();

		bundle1.putString("appName", apply_name);
		bundle1.putString("id", id);
		DetailFragment detailFragment = new DetailFragment();
		detailFragment.setArguments(bundle1);
		// The detail tab is the initial content, matching the button highlighted just above.
		ft.replace(R.id.fragment_content, detailFragment);
		ft.commit();
	}

	private void initView() {
		app_icon = (CircleImageView) findViewById(R.id.app_icon);
		app_name = (TextView) findViewById(R.id.app_name);
		app_down = (TextView) findViewById(R.id.app_down);
		app_describe = (TextView) findViewById(R.id.app_describe);
		iv_praise = (ImageView) findViewById(R.id.iv_praise);
		tv_praise_count = (TextView) findViewById(R.id.tv_praise_count);
		detaiBtn = (Button) findViewById(R.id.detail_btn);
		discussBtn = (Button) findViewById(R.id.discuss_btn);
		ll_praise = (LinearLayout) findViewById(R.id.ll_praise);

		// When VOTED is null, isParse stays a space, the icon keeps its layout default, and the
		// click listener below ignores every tap.
		if (app_voted != null) {
			if (app_voted.equals("0")) {
				isParse = " ";
				iv_praise.setImageResource(R.drawable.praise_gray);
			} else {
				isParse = "parsed";
				iv_praise.setImageResource(R.drawable.praise_red);
			}
		}

		app_name.setText(apply_name);
		app_describe.setText(apply_describe);
		// Places the download total between fixed text, so a null total shows as the word null.
		app_down.setText("下载" + apply_down_total + "次");
		// parse and cancelParse later read this text back with Integer.parseInt, so it has to hold
		// a decimal integer.
		tv_praise_count.setText(app_upvote);

		bitmapUtils = BitMapHelp.getBitmapUtils(this);
		Glide.with(this).load(apply_img).into(app_icon);
		detaiBtn.setOnClickListener(this);
		discussBtn.setOnClickListener(this);

		btnList.add(detaiBtn);
		btnList.add(discussBtn);

		ll_praise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the vote: an upvoted state sends the removal, any other state sends an
				// upvote.
				if (app_voted != null) {
					if (isParse.equals("parsed")) {
						cancelParse();
					} else {
						parse();
					}
				}
			}
		});
	}

	/**
	 * Marks only the button with the given id as selected with white text. The other buttons get
	 * black text, but their selected flag is left as it was.
	 */
	private void setBackgroundColorById(int id) {
		for (Button btn : btnList) {
			if (btn.getId() == id) {
				btn.setSelected(true);
				btn.setTextColor(Color.WHITE);
			} else {
				btn.setTextColor(Color.BLACK);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		// A fresh transaction is begun on every click because a committed FragmentTransaction
		// cannot be committed again. An id that matches neither button commits an empty
		// transaction.
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		Bundle bundle = new Bundle();
		switch (arg0.getId()) {
		case R.id.detail_btn:
			detaiBtn.setSelected(true);
			detaiBtn.setTextColor(Color.WHITE);
			discussBtn.setTextColor(Color.BLACK);
			discussBtn.setSelected(false);
			bundle.putString("appName", apply_name);
			bundle.putString("id", id);
			// A new fragment instance with fresh arguments is built on every tab switch, so the
			// tab's state is not kept across switches.
			DetailFragment detailFragment = new DetailFragment();
			detailFragment.setArguments(bundle);
			ft.replace(R.id.fragment_content, detailFragment);

			break;
		case R.id.discuss_btn:
			detaiBtn.setTextColor(Color.BLACK);
			discussBtn.setTextColor(Color.WHITE);
			discussBtn.setSelected(true);
			detaiBtn.setSelected(false);
			bundle.putString("appName", apply_name);
			bundle.putString("id", id);
			DiscussFragment discussFragment = new DiscussFragment();
			discussFragment.setArguments(bundle);
			ft.replace(R.id.fragment_content, discussFragment);
			break;
		default:
			break;
		}
		ft.commit();
	}

	/**
	 * Sends the app-level upvote and shows a loading dialog that both callbacks dismiss.
	 */
	private void parse() {
		Bean param = new Bean();
		param.set("USERCODE", EMSessionManager.getUserCode());
		param.set("APPID", id);

		showLoadingDlg();
		ShortConnection.doAct("CC_APP_APPSTORE", "addUpvote", param, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean result) {
				cancelLoadingDlg();
				ApplyDetailActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(ApplyDetailActivity.this, "点赞了", Toast.LENGTH_SHORT).show();
						isParse = "parsed";
						iv_praise.setImageResource(R.drawable.praise_red);

						// Adds one to the number shown on screen, for example "12" becomes "13".
						int count = Integer.parseInt(tv_praise_count.getText().toString());
						tv_praise_count.setText(count + 1 + "");

						// Updates the shared entity as well, so subscribers to the posted
						// ParseMessage see the new total and VOTED "1".
						int number = Integer.parseInt(shopInfoEntity.getUPVOTE_TOTAL());
						shopInfoEntity.setUPVOTE_TOTAL(number + 1 + "");
						shopInfoEntity.setVOTED("1");
						EventBus.getDefault().post(new ParseMessage(shopInfoEntity));
					}
				});
			}

			@Override
			public void onError(OutBean errMsg) {
				cancelLoadingDlg();
				ApplyDetailActivity.this.runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(ApplyDetailActivity.this, "点赞失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * Mirror of parse: removes the upvote, turns the icon gray and lowers the count by one.
	 */
	private void cancelParse() {
		Bean param = new Bean();
		param.set("USERCODE", EMSessionManager.getUserCode());
		param.set("APPID", id);

		showLoadingDlg();
		ShortConnection.doAct("CC_APP_APPSTORE", "delUpvote", param, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean result) {
				cancelLoadingDlg();
				ApplyDetailActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(ApplyDetailActivity.this, "取消点赞", Toast.LENGTH_SHORT).show();
						isParse = " ";
						iv_praise.setImageResource(R.drawable.praise_gray);

						// Subtracts one from the number shown on screen, for example "13" becomes
						// "12".
						int cont = Integer.parseInt(tv_praise_count.getText().toString());
						tv_praise_count.setText(cont - 1 + "");
					}
				});
				// Unlike parse, the entity update and the post happen in the callback itself
				// rather than inside the UI runnable.
				int number = Integer.parseInt(shopInfoEntity.getUPVOTE_TOTAL());
				shopInfoEntity.setUPVOTE_TOTAL(number - 1 + "");
				shopInfoEntity.setVOTED("0");
				EventBus.getDefault().post(new ParseMessage(shopInfoEntity));
			}

			@Override
			public void onError(OutBean errMsg) {
				cancelLoadingDlg();
				ApplyDetailActivity.this.runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(ApplyDetailActivity.this, "取消点赞失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so no events reach this activity after it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 获取评论信息
	 */
	private void getDiscussList() {
		// Fetches page 1 only. The button label shows how many rows came back in _DATA_, for
		// example 7 rows gives "评论(7)".
		AppCenterManager.getApplyDiscussList(apply_name, id, 1, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean arg0) {
				final List<Bean> commons = arg0.getList("_DATA_");
				dataList = commons;
				System.out.println("dataList" + dataList.size());
				ApplyDetailActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dataList = commons;
						// A null list leaves the button text as set in the layout.
						if (dataList != null && dataList.size() >= 0) {
							System.out.println("长度为：--" + dataList.size());
							commonNum = dataList.size();
							discussBtn.setText("评论(" + commonNum + ")");
						}

					}
				});
			}

			@Override
			public void onError(OutBean arg0) {
				System.out.println("ERROR");
			}
		});
	}

	// Bumps the comment count shown on the button when a comment was posted
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ParseMessage code) {
		// Only the discussOk code changes the count, which starts from the page-1 size, for
		// example 7 becomes 8.
		if (code.getMsg_code().equals("discussOk")) {
			commonNum++;
			discussBtn.setText("评论(" + commonNum + ")");
		}
	}
}
