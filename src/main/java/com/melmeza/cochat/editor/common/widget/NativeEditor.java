/*
 * Renders and edits a rich note: text, pictures, map snapshots and voice clips. render parses
 * stored JSON into paragraphs and appends each one as text or as a placeholder span. Picture and
 * map bitmaps load on background threads and then replace their placeholder. A TextWatcher records
 * placeholders added or deleted while editing and marks the content as changed. richContentBean
 * holds the content Beans of map and voice entries by index, and EditContentParser later reads it
 * together with the text.
 */
package com.melmeza.cochat.editor.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.editor.nativaeditor.EditContentParser;
import com.melmeza.cochat.editor.nativaeditor.EditorActivity;
import com.melmeza.cochat.gaodemap.helper.GaoDeMapHelper;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.function.editor.RichEditText;
import com.melmeza.function.note.dao.NoteJson;
import com.melmeza.function.note.manager.RichFileManager;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.RichPlaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @note 所有涉及富文本的内容都在这个类完成，ui部分和数据部分。
 */
public class NativeEditor extends RichEditText {
    /**
     * data_tag takes this value once an echoed text paragraph contains a newline. After that,
     * echoRichText stops appending its own newline after paragraphs.
     */
    public static final String DATA_TAG = "old";
    private static final String TAG = NativeEditor.class.getName();
    /**
     * Set true by any text edit after the watcher is attached, and cleared by reset.
     */
    protected boolean isChanged = false;
    /**
     * Rich placeholders removed by pure deletions, filled by the watcher's beforeTextChanged.
     */
    List<RichPlaceHolder.RichTextModel> deletedResList = new ArrayList<>();
    /**
     * Rich placeholders added by pure insertions, filled by the watcher's onTextChanged.
     */
    List<RichPlaceHolder.RichTextModel> addedResList = new ArrayList<>();
    /**
     * Maps a resource index to its content Bean. Only map and voice entries are stored; pictures
     * never are.
     */
    private Bean richContentBean = new Bean();
    /**
     * type and editorId together locate the note's resource files, so they must be set before
     * render or insertMap.
     */
    private String type;
    private String editorId;
    private String data_tag;
    private EditorActivity editorActivity;
    /**
     * The loaded bitmap replaces its placeholder only when dataSource equals one of these two
     * values. Any other value leaves the placeholder in place.
     */
    protected static final int LOCALSOURCE =1 ;
    protected static final int SERVERSOURCE =2 ;

    public NativeEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NativeEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeEditor(Context context) {
        this(context, null);
    }


    /**
     * Non-null content clears the text and the tracked state first, then rebuilds it. Because the
     * watcher is attached only afterwards, echoed content neither sets isChanged nor fills the
     * added list. Each call adds one more watcher.
     */
    public void render(int dataSource,String noteContentBean) {
        if (noteContentBean != null) {
            setText("");
            reset();
            echoRichText(noteContentBean, dataSource);
        } else {
            setEditable(true);
        }
        //无论如何生成文本都可编辑
        setEditable(true);
        //内容变化时进行监听
        editorContentListening();
    }

    private void echoRichText(String editNoteContentBean, int dataSource) {
        // Paragraphs are echoed in their JSON order. A paragraph of an unknown type appends
        // nothing, but it may still get a newline.
        ArrayList<Object> paragsList = NoteJson.getParags(JsonUtils.toBean(editNoteContentBean));
        for (Object o : paragsList) {
            Bean bean = (Bean) o;
            String type = NoteJson.getType(bean);
            switch (type) {
                case "text":
                    echoText(bean);
                    break;
                case "pic":
                    echoNomalPic(bean, dataSource);
                    break;
                case "map":
                    echoMapInfo(bean, dataSource);
                    break;
                case "voice":
                    echoVoiceInfo(bean);
                    break;
            }
            // data_tag is set inside echoText, so paragraphs before the first text containing a
            // newline still get a trailing newline, and later paragraphs do not. reset does not
            // clear data_tag.
            if(TextUtils.isEmpty(data_tag)||!TextUtils.equals(data_tag,DATA_TAG)) {
                append("\n");//旧笔记手动控制回车，新笔记自带回车
            }
        }
    }

    /**
     * The voice content is recorded in richContentBean and its span is appended at once.
     */
    private void echoVoiceInfo(Bean bean) {
        String voiceIndex = NoteJson.getIndex(bean);
        final Bean voiceContent = NoteJson.getContentBean(bean);
        final String time = NoteJson.getVoiceTime(voiceContent);
        final ClickableSpan click_span_voice = getVoiceClickableSpan(voiceIndex);
        appendRecordedImage(voiceIndex, time, click_span_voice);
        richContentBean.set(voiceIndex, voiceContent);
    }

