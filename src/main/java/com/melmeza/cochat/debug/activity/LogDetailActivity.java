/*
 * Shows the text of one log file, named by the FILE_NAME extra and looked up under
 * AppConfigHelper.outputDir. A read failure is only printed, and empty content leaves the view
 * blank.
 */
package com.melmeza.cochat.debug.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melmeza.base.log.AppConfigHelper;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.utils.FileUtils;

import java.io.File;

public class LogDetailActivity extends BaseActivity {

	public static final String FILE_NAME = "file_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_log_detail);
		setBarTitle("log详情");
		TextView tv_log = (TextView) findViewById(R.id.tv_log);
		String fileName = getIntent().getStringExtra(FILE_NAME);
		File file = null;
		if (StringUtils.isNotEmpty(fileName)) {
			// The path is plain string joining, so outputDir must end with a separator for the
			// file to land inside that directory.
			file = new File(AppConfigHelper.outputDir + fileName);
		}
		String content = null;
		try {
			// With no file name, file stays null; any exception readFile throws is caught here and
			// leaves content null.
			content = FileUtils.readFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StringUtils.isNotEmpty(content)) {
			tv_log.setText(content);
		}

	}

}
