package com.melmeza.cochat.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.lock.LockPatternView;
import com.melmeza.cochat.user.activity.IntimitySettingActivity;
import com.melmeza.echat.R;

import java.util.List;

/**
 * 设置手势密码：绘制两次相同的图案后保存并开启手势密码
 */
public class CreateGestureActivity extends BaseActivity {

	/**
	 * 至少连接的点数
	 */
	private static final int MIN_CELLS = 4;

	private LockPatternView mLockPatternView;
	private TextView mHeadTextView;
	/**
	 * 第一次绘制的图案，为空表示还在第一步
	 */
	private String firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_gesture);
		setBarTitle(R.string.gesture_create_title);
		View topBar = findViewById(R.id.rl_top_bar);
		topBar.setVisibility(getIntent().getBooleanExtra(UnlockGestureActivity.HAVENOTITLE, true) ? View.VISIBLE : View.GONE);
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
		String hint = getIntent().getStringExtra("hintstr");
		mHeadTextView.setText(TextUtils.isEmpty(hint) ? getString(R.string.gesture_create_draw) : hint);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(patternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
	}

	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	/**
	 * 与 UnlockGestureActivity 比较时的写法相同：各点 toString 依次相连
	 */
	private static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			sb.append(cell.toString());
		}
		return sb.toString();
	}

	private void showError(int resId) {
		mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		mHeadTextView.setText(resId);
		mHeadTextView.setTextColor(Color.RED);
		mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
	}

	private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern == null) {
				return;
			}
			if (pattern.size() < MIN_CELLS) {
				showError(R.string.gesture_create_too_short);
				return;
			}
			String drawn = patternToString(pattern);
			if (firstPattern == null) {
				firstPattern = drawn;
				mHeadTextView.setText(R.string.gesture_create_again);
				mHeadTextView.setTextColor(Color.DKGRAY);
				mLockPatternView.postDelayed(mClearPatternRunnable, 300);
			} else if (firstPattern.equals(drawn)) {
				KeyValueMgr.saveValue(KeyValueMgr.shoushi_mima, drawn);
				KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_on);
				showShortMsg(getString(R.string.gesture_create_success));
				setResult(RESULT_OK);
				finish();
			} else {
				firstPattern = null;
				showError(R.string.gesture_create_mismatch);
			}
		}
	};
}
