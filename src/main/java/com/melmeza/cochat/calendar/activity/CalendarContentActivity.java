/*
 * Edits a calendar entry's text. The field starts with the content extra, and leaving the screen
 * by the back button or back() returns the edited text under "text" with RESULT_OK.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class CalendarContentActivity extends BaseActivity {
    private TextView title;
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_calendar_content);

        title = (TextView) findViewById(com.melmeza.R.id.title);
        title.setText(getString(com.melmeza.base.R.string.write_cal_content));
        text = (EditText) findViewById(R.id.edit_calendar_content);
        text.setText(getIntent().getStringExtra("content"));

    }

    @Override
    public void back(View view) {
        Intent data = new Intent();
        data.putExtra("text", text.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through back(), so the result is set before the default back
        // handling in super runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
