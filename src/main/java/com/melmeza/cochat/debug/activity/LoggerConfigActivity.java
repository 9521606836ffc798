/*
 * A debug settings screen for logging: it switches output to a file on or off, picks a log level
 * and edits a class-name filter. Settings are stored through KeyValueMgr and read back through
 * SettingMgr. initLoggerConfig copies them into the AppConfigHelper statics and the views.
 * renderIcons then shows or hides the directory and filter areas from isOutputSdCardEnabled, so it
 * must run after initLoggerConfig. back hands the output flag to the caller as a string extra.
 */
package com.melmeza.cochat.debug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.log.AppConfigHelper;
import com.melmeza.base.log.Logger;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.setting.service.SettingMgr;

public class LoggerConfigActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * The extra key carrying "true" or "false" back to LogFileListActivity.
	 */
	public static final String IS_OUTPUT_ENABLE = "IS_OUTPUT_ENABLE";
	/**
	 * A custom result code; the caller checks for this value rather than RESULT_OK.
	 */
	public static final int  RESULT_CODE =2;
	private ImageView write_debug_to_fileicon;
	private TextView debug_file_dir;
	private RadioGroup logLevelRg;
	private RelativeLayout filter_area;
	private LinearLayout log_file_dir_area;
	private EditText log_filter_calss_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logger_config);
		setBarTitle(com.melmeza.base.R.string.app_debug_setting);
		write_debug_to_fileicon = (ImageView) findViewById(R.id.write_debug_to_fileicon);
		debug_file_dir = (TextView) findViewById(R.id.debug_file_dir);
		logLevelRg = (RadioGroup) findViewById(R.id.log_level_rg);
		filter_area = (RelativeLayout) findViewById(R.id.log_config_relativeLayout3);
		log_file_dir_area = (LinearLayout) findViewById(R.id.log_config_relativeLayout2);
		log_filter_calss_name = (EditText) findViewById(R.id.log_class_filter_text);

		// Only the output icon uses this listener, but onClick reloads the config and redraws the
		// icons after every click.
		write_debug_to_fileicon.setOnClickListener(this);

		logLevelRg
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any other button, INFO included, sets INFO.
						// The raw view id is saved, which holds only while resource ids stay the
						// same.
						int radioButtonId = group.getCheckedRadioButtonId();
						if (radioButtonId == R.id.radioButton_WARNING) {
							AppConfigHelper.logEnableLevel = Logger.WARNING;
						} else if (radioButtonId == R.id.radioButton_EXCEPTION) {
							AppConfigHelper.logEnableLevel = Logger.EXCEPTION;
						} else if (radioButtonId == R.id.radioButton_ERROR) {
							AppConfigHelper.logEnableLevel = Logger.ERROR;
						} else {
							AppConfigHelper.logEnableLevel = Logger.INFO;
						}
						KeyValueMgr.saveValue("SEL_LOG_LEVEL_BTN_ID", radioButtonId);
					}
				});
		initLoggerConfig();
		renderIcons();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.write_debug_to_fileicon) {
			// The current stored value is flipped, and reverseKeyValue calls
			// SettingMgr.setting(null) before initLoggerConfig reads the value back.
			reverseKeyValue("OUTPUT_LOG_TO_FILE", SettingMgr.getLogToFile());
		}

		initLoggerConfig();
		renderIcons();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The filter is saved only on destroy and only when not blank, so clearing the field keeps
		// the last filter.
		if(log_filter_calss_name != null) {
			String clazzName = log_filter_calss_name.getText().toString();
			if(clazzName != null && !"".equals(clazzName.trim())) {
				KeyValueMgr.saveValue("CLAZZ_NAME_FILTER", clazzName.trim());
			}
		}
		
	}
	
	@Override
	public void back(View view) {
		Intent intent = new Intent(); 
		if(AppConfigHelper.isOutputSdCardEnabled) {
			intent.putExtra(IS_OUTPUT_ENABLE, "true");
		} else {
			
			intent.putExtra(IS_OUTPUT_ENABLE, "false");
		}
		setResult(RESULT_CODE, intent);
		finish();
	}

	// Toggles a setting between 1 (on) and 2 (off)
	private void reverseKeyValue(String key, long value) {
		// Any value other than 1 becomes 1, so an unset setting turns on with the first tap.
		if (value == 1L) {
			KeyValueMgr.saveValue(key, 2L);
		} else {
			KeyValueMgr.saveValue(key, 1L);
		}
		SettingMgr.setting(null);
	}

	private void initLoggerConfig() {
		// 初始化ViewState：显示或隐藏
		if (SettingMgr.getLogToFile() == 1) {
			// The directory text is set only when output is on; when it is off, renderIcons hides
			// that area.
			AppConfigHelper.isOutputSdCardEnabled = true;
			debug_file_dir.setText(AppConfigHelper.outputDir);
		} else {
			AppConfigHelper.isOutputSdCardEnabled = false;
		}
		 // The saved view id is cast to int; 0 means nothing was saved, and INFO is checked
		 // instead.
		 int checkedLogLevelBtnId = (int)SettingMgr.getSelLogLevelBtnId();
		RadioButton rb = null;
		if (checkedLogLevelBtnId != 0) {
			rb = (RadioButton) findViewById(checkedLogLevelBtnId);
		} else {
			rb = (RadioButton) findViewById(R.id.radioButton_INFO);
		}
		// If the saved id no longer matches a view, findViewById gives null and INFO is checked as
		// a fallback.
		if (rb != null) {

			// Checking a button that was not checked fires the group listener above, which sets
			// logEnableLevel and saves the id again.
			rb.setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.radioButton_INFO))
					.setChecked(true);

		}
		// "*" is shown when no class filter has been stored.
		String filterClazzName = KeyValueMgr.getValue(
				"CLAZZ_NAME_FILTER", "*");

		log_filter_calss_name.setText(filterClazzName);
	}

	private void renderIcons() {
		// Both the directory area and the filter area follow the same flag, so they are shown or
		// hidden together.
		if (AppConfigHelper.isOutputSdCardEnabled) {
			write_debug_to_fileicon.setImageResource(R.drawable.open_icon);
			log_file_dir_area.setVisibility(View.VISIBLE);
			filter_area.setVisibility(View.VISIBLE);
		} else {
			write_debug_to_fileicon.setImageResource(R.drawable.close_icon);
			log_file_dir_area.setVisibility(View.GONE);
			filter_area.setVisibility(View.GONE);
		}
	}
}
