/*
 * Lets the user edit the tags shared by one or more favorites. The screen starts from the selected
 * tag names and the ids passed in the intent, and from every stored tag read through
 * FavoritesTagDao. Selected tags appear as highlighted buttons in press_layout, always inserted
 * before its last child. All known tags appear as toggle buttons in normal_layout. The list tag
 * mirrors press_layout, so its indexes must match the tag buttons there. On Complete, tag is
 * compared with the original selection, and the added and removed names are sent to the network
 * once per id.
 */
package com.melmeza.cochat.favorite.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.widget.FlowLayout;
import com.melmeza.echat.R;
import com.melmeza.function.favorite.dao.FavoritesTagDao;
import com.melmeza.function.favorite.service.FavDataService;

import java.util.ArrayList;
import java.util.List;

public class EditFavoritesTagActivity extends BaseActivity {

    private EditText edit_tag;
    private FlowLayout press_layout, normal_layout;
    private List<String> selectedList, idList;
    private List<Bean> tagList;
    private ScrollView scroll;
    private List<String> tag = new ArrayList<String>();
    private List<String> strTagList = new ArrayList<String>();
    private LinearLayout click_lin;
    /**
     * is records whether the input was empty before the last edit, and after records whether it is
     * empty after it. onKeyDown removes a tag only when both are true.
     */
    boolean is = true;
    boolean after = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_favorites_tag);
        setBarTitle(getString(com.melmeza.base.R.string.EDIT_TAG));
        setBarRightText(getString(com.melmeza.base.R.string.Complete), listener);
        initView();
        initData();
        initEvent();
    }

    OnClickListener listener = new OnClickListener() {

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {

            ArrayList<String> delete = new ArrayList<String>();
            ArrayList<String> add = new ArrayList<String>();

            // Commits text that was typed but not entered, so it takes part in the comparison. For
            // example, selectedList [A,B] and tag [B,C] give delete [A] and add [C].
            EditFavoritesTagActivity.this.addTag();

            for (String ss : selectedList) {
                if (!tag.contains(ss)) {
                    delete.add(ss);
                }
            }

            for (String ss : tag) {
                if (!selectedList.contains(ss)) {
                    add.add(ss);
                }
            }

            // With no change, the screen closes without any network call.
            if (delete.size() == 0 && add.size() == 0) {
                finish();
            } else {
                saveTag(add, delete);
            }
        }
    };

    private void initView() {
        press_layout = (FlowLayout) findViewById(R.id.press_layout);
        scroll = (ScrollView) findViewById(R.id.scroll);
        normal_layout = (FlowLayout) findViewById(R.id.flow);
        edit_tag = (EditText) findViewById(R.id.edit_tag);
        click_lin = (LinearLayout) findViewById(R.id.click_lin);
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        // Both extras must be present, because selectedList is iterated directly here and idList
        // is iterated in saveTag.
        idList = getIntent().getStringArrayListExtra("ID");
        selectedList = getIntent().getStringArrayListExtra("list");

        FavoritesTagDao favoritesTagDao = new FavoritesTagDao();
        tagList = favoritesTagDao.findAll();

        // strTagList keeps tagList's order. add() relies on this to find a tag's button in
        // normal_layout by the same index.
        for (Bean faBean : tagList) {
            strTagList.add(faBean.getStr("NAME"));
        }

        // Each preselected name is appended to tag and to press_layout together, which keeps their
        // indexes aligned.
        for (String sel : selectedList) {
            tag.add(sel);
            add(sel);
        }

        for (int i = 0; i < tagList.size(); i++) {
            View item = View.inflate(this, R.layout.tagbtn, null);
            final Button btnNormal = (Button) item.findViewById(R.id.button_tag);
            btnNormal.setText(tagList.get(i).getStr("NAME"));
            normal_layout.addView(item);

            if (selectedList.contains(tagList.get(i).getStr("NAME"))) {
                btnNormal.setTextColor(getResources().getColor(R.color.green));
                btnNormal.setBackgroundResource(R.drawable.tag_press);
            }

            btnNormal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = btnNormal.getText().toString();

                    // Toggles the tag. remove() must run before tag.remove() because it looks up
                    // the view index through tag.indexOf.
                    if (tag.contains(text)) {
                        remove(text);
                        tag.remove(text);
                    } else {
                        tag.add(text);
                        add(tag.get(tag.size() - 1));
                    }

                    // Recolors the button from the new membership in tag: green and pressed when
                    // selected, dark and normal otherwise.
                    if (tag.contains(text)) {
                        btnNormal.setTextColor(getResources().getColor(R.color.green));
                        btnNormal.setBackgroundResource(R.drawable.tag_press);
                    } else {
                        btnNormal.setTextColor(getResources().getColor(R.color.black_deep));
                        btnNormal.setBackgroundResource(R.drawable.tag_normal);
                    }
                }
            });
        }
    }

    private void initEvent() {
        edit_tag.setOnKeyListener(okl);

        edit_tag.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Example: when a delete clears the last character, the text was not empty before
                // the edit, so is is false and no tag is removed. The next delete, on empty text,
                // finds both flags true.
                if (StringUtils.isEmpty(s.toString())) {
                    is = true;
                } else {
                    is = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtils.isEmpty(s.toString())) {
                    after = true;
                } else {
                    after = false;
                }
            }
        });
    }

    OnKeyListener okl = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter on key-down clicks click_lin. Returning true consumes the key so no newline
            // reaches the EditText.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                click_lin.performClick();
                return true;
            } else {
                return false;
            }
        }
    };

    // 为了做到edittext内容为空时，删除edittext前面标签
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && is && after) {
            // The last child of press_layout is not a tag, so at least two children are needed,
            // and the child at count minus 2 is the last tag. performClick runs that button's
            // listener from add(), which removes the tag and resets its normal_layout button.
            if (press_layout.getChildCount() >= 2) {
                ViewGroup ll_tag = (ViewGroup) press_layout.getChildAt(press_layout.getChildCount() - 2);
                Button btn_tag = (Button) ll_tag.findViewById(R.id.button_tag);
                btn_tag.performClick();
            }
        }
        is = true;
        after = true;
        return super.onKeyDown(keyCode, event);
    }

    public void saveTag(ArrayList<String> add, ArrayList<String> delete) {

        // Each list is joined into one comma-separated string. Every id receives the same add and
        // delete strings.
        String addStr = Lang.listJoin(add, ",");
        String deleteStr = Lang.listJoin(delete, ",");

        for (String CLEANT_ID : idList) {
            FavDataService.saveToNet(addStr, CLEANT_ID, deleteStr, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean bean) {

                }

                @Override
                public void onError(OutBean outBean) {

                }
            });
        }

        // The screen closes right after the requests are issued, without waiting for their
        // callbacks.
        finish();
    }


    public void remove(String text) {
        // The view index comes from the tag's position in tag, so the name must still be in tag
        // when this runs.
        press_layout.removeViewAt(tag.indexOf(text));
    }

    /**
     * Takes a View parameter so it can serve as a click handler. It commits the typed text as a
     * tag.
     */
    public void click_lay(View v) {
        addTag();
    }

    public void addTag() {
        String text = edit_tag.getText().toString();
        // Text equal to the literal "添加标签" or only whitespace is ignored. Accepted text is added
        // to tag and press_layout, and the input is cleared.
        if (!text.equals("添加标签") && !text.trim().equals("")) {
            tag.add(text);
            add(edit_tag.getText().toString());
            edit_tag.setText("");
        }
    }

    /**
     * Builds a pressed-style tag button. Clicking it removes the tag from press_layout and tag,
     * and if the name is a stored tag, resets the matching normal_layout button found by
     * strTagList index.
     */
    public void add(final String select) {
        View item = View.inflate(this, R.layout.tagbtn, null);
        Button btnPress = (Button) item.findViewById(R.id.button_tag);
        btnPress.setText(select);
        btnPress.setTextColor(getResources().getColor(R.color.green));
        btnPress.setBackgroundResource(R.drawable.tag_press);
        btnPress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(select);
                tag.remove(select);
                if (strTagList.indexOf(select) != -1) {
                    LinearLayout ll_layout = (LinearLayout) normal_layout.getChildAt(strTagList.indexOf(select));
                    Button btn = (Button) ll_layout.findViewById(R.id.button_tag);
                    btn.setTextColor(getResources().getColor(R.color.black_deep));
                    btn.setBackgroundResource(R.drawable.tag_normal);
                }
            }
        });
        // Inserting at count minus 1 keeps press_layout's last child last, after every tag button.
        press_layout.addView(item, press_layout.getChildCount() - 1);

        // Scrolling is posted so it runs after layout has placed the new button, and the view ends
        // at the bottom.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    //返回按钮点击回调
    @Override
    public void back(View v) {
        // Closes without saving any tag changes.
        finish();
    }
}
