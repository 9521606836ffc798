/*
 * Mail list for the "OUTBOX" folder built on AbstractMailActivity; its batch menu list is always
 * empty.
 */
package com.melmeza.cochat.mail.activity;

import com.melmeza.cochat.mail.adpter.MailAdapter;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class OutBoxMailActivity extends AbstractMailActivity {

    @Override
    public String getFolder() {
        return "OUTBOX";
    }

    @Override
    protected List<CommonMenuItem> getBatchMenuList(final MailAdapter adapter) {
        List<CommonMenuItem> mMenuList = new ArrayList<CommonMenuItem>();
        return mMenuList;

    }
}
