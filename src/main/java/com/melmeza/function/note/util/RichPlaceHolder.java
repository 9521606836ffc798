/*
 * Builds and parses $[type:index]$ placeholders, where type is a RichTextType name; an instance
 * holds one such string and getRichTextModel splits it into type and index.
 */
package com.melmeza.function.note.util;

import java.io.Serializable;

public class RichPlaceHolder {
    private final String placeStr;

    public RichPlaceHolder(String placeStr) {
        // Only the $[ prefix and the ]$ suffix are checked here; the type is checked later, when
        // the string is parsed.
        if (!isRichText(placeStr)) {
            throw new IllegalArgumentException("传入的字符串不是标准的富文类型");
        } else {
            this.placeStr = placeStr;
        }
    }

    public static String getplaceStr(RichTextType type, String picIndex) {
        // 格式：$[类型:索引]$
        return "$[" + type.name() + ":" + picIndex + "]$";
    }

    public static boolean isRichText(String picTag) {
        return picTag.startsWith("$[") && picTag.endsWith("]$");
    }


    private RichTextType getRichType() throws Exception {
        // Drops two characters from each end, so $[img:3]$ becomes img:3, and its start is matched
        // against each enum name in declaration order.
        String str = placeStr.substring(2, placeStr.length() - 2);
        for (RichTextType richTextType : RichTextType.values()) {
            if (str.startsWith(richTextType.name())) {
                return richTextType;
            }
        }
        throw new Exception("此字符串信息的类型不属于可支持富文类型："+str.substring(0,str.indexOf(":")));
    }

    private String getRichIndex(RichTextType type) {
        // Skips $[, the type name and the colon: for $[img:3]$ that is 3 + 3 = 6, up to 9 - 2 = 7,
        // which gives 3.
        return placeStr.substring(3 + type.name().length(), placeStr.length() - 2);
    }

    public RichTextModel getRichTextModel() {
        RichTextModel richTextModel = new RichTextModel();
        try {
            richTextModel.type = getRichType();
            richTextModel.index = getRichIndex(richTextModel.type);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return richTextModel;
    }

    public static class RichTextModel implements Serializable {
        public RichTextType type;
        public String index;

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public enum RichTextType {
        img, mapimg, voice
    }


}
