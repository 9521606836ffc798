/*
 * Preview of one picture before sending. The image is decoded from the file path in the
 * "first_pic" extra, and tapping commit returns result code 30 to the starter and closes the
 * screen.
 */
package com.melmeza.cochat.ui.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmeza.echat.R;

public class SendFirstPicActivity extends BaseActivity2 {

    /**
     * This value is returned as the result code itself, not as RESULT_OK, and no data Intent comes
     * with it.
     */
    private static final int RESULT_CODE_FIRST_PIC = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_first_pic);
        String firstPic = getIntent().getStringExtra("first_pic");

        ImageView ivPic = (ImageView) findViewById(R.id.iv_pic);
        // If the file can't be decoded, decodeFile yields null and the ImageView stays empty.
        ivPic.setImageBitmap(BitmapFactory.decodeFile(firstPic));

        LinearLayout ll_send = (LinearLayout) findViewById(R.id.commit);
        ll_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CODE_FIRST_PIC);
                finish();
            }
        });


    }
}
