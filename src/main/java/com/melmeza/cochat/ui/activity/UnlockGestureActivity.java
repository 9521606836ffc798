/*
 * Shows a lock-pattern screen and compares the drawn pattern with the one stored under
 * KeyValueMgr.shoushi_mima. A match runs the step named by the "action" extra, shows a toast and
 * closes the screen. Each mismatch counts down the remaining tries. The fifth mismatch disables
 * the view, and doSomething posts attemptLockout two seconds later, which runs a 30-second
 * countdown and then re-enables input. The forget link clears the stored pattern and its switch,
 * then sends the user to login.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.R;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.lock.LockPatternView;
import com.melmeza.cochat.login.activity.MultiLoginActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.user.activity.IntimitySettingActivity;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.utils.ScreenUtils;

import java.util.List;

public class UnlockGestureActivity extends BaseActivity {

	// 重试的次数
	private int mFailedPatternAttemptsSinceLastTimeout = 0;

	/**
	 * Kept in a field so onDestroy can cancel a running countdown.
	 */
	private CountDownTimer mCountdownTimer = null;

	/**
	 * Delays the start of the lockout by two seconds through doSomething.
	 */
	private Handler mHandler = new Handler();

	private TextView mHeadTextView;

	private Animation mShakeAnim;

	private LinearLayout gesturepwd_root;
	private ImageView gesturepwd_unlock_face;

	private long failAttachmentMS = 0;

	/**
	 * Intent extra keys read by this screen and passed on to CreateGestureActivity.
	 */
	public final static String DISABLE_BACK = "DISABLE_BACK";
	public final static String HAVENOTITLE = "HAVENODATA";
	public final static String HINTSTR = "HINTSTR";
	public final static String SHOWMSG = "SHOWMSG";

	/**
	 * ACTION_go names the extra; to_main, to_rest, to_close and close are the values that
	 * onPatternDetected compares it with.
	 */
	public static String ACTION_go = "action";
	public static String to_main = "tomain";
	public static String to_rest = "torest";
	public static String to_close = "close";
	public static String close = "hint_close";

	/**
	 * Read from the HAVENOTITLE extra, defaulting to true: when true the title bar shows and the
	 * avatar is hidden, and the value is forwarded on reset.
	 */
	private boolean hasNoData ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.melmeza.echat.R.layout.gesture_unlock);
		setBarTitle(R.string.verify_password);
		hasNoData = getIntent().getBooleanExtra(HAVENOTITLE, true);
		RelativeLayout rl_title = (RelativeLayout) findViewById(com.melmeza.echat.R.id.rl_top_bar);

		rl_title.setVisibility(hasNoData ? View.VISIBLE : View.GONE);

		gesturepwd_root = (LinearLayout) findViewById(com.melmeza.echat.R.id.gesturepwd_root);
		gesturepwd_unlock_face = (ImageView) findViewById(com.melmeza.echat.R.id.gesturepwd_unlock_face);
		if(!hasNoData){
			gesturepwd_unlock_face.setVisibility(View.VISIBLE);
		}else{
			gesturepwd_unlock_face.setVisibility(View.GONE);
		}
		// The avatar loads even when its view is hidden.
		String uri = ImagebaseUtils.getUserIconUrl(
				EMSessionManager.getLoginInfo().getCode());
		ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
		ImageLoaderService.getInstance().displayImage(uri, gesturepwd_unlock_face,
				ImagebaseUtils.getUserImageOptions(EMSessionManager.getUserName(), gesturepwd_unlock_face,
						BuildConfig.userImageOptionsShowtextNum.intValue()), param);

		mLockPatternView = (LockPatternView) findViewById(com.melmeza.echat.R.id.gesturepwd_unlock_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		mHeadTextView = (TextView) findViewById(com.melmeza.echat.R.id.gesturepwd_unlock_text);

		String hintStr = getIntent().getStringExtra("HINTSTR");
		mHeadTextView.setText(hintStr);

		mShakeAnim = AnimationUtils.loadAnimation(this, com.melmeza.echat.R.anim.shake_x);

		// With no stored pattern, onCreate returns here, so the forget link gets no click
		// listener.
		String v = KeyValueMgr.getValue(KeyValueMgr.shoushi_mima);
		if (StringUtils.isEmpty(v)) {
			return;
		}
		TextView view = (TextView) findViewById(com.melmeza.echat.R.id.gesturepwd_unlock_forget);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns the switch to switch_no and empties the stored pattern before either
				// logout path, so no lock screen is asked for afterwards.
				KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_no);
				KeyValueMgr.saveValue(KeyValueMgr.shoushi_mima,"");
				// With no main activity, logs out directly, opens MultiLoginActivity and finishes;
				// otherwise leaves navigation to gotoLoginActivity.
				if(EChatApp.sMainActivity==null){
					EChatApp.getInstance().logout(null);
					Intent intent = new Intent(UnlockGestureActivity.this, MultiLoginActivity.class);
					startActivity(intent);
					finish();
					return;
				}
					
				EChatApp.getInstance().gotoLoginActivity(null);

			}
		});
		findViewById(com.melmeza.echat.R.id.gesturepwd_unlock_Other);
	}

	@Override
	public void toGesTure(){
		// Overrides the base hook so that here it only calls ScreenUtils.clearOffTime.
		ScreenUtils.clearOffTime();
	}

	private LockPatternView mLockPatternView;

	/**
	 * Posted two seconds after a wrong pattern; removed on start or clear so a pending clear
	 * cannot wipe a fresh attempt.
	 */
	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}

		// Joins each Cell's toString in drawing order with no separator, so the same cells drawn
		// in another order give a different string and fail the match.
		private String getstr(List<LockPatternView.Cell> list) {
			String ss = "";
			for (int a = 0; a < list.size(); a++) {
				ss = ss + list.get(a).toString();
			}
			return ss;
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {

			if (pattern == null) {
				return;
			} else {
				try {

					// When nothing is stored, v is null, equals returns false and the attempt
					// counts as wrong.
					String v = KeyValueMgr.getValue(KeyValueMgr.shoushi_mima);

					if (getstr(pattern).equals(v)) {
						Bundle bd = getIntent().getExtras();
						String action = bd.getString("action");
						ScreenUtils.clearOffTime();
						if (action.equals(to_main)) {
							Intent intent = new Intent(UnlockGestureActivity.this, MainActivity.class);
							startActivity(intent);
						} else if (action.equals(close)) {
							finish();
						} else if (action.equals(to_close)) {

							// Toggles the switch: empty or switch_no becomes switch_on, any other
							// value becomes switch_no.
							String switchs = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);

							if (StringUtils.isEmpty(switchs)) {
								KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_on);
							} else if (switchs.equals(IntimitySettingActivity.switch_no)) {
								KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_on);
							} else {
								KeyValueMgr.saveValue(KeyValueMgr.switch_shoushi_mima, IntimitySettingActivity.switch_no);

							}
						} else if (action.equals(to_rest)) {
							// Opens CreateGestureActivity with a reset-success hint and the same
							// title setting, with no transition.
							Intent intent = new Intent(UnlockGestureActivity.this, CreateGestureActivity.class);
							intent.putExtra("hintstr", getString(R.string.password_resert_succ));
							intent.putExtra(HAVENOTITLE, hasNoData);
							startActivity(intent);
							overridePendingTransition(0, 0);
						}

						// A SHOWMSG extra replaces the default lock_success toast.
						if(StringUtils.isNotEmpty(getIntent().getStringExtra(UnlockGestureActivity.SHOWMSG))){
							showShortMsg(getIntent().getStringExtra(UnlockGestureActivity.SHOWMSG));
						}else{
							showShortMsg(getResources().getString(R.string.lock_success));
						}

						// Every match ends the screen, whatever the action was.
						finish();

					} else {
						mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						if (pattern.size() >= 0) {
							mFailedPatternAttemptsSinceLastTimeout++;
							// Example: the third wrong pattern makes the counter 3 and retry 2, so
							// the header reads number_fail, 2, times in red; the fifth gives retry
							// 0 and also shows the five_fail toast.
							int retry = 5 - mFailedPatternAttemptsSinceLastTimeout;
							if (retry >= 0) {
								if (retry == 0)
									showShortMsg(getResources().getString(R.string.five_fail));
								mHeadTextView.setText(getResources().getString(R.string.number_fail)
										+ retry + getResources().getString(R.string.times));
								mHeadTextView.setTextColor(Color.RED);
								mHeadTextView.startAnimation(mShakeAnim);
							}
						}

						// At five failures input stays disabled until the countdown ends; below
						// that the drawing is cleared after two seconds.
						if (mFailedPatternAttemptsSinceLastTimeout >= 5) {
							// 失败次数达到上限，禁用输入并开始锁定倒计时
							mLockPatternView.setEnabled(false);
							doSomething();
						} else {
							mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void patternInProgress() {

		}
	};

	Runnable attemptLockout = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();

			// Runs for 30001 ms with one-second ticks, and each tick shows
			// millisUntilFinished/1000 minus one; a first tick near 30001 ms shows 29, and a tick
			// under 1000 ms gives -1, which restores the gray color.
			mCountdownTimer = new CountDownTimer(1000 * 30 + 1, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;

					if (secondsRemaining >= 0) {
						mHeadTextView.setText(getResources().getString(R.string.lock) + secondsRemaining
								+ getResources().getString(R.string.second));
						if (secondsRemaining == 0) {
							// At zero the countdown text is replaced by the enter_pass prompt.
							mHeadTextView.setText(getResources().getString(R.string.enter_pass));
						}
					} else {
						// Resume normal labels
						mHeadTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
					}
				}

				// 恢复启屏和密码重试次数
				@Override
				public void onFinish() {
					// Re-enables the view and resets the counter, giving five fresh attempts.
					mLockPatternView.setEnabled(true);
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			}.start();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops countdown ticks from updating views after the activity is destroyed.
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
	}
	
	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		// When DISABLE_BACK is true, back sends the task to the background instead of closing this
		// screen, so it cannot be dismissed without the pattern.
		if (kCode == KeyEvent.KEYCODE_BACK && getIntent().getBooleanExtra(DISABLE_BACK, false)) {
			moveTaskToBack(false);// 设为后台运行
			return false;
		}
		return super.onKeyDown(kCode, kEvent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume stores an empty string under "OFF_TIME".
		KeyValueMgr.saveValue("OFF_TIME","");
	}

	@Override
	public void finish(){
		super.finish();
		// Every finish, including the ones in the pattern listener, closes with no exit animation.
		overridePendingTransition(0,0);
	}

	public synchronized void doSomething() {
		// The two-second delay leaves the wrong-pattern display and shake animation visible before
		// the countdown replaces the header text.
		mHandler.postDelayed(attemptLockout, 2000);
	}
}
