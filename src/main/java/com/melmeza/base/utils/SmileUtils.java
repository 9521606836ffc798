/*
 * Turns bracketed text tokens such as "[OK]" into inline images by mapping each token, compiled as
 * a literal regex, to a drawable resource id. The static initializer fills that map and hands it,
 * together with a pixel size converted from 14dp, to the text utility library's SmileUtils, so
 * both classes share one token table. addSmiles scans a Spannable with every pattern and attaches
 * an ImageSpan sized from a base pixel value. getSmiledText wraps a CharSequence in a Spannable
 * first, and containsKey and equalKey test strings against the same patterns. Loading the class
 * runs the initializer, which calls EchatAppUtil.getAppContext() and DensityUtil.dip2px, so
 * calling the empty init() is enough to run that setup.
 */
package com.melmeza.base.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.melmeza.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileUtils {
    /**
     * Each constant's numeric suffix matches the drawable used for the same token in the static
     * block, for example emoji_145 is "[汗]" and maps to R.drawable.emoji_145. The static block
     * uses string literals rather than these constants, so editing a constant alone does not
     * change what gets matched.
     */
    public static final String emoji_00 = "[大笑]";
    public static final String emoji_01 = "[可爱]";
    public static final String emoji_02 = "[色]";
    public static final String emoji_03 = "[嘘]";
    public static final String emoji_04 = "[亲]";
    public static final String emoji_05 = "[呆]";
    public static final String emoji_06 = "[口水]";
    public static final String emoji_07 = "[呲牙]";
    public static final String emoji_08 = "[鬼脸]";
    public static final String emoji_09 = "[害羞]";
    public static final String emoji_10 = "[偷笑]";
    public static final String emoji_11 = "[调皮]";
    public static final String emoji_12 = "[可怜]";
    public static final String emoji_13 = "[敲]";
    public static final String emoji_14 = "[惊讶]";
    public static final String emoji_15 = "[流感]";
    public static final String emoji_16 = "[委屈]";
    public static final String emoji_17 = "[流泪]";
    public static final String emoji_18 = "[嚎哭]";
    public static final String emoji_19 = "[惊恐]";
    public static final String emoji_20 = "[怒]";
    public static final String emoji_21 = "[酷]";
    public static final String emoji_22 = "[不说]";
    public static final String emoji_23 = "[鄙视]";
    public static final String emoji_24 = "[阿弥陀佛]";
    public static final String emoji_25 = "[奸笑]";
    public static final String emoji_26 = "[睡着]";
    public static final String emoji_27 = "[口罩]";
    public static final String emoji_28 = "[努力]";
    public static final String emoji_29 = "[抠鼻孔]";
    public static final String emoji_30 = "[疑问]";
    public static final String emoji_31 = "[怒骂]";
    public static final String emoji_32 = "[晕]";
    public static final String emoji_33 = "[呕吐]";
    public static final String emoji_34 = "[强]";
    public static final String emoji_35 = "[弱]";
    public static final String emoji_36 = "[OK]";
    public static final String emoji_37 = "[拳头]";
    public static final String emoji_38 = "[胜利]";
    public static final String emoji_39 = "[鼓掌]";
    public static final String emoji_40 = "[发怒]";
    public static final String emoji_41 = "[骷髅]";
    public static final String emoji_42 = "[便便]";
    public static final String emoji_43 = "[火]";
    public static final String emoji_44 = "[溜]";
    public static final String emoji_45 = "[爱心]";
    public static final String emoji_46 = "[心碎]";
    public static final String emoji_47 = "[钟情]";
    public static final String emoji_48 = "[唇]";
    public static final String emoji_49 = "[戒指]";
    public static final String emoji_50 = "[钻石]";
    public static final String emoji_51 = "[太阳]";
    public static final String emoji_52 = "[有时晴]";
    public static final String emoji_53 = "[多云]";
    public static final String emoji_54 = "[雷]";
    public static final String emoji_55 = "[雨]";
    public static final String emoji_56 = "[雪花]";
    public static final String emoji_57 = "[爱人]";
    public static final String emoji_58 = "[帽子]";
    public static final String emoji_59 = "[皇冠]";
    public static final String emoji_60 = "[篮球]";
    public static final String emoji_61 = "[足球]";
    public static final String emoji_62 = "[垒球]";
    public static final String emoji_63 = "[网球]";
    public static final String emoji_64 = "[台球]";
    public static final String emoji_65 = "[咖啡]";
    public static final String emoji_66 = "[啤酒]";
    public static final String emoji_67 = "[干杯]";
    public static final String emoji_68 = "[柠檬汁]";
    public static final String emoji_69 = "[餐具]";
    public static final String emoji_70 = "[汉堡]";
    public static final String emoji_71 = "[鸡腿]";
    public static final String emoji_72 = "[面条]";
    public static final String emoji_73 = "[冰淇淋]";
    public static final String emoji_74 = "[沙冰]";
    public static final String emoji_75 = "[生日蛋糕]";
    public static final String emoji_76 = "[蛋糕]";
    public static final String emoji_77 = "[糖果]";
    public static final String emoji_78 = "[葡萄]";
    public static final String emoji_79 = "[西瓜]";
    public static final String emoji_80 = "[光碟]";
    public static final String emoji_81 = "[手机]";
    public static final String emoji_82 = "[电话]";
    public static final String emoji_83 = "[电视]";
    public static final String emoji_84 = "[声音开启]";
    public static final String emoji_85 = "[声音关闭]";
    public static final String emoji_86 = "[铃铛]";
    public static final String emoji_87 = "[锁头]";
    public static final String emoji_88 = "[放大镜]";
    public static final String emoji_89 = "[灯泡]";
    public static final String emoji_90 = "[锤头]";
    public static final String emoji_91 = "[烟]";
    public static final String emoji_92 = "[炸弹]";
    public static final String emoji_93 = "[枪]";
    public static final String emoji_94 = "[刀]";
    public static final String emoji_95 = "[药]";
    public static final String emoji_96 = "[打针]";
    public static final String emoji_97 = "[钱袋]";
    public static final String emoji_98 = "[钞票]";
    public static final String emoji_99 = "[银行卡]";
    public static final String emoji_100 = "[手柄]";
    public static final String emoji_101 = "[麻将]";
    public static final String emoji_102 = "[调色板]";
    public static final String emoji_103 = "[电影]";
    public static final String emoji_104 = "[麦克风]";
    public static final String emoji_105 = "[耳机]";
    public static final String emoji_106 = "[音乐]";
    public static final String emoji_107 = "[吉他]";
    public static final String emoji_108 = "[火箭]";
    public static final String emoji_109 = "[飞机]";
    public static final String emoji_110 = "[火车]";
    public static final String emoji_111 = "[公交]";
    public static final String emoji_112 = "[轿车]";
    public static final String emoji_113 = "[出租车]";
    public static final String emoji_114 = "[警车]";
    public static final String emoji_115 = "[自行车]";
    /**
     * The suffixes jump from 115 to 145 and then to 160 through 167, following the drawable names
     * rather than a running count.
     */
    public static final String emoji_145 = "[汗]";
    public static final String emoji_160 = "[拜一拜]";
    public static final String emoji_161 = "[惊喜]";
    public static final String emoji_162 = "[流汗]";
    public static final String emoji_163 = "[卖萌]";
    public static final String emoji_164 = "[默契眨眼]";
    public static final String emoji_165 = "[烧香拜佛]";
    public static final String emoji_166 = "[晚安]";
    public static final String emoji_167 = "[握手]";
    /**
     * Shared factory used by both getSmiledText overloads to build the Spannable they return.
     */
    private static final Spannable.Factory spannableFactory = Spannable.Factory
            .getInstance();

    /**
     * Keyed by compiled Pattern, which does not override equals or hashCode, so adding the same
     * token twice creates two separate entries rather than replacing one. Iteration follows
     * HashMap order, not the order of the static block.
     */
    private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();

    static {
        // The order of these calls does not affect matching, but it is the order that
        // getExpressionRes reproduces by hand, so adding, removing or moving a token here needs
        // the same change there.
        addPattern(emoticons, "[大笑]", R.drawable.emoji_00);
        addPattern(emoticons, "[可爱]", R.drawable.emoji_01);
        addPattern(emoticons, "[色]", R.drawable.emoji_02);
        addPattern(emoticons, "[嘘]", R.drawable.emoji_03);
        addPattern(emoticons, "[亲]", R.drawable.emoji_04);
        addPattern(emoticons, "[呆]", R.drawable.emoji_05);
        addPattern(emoticons, "[口水]", R.drawable.emoji_06);
        // "[汗]" sits between emoji_06 and emoji_07, which getExpressionRes mirrors by inserting
        // "emoji_145" just before "emoji_07".
        addPattern(emoticons, "[汗]", R.drawable.emoji_145);
        addPattern(emoticons, "[呲牙]", R.drawable.emoji_07);
        addPattern(emoticons, "[鬼脸]", R.drawable.emoji_08);
        addPattern(emoticons, "[害羞]", R.drawable.emoji_09);
        addPattern(emoticons, "[偷笑]", R.drawable.emoji_10);
        addPattern(emoticons, "[调皮]", R.drawable.emoji_11);
        addPattern(emoticons, "[可怜]", R.drawable.emoji_12);
        addPattern(emoticons, "[敲]", R.drawable.emoji_13);
        addPattern(emoticons, "[惊讶]", R.drawable.emoji_14);
        addPattern(emoticons, "[流感]", R.drawable.emoji_15);
        addPattern(emoticons, "[委屈]", R.drawable.emoji_16);
        addPattern(emoticons, "[流泪]", R.drawable.emoji_17);
        addPattern(emoticons, "[嚎哭]", R.drawable.emoji_18);
        addPattern(emoticons, "[惊恐]", R.drawable.emoji_19);
        addPattern(emoticons, "[怒]", R.drawable.emoji_20);
        addPattern(emoticons, "[酷]", R.drawable.emoji_21);
        addPattern(emoticons, "[不说]", R.drawable.emoji_22);
        addPattern(emoticons, "[鄙视]", R.drawable.emoji_23);
        addPattern(emoticons, "[阿弥陀佛]", R.drawable.emoji_24);
        addPattern(emoticons, "[奸笑]", R.drawable.emoji_25);
        addPattern(emoticons, "[睡着]", R.drawable.emoji_26);
        addPattern(emoticons, "[口罩]", R.drawable.emoji_27);
        addPattern(emoticons, "[努力]", R.drawable.emoji_28);
        addPattern(emoticons, "[抠鼻孔]", R.drawable.emoji_29);
        addPattern(emoticons, "[疑问]", R.drawable.emoji_30);
        addPattern(emoticons, "[怒骂]", R.drawable.emoji_31);
        addPattern(emoticons, "[晕]", R.drawable.emoji_32);
        addPattern(emoticons, "[呕吐]", R.drawable.emoji_33);

        // These eight tokens follow "[呕吐]" (emoji_33), matching the inner loop in getExpressionRes
        // that adds emoji_160 through emoji_167 right after "emoji_33".
        addPattern(emoticons, "[拜一拜]", R.drawable.emoji_160);
        addPattern(emoticons, "[惊喜]", R.drawable.emoji_161);
        addPattern(emoticons, "[流汗]", R.drawable.emoji_162);
        addPattern(emoticons, "[卖萌]", R.drawable.emoji_163);
        addPattern(emoticons, "[默契眨眼]", R.drawable.emoji_164);
        addPattern(emoticons, "[烧香拜佛]", R.drawable.emoji_165);
        addPattern(emoticons, "[晚安]", R.drawable.emoji_166);
        addPattern(emoticons, "[握手]", R.drawable.emoji_167);


        addPattern(emoticons, "[强]", R.drawable.emoji_34);
        addPattern(emoticons, "[弱]", R.drawable.emoji_35);
        addPattern(emoticons, "[OK]", R.drawable.emoji_36);
        addPattern(emoticons, "[拳头]", R.drawable.emoji_37);
        addPattern(emoticons, "[胜利]", R.drawable.emoji_38);
        addPattern(emoticons, "[鼓掌]", R.drawable.emoji_39);
        addPattern(emoticons, "[发怒]", R.drawable.emoji_40);
        addPattern(emoticons, "[骷髅]", R.drawable.emoji_41);
        addPattern(emoticons, "[便便]", R.drawable.emoji_42);
        addPattern(emoticons, "[火]", R.drawable.emoji_43);
        addPattern(emoticons, "[溜]", R.drawable.emoji_44);
        addPattern(emoticons, "[爱心]", R.drawable.emoji_45);
        addPattern(emoticons, "[心碎]", R.drawable.emoji_46);
        addPattern(emoticons, "[钟情]", R.drawable.emoji_47);
        addPattern(emoticons, "[唇]", R.drawable.emoji_48);
        addPattern(emoticons, "[戒指]", R.drawable.emoji_49);
        addPattern(emoticons, "[钻石]", R.drawable.emoji_50);
        addPattern(emoticons, "[太阳]", R.drawable.emoji_51);
        addPattern(emoticons, "[有时晴]", R.drawable.emoji_52);
        addPattern(emoticons, "[多云]", R.drawable.emoji_53);
        addPattern(emoticons, "[雷]", R.drawable.emoji_54);
        addPattern(emoticons, "[雨]", R.drawable.emoji_55);
        addPattern(emoticons, "[雪花]", R.drawable.emoji_56);
        addPattern(emoticons, "[爱人]", R.drawable.emoji_57);
        addPattern(emoticons, "[帽子]", R.drawable.emoji_58);
        addPattern(emoticons, "[皇冠]", R.drawable.emoji_59);
        addPattern(emoticons, "[篮球]", R.drawable.emoji_60);
        addPattern(emoticons, "[足球]", R.drawable.emoji_61);
        addPattern(emoticons, "[垒球]", R.drawable.emoji_62);
        addPattern(emoticons, "[网球]", R.drawable.emoji_63);
        addPattern(emoticons, "[台球]", R.drawable.emoji_64);
        addPattern(emoticons, "[咖啡]", R.drawable.emoji_65);
        addPattern(emoticons, "[啤酒]", R.drawable.emoji_66);
        addPattern(emoticons, "[干杯]", R.drawable.emoji_67);
        addPattern(emoticons, "[柠檬汁]", R.drawable.emoji_68);
        addPattern(emoticons, "[餐具]", R.drawable.emoji_69);
        addPattern(emoticons, "[汉堡]", R.drawable.emoji_70);
        addPattern(emoticons, "[鸡腿]", R.drawable.emoji_71);
        addPattern(emoticons, "[面条]", R.drawable.emoji_72);
        addPattern(emoticons, "[冰淇淋]", R.drawable.emoji_73);
        addPattern(emoticons, "[沙冰]", R.drawable.emoji_74);
        addPattern(emoticons, "[生日蛋糕]", R.drawable.emoji_75);
        addPattern(emoticons, "[蛋糕]", R.drawable.emoji_76);
        addPattern(emoticons, "[糖果]", R.drawable.emoji_77);
        addPattern(emoticons, "[葡萄]", R.drawable.emoji_78);
        addPattern(emoticons, "[西瓜]", R.drawable.emoji_79);
        addPattern(emoticons, "[光碟]", R.drawable.emoji_80);
        addPattern(emoticons, "[手机]", R.drawable.emoji_81);
        addPattern(emoticons, "[电话]", R.drawable.emoji_82);
        addPattern(emoticons, "[电视]", R.drawable.emoji_83);
        addPattern(emoticons, "[声音开启]", R.drawable.emoji_84);
        addPattern(emoticons, "[声音关闭]", R.drawable.emoji_85);
        addPattern(emoticons, "[铃铛]", R.drawable.emoji_86);
        addPattern(emoticons, "[锁头]", R.drawable.emoji_87);
        addPattern(emoticons, "[放大镜]", R.drawable.emoji_88);
        addPattern(emoticons, "[灯泡]", R.drawable.emoji_89);
        addPattern(emoticons, "[锤头]", R.drawable.emoji_90);
        addPattern(emoticons, "[烟]", R.drawable.emoji_91);
        addPattern(emoticons, "[炸弹]", R.drawable.emoji_92);
        addPattern(emoticons, "[枪]", R.drawable.emoji_93);
        addPattern(emoticons, "[刀]", R.drawable.emoji_94);
        addPattern(emoticons, "[药]", R.drawable.emoji_95);
        addPattern(emoticons, "[打针]", R.drawable.emoji_96);
        addPattern(emoticons, "[钱袋]", R.drawable.emoji_97);
        addPattern(emoticons, "[钞票]", R.drawable.emoji_98);
        addPattern(emoticons, "[银行卡]", R.drawable.emoji_99);
        addPattern(emoticons, "[手柄]", R.drawable.emoji_100);
        addPattern(emoticons, "[麻将]", R.drawable.emoji_101);
        addPattern(emoticons, "[调色板]", R.drawable.emoji_102);
        addPattern(emoticons, "[电影]", R.drawable.emoji_103);
        addPattern(emoticons, "[麦克风]", R.drawable.emoji_104);
        addPattern(emoticons, "[耳机]", R.drawable.emoji_105);
        addPattern(emoticons, "[音乐]", R.drawable.emoji_106);
        addPattern(emoticons, "[吉他]", R.drawable.emoji_107);
        addPattern(emoticons, "[火箭]", R.drawable.emoji_108);
        addPattern(emoticons, "[飞机]", R.drawable.emoji_109);
        addPattern(emoticons, "[火车]", R.drawable.emoji_110);
        addPattern(emoticons, "[公交]", R.drawable.emoji_111);
        addPattern(emoticons, "[轿车]", R.drawable.emoji_112);
        addPattern(emoticons, "[出租车]", R.drawable.emoji_113);
        addPattern(emoticons, "[警车]", R.drawable.emoji_114);
        addPattern(emoticons, "[自行车]", R.drawable.emoji_115);


        // Hand the same emoticon table and default size to the text utility library
        com.shuyu.textutillib.SmileUtils.setPattern(getEmoticons());
        // This is the same 14dp-to-pixel value that the two-argument addSmiles uses as its base
        // size.
        com.shuyu.textutillib.SmileUtils.setAppSize(DensityUtil.dip2px(EchatAppUtil.getAppContext(), 14.0F));
    }


    /**
     * Returns the internal map itself, so any change made through it also changes what addSmiles,
     * containsKey and equalKey see.
     */
    public static Map<Pattern, Integer> getEmoticons() {
        return emoticons;
    }

    /**
     * Has no body; calling it only forces class initialization, which runs the static block.
     */
    public static void init() {
    }

    private static void addPattern(Map<Pattern, Integer> map, String smile,
                                   int resource) {
        // Quoting is required because the tokens contain square brackets. Unquoted, "[OK]" would
        // compile as a character class and match a single "O" or "K" anywhere in the text.
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }


    /**
     * Builds drawable resource names, not ids, in the same order as the static block: emoji_00 to
     * emoji_06, emoji_145, emoji_07 to emoji_33, emoji_160 to emoji_167, then emoji_34 to
     * emoji_115. That is 116 + 1 + 8 = 125 names, one for each pattern added.
     */
    public static List<String> getExpressionRes() {
        List<String> resList = new ArrayList<String>();
        // The bound 116 covers emoji_00 through emoji_115; the extra names are spliced in inside
        // the loop.
        for (int i = 0; i < 116; i++) {
            // Indexes below 10 get a leading zero so they match names like emoji_05.
            if (i < 10) {
                // Added before emoji_07 so "[汗]" keeps its position after "[口水]".
                if (i == 7) {
                    resList.add("emoji_145");
                }
                resList.add("emoji_0" + i);
            } else {
                resList.add("emoji_" + i);

                // After emoji_33 is added, the 160–167 block is appended, so emoji_34 follows
                // emoji_167.
                if (i == 33) {
                    for (int j = 160; j < 168; j++) {
                        resList.add("emoji_" + j);
                    }
                }
            }
        }
        return resList;
    }

    /**
     * Every match of every token gets an ImageSpan, and s1 is the base pixel size for the image. A
     * match is skipped when an existing ImageSpan overlaps it and reaches past either end of the
     * match. ImageSpans lying entirely inside the match are removed and replaced, so running this
     * twice on the same text still leaves one span per token.
     */
    public static boolean addSmiles(Context context, Spannable spannable, int s1) {
        boolean hasChanges = false;
        // Tokens all start with "[" and end with "]" with no brackets inside, so one token cannot
        // match inside another, and the order of iteration does not change the result.
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // Looks at every ImageSpan that overlaps the matched range to decide whether this
                // match may be replaced.
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) < matcher.start()
                            || spannable.getSpanEnd(span) > matcher.end()) {
                        // A span starting before or ending after the match covers more text than
                        // this token, so it is left alone and no new span is set for this match.
                        set = false;
                        break;
                    } else
                        spannable.removeSpan(span);
                if (set) {
                    hasChanges = true;
                    // A fresh Drawable is loaded for each match, so setting its bounds does not
                    // resize images already placed in other spans.
                    Drawable d = context.getResources().getDrawable(
                            entry.getValue());
                    // The image is drawn at 1.5 times the base size, truncated to an int: s1 = 28
                    // gives 42, and s1 = 15 gives 22.
                    int size = (int) (s1 * 1.5);
                    // Square bounds starting at 0,0 give every emoji the same width and height
                    // whatever the drawable's own size.
                    d.setBounds(0, 0, size, size);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the token
                    // outside the image span.
                    spannable.setSpan(new ImageSpan(d), matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // True only if at least one new span was set; matches skipped because of a wider existing
        // span do not count.
        return hasChanges;
    }

    public static boolean addSmiles(Context context, Spannable spannable) {
        // The base size comes from the application context, not the context passed in. 14dp
        // converted to pixels is then scaled by 1.5 in the three-argument overload.
        int s = DensityUtil.dip2px(EchatAppUtil.getAppContext(), 14.0F);
        return addSmiles(context, spannable, s);
    }

    /**
     * Builds a Spannable from text through the shared factory, adds emoji spans at the default
     * size and returns it; the boolean from addSmiles is ignored.
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable);
        return spannable;
    }

    /**
     * Same as the two-argument overload, but s1 is passed through as the base pixel size, so the
     * images come out at 1.5 times s1.
     */
    public static Spannable getSmiledText(Context context, CharSequence text,
                                          int s1) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable, s1);
        return spannable;
    }

    // 判断当前字符是否 是emoji表情。  包含全部emoji
    public static boolean containsKey(String key) {
        // Uses find rather than matches, so a token anywhere in key counts: "hi [OK]" returns
        // true. Stops at the first pattern that matches.
        boolean b = false;
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(key);
            if (matcher.find()) {
                b = true;
                break;
            }
        }
        return b;
    }

    // 判断当前字符是否 是emoji表情。  精确对比emojikey
    public static boolean equalKey(String emojiKey) {
        // Exact test: true only when emojiKey equals a whole token, so "[OK]" returns true while
        // "[OK] " or "a[OK]" return false.
        boolean b = false;
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Pattern p = entry.getKey();
            // Quoting the key the same way addPattern quotes each token makes the two pattern
            // source strings directly comparable.
            Pattern key_p = Pattern.compile(Pattern.quote(emojiKey));
            // Pattern.toString returns the source string, so equal quoted sources mean emojiKey
            // and the token are the same text.
            if (p.toString().equals(key_p.toString())) {
                b = true;
                break;
            }
        }
        // False when no token in the map equals emojiKey.
        return b;
    }
}