    private void echoMapInfo(Bean bean, int dataSource) {
        // The placeholder and the richContentBean entry are added right away. The real snapshot
        // arrives later, or never if no bitmap file is found.
        final String mapPicIndex = NoteJson.getIndex(bean);
        final Bean mapContent = NoteJson.getContentBean(bean);
        appendDefaltMapImage(mapPicIndex);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("editor", type == null || type + "---" + editorId == null ? "null" : editorId);
                final Bitmap originalBitmap = EditorFileUtils.getBitmap(type, editorId, mapPicIndex);
                // The helper is built on the worker thread from editorActivity, so setActivity
                // must come before rendering any map.
                GaoDeMapHelper gaoDeMapHelper = new GaoDeMapHelper(editorActivity, mapContent);
                final ClickableSpan mapClickSpan = getMapClickableSpan(gaoDeMapHelper);
                if (originalBitmap != null) {
                    // replaceImage changes the text, so the swap is posted back through the app
                    // handler rather than run on the worker thread.
                    EChatApp.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(dataSource==LOCALSOURCE ||dataSource ==SERVERSOURCE )
                             replaceImage(originalBitmap, mapPicIndex, mapClickSpan);
                        }
                    });
                }
            }
        }).start();
        richContentBean.set(mapPicIndex, mapContent);
    }

    private void echoNomalPic(Bean bean, int dataSource) {
        String picIndex = NoteJson.getIndex(bean);
        // Unlike maps and voice, a picture gets no richContentBean entry; only its index lives in
        // the text placeholder.
        appendDefaltImage(picIndex);
        final String finalPicIndex = picIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap originalBitmap = EditorFileUtils.getBitmap(type, editorId, finalPicIndex);
                if (originalBitmap != null) {
                    EChatApp.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (dataSource == LOCALSOURCE || dataSource == SERVERSOURCE )
                                replaceImage(originalBitmap, finalPicIndex, getImageClickableSpan(finalPicIndex));
                        }
                    });
                }
            }
        }).start();
    }

    private void echoText(Bean bean) {
        String content = NoteJson.getContentText(bean);
        // A newline inside a text paragraph is taken as a sign that paragraphs carry their own
        // line breaks.
        if(content.contains("\n")){
            data_tag= DATA_TAG;
        }
        EMLog.i(TAG, "echoText----" + Thread.currentThread().getName());
        append(content);
    }

    protected void editorContentListening() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // count > 0 with after == 0 means pure deletion. For example, start 10 and count 5
                // inspects substring(10, 15). Replacements, where after > 0, are not recorded in
                // either list.
                if (count > 0 && after == 0) {
                    String deleText = s.toString().substring(start, start + count);
                    if (RichPlaceHolder.isRichText(deleText)) {
                        RichPlaceHolder.RichTextModel richTextModel = new RichPlaceHolder(deleText).getRichTextModel();
                        deletedResList.add(richTextModel);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before == 0 with count > 0 means pure insertion, so only newly typed or inserted
                // placeholders are collected.
                if (before == 0 && count > 0) {
                    String addText = s.toString().substring(start, start + count);
                    if (RichPlaceHolder.isRichText(addText)) {
                        RichPlaceHolder.RichTextModel richTextModel = new RichPlaceHolder(addText).getRichTextModel();
                        addedResList.add(richTextModel);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                isChanged = true;
            }
        };
        addTextChangedListener(textWatcher);
    }



    /**
     * Adds the map snapshot with its click span and records the map Bean under mappicIndex. It
     * then saves the bitmap under the note's file path. A failed save is only printed, so the span
     * and the entry stay in place.
     */
    public void insertMap(Bitmap loadedImage, String mappicIndex,GaoDeMapHelper gaoDeMapHelper){
        ClickableSpan click_span = getMapClickableSpan(gaoDeMapHelper);
        addMapImage(loadedImage,mappicIndex, click_span);
        Bean mapBean=gaoDeMapHelper.getMapBean();
        richContentBean.set(mappicIndex, mapBean);
        try {
            String filePath = ConstantUtil.getFilePath(type, editorId, mappicIndex);
            EditorFileUtils.saveBitmap(loadedImage,filePath);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Adds the picture span only. It writes no file and adds no richContentBean entry.
     */
    public void insertImage(final Bitmap originalBitmap, final String picIndex) {
        addNomalImage(originalBitmap,picIndex,getImageClickableSpan(picIndex));
    }

    /**
     * Shows an in-progress recording placeholder, which insertVoice later replaces or removes.
     */
    public void insertRecordingImage(String voiceIndex) {
        addRecordingImage(voiceIndex);
    }

    /**
     * A null duration means the recording produced nothing: the placeholder is removed and no
     * entry is stored. Otherwise the placeholder becomes a clickable voice span, and {"time":
     * duration} is stored under voiceIndex.
     */
    public void insertVoice(final String voiceIndex, String filePath, final String duration) {
        if (duration == null) {
            deleteRecordingImage(voiceIndex);
        } else {
            final ClickableSpan click_span_voice = getVoiceClickableSpan(voiceIndex);
            replaceRecording2edImage(voiceIndex, duration, click_span_voice);
            Bean voiceContentBean = getVoiceContentBean(duration);
            richContentBean.set(voiceIndex, voiceContentBean);
        }
    }


    @NonNull
    private ClickableSpan getImageClickableSpan(final String picIndex) {
        return new ClickableSpan() {
            public void onClick(View widget) {
                // The image list is rebuilt at click time, so it reflects the current text rather
                // than the state when the span was made.
                EditContentParser editContentParser = new EditContentParser(NativeEditor.this,richContentBean);
                ArrayList<String> currentImage = editContentParser.getAllImageIndex();
                ArrayList<String> currentImagePath = RichFileManager.getAllImagePath(type, editorId, currentImage);
                String[] fileUrls = new String[currentImage.size()];
                currentImagePath.toArray(fileUrls);
                // The position in document order becomes the start index. For example, images [a,
                // b, c] with b clicked gives 1; an index that is not found gives -1.
                int index = currentImage.indexOf(picIndex);
                // resourceClickListener is read at click time for all three span kinds, so it must
                // be set before any span is tapped.
                resourceClickListener.onImageClick(fileUrls, index);
            }
        };
    }

    @NonNull
    private ClickableSpan getMapClickableSpan(GaoDeMapHelper gaoDeMapHelper) {
        return new ClickableSpan() {
            public void onClick(View widget) {
            resourceClickListener.onMapClick(gaoDeMapHelper);
            }
        };
    }

    @NonNull
    private ClickableSpan getVoiceClickableSpan(final String voiceIndex) {
        return new ClickableSpan() {
            public void onClick(View widget) {
                resourceClickListener.onVoiceClick(voiceIndex);
            }
        };
    }


    /**
     * Makes the editor editable and attaches the watcher without clearing any existing text or
     * state.
     */
    public void initEmptyEditor() {
        setEditable(true);
        editorContentListening();
    }


    //设置该editor是否可编辑
    public void setEditable(boolean b) {
        setFocusable(b);
        setFocusableInTouchMode(b);
        if (b)
            requestFocus();
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(getText().toString());
    }

    /**
     * Returns the live list, so callers see later edits and are affected by reset clearing it.
     */
    public List<RichPlaceHolder.RichTextModel> getDeletedResList() {
        return deletedResList;
    }

    public List<RichPlaceHolder.RichTextModel> getAddedResList() {
        return addedResList;
    }

    /**
     * Clears the change flag, the resource map and both tracking lists. It leaves the text,
     * data_tag and any attached watchers untouched.
     */
    public void reset() {
        isChanged = false;
        richContentBean.clear();
        deletedResList.clear();
        addedResList.clear();
    }

    /**
     * Builds a new parser each call over this view's current text and the map and voice Beans.
     */
    public EditContentParser getEditContentParser() {
        return new EditContentParser(this,richContentBean);
    }

    public boolean isChanged() {
        return isChanged;
    }


    private Bean getVoiceContentBean(String duration) {
        Bean voiceContentBean = new Bean();
        voiceContentBean.set("time", duration);

        return voiceContentBean;
    }


    public interface OnEditorResourceClickListener {
        void onImageClick(String[] fileUrls, int index);

        void onMapClick(GaoDeMapHelper gaoDeMapHelper);

        void onVoiceClick(String voiceIndex);
    }


    private OnEditorResourceClickListener resourceClickListener;

    public void setEditorResourceClickListener(OnEditorResourceClickListener resourceClickListener) {
        this.resourceClickListener = resourceClickListener;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEditorId(String editorId) {
        this.editorId = editorId;
    }

    /**
     * Lets callers override the flag, for instance to mark the content unchanged after a save.
     */
    public void setChange(boolean change) {
        isChanged = change;
    }

    public void setActivity(EditorActivity editorActivity) {
        this.editorActivity=editorActivity;
    }

}
