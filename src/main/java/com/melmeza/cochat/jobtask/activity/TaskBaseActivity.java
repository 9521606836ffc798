/*
 * Base for the task screens that supplies the EXCHANGE_DATA extra key and turns JSON strings into
 * Beans.
 */
package com.melmeza.cochat.jobtask.activity;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;

public class TaskBaseActivity extends BaseActivity {
    public final static String EXCHANGE_DATA = "EXCHANGE_DATA";

    protected Bean toBean(String beanStr) {
        return JsonUtils.toBean(beanStr);
    }
}
