/*
 * Shows one mail contact from the MAIL_COMPLETE string: MailUtils.parseMail splits it into name
 * and address, and the icon is drawn from the name. When IF_SHOW_DELETE is true, the default, the
 * delete button returns result code 789 with the same MAIL_COMPLETE string and closes; otherwise
 * the button is hidden.
 */
package com.melmeza.cochat.mail.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailUtils;

public class PersonDetailActivity extends BaseActivity {
    /**
     * Result code passed to setResult when the contact is deleted.
     */
    private int delete = 789;
    public static final String MAIL_COMPLETE = "MAIL_COMPLETE";
    public static final String IF_SHOW_DELETE = "IF_SHOW_DELETE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmail_button_contact);
        final String mailComplete=getIntent().getStringExtra(MAIL_COMPLETE);
        // Defaults to true when the extra is absent, so the delete button shows.
        boolean ifShowDelete = getIntent().getBooleanExtra(IF_SHOW_DELETE,true);
        TextView showName = (TextView) findViewById(R.id.show_name);
        TextView showMail = (TextView) findViewById(R.id.show_email);
        Button del_user = (Button) findViewById(R.id.del_user);
        if (ifShowDelete) {
            del_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    // Echoes back the unchanged input string so the result names the contact that
                    // was removed.
                    intent.putExtra(MAIL_COMPLETE, mailComplete);

                    PersonDetailActivity.this.setResult(delete, intent);
                    finish();
                }
            });
        } else {
            del_user.setVisibility(View.GONE);
        }
        Bean formBean = MailUtils.parseMail(mailComplete, "");
        showName.setText(formBean.getStr("BEAN_NAME"));
        showMail.setText(formBean.getStr("BEAN_MAIL"));
        ImageView user_icon = (ImageView) findViewById(R.id.user_icon);
        Drawable drawable = ImagebaseUtils.getMailIconDrawable(formBean.getStr("BEAN_NAME"));
        // When no drawable is returned, the layout's default icon stays.
        if (drawable != null) {
            user_icon.setImageDrawable(drawable);
        }

    }

}
