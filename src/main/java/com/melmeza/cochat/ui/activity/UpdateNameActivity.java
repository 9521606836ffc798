/*
 * Lets the user edit a name passed in the "name" extra and returns the edited text under the same
 * key with result code RESULT_EDITED_NAME. The original value is kept in the yc_username button. A
 * text watcher compares the input against it on every change, greying out or enabling the
 * right-hand complete text. The back handler uses the same comparison: an unchanged name closes
 * straight away, while an edited one builds a dialog whose confirm saves the result and whose
 * cancel closes without one.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.R;

/**
 * 修改名字
 */
public class UpdateNameActivity extends BaseActivity {
    private EditText shuru;
    private TextView wanchen;
    /**
     * The result code the edited name is returned with.
     */
    public static int RESULT_EDITED_NAME = 2;
    /**
     * Holds the name as received; every change check compares the input against this text.
     */
    private Button yc_username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.update_name);
        setBarTitle(getString(com.melmeza.base.R.string.Date_Remark));

        String s = getIntent().getStringExtra("name");

        yc_username = (Button) findViewById(R.id.yc_username);
        yc_username.setText(s);

        // The listener field is declared further down but is set as an instance field before
        // onCreate runs, so it is not null here.
        setBarRightText(getString(com.melmeza.base.R.string.Complete),listener);

        ImageView cha = (ImageView) findViewById(R.id.cha);
        shuru = (EditText) findViewById(R.id.shuru_name_cha);
        shuru.setText(s);
        // Puts the cursor after the prefilled name.
        shuru.setSelection(shuru.length());

        wanchen = (TextView) findViewById(R.id.right_text);
        // Starts disabled because the input initially equals the original name.
        wanchen.setClickable(false);
        wanchen.setTextColor(Color.GRAY);
        shuru.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // For example, with original "abc", typing "abcd" enables the text and turns it
                // red, and deleting back to "abc" disables it again.
                if (yc_username.getText().toString().equals(shuru.getText().toString())) {
                    wanchen.setClickable(false);
                    wanchen.setTextColor(Color.GRAY);
                } else {
                    wanchen.setClickable(true);
                    wanchen.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires the watcher, which enables completion unless the original name
                // was empty.
                shuru.setText("");
            }
        });
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Returns whatever is in the field, including an empty string after clearing.
            Intent intent = new Intent(UpdateNameActivity.this, UserDetailSettingActivity.class)
                    .putExtra("name",shuru.getText().toString());
            UpdateNameActivity.this.setResult(RESULT_EDITED_NAME,intent);
            finish();
        }
    };

    @Override
    public void back(View view) {
        if (yc_username.getText().toString().equals(shuru.getText().toString())) {
            finish();
            // Plays the slide-right exit that mirrors the slide-in set at creation.
            overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
        } else {
            final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(UpdateNameActivity.this);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(UpdateNameActivity.this, UserDetailSettingActivity.class)
                            .putExtra("name",shuru.getText().toString());
                    UpdateNameActivity.this.setResult(RESULT_EDITED_NAME,intent);
                    finish();
                    overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
                }
            }).setContentText("保存本次编辑?").setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discards the edit: no result is set, so the caller does not receive
                    // RESULT_EDITED_NAME.
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Consumes the settings menu item without any further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
