package com.melmeza.cochat.ui.activity;

/**
 * The app's second name for its base activity: the same as {@link BaseActivity}.
 */
public class BaseActivity2 extends BaseActivity {
}
