/*
 * Edits the text of the favorite passed in under "favbean", starting from the "text" extra when it
 * is non-empty and otherwise from the text inside CONTENT's JSON. The Complete button rejects
 * blank input, removes spaces, writes the text back into CONTENT as a string and hands the bean to
 * FavoritesManager.saveContentName. Whether the save reports success or error, the screen returns
 * RESULT_OK with the text under "fav", which FavoritesDetailActivity reads in onActivityResult.
 */
package com.melmeza.cochat.favorite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.function.favorite.manager.FavoritesManager;

import java.util.HashMap;

public class FavoritesEditActivity extends BaseActivity {

    private EditText shuru_name_fav;
    private Bean favbean;

    /**
     * Parsed CONTENT, or an empty Bean when parsing fails; the save button writes into it.
     */
    private Bean content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.melmeza.echat.R.layout.activity_favorites_edit);
        setBarTitle(getString(R.string.EDIT_CONTENT));
        setBarRightText(getString(R.string.Complete), listener);
        initView();
        initData();
    }

    private void initView() {
        shuru_name_fav = (EditText)findViewById(com.melmeza.echat.R.id.shuru_name_fav);

    }

    private void initData() {
        Object strfavbean = getIntent().getSerializableExtra("favbean");
        favbean = new Bean((HashMap<String, Object>) strfavbean);
        String text = getIntent().getStringExtra("text");

        try
        {
            content = JsonUtils.toBean(favbean.getStr("CONTENT"));
        }
        catch (Exception e)
        {
            content = new Bean();

        }finally {
            // The finally block fills the field whether or not parsing succeeded.
            if (!TextUtils.isEmpty(text)){
                shuru_name_fav.setText(text);
            }else {
                shuru_name_fav.setText(content.getStr("text"));
            }
            // Places the cursor at the end of the prefilled text.
            shuru_name_fav.setSelection(shuru_name_fav.getText().toString().length());
        }

    }
    // 头部的右边保存按钮事件
        OnClickListener listener=new OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = shuru_name_fav.getText().toString().trim();
                if (StringUtils.isEmpty(text))
                {
                    ToastUtils.shortMsg(getString(R.string.content_no_null));
                    return;
                }
                // trim only removes the ends, while replaceAll removes every plain space, so " a b
                // " is saved as "ab".
                content.set("text", text.replaceAll(" ",""));
                // CONTENT is stored back as a string, the same form initData parsed.
                favbean.set("CONTENT",content.toString());
                update(favbean);
            }
        };

    private void update(Bean favbean2){

        // 保存修改记事名称
        FavoritesManager.saveContentName(favbean2, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                // onSuccess moves backPreAct onto the UI thread; onError calls it directly.
                FavoritesEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    backPreAct();
                    }
                });
                 }
            @Override
            public void onError(OutBean outBean) {
                backPreAct();
            }
        });
    }

    private void backPreAct(){
        Intent intent = new Intent();
        // The returned text is re-read from the field with spaces removed, so it matches the saved
        // value.
        intent.putExtra("fav",shuru_name_fav.getText().toString().replaceAll(" ",""));
        setResult(RESULT_OK,intent);
        finish();
    }

}
