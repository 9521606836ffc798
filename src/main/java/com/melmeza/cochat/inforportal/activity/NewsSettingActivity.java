/*
 * Shows the news settings layout under the newsset title; back only finishes the screen.
 */
package com.melmeza.cochat.inforportal.activity;

import android.os.Bundle;
import android.view.View;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class NewsSettingActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewpage_setting);
        setBarTitle(getString(com.melmeza.base.R.string.newsset));
    }


    @Override
    public void back(View view) {
        finish();
    }
}
