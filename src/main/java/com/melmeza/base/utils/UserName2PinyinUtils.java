/*
 * Turns names written in Chinese characters into toneless lowercase pinyin, either in full or as
 * initials. A surname table loaded once from a raw resource overrides the reading of a name's
 * first character. Other characters take the first reading pinyin4j returns, and characters with
 * no reading are kept as they are.
 */
package com.melmeza.base.utils;

import com.melmeza.base.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class UserName2PinyinUtils {
	
	/**
	 * Filled once by the static initializer and only read after that.
	 */
	private static Map<String, String> SPEC_LAST_NAME = new ConcurrentHashMap<String, String>();

	static {
		loadSpecialWords();
	}

	private static void loadSpecialWords() {
		InputStream is = null;
		try {
			is = EchatAppUtil.getAppContext().getResources().openRawResource(R.raw.sln);
			List<String> lines = org.apache.commons.io.IOUtils.readLines(is, "UTF-8");
			for (String line : lines) {
				// The first comma-separated field is the key and the second the value, and a later
				// duplicate key overwrites an earlier one.
				String[] values = line.split(",");
				SPEC_LAST_NAME.put(values[0], values[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			org.apache.commons.io.IOUtils.closeQuietly(is);
		}
	}
	
	public static String toPinyin(String name) {
		if (StringUtils.isEmpty(name)) {
			return "";
		}

		String ln = name.substring(0, 1);
		String lnp = SPEC_LAST_NAME.get(ln);

		try {
			// With a surname entry, the table pinyin replaces the first character and only the
			// rest is converted; any exception gives "".
			if (lnp == null) {
				return stringToPinyin(name);
			} else {
				String lastStr = name.substring(ln.length());
				return lnp + stringToPinyin(lastStr);
			}
		} catch (Exception e) {
			return "";
		}
	}

	public static String toPinyinHead(String src) {
		if (StringUtils.isEmpty(src)) {
			return "";
		}

		String ln = src.substring(0, 1);
		String lnp = SPEC_LAST_NAME.get(ln);
		
		boolean beginSec = false;

		char[] chars = src.toCharArray();
		StringBuilder result = new StringBuilder();

		// 如果是姓
		if (lnp != null && lnp.length() > 0) {
			result.append(lnp.charAt(0));
			beginSec = true;
		}

		try {
			int i = 0;
			for (char ch : chars) {
				i++;
				// When the table supplied the first initial, the first character is skipped so it
				// is not counted twice: a surname entry shen gives s, then one initial for each
				// remaining character.
				if (beginSec && i == 1) {
					continue;
				}
				
				String chs = toPinyin(ch);
				if (chs == null || chs.length() <= 0) {
					continue;
				}

				result.append(chs.charAt(0));
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			
		}

		return result.toString();
	}

	private static String stringToPinyin(String str) throws BadHanyuPinyinOutputFormatCombination {
		char[] chars = str.toCharArray();
		StringBuilder result = new StringBuilder();

		for (char c : chars) {
			// 判斷是否為漢字字符  
			if ((int) c < 128) {
				result.append(c);
			} else {
				result.append(toPinyin(c));
			}
		}

		return result.toString();
	}

	private static String toPinyin(char name) throws BadHanyuPinyinOutputFormatCombination {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String[] strs = PinyinHelper.toHanyuPinyinStringArray(name, format);

		if (strs != null && strs.length > 0) {
			// Only the first reading of a character with several readings is used.
			return strs[0];
		} else {
			return String.valueOf(name);
		}
	}
}
