/*
 * Pages through a fixed array of full-screen guide images and shows the start button only on the
 * last page. The button and the back key both go through done(). done() finishes the screen, and
 * first starts SplashActivity only when the launching intent set "aa" to true.
 */
package com.melmeza.cochat.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

/**
 * 引导页：新版本第一次启动时（extra "aa"）或从“功能介绍”（extra "about"）打开；
 * 最后一页“立即体验”：首次启动时回到启动页继续（登录或进入主界面），否则关闭
 */
public class AndyViewPagerActivity extends BaseActivity {

	/**
	 * The page count and order come from this array, and the button follows its last index, so an
	 * added page moves the button with it.
	 */
	private static final int[] PAGES = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3};

	private ViewPager viewPager;
	private Button startButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_andy_view_pager);
		viewPager = (ViewPager) findViewById(R.id.guide_pager);
		startButton = (Button) findViewById(R.id.guide_start);
		viewPager.setAdapter(new GuideAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages the button shows only at position 2 and hides again when the
				// user swipes back.
				startButton.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
	}

	private void done() {
		// A missing extra reads as false, so when opened from anywhere else the screen only
		// closes.
		if (getIntent().getBooleanExtra("aa", false)) {
			startActivity(new Intent(this, SplashActivity.class));
		}
		finish();
	}

	/**
	 * Back behaves like the button, so on first launch it still continues to SplashActivity.
	 */
	@Override
	public void onBackPressed() {
		done();
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView cropped to fill. The view itself is the page key, which
			// is why isViewFromObject compares by identity and destroyItem removes it.
			ImageView image = new ImageView(AndyViewPagerActivity.this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageResource(PAGES[position]);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
