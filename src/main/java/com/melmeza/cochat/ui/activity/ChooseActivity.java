/*
 * Shows a single-choice list taken from intent extras: the bar title, the currently selected value
 * and an array of option texts, one row per option. Each row's child 0 is the check marker and
 * child 1 is the label. Tapping a row moves the marker and finishes at once, and back returns
 * RESULT_OK with the "result" extra only when a non-empty option other than the original one was
 * tapped; otherwise the result is RESULT_CANCELED.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;

public class ChooseActivity extends BaseActivity {

    public static final String title = "title";
    public static final String selected = "selected";
    public static final String data = "data";
    /**
     * The value selected when the screen opened; chooseResult stays empty until a row is tapped.
     */
    private String result = "";
    private String chooseResult = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_textsize);
        setBarTitle(getIntent().getStringExtra(title));
        result = getIntent().getStringExtra(selected);
        String[] texts = getIntent().getStringArrayExtra(data);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.container);
        create(linearLayout, texts);
    }

    /**
     * Marks the row whose text equals the selected value, and hides the divider of any row whose
     * text equals the last option.
     */
    private void create(LinearLayout container, String[] texts) {
        for (String text : texts) {
            View item_view = View.inflate(this, R.layout.text_choose_item_layout, null);
            TextView textView = (TextView) item_view.findViewById(com.melmeza.R.id.text);
            textView.setText(text);
            if (text.equals(result)) {
                ((RelativeLayout) item_view).getChildAt(0).setVisibility(View.VISIBLE);
            }
            container.addView(item_view);
            item_view.setOnClickListener(listener);
            if(texts[texts.length-1].equals(text)){
                ((TextView)item_view.findViewById(R.id.line)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the label from child index 1 of the row, so this relies on the row layout keeping that
     * child order.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RelativeLayout item_view = (RelativeLayout) v;
            TextView textView = (TextView) item_view.getChildAt(1);
            String text = textView.getText().toString();
            chooseResult = text;
            choose(text);
        }
    };

    /**
     * Updates every row's marker to match the tapped text, then finishes straight away through
     * back.
     */
    private void choose(String result) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.container);
        for (int i = 0; i < layout.getChildCount(); i++) {
            RelativeLayout row = (RelativeLayout) layout.getChildAt(i);
            TextView textView = (TextView) row.getChildAt(1);
            String text = textView.getText().toString();
            if (result.equals(text)) {
                row.getChildAt(0).setVisibility(View.VISIBLE);
            } else {
                row.getChildAt(0).setVisibility(View.INVISIBLE);
            }
        }
        back(null);
    }

    @Override
    public void back(View view) {
        Intent intent = new Intent();
        // Choosing the option that was already selected counts as a cancel, so the caller only
        // gets RESULT_OK for a real change.
        if (StringUtils.isNotEmpty(chooseResult) && !result.equals(chooseResult)) {
            intent.putExtra("result", chooseResult);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through back so that a result is always set before the activity
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
