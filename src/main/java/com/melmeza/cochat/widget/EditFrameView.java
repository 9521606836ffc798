/*
 * Chat input bar that switches between text entry, an emoji panel, a plus-button panel of extra
 * actions, hold-to-talk voice input, and an app menu bar. The host calls setMode to decide which
 * controls stay available, registers listeners, and may call showEditFrameForApp to put app menu
 * items in place of the text bar. Taps then pass through onClick, the touch handlers and the text
 * watcher, which toggle visibility and forward events to the listeners. The shared "more" panel
 * holds both the emoji view and the extra-action container. Panel openings hide the soft keyboard
 * first and post the visibility change after hideKeyBoardTime.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.dialog.CommonBottomMenuPopup;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class EditFrameView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "EditFrameView";
    /**
     * Enabled input modes; it is empty until setMode runs, so hasMode returns false for every mode
     * before then.
     */
    private ArrayList modeList = new ArrayList();
    public static final String ALL_MODE = "ALL_MODE"; // 普通文本输入，语音输入，表情输入
    public static final String EDIT_WITH_EMOJI = "EDIT_WITH_EMOJI"; // 普通文本输入，表情输入

    public static final int TEXTEDIT_MODE = 0;
    public static final int EMOJI_MODE = 1;
    public static final int VOICE_MODE = 2;
    public static final int MORE_MODE = 3;

    private PasteEditText mEditTextContent;
    private View buttonSetModeKeyboard;
    private RelativeLayout edittext_layout;
    private View buttonSetModeVoice;
    private View buttonSend;
    private View buttonPressToSpeak;
    private FrameLayout btnContainer;
    private ImageView iv_emoticons_normal;
    private ImageView iv_emoticons_checked;
    private View more, voice_or_keyboard_view;
    private EmojiView emojiView;
    private Button btnMore;

    /**
     * Delay in milliseconds between asking the keyboard to hide and showing a panel.
     */
    public final int hideKeyBoardTime = 150;

    private OnEditListener editListener;
    private OnItemClickListener itemListener;
    private OnSendListener sendListener;
    private OnTextChangeListener textChangeListener;
    private OnVoiceListener voiceListener;

    private OnFirstPhotoListener photoListener;
    private OnPhotoDismissListener dismissListner;

    public EditFrameView(Context context) {
        this(context, null);
    }

    public EditFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.layout_edit_frame, this, true);
        initView();
    }

    /**
     * Appends to modeList without clearing it, so a later call can only add modes, and setModeShow
     * only hides controls and never shows them again. Any string other than EDIT_WITH_EMOJI gets
     * the same four modes as ALL_MODE.
     */
    public void setMode(String mode) {
        switch (mode) {
            case EDIT_WITH_EMOJI:
                modeList.add(TEXTEDIT_MODE);
                modeList.add(EMOJI_MODE);
                break;
            case ALL_MODE:
                modeList.add(TEXTEDIT_MODE);
                modeList.add(EMOJI_MODE);
                modeList.add(MORE_MODE);
                modeList.add(VOICE_MODE);
                break;
            default:
                modeList.add(TEXTEDIT_MODE);
                modeList.add(EMOJI_MODE);
                modeList.add(MORE_MODE);
                modeList.add(VOICE_MODE);
                break;
        }
        setModeShow();
    }

    public PasteEditText getEditText() {
        return mEditTextContent;
    }

    /**
     * For example, EDIT_WITH_EMOJI lacks VOICE and MORE, so the voice/keyboard toggle is hidden
     * and the send button replaces the plus button for good.
     */
    private void setModeShow() {
        if (!hasMode(VOICE_MODE)) {
            hideVoiceMode();
        }
        if (!hasMode(MORE_MODE)) {
            hideMoreMode();
        }
        if (!hasMode(EMOJI_MODE)) {
            hideEmojiMode();
        }
    }

    private boolean hasMode(int mode) {
        return modeList.contains(mode);
    }

    private LinearLayout rl_bottom;
    private LinearLayout rl_bottom_menu;

    private LinearLayout chat_left_btn;
    private ImageView img_to_menu;
    private ImageView img_to_chat;
    private LinearLayout menu_item_container;

    private void initView() {
        rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
        rl_bottom_menu = (LinearLayout) findViewById(R.id.rl_bottom_menu);

        edittext_layout = (RelativeLayout) findViewById(R.id.edittext_layout);
        mEditTextContent = (PasteEditText) findViewById(R.id.et_sendmessage);

        iv_emoticons_normal = (ImageView) findViewById(R.id.iv_emoticons_normal);
        iv_emoticons_checked = (ImageView) findViewById(R.id.iv_emoticons_checked);

        buttonSend = findViewById(R.id.btn_send);
        buttonSend.setOnClickListener(this);

        // Runs during construction; textWatcher is already assigned because instance field
        // initializers run before the constructor body.
        setEditTextListener();

        // 表情点击
        iv_emoticons_normal.setOnClickListener(this);
        iv_emoticons_checked.setOnClickListener(this);

        // 语音与键盘模式切换
        voice_or_keyboard_view = findViewById(R.id.voice_or_keyboard_view);
        buttonSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
        buttonSetModeVoice = findViewById(R.id.btn_set_mode_voice);

        buttonSetModeKeyboard.setOnClickListener(this);
        buttonSetModeVoice.setOnClickListener(this);
        buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
        // Touches on the hold-to-talk button go straight to the voice listener; with none set,
        // returning false leaves the touch to the button's normal handling.
        buttonPressToSpeak.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (voiceListener != null) {
                    return voiceListener.onVoice(v, event);
                } else {
                    return false;
                }
            }
        });

        emojiView = (EmojiView) findViewById(R.id.ll_emoji);

        more = findViewById(R.id.more);
        btnMore = (Button) findViewById(R.id.btn_more);
        btnContainer = (FrameLayout) findViewById(R.id.ll_btn_container);
        btnMore.setOnClickListener(this);

        chat_left_btn = (LinearLayout) findViewById(R.id.chat_left_btn);
        img_to_menu = (ImageView) findViewById(R.id.img_to_menu);
        img_to_chat = (ImageView) findViewById(R.id.img_to_chat);
        menu_item_container = (LinearLayout) findViewById(R.id.menu_item_container);

    }

    /**
     * 设置编辑框动作
     */
    private void setEditTextListener() {
        mEditTextContent.setOnClickListener(this);
        mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });

        // Removing the watcher first keeps it from being attached twice if this method runs again.
        mEditTextContent.removeTextChangedListener(textWatcher);
        mEditTextContent.addTextChangedListener(textWatcher);
        mEditTextContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.i(TAG, "mEditTextContent.setOnTouchListener");
                Log.i(TAG,
                        "mEditTextContent.setOnTouchListener====mEditTextContent.isFocused()====" + mEditTextContent.isFocused());
                Log.i(TAG, "mEditTextContent.setOnTouchListener====MotionEvent.ACTION_UP====" + (motionEvent.getAction() == MotionEvent.ACTION_UP));
                // 如果文字编辑框的焦点为false，并且点击事件为up时，进入编辑状态
                if (!mEditTextContent.isFocused() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    editMode();
                }
                return false;
            }
        });
    }

    /**
     * 显示应用菜单栏
     */
    public void showEditFrameForApp(final EMAppDef data, final List<Bean> menuList) {
        // Starts in menu state: text bar hidden, menu bar and left toggle shown, old menu items
        // cleared.
        rl_bottom.setVisibility(View.GONE);
        rl_bottom_menu.setVisibility(View.VISIBLE);
        chat_left_btn.setVisibility(View.VISIBLE);
        menu_item_container.removeAllViews();

        // When the app hides chat input, the switch-to-chat control is removed so only the menu
        // remains; otherwise the two images switch between the menu bar and the text bar.
        if (data.hideChatInput()) {
            findViewById(R.id.img_to_chat_layout).setVisibility(View.GONE);
            rl_bottom.setVisibility(View.GONE);
            rl_bottom_menu.setVisibility(View.VISIBLE);
        } else {
            img_to_chat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_bottom_menu.setVisibility(View.GONE);
                    rl_bottom.setVisibility(View.VISIBLE);
                }
            });
            img_to_menu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_bottom_menu.setVisibility(View.VISIBLE);
                    rl_bottom.setVisibility(View.GONE);
                }
            });
        }
        if (menuList.size() > 0) {
            LinearLayout bar_bottom = (LinearLayout) findViewById(R.id.bar_bottom);
            bar_bottom.setVisibility(View.VISIBLE);
            for (int i = 0; i < menuList.size(); i++) {
                View.inflate(getContext(), R.layout.menu_first_item, menu_item_container);
                final Bean menu = menuList.get(i);
                // Index i is the item just inflated, because the container was emptied above and
                // each inflate appends to it.
                View view2 = menu_item_container.getChildAt(i);
                TextView menuName = (TextView) view2.findViewById(R.id.menu_name);
                menuName.setText(menu.getStr("NAME"));
                // Items without children call OnFirstItemClick directly; items with children show
                // an expand marker and get a bottom popup built from one entry per child Bean.
                if (!menu.isNotEmpty("children")) {// 没有二级菜单
                    menuName.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemListener != null) {
                                itemListener.OnFirstItemClick(data, menu);
                            }
                        }
                    });
                } else {// 二级菜单
                    view2.findViewById(R.id.flag_expand_right_bottom).setVisibility(View.VISIBLE);
                    List<CommonMenuItem> menus = new ArrayList<CommonMenuItem>();
                    List<Bean> list = menu.getList("children");
                    for (Bean bean : list) {
                        menus.add(CommonMenuItem.create("", bean.getStr("NAME"), 0, bean));
                    }
                    final CommonBottomMenuPopup popup = new CommonBottomMenuPopup(getContext(), menuName, menus);
                    popup.itemClick(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            // The tapped popup row is tagged with its CommonMenuItem, whose data
                            // is the child Bean passed to create above.
                            CommonMenuItem item = (CommonMenuItem) v.getTag();
                            if (itemListener != null) {
                                itemListener.OnSecondItemClick(data, item.getData());
                            }
                        }
                    });
                }
            }
        } else {
            // With no menu items the menu bar is hidden, and the text bar comes back only if the
            // app neither hides chat input nor is disabled; otherwise both bars stay gone, since
            // rl_bottom was hidden at the start.
            rl_bottom_menu.setVisibility(View.GONE);
            if (!data.hideChatInput() && data.enabled()) {
                rl_bottom.setVisibility(View.VISIBLE);
                chat_left_btn.setVisibility(View.GONE);
            }
        }
    }

    public void refreshGifPager() {
        emojiView.refreshGifPager();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_more:// 加号
                showMoreButView();
                break;
            case R.id.et_sendmessage:// 点击输入框
                Log.i(TAG, "onClick");
                editMode();
                break;
            // Back to keyboard: the field is shown and focused, and the plus or send button is
            // picked by whether the field already holds text.
            case R.id.btn_set_mode_keyboard:// 右下角切换到键盘

                edittext_layout.setVisibility(View.VISIBLE);
                more.setVisibility(View.GONE);
                buttonSetModeKeyboard.setVisibility(View.GONE);
                buttonSetModeVoice.setVisibility(View.VISIBLE);
                mEditTextContent.requestFocus();
                buttonPressToSpeak.setVisibility(View.GONE);
                if (TextUtils.isEmpty(mEditTextContent.getText())) {
                    showMoreBtn();
                } else {
                    showSend();
                }
                break;
            case R.id.btn_set_mode_voice:// 右下角切换到语音
                // Voice mode: the keyboard closes, the toggle shows the keyboard icon, the panel
                // closes and the hold-to-talk button replaces the text field.
                hideKeyboard();
                showKeyboardBut();
                showMoreBtn();
                hideMoreView();
                showSpeakView();
                disMissFirstPhoto();
                break;
            case R.id.btn_send:// 点击发送按钮
                // The raw field text goes to the listener even when empty, and the field is not
                // cleared here.
                String content = mEditTextContent.getText().toString();
                if (sendListener != null) {
                    sendListener.onSend(content);
                }
                break;
            // 点击表情按钮
            case R.id.iv_emoticons_normal:
                hideKeyboard();

                // The emoji type and target field are set at once, while the panel itself appears
                // only after the delay, once the keyboard hide has been requested.
                more.postDelayed(new Runnable() {
                    public void run() {
                        more.setVisibility(View.VISIBLE);
                        emojiView.setVisibility(View.VISIBLE);
                        iv_emoticons_normal.setVisibility(View.INVISIBLE);
                        iv_emoticons_checked.setVisibility(View.VISIBLE);
                        btnContainer.setVisibility(View.GONE);
                        disMissFirstPhoto();
                    }
                }, hideKeyBoardTime);
                emojiView.setType(EmojiView.EmojiViewType.Chat);
                emojiView.setEditText(mEditTextContent);
                break;
            // Tapping the checked emoji icon closes the whole more panel and restores the normal
            // icon.
            case R.id.iv_emoticons_checked:
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
                hideMoreView();
                disMissFirstPhoto();
                break;
            case R.id.edittext_layout:
                hideMoreView();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by taps on the field and touch-ups on an unfocused field: it closes the more panel,
     * notifies editListener and dismisses the photo prompt.
     */
    private void editMode() {
        Log.i(TAG, "editMode---------满足条件，执行");
        hideMoreView();

        if (editListener != null) {
            editListener.onEdit();
        }
        disMissFirstPhoto();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {
            // Non-empty text shows send and forwards the change, so textChangeListener only hears
            // about non-empty text; empty text brings the plus button back only in MORE mode, so
            // in other modes send stays visible.
            if (!TextUtils.isEmpty(cs)) {// 有文字时，显示发送按钮
                showSend();
                if (textChangeListener != null) {
                    textChangeListener.onTextChange(cs, start, before, count);
                }
            } else {// 没有文字时，显示加号按钮
                if (hasMode(MORE_MODE)) {
                    showMoreBtn();
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable cs) {

        }
    };

    private void showSpeakView() {
        edittext_layout.setVisibility(View.GONE);
        buttonPressToSpeak.setVisibility(View.VISIBLE);
    }

    private void showSpeakBut() {
        buttonSetModeVoice.setVisibility(View.VISIBLE);
        buttonSetModeKeyboard.setVisibility(View.GONE);
    }

    private void showKeyboardBut() {
        buttonSetModeVoice.setVisibility(View.GONE);
        buttonSetModeKeyboard.setVisibility(View.VISIBLE);
    }

    /**
     * 加号按钮点击
     */
    public void showMoreButView() {
        // 隐藏软键盘
        hideKeyboard();
        // photoListener must be registered through setOnFirstPhotoListner before this runs,
        // because the delayed task calls it unconditionally.
        more.postDelayed(new Runnable() {
            public void run() {
                more.setVisibility(View.VISIBLE);
                btnContainer.setVisibility(View.VISIBLE);
                emojiView.setVisibility(View.GONE);
                iv_emoticons_normal.setVisibility(View.VISIBLE);
                iv_emoticons_checked.setVisibility(View.INVISIBLE);
                photoListener.onPhoto();
            }
        }, hideKeyBoardTime);
    }

    public void addMoreView(View moreView) {
        moreView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Inserted at index 0, so each newly added view goes ahead of the earlier ones in the
        // container's child order.
        btnContainer.addView(moreView, 0);
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        // The hide request is sent only while the input method is active, using this view's window
        // token.
        if (imm.isActive()) { // 隐藏软键盘
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    /**
     * Returns to text entry with the keyboard and panel closed, the voice toggle shown and the
     * field visible; send is shown even if the field is empty.
     */
    public void resetState() {
        hideKeyboard();
        hideMoreView();
        showSpeakBut();
        showEditView();
        showSend();
    }

    private void showEditView() {
        edittext_layout.setVisibility(View.VISIBLE);
        buttonPressToSpeak.setVisibility(View.GONE);
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    public void showSend() {
        btnMore.setVisibility(View.GONE);
        buttonSend.setVisibility(View.VISIBLE);
    }

    /**
     * Guarded by MORE mode so configurations without the plus panel keep the send button in place.
     */
    private void showMoreBtn() {
        if (hasMode(MORE_MODE)) {
            btnMore.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.GONE);
        }
    }

    public boolean isMoreShow() {
        // True while either the emoji view or the extra-action container is open, since both sit
        // inside "more".
        return more.getVisibility() == View.VISIBLE;
    }

    public void hideMoreView() {
        more.setVisibility(View.GONE);
        iv_emoticons_normal.setVisibility(View.VISIBLE);
        iv_emoticons_checked.setVisibility(View.INVISIBLE);
    }

    private void hideEmojiView() {
        emojiView.setVisibility(View.GONE);
        iv_emoticons_normal.setVisibility(View.VISIBLE);
        iv_emoticons_checked.setVisibility(View.INVISIBLE);
    }

    private void hideVoiceMode() {
        voice_or_keyboard_view.setVisibility(View.GONE);
    }

    private void hideMoreMode() {
        // Send takes the plus button's place, and showMoreBtn never swaps it back while MORE mode
        // is absent.
        showSend();
        btnContainer.setVisibility(View.GONE);
    }

    private void hideEmojiMode() {
        iv_emoticons_normal.setVisibility(View.GONE);
        iv_emoticons_checked.setVisibility(View.GONE);
        emojiView.setVisibility(View.GONE);
    }

    public interface OnItemClickListener {
        public void OnFirstItemClick(EMAppDef app, Bean bean);

        public void OnSecondItemClick(EMAppDef app, Bean bean);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }

    public interface OnSendListener {
        public void onSend(String messageText);
    }

    public void setOnSendListener(OnSendListener listener) {

        this.sendListener = listener;
    }

    public interface OnEditListener {
        public void onEdit();
    }

    public void setOnEditListener(OnEditListener listener) {

        this.editListener = listener;
    }

    public interface OnTextChangeListener {
        public void onTextChange(CharSequence cs, int start, int before, int count);
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {

        this.textChangeListener = listener;
    }

    public interface OnVoiceListener {
        public boolean onVoice(View view, MotionEvent event);
    }

    public void setOnVoiceListener(OnVoiceListener listener) {

        this.voiceListener = listener;
    }

    private void disMissFirstPhoto() {
        // Only the dismiss listener is called here, if one is set; mode and panel changes call
        // this so the prompt raised through onPhoto is cleared.
        if (dismissListner != null) {
            dismissListner.onPhotoDismiss();
        }
    }

    public void setOnFirstPhotoListner(OnFirstPhotoListener listner) {
        this.photoListener = listner;
    }

    public void setOnPhotoDismissListner(OnPhotoDismissListener dismissListner) {
        this.dismissListner = dismissListner;
    }

    public interface OnFirstPhotoListener {
        public void onPhoto();
    }

    public interface OnPhotoDismissListener {
        public void onPhotoDismiss();
    }

}
