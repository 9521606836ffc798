/*
 * Builds the general settings screen. Some rows only open other screens (clear data, data
 * transfer, chat background, text size). The headphone and mobile-network rows are toggles that
 * save their state at once, the headphone mode as the strings "1"/"2" through KeyValueMgr and the
 * network flag as 1/2 through SettingMgr. Theme color and language open ChooseActivity with
 * display labels. onActivityResult maps the returned label back to a ThemeManager key, then
 * broadcasts ACTION_ACTIVITY_FINISH.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.user.activity.ChatBackgroundActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMConversationUtils;
import com.melmeza.function.setting.service.SettingMgr;

/**
* @Description: 通用设置界面
*/
public class GeneralActivity extends BaseActivity {

    private RelativeLayout clear_general;
    private RelativeLayout data_transform;
    private TextView clear_genera;
    private RelativeLayout communicate_background;
    private RelativeLayout headphone_model;
    private ImageView iv_open_headphone;
    private ImageView iv_close_headphone;
    private ImageView iv_use_network;
    private RelativeLayout textsize;
    private RelativeLayout language;
    private RelativeLayout themeColor;
    private TextView textsize_right_text;
    private TextView themeColor_right_text;
    private TextView language_right_text;

    /**
     * Request codes for startActivityForResult. onActivityResult handles only themeColorChange and
     * languageChange, so a text-size result gets no handling here.
     */
    private final int textSizeChange = 29;
    private final int themeColorChange = 30;
    private final int languageChange = 31;

    /**
     * Size keys that getSize recognizes, besides the literal "big", "middle" and "small".
     */
    public static final String THEME_SIZE_BIG_SUPER = "big_super";
    public static final String THEME_SIZE_BIG_SPECIAL = "big_special";

