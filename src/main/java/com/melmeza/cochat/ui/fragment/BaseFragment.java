/*
 * Base for fragments that use a title bar, the host activity's loading dialog and broadcast
 * receivers tied to the fragment's life. Subclasses build their view in onCreateView2 and set up
 * widgets in initXmlView, which runs after the activity is created. The bar setters look widgets
 * up in the fragment's own view and do nothing while there is none. Receivers added with
 * registerReceiver are remembered in receiverMap and unregistered in onDestroy.
 */
package com.melmeza.cochat.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.echat.R;
import com.melmeza.function.utils.WebviewUrlUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 父类Fragment：标题栏、加载框、广播注册
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Receivers registered through registerReceiver(String, BroadcastReceiver); onDestroy unregisters them.
	 */
	protected Map<BroadcastReceiver, Integer> receiverMap = new ConcurrentHashMap<BroadcastReceiver, Integer>();

	/**
	 * Final, so every subclass builds its view through onCreateView2 and cannot override this
	 * method.
	 */
	@Nullable
	@Override
	public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return onCreateView2(inflater, container, savedInstanceState);
	}

	protected abstract View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView2 has returned, so initXmlView can find the views it inflated.
		initXmlView();
	}

	/**
	 * 视图创建后初始化控件
	 */
	public void initXmlView() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Activity activity = getActivity();
		// Each receiver is unregistered on its own; an exception from one, such as for a receiver
		// already unregistered elsewhere, is swallowed so the rest are still removed.
		for (BroadcastReceiver br : receiverMap.keySet()) {
			try {
				activity.unregisterReceiver(br);
			} catch (Exception e) {
			}
		}
		receiverMap.clear();
	}

	/**
	 * Returns null before the view exists or after it is gone, and callers check for that; the
	 * cast is unchecked, so a wrong widget type fails at the caller's assignment.
	 */
	private <T extends View> T findBarView(int id) {
		View view = getView();
		return view == null ? null : (T) view.findViewById(id);
	}

	public void setBarTitle(String title) {
		// The title id comes from the base module's R, while the right-side and back views use
		// this app's R.
		TextView tv = findBarView(com.melmeza.R.id.title);
		if (tv != null) {
			tv.setText(title);
		}
	}

	public void setBarTitle(int id) {
		TextView tv = findBarView(com.melmeza.R.id.title);
		if (tv != null) {
			tv.setText(id);
		}
	}

	/**
	 * 标题位置，gravity 为 Gravity.LEFT(3) 或 Gravity.CENTER(17)
	 */
	public void setTitleToLeft(int gravity) {
		TextView tv = findBarView(com.melmeza.R.id.title);
		if (tv != null) {
			// Vertical centering is always added: Gravity.LEFT (3) becomes 19, and Gravity.CENTER
			// (17) stays 17 because it already includes it.
			tv.setGravity(gravity | Gravity.CENTER_VERTICAL);
		}
	}

	public void setBarRightText(String text, View.OnClickListener listener) {
		TextView tvRightText = findBarView(R.id.right_text);
		ImageView imgRight = findBarView(R.id.right_image);
		if (tvRightText != null) {
			tvRightText.setText(text);
			// Text and image share the bar's right slot, so showing one hides the other; a null
			// listener keeps the one already set instead of clearing it.
			imgRight.setVisibility(View.GONE);
			tvRightText.setVisibility(View.VISIBLE);
			if (listener != null) {
				tvRightText.setOnClickListener(listener);
			}
		}
	}

	public void setBarRightText(int id, View.OnClickListener listener) {
		setBarRightText(getString(id), listener);
	}

	/**
	 * Mirror of setBarRightText: the image is shown and the text hidden.
	 */
	public void setBarRightDrawable(Drawable drawable, View.OnClickListener listener) {
		ImageView imgRight = findBarView(R.id.right_image);
		TextView tvRightText = findBarView(R.id.right_text);
		if (imgRight != null) {
			imgRight.setImageDrawable(drawable);
			tvRightText.setVisibility(View.GONE);
			imgRight.setVisibility(View.VISIBLE);
			if (listener != null) {
				imgRight.setOnClickListener(listener);
			}
		}
	}

	/**
	 * Same as the Drawable overload, but loads the image from a resource id.
	 */
	public void setBarRightDrawable(int id, View.OnClickListener listener) {
		ImageView imgRight = findBarView(R.id.right_image);
		TextView tvRightText = findBarView(R.id.right_text);
		if (imgRight != null) {
			imgRight.setImageResource(id);
			tvRightText.setVisibility(View.GONE);
			imgRight.setVisibility(View.VISIBLE);
			if (listener != null) {
				imgRight.setOnClickListener(listener);
			}
		}
	}

	public void setBarRightDrawableShow(int visibility) {
		ImageView imgRight = findBarView(R.id.right_image);
		if (imgRight != null) {
			imgRight.setVisibility(visibility);
		}
	}

	/**
	 * 隐藏返回按钮（主页的标签页没有上一页）
	 */
	public void hideBarBackBtn() {
		View back = findBarView(R.id.back_parent);
		if (back != null) {
			back.setVisibility(View.GONE);
		}
	}

	/**
	 * 取消左侧栏的点击（不再关闭所在的Activity）
	 */
	public void cancelLeftBar() {
		View back = findBarView(R.id.back_parent);
		if (back != null) {
			// setOnClickListener marks a view clickable, so clickable is turned off afterwards to
			// stop the view taking presses.
			back.setOnClickListener(null);
			back.setClickable(false);
		}
	}

	/**
	 * 选择人员，结果回到 onActivityResult(requestCode)
	 */
	public void startUserSelect(int requestCode) {
		// Started from the fragment, so the picker's answer comes back through this fragment's
		// onActivityResult with requestCode.
		Intent intent = new Intent(getActivity(), UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", 1);
		intent.putExtra("title", getString(com.melmeza.base.R.string.choose_please));
		intent.putExtra("isShowNewOrg", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 讨论组添加用户：由所在的 BaseActivity 打开选人页（CalTagFragment 覆盖为自己接收结果）
	 */
	public void toAddUserActivity2(List<Bean> beans, int resultcode) {
		((BaseActivity) getActivity()).toAddUserActivity2(beans, resultcode);
	}

	/**
	 * x5待办地址：替换地址中的服务器、用户和设备变量
	 */
	public String dealX5Url(String url) {
		return WebviewUrlUtils.replaceVars(url);
	}

	public void showLoadingDlg(String msg) {
		// With a host that is not a BaseActivity, the loading-dialog calls do nothing.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showLoadingDlg(msg);
		}
	}

	public void cancelLoadingDlg() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).cancelLoadingDlg();
		}
	}

	public void runOnUiThread(Runnable action) {
		Activity activity = getActivity();
		// Once detached there is no activity, and the action is dropped.
		if (activity != null) {
			activity.runOnUiThread(action);
		}
	}

	protected void registerReceiver(String action, BroadcastReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		// From API 33 a receiver registered at run time must state whether other apps may reach
		// it; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, intentFilter);
		}
		// The value is unused and the map acts as a set, so a receiver registered twice has one
		// entry and is unregistered once.
		receiverMap.put(receiver, 1);
	}
}
