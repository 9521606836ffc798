/*
 * Shows one contact's name and each of its comma-separated numbers as a row. Tapping a number
 * opens the dialer with it, and send returns the contact's index to ContactCardActivity with
 * RESULT_OK.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.R;

public class ContactCardDetailActivity extends BaseActivity {
    public static final int RESULT_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_card_detail);
        TextView name = (TextView) findViewById(R.id.name);
        TextView numTextView = (TextView) findViewById(R.id.number);
        Button send = (Button) findViewById(R.id.send);
        LinearLayout phone_list = (LinearLayout) findViewById(R.id.phone_list);
        Intent intent = getIntent();
        String dataName = intent.getStringExtra(ContactCardActivity.DATA_NAME);
        String dataNumber = intent.getStringExtra(ContactCardActivity.DATA_NUMBER);
        final String index = intent.getStringExtra(ContactCardActivity.DATA_INDEX);
        name.setText(dataName);
        // Without a number extra no phone rows are added.
        if(dataNumber != null){
            String numArr[] = dataNumber.split(",");
            
            for(final String num : numArr){
                View v = View.inflate(this, R.layout.contact_card_detail_phone, null);
                phone_list.addView(v);
                TextView tv = (TextView) v.findViewById(R.id.number);
                tv.setText(num);
                v.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only fills in the dialer; the user still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                        startActivity(intent);
                    }
                });
            }
        } 
        ((TextView) findViewById(com.melmeza.R.id.title))
                .setText(getString(com.melmeza.base.R.string.card_top_title, dataName));
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the index is returned; ContactCardActivity looks the contact up again in
                // its own list, and an empty or missing index there means no card is attached.
                Intent inte = new Intent().putExtra(ContactCardActivity.DATA_INDEX, index);
                setResult(RESULT_OK, inte);
                finish();
            }
        });
    }
}
