/*
 * Base for read-only views of editor content. It hides the edit button, makes the H5 editor
 * non-editable, and uses the show layout. It fills a header with the creator's portrait and the
 * creation time taken from the launch extras. loadConfig parses the editor's XML configuration,
 * applies the intent extras as preferences, and publishes the parser through Config2.
 */
package com.melmeza.cochat.editor.htmleditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.webview.Config2;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.user.manager.EMorgManager;

public class EditorShowActivity extends H5EditorActivity {

    /**
     * Extra keys read in onCreate to fill the creator header.
     */
    public static final String CREATE_PERSON = "create_person";
    public static final String CREATE_TIME = "create_time";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		button_edit.setVisibility(View.GONE);
		h5EditorHelper.setEditable(false);
		Intent intent = getIntent();
		final String createPersonOrId = intent.getStringExtra(CREATE_PERSON);
		final String createTime = intent.getStringExtra(CREATE_TIME);
		initEditorAboutInfo(createPersonOrId,createTime);
	}
	@Override
	protected void loadConfig() {

		RHConfigXmlParser parser = new RHConfigXmlParser();
		parser.parse(this);
		preferences = parser.getPreferences();
		preferences.setPreferencesBundle(getIntent().getExtras());

		preferences.copyIntoIntentExtras(this);

		this.launchUrl = parser.getLaunchUrl();
		this.pluginEntries = parser.getPluginEntries();
		// A static assignment, so Config2 holds whichever configuration was parsed most recently.
		Config2.parser = parser;

	}

	@Override
    protected int setLayoutId() {
        return R.layout.activity_wn_note_show;
    }

    /**
	 * 显示创建人头像和时间
	 * @param createPersonOrId 用户编码
	 */
	protected void initEditorAboutInfo(String createPersonOrId,String createTime) {

		// Both values are required; if either is missing, the header keeps the visibility the
		// layout gives it.
		if(StringUtils.isEmpty(createPersonOrId) || StringUtils.isEmpty(createTime)){
			return ;
		}
		findViewById(R.id.rl_about_info).setVisibility(View.VISIBLE);
		ImageView iv_portrait = (ImageView) findViewById(R.id.iv_icon);
		TextView tv_name = (TextView) findViewById(R.id.tv_create_time);


		final String config = ImagebaseUtils.getUserIconUrl(createPersonOrId);
		EMOrgAddress emOrgAddress = EMorgManager.instance().getEmOrgAddress(createPersonOrId);

		// When the id is found in the org directory, that user's name is passed to the image
		// options; otherwise an empty name is passed.
		if(emOrgAddress != null) {
			ImageLoaderService.getInstance().displayImage(config, iv_portrait,
					ImagebaseUtils.getUserImageOptions(emOrgAddress.getName(), iv_portrait,
							BuildConfig.userImageOptionsShowtextNum),
					ImageLoaderParam.getIconImageParam());
		}else{
			ImageLoaderService.getInstance().displayImage(config, iv_portrait,
					ImagebaseUtils.getUserImageOptions("", iv_portrait,
							BuildConfig.userImageOptionsShowtextNum),
					ImageLoaderParam.getIconImageParam());
		}
		if (StringUtils.isNotEmpty(createTime)) {
			// Values longer than the 19-character pattern are cut to it; e.g. a timestamp with
			// trailing fractional seconds shows only up to the seconds.
			tv_name.setText(createTime.length() > "yyyy-MM-dd HH:mm:ss".length() ?
									createTime.substring(0, "yyyy-MM-dd HH:mm:ss".length()) :
									createTime);
		}

	}
}
