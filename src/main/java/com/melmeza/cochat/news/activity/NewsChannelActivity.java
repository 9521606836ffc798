/*
 * Shows every channel tab in a grid and returns the tapped position to the caller. The tabs arrive
 * as a Bundle under "allChannelTab", with each entry keyed by its index and holding a serialized
 * HashMap that is wrapped in a Bean. Tapping a cell stores its position and goes through
 * onBackPressed, which returns "selected" with result code 10. The close icon and back button also
 * call onBackPressed. With no selection, that falls back to normal back handling and sets no
 * result.
 */
package com.melmeza.cochat.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.news.adapter.NewsGridAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsChannelActivity extends BaseActivity {

    ArrayList<Bean> allChannelTab = new ArrayList<>();
    /**
     * -1 means no cell has been tapped, so leaving returns no result.
     */
    int selectedPosition = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_channel);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        LinearLayout btn_function_back = (LinearLayout) findViewById(R.id.btn_function_back);
        ImageView hide_channel = (ImageView) findViewById(R.id.iv_close_channel);
        GridView gridView = (GridView) findViewById(R.id.gv_channel);

        btn_function_back.setOnClickListener(new CloseChannelLiListener());
        initChannelData();
        gridView.setAdapter(new NewsGridAdapter(this, allChannelTab, selectedPosition, null, null, NewsGridAdapter.NO_CHANNEL));

        hide_channel.setOnClickListener(new CloseChannelLiListener());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                onBackPressed();
            }
        });
    }

    private void initChannelData() {

        Bundle mBundle = getIntent().getBundleExtra("allChannelTab");
        // Expects exactly the keys "0" to size-1. For example, a Bundle of three entries must hold
        // "0", "1" and "2", because keys are built from the loop index rather than read from the
        // Bundle.
        for (int i=0 ;i < mBundle.size(); i++){
            allChannelTab.add(i, new Bean((HashMap) mBundle.getSerializable(""+i)));
        }
    }

    @Override
    public void onBackPressed() {
        if(selectedPosition!=-1){
            Intent intent = new Intent(NewsChannelActivity.this, MainActivity.class);
            intent.putExtra("selected",selectedPosition);
            setResult(10, intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }


    /**
     * Shared by both close controls, so they behave exactly like the system back key.
     */
    class CloseChannelLiListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }
}
