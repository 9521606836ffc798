/*
 * Shows a full text passed as the "text" extra with smileys rendered, and offers to copy it
 * through a long-press menu.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class TextDetailActivity extends BaseActivity2 {
    private TextView tv_text;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_detail);
        setBarTitle(getString(com.melmeza.base.R.string.whole_text));

        text = getIntent().getStringExtra("text");

        tv_text = (TextView) findViewById(R.id.tv_text);
        MomentsUtils.showSmiledText(this, text, tv_text);
        // A long press builds a menu with a single COPY item. Returning false leaves the long
        // press unconsumed, so other handling may still run.
        tv_text.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                final List<CommonMenuItem> menuItemList = new ArrayList<CommonMenuItem>();
                menuItemList.add(CommonMenuItem.create("COPY", getResources().getString(com.melmeza.base.R.string.copy)));
                final CommonMenuDialog dialog = new CommonMenuDialog(TextDetailActivity.this, menuItemList);
                dialog.itemClick(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The clicked view's tag is cast to CommonMenuItem, and only the COPY code
                        // triggers copying. The dialog is dismissed first in every case.
                        if ("COPY".equals(((CommonMenuItem) v.getTag()).getCode())) {
                            copy(text);
                        }
                    }
                });
                return false;
            }
        });


    }

    /**
     * Puts the raw extra text, not the rendered smiley text, on the clipboard through the
     * android.text ClipboardManager interface, then shows a short toast.
     */
    private void copy(String text) {
        ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cbm.setText(text);
        showShortMsg("\u590d\u5236\u6210\u529f");
    }
}
