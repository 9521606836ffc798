/*
 * Stores theme color, text size and language choices in KeyValueMgr and turns them into a style
 * resource, a color int and a resource locale. Reads return the stored value only while the chat
 * SDK helper reports a login. Otherwise, or when reading throws, they fall back to the defaults.
 * Color and size changes are only saved and show up on the next getTheme() call, while a language
 * change is applied at once through setLanguageConfig().
 */
package com.melmeza.cochat;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.em.DemoHXSDKHelper;

import java.util.Locale;

/**
 * @desc 主题颜色、字号与语言设置管理
 */
public class ThemeManager {
	public static final String APP_LANGUAGE_FOLLOW = "follow";
	public static final String APP_LANGUAGE_CHINESE = "chinese";
	public static final String APP_LANGUAGE_ENGLISH = "english";

	public static final String APP_LANGUAGE_DEFAULT = "follow";

	public static final String THEME_COLOR_RED = "red";
	public static final String THEME_COLOR_BLUE = "blue";

	public static final String THEME_SIZE_BIG = "big";
	public static final String THEME_SIZE_BIG_SUPER = "big_super";
	public static final String THEME_SIZE_BIG_SPECIAL = "big_special";
	public static final String THEME_SIZE_BIG_BIG_SPECIAL = "big_big_special";
	public static final String THEME_SIZE_MIDDLE = "middle";
	public static final String THEME_SIZE_SMALL = "small";

	public static final String THEME_COLOR_DEFAULT = THEME_COLOR_RED;

	public static final String THEME_COLOR_RED_MATCH = "#DA5A4D";
	public static final String THEME_COLOR_BLUE_MATCH = "#1E90FF";

	public static final String THEME_SIZE_DEFAULT = THEME_SIZE_MIDDLE;

	private static ThemeManager manager = new ThemeManager();
	/**
	 * Maps color theme names to hex strings for getColor(), and is filled once in the static
	 * block.
	 */
	private static Bean matchBean = new Bean();
	static {
		matchBean.set(THEME_COLOR_RED, THEME_COLOR_RED_MATCH);
		matchBean.set(THEME_COLOR_BLUE, THEME_COLOR_BLUE_MATCH);
	}

	private ThemeManager() {
	}

	public static ThemeManager instance() {
		return manager;
	}

	public void changeThemeColor(String theme) {
		KeyValueMgr.saveValue("APP_THEME", theme);
	}

	public String getThemeColor() {
		// When not logged in, the stored choice is ignored and the default red is returned.
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			try {
				return KeyValueMgr.getValue("APP_THEME", THEME_COLOR_DEFAULT);
			} catch (Exception e) {
			}
		}

		return THEME_COLOR_DEFAULT;
	}

	public void changeThemeSize(String size) {
		KeyValueMgr.saveValue("APP_SIZE", size);
	}

	public String getThemeSize() {
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			try {
				return KeyValueMgr.getValue("APP_SIZE", THEME_SIZE_DEFAULT);
			} catch (Exception e) {
			}
		}

		return THEME_SIZE_DEFAULT;
	}

	public void changeThemeLanguage(String language) {
		KeyValueMgr.saveValue("APP_LANGUAGE", language);
		// Must come after the save, since setLanguageConfig() reads the language back through
		// getThemeLanguage().
		setLanguageConfig();
	}

	public String getThemeLanguage() {
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			try {
				return KeyValueMgr.getValue("APP_LANGUAGE", APP_LANGUAGE_DEFAULT);
			} catch (Exception e) {
			}
		}

		return APP_LANGUAGE_DEFAULT;
	}

	public int getTheme() {
		String theme = getThemeColor();
		String size = getThemeSize();
		// For example, color "blue" and size "small" give "blue_small", which selects
		// AppTheme_Blue_Small.
		String sizeTheme = theme + "_" + size;

		switch (sizeTheme) {
		case "red_big":
			return R.style.AppTheme_Red_Big;
		case "red_big_super":
			return R.style.AppTheme_Red_SuperBig;
		case "red_big_special":
			return R.style.AppTheme_Red_SpecialBig;
		case "red_big_big_special":
			return R.style.AppTheme_Red_MaxSpecialBig;
		case "red_middle":
			return R.style.AppTheme_Red_Middle;
		case "red_small":
			return R.style.AppTheme_Red_Small;
		case "blue_big":
			return R.style.AppTheme_Blue_Big;
		case "blue_big_super":
			return R.style.AppTheme_Blue_SuperBig;
		case "blue_big_special":
			return R.style.AppTheme_Blue_SpecialBig;
		case "blue_big_big_special":
			return R.style.AppTheme_Blue_MaxSpecialBig;
		case "blue_middle":
			return R.style.AppTheme_Blue_Middle;
		case "blue_small":
			return R.style.AppTheme_Blue_Small;
		}

		// Any pair not listed, such as an unknown stored color or size, falls back to red at
		// middle size.
		return R.style.AppTheme_Red_Middle;
	}

	public int getColor() {

		String theme = getThemeColor();
		// A known name such as "red" is replaced by "#DA5A4D". Any other stored string is passed
		// to Color.parseColor unchanged, which throws IllegalArgumentException if it cannot parse
		// it as a color.
		if (matchBean.isNotEmpty(theme)) {
			theme = matchBean.getStr(theme);
		}

		return Color.parseColor(theme);

	}

	/**
	 * 设置语言
	 **/
	@SuppressWarnings("deprecation")
	public void setLanguageConfig() {
		Resources resources = EChatApp.getInstance().getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
		String language = getThemeLanguage();
		Locale locale;
		// "follow" and any unrecognized value both use the JVM default locale.
		switch (language) {
		case APP_LANGUAGE_FOLLOW:
			locale = Locale.getDefault();
			break;
		case APP_LANGUAGE_CHINESE:
			locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case APP_LANGUAGE_ENGLISH:
			locale = Locale.ENGLISH;
			break;
		default:
			locale = Locale.getDefault();
			break;
		}
		config.locale = locale;
		// Applies the locale to the application's Resources, so strings loaded afterwards use it.
		resources.updateConfiguration(config, dm);
	}

}
