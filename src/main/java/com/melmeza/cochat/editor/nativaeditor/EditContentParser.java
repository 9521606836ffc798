/*
 * Turns note content into a list of paragraph beans and derives a title, summary, picture and
 * voice counts, the first image and all image indexes. One constructor splits editor rich text
 * into lines, mapping whole-line "$[...]$" placeholders to pic, map or voice paragraphs and other
 * lines to text. The other reads the stored "parags" list from JSON. Both then run parseParags.
 * The first text fills the title and the next the summary, unless a rich line has already set the
 * "picnum" marker, which getSummary later replaces with counts.
 */
package com.melmeza.cochat.editor.nativaeditor;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.editor.common.widget.NativeEditor;
import com.melmeza.function.note.dao.NoteJson;
import com.melmeza.function.note.util.RichPlaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 内容解析
 */
public class EditContentParser {
    public static final String PARAGS = "parags";
    public static final String PIC = "pic";
    public static final String VOICE = "voice";
    public static final String TEXT = "text";
    public static final String MAP = "map";
    public static final String TYPE = "type";
    public static final String INDEX = "index";
    public static final String CONTENT = "content";
    public static final int TITLE_LENGTH = 60;//标题长度
    public static final String SUMMARY_TAG = "picnum";//summary标记

    public static final String RICH_START_TAG = "$[";
    public static final String RICH_END_TAG = "]$";
    /**
     * Owned by this parser and returned directly by getParagsList, so callers see and share the
     * same list.
     */
    private ArrayList<Bean> paragsList = new ArrayList<Bean>();
    private ArrayList<String> imageIndexList = new ArrayList<String>();
    private String title;//文章标题
    /**
     * Starts empty rather than null because parseParags and getSummary call methods on it
     * directly.
     */
    private String summary = "";//摘要
    private int picNum = 0;
    private int voiceNum = 0;
    private String smallImg;//第一张图片


    public EditContentParser(NativeEditor editorText,Bean fileBean){
        // richText2Parags fills and returns this same list, so the assignment leaves the field
        // unchanged.
        paragsList = (ArrayList<Bean>) richText2Parags(editorText.getRichText(),fileBean);
        parseParags();
    }

    public EditContentParser(String contentJson){
        ArrayList<Bean> paragList = (ArrayList) JsonUtils.toBean(contentJson).getList(PARAGS);
        for(Bean paragBean:paragList){
            paragsList.add(paragBean);
        }
        parseParags();
    }


    private void parseParags(){
        for(Bean paragBean:paragsList){
            // Mapping paragraphs without a type is left to NoteJson.getType.
            String type= NoteJson.getType(paragBean);
            switch (type){
                case PIC:
                    picNum ++;
                    // Only the first picture becomes smallImg, but every picture index is recorded
                    // in order.
                    if (picNum == 1){
                        smallImg= paragBean.getStr(INDEX);
                    }
                    imageIndexList.add(paragBean.getStr(INDEX));
                    break;
                case VOICE:
                    voiceNum++;
                    break;
                case TEXT:
                    String content = paragBean.getStr(CONTENT);
                    // This continue moves on to the next paragraph, so empty text lines never
                    // affect the title or summary.
                    if (StringUtils.isEmpty(content)){continue;}
                    if (!content.contains("\n")){
                        setTitleSummary(content);
                    }else {// 段落里面换行
                        // Text containing newlines is used only while the summary is still empty.
                        // It is trimmed and split, and each piece is fed in order, so "a\nb" gives
                        // title "a" and summary "b" when both start empty.
                        if (summary.isEmpty() && !"\n".equals(content)){
                            for (String str:content.trim().split("\\n")){
                                setTitleSummary(str);
                            }
                        }
                    }
                    break;
                case MAP:
                    break;
            }
        }
    }