    /**
     * Stored values for the headphone mode. close is passed with the key when reading, and any
     * stored value other than close shows the open icon.
     */
    private String close = "2";
    private String open = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content;
        // requesting one afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_general);
        setBarTitle(com.melmeza.base.R.string.General);
        clear_general = (RelativeLayout) findViewById(R.id.clear_general);
        clear_general.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GeneralActivity.this, GeneralClearActivity.class);
                startActivity(intent);
            }
        });
        data_transform = (RelativeLayout)findViewById(R.id.data_transform);
        data_transform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GeneralActivity.this,DataTransformActivity.class);
                startActivity(intent);
            }
        });
        clear_genera = (TextView) findViewById(R.id.clear_genera);
        clear_genera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(GeneralActivity.this);
                // Only the confirm button does work: it dismisses the dialog, clears all
                // conversations through EMConversationUtils, and shows a success toast.
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        EMConversationUtils.clearConversation();
                        showShortMsg("删除成功");

                    }
                })
                        .setContentText(getString(com.melmeza.base.R.string.del_hint));

            }
        });
        communicate_background = (RelativeLayout) findViewById(R.id.communicate_background);
        communicate_background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent an = new Intent(GeneralActivity.this, ChatBackgroundActivity.class);
                startActivity(an);
            }
        });
        //听筒|扬声器
        iv_open_headphone = (ImageView) findViewById(R.id.iv_open_headphone);
        iv_close_headphone = (ImageView) findViewById(R.id.iv_close_headphone);
        // The initial icon state comes from storage once. After that, the click handler treats the
        // visible icon as the current mode.
        String headphoneMode = KeyValueMgr.getValue(KeyValueMgr.HEAD_PHONE_MODEL, close);
        if (headphoneMode.equals(close)) {
            iv_open_headphone.setVisibility(View.INVISIBLE);
            iv_close_headphone.setVisibility(View.VISIBLE);
        } else {
            iv_close_headphone.setVisibility(View.INVISIBLE);
            iv_open_headphone.setVisibility(View.VISIBLE);
        }

        headphone_model = (RelativeLayout) findViewById(R.id.headphone_model);
        headphone_model.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by reading which icon is visible rather than re-reading storage, then
                // saves the new mode. The icons and the stored value must change together, or they
                // drift apart.
                if (iv_open_headphone.getVisibility() == View.VISIBLE) {
                    iv_open_headphone.setVisibility(View.INVISIBLE);
                    iv_close_headphone.setVisibility(View.VISIBLE);
                    setListenMode(close);
                } else {
                    iv_close_headphone.setVisibility(View.INVISIBLE);
                    iv_open_headphone.setVisibility(View.VISIBLE);
                    setListenMode(open);
                }
            }
        });

        //字体大小
        textsize = (RelativeLayout) findViewById(R.id.textsize);
        textsize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangeTextSizeActivity();
            }
        });
        //语言
        language = (RelativeLayout) findViewById(R.id.language);
        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangeLanguageActivity();
            }
        });
        themeColor = (RelativeLayout) findViewById(R.id.themeColor);
        themeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangeThemeColorActivity();
            }
        });

        textsize_right_text = (TextView) findViewById(R.id.textsize_right_text);
        // Right-hand labels show display names for the current ThemeManager keys. An unrecognized
        // key shows an empty label.
        textsize_right_text.setText(getSize(ThemeManager.instance().getThemeSize()));
        themeColor_right_text = (TextView) findViewById(R.id.themeColor_right_text);
        themeColor_right_text.setText(getColorByui(ThemeManager.instance().getThemeColor()));
        language_right_text = (TextView) findViewById(R.id.language_right_text);
        language_right_text.setText(getLanByui(ThemeManager.instance().getThemeLanguage()));

        /*是否使用网络传输*/
        iv_use_network = (ImageView)findViewById(R.id.iv_use_network);
        // Flag 1 means the mobile network may be used, and any other value shows the off icon.
        // Each click re-reads the flag, then saves the opposite value, 2 or 1.
        if(SettingMgr.getPhoneNetUseFlag()==1)
            iv_use_network.setBackgroundResource(R.drawable.open_icon);
        else
            iv_use_network.setBackgroundResource(R.drawable.close_icon);
        iv_use_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SettingMgr.getPhoneNetUseFlag()==1) {
                    iv_use_network.setBackgroundResource(R.drawable.close_icon);
                    SettingMgr.savePhoneNetUseFlag(2);
                }else {
                    iv_use_network.setBackgroundResource(R.drawable.open_icon);
                    SettingMgr.savePhoneNetUseFlag(1);
                }
            }
        });
    }

    private void setListenMode(String HEAD_PHONE_MODEL) {
        KeyValueMgr.saveValue(KeyValueMgr.HEAD_PHONE_MODEL, HEAD_PHONE_MODEL);
    }




    /**
     * Maps a size key to its display label, for example "middle" → "标准" and "big_super" → "超大".
     * Unknown keys give "", and a null argument throws NullPointerException from equals.
     */
    private String getSize(String size) {
        String choose = "";
        if (size.equals("big")) {
            choose = "大";
        } else if (size.equals("middle")) {
            choose = "标准";
        } else if (size.equals("small")) {
            choose = "小";
        } else if (size.equals(THEME_SIZE_BIG_SUPER)){
            choose = "超大";
        } else if (size.equals(THEME_SIZE_BIG_SPECIAL)) {
            choose = "特大";
        }
        return choose;
    }

    /**
     * Only "red" and "blue" map to labels; any other color key gives "".
     */
    private String getColorByui(String color) {
        String choose = "";
        if (color.equals("red")) {
            choose = "红色";
        } else if (color.equals("blue")) {
            choose = "蓝色";
        }
        return choose;
    }

    /**
     * Maps a language key to its label, for example "chinese" → "简体中文"; other keys give "".
     */
    private String getLanByui(String size) {
        String choose = "";
        if (size.equals("follow")) {
            choose = "跟随系统";
        } else if (size.equals("chinese")) {
            choose = "简体中文";
        } else if (size.equals("english")) {
            choose = "English";
        }
        return choose;
    }

    private void gotoChangeThemeColorActivity() {
        // ChooseActivity receives a title, the current label as "selected", and the option labels.
        // These labels must match the strings compared in onActivityResult, or a choice is
        // ignored.
        Intent intent = new Intent(this, ChooseActivity.class);
        intent.putExtra("title", getString(com.melmeza.base.R.string.themeColor));
        intent.putExtra("selected", getColorByui(ThemeManager.instance().getThemeColor()));
        intent.putExtra("data", new String[]{"红色", "蓝色"});
        startActivityForResult(intent, themeColorChange);
    }

    private void gotoChangeLanguageActivity() {
        // Same contract as the theme-color chooser: the three labels here are the ones
        // onActivityResult maps back to "follow", "chinese" and "english".
        Intent intent = new Intent(this, ChooseActivity.class);
        intent.putExtra("title", getString(com.melmeza.base.R.string.language));
        intent.putExtra("selected", getLanByui(ThemeManager.instance().getThemeLanguage()));
        intent.putExtra("data", new String[]{"跟随系统", "简体中文", "English"});
        startActivityForResult(intent, languageChange);
    }

    private void gotoChangeTextSizeActivity() {
        Intent intent = new Intent(this, TextsizeChangeActivity.class);
        startActivityForResult(intent, textSizeChange);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings menu item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == themeColorChange && resultCode == RESULT_OK) {
            // The returned "result" is a display label; for example "蓝色" →
            // changeThemeColor("blue"). The finish broadcast is sent even when the label matches
            // neither option.
            String result = data.getStringExtra("result");
            if (result.equals("红色")) {
                ThemeManager.instance().changeThemeColor("red");
            } else if (result.equals("蓝色")) {
                ThemeManager.instance().changeThemeColor("blue");
            }
            EChatApp.getInstance().sendBroadcast(new Intent("ACTION_ACTIVITY_FINISH"));
        }
        // Language results follow the same label-to-key mapping. They also set
        // EMContactManager.needRefresh, so contact data is refreshed after the language changes.
        if (requestCode == languageChange && resultCode == RESULT_OK) {
            String result = data.getStringExtra("result");
            if (result.equals("跟随系统")) {
                ThemeManager.instance().changeThemeLanguage("follow");
            } else if (result.equals("简体中文")) {
                ThemeManager.instance().changeThemeLanguage("chinese");
            } else if (result.equals("English")) {
                ThemeManager.instance().changeThemeLanguage("english");
            }
            EChatApp.getInstance().sendBroadcast(new Intent("ACTION_ACTIVITY_FINISH"));
            EMContactManager.needRefresh = true;
        }
    }
}
