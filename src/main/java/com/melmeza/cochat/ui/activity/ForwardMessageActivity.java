package com.melmeza.cochat.ui.activity;

/**
* @Description: 转发选择联系人的类
*/
public class ForwardMessageActivity extends PickContactNoCheckboxActivity {
}