    private void setTitleSummary(String paragText){
        // The title is filled first and the summary second, each cut to 60 characters; a
        // 70-character line keeps only its first 60. Later text changes neither.
        if (StringUtils.isEmpty(title)){//标题和摘要
            if (paragText.length() > TITLE_LENGTH){
                title = paragText.substring(0,TITLE_LENGTH);
            }else {
                title = paragText;
            }
        }
        else if (StringUtils.isNotEmpty(title) && StringUtils.isEmpty(summary)){
            if (paragText.length() > TITLE_LENGTH){
                summary = paragText.substring(0,TITLE_LENGTH);
            }else {
                summary = paragText;
            }
        }
    }


    /**
     * 将富文本转成段落列表,不支持$[]$包裹的普通文本
     */
    private List<Bean> richText2Parags(String richText,Bean fileBean){
        // Each line becomes one paragraph. For "Hello\n$[img_a]$\nWorld" the result is text
        // "Hello", pic "a" and text "World", and the rich line sets the summary to the marker.
        String lines[] = richText.split("\n");
        for(String line:lines) {
            if(isRichText(line)) {   //富文本
                if (StringUtils.isEmpty(summary)){
                    summary = SUMMARY_TAG;
                }
                // Strips the two-character tags, so "$[img_a]$" becomes "img_a".
                String lineContent = line.substring(RICH_START_TAG.length(), line.length() - RICH_END_TAG.length());
                if (lineContent.startsWith(RichPlaceHolder.RichTextType.img.toString())) {
                    // The +1 skips the one separator character after the type name, leaving the
                    // index.
                    String index = lineContent.substring(RichPlaceHolder.RichTextType.img.name().length() + 1, lineContent.length());
                    addParagraph(PIC, index, null);
                } else if (lineContent.startsWith(RichPlaceHolder.RichTextType.mapimg.name())) {
                    String index = lineContent.substring(RichPlaceHolder.RichTextType.mapimg.name().length() + 1, lineContent.length());
                    // Map and voice paragraphs take their content from fileBean under the same
                    // index; pictures carry only the index.
                    Bean mapContentBean = fileBean.getBean(index);
                    addParagraph(MAP, index, mapContentBean);
                } else if (lineContent.startsWith(RichPlaceHolder.RichTextType.voice.name())) {
                    String index = lineContent.substring(RichPlaceHolder.RichTextType.voice.name().length() + 1, lineContent.length());
                    Bean voiceContentBean = fileBean.getBean(index);
                    addParagraph(VOICE, index, voiceContentBean);
                }
            }
            else{   //文本
                addParagraph(TEXT, null, line);
            }
        }
        return paragsList;
    }

    private void addParagraph(String type,String index,Object content){
        Bean paragraphBean = new Bean().set(TYPE, type);

        if (StringUtils.isNotEmpty(index)){
            paragraphBean.set(INDEX,index);
        }
        if (content != null)
        {
            paragraphBean.set(CONTENT,content);
        }
        paragsList.add(paragraphBean);
    }

    /**
     * A line is a placeholder only when it both starts with "$[" and ends with "]$"; anything else
     * is plain text.
     */
    private boolean isRichText(String line){
        if(line.startsWith(RICH_START_TAG) && line.endsWith(RICH_END_TAG))
            return true;
        else
            return false;
    }

    public ArrayList<Bean> getParagsList() {
        return paragsList;
    }

    public String getSummary() {
        // The marker is replaced on first call. In the example above this gives "1张图片". A map
        // placeholder alone gives an empty summary because both counts are zero.
        if (summary.equals(SUMMARY_TAG)){
            String picSummary = "";
            String voiceSummary = "";
            if (picNum != 0){
                picSummary =picNum+"张图片";
            }
            if (voiceNum != 0){
                voiceSummary = voiceNum+"条语音";
            }
            summary = picSummary+voiceSummary;
        }
        return summary;
    }

    public String getSmallImg() {
        return smallImg;
    }

    public int getPicNum() {
        return picNum;
    }

    public int getVoiceNum() {
        return voiceNum;
    }

    public String getTitle() {
        // With no usable text the title becomes "无标题" and stays so for later calls.
        if (TextUtils.isEmpty(title)){
            title = "无标题";
        }
        return title;
    }

    public ArrayList<String> getAllImageIndex(){
        return imageIndexList;
    }

}
