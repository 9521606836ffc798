/*
 * Edits one piece of text: the caller passes a JSON string under KEY_INTENT_DATA whose title and
 * content fill the title bar and editor. Tapping the right-side text returns the edited text under
 * KEY_INTENT_CONTENT with RESULT_OK. With an empty extra, no views are filled and no result is
 * set.
 */
package com.melmeza.cochat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.echat.R;

public class ContentModifyActivity extends BaseActivity {

    public static final String KEY_INTENT_DATA = "KEY_INTENT_DATA";
    public static final String KEY_INTENT_CONTENT = "KEY_INTENT_CONTENT";

    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_modify);

        String dataStr=getIntent().getStringExtra(KEY_INTENT_DATA);
        // The done button and the content field are only set up inside this branch, so the click
        // handler can rely on content being assigned.
        if (!TextUtils.isEmpty(dataStr)){
            Bean data=JsonUtils.toBean(dataStr);

            TextView rightText=findViewById(R.id.right_text);
            rightText.setText("完成");
            rightText.setVisibility(View.VISIBLE);
            rightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole edited text is returned, including an empty string if the user
                    // cleared it.
                    String newContent=content.getText().toString();
                    setResult(Activity.RESULT_OK,new Intent().putExtra(KEY_INTENT_CONTENT,newContent));
                    finish();
                }
            });

            ((TextView)findViewById(com.melmeza.R.id.title)).setText(data.getStr("title"));
            content=findViewById(com.melmeza.base.R.id.content);
            content.setText(data.getStr("content"));
        }
    }
}
