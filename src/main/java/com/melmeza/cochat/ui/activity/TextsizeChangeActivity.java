/*
 * Lets the user pick one of six text sizes with a seek bar and applies the choice at once.
 * Releasing the bar sends its position, as a percentage of max, to the handler. The handler snaps
 * it to the nearest multiple of 20, maps that to a size name, changes the theme size and rebuilds
 * the screen through init(). Leaving compares the size with the one held at entry.
 */
package com.melmeza.cochat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

public class TextsizeChangeActivity extends BaseActivity {
	private SeekBar seekBar;
	/**
	 * Read when the activity object is built, before onCreate, so it holds the size in force when
	 * the screen opened.
	 */
	private String sizeOnEntry = ThemeManager.instance().getThemeSize();
	private final int stageNum = 6;
	/**
	 * Step between stages in progress units: 100/20 gives stages 0, 20, 40, 60, 80 and 100,
	 * matching the six names.
	 */
	private final int between = 20;
	private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Message message = new Message();
			Bundle bundle = new Bundle();
			float pro = seekBar.getProgress(); 
			float num = seekBar.getMax();
			// The handler compares this percentage with raw progress values, so the two agree when
			// the bar's max is 100.
			float result = ( ( pro / num ) * 100 );
			bundle.putFloat("key", result);
			message.setData(bundle);
			message.what = 0;
			handler.sendMessage(message);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {}
		};
	
	// snaps the released seek bar to the nearest stage and applies the matching text size
	private Handler handler = new Handler (){
		public void handleMessage(android.os.Message msg) {
			float current = msg.getData().getFloat("key");
			int[] progressArr = new int[100 / between + 1];
			for (int i = 0; i < progressArr.length; i++) {
				progressArr[i] = ( i * between );
			}
			// Worked case: a release at 47 falls between 40 and 60 and sits 7 above 40, which is
			// less than half the gap of 10, so it snaps to 40 and maps to "big". A release at 50
			// is not below 10 and snaps to 60, giving "big_super". A value equal to a stage leaves
			// the bar unchanged.
			outfor : for (int i = 0;i<progressArr.length-1;i++) {
				if (current == progressArr[i] || current == progressArr [i+1]) {
					break outfor;
				}else {	
					if (current < progressArr [i+1]) {
						if (current - progressArr [i] <(progressArr [i+1] - progressArr [i]) /2.0) {
							seekBar.setProgress(progressArr [i]);
						}else {
							seekBar.setProgress(progressArr [i+1]);
						}
						break outfor;
					}
				}
			}
			ThemeManager.instance().changeThemeSize(getSizeFormProgress(seekBar.getProgress()));
			setTheme(ThemeManager.instance().getTheme());
			// init() sets the layout again, so seekBar and the avatar are rebound to fresh views
			// after the theme change.
			init();
		};
	};
	Bean progressBean  = new Bean().set(0, "small").set(1, "middle").set(2, "big").set(3, "big_super").set(4, "big_special").set(5, "big_big_special");
	Bean sizeBean = new Bean().set("small", 0).set("middle", 1).set("big", 2).set("big_super", 3).set("big_special", 4).set("big_big_special", 5);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		
	}
	private void init() {
		setContentView(R.layout.activity_textsize_change);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		setBarTitle(getString(com.melmeza.base.R.string.textsize));
		seekBar = (SeekBar) findViewById(R.id.change_size_seekbar);
		seekBar.setOnSeekBarChangeListener(seekbarChangeListener);
		initView();
		// Setting progress from code does not call onStopTrackingTouch, so this restore does not
		// loop back into the handler.
		seekBar.setProgress(getProgressFormSize(ThemeManager.instance().getThemeSize()));
	}
	private void initView() {
		ImageView imageView = (ImageView) findViewById(R.id.my_userhead);
		UserLoginInfo currUser = EMSessionManager.getLoginInfo();
		String uri = ImagebaseUtils.getUserIconUrl(currUser.getCode());
		ImageLoaderService.getInstance().displayImage(uri, imageView,
		ImagebaseUtils.getUserImageOptions(currUser.getName(), imageView,BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
	}

	@Override
	public void back(View view) {
		Intent intent = new Intent();
		String chooseResult = ThemeManager.instance().getThemeSize();
		// If the size changed since entry, ACTION_ACTIVITY_FINISH is broadcast to its receivers.
		// Otherwise the result is RESULT_CANCELED.
		if (!sizeOnEntry.equals(chooseResult)) {
			EChatApp.getInstance().sendBroadcast(new Intent("ACTION_ACTIVITY_FINISH"));
		}else {			
			setResult(Activity.RESULT_CANCELED, intent);
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
		}	
		return super.onKeyDown(keyCode, event);
	}
	private String getSizeFormProgress(int progress) {
		// Integer division picks the name index, e.g. 60/20 = 3 gives "big_super". "middle" is
		// passed as the fallback.
		return progressBean.get(progress / between, "middle");
	}
	private int getProgressFormSize(String size) {
		// Reverse mapping, e.g. "big" gives 2*20 = 40. 1 is passed as the fallback index, which
		// gives 20.
		return ((int) sizeBean.get(size, 1)) * between;
	}
}
