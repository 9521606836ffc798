/*
 * An activity that adds nothing to BaseActivity; all its behaviour is inherited.
 */
package com.melmeza.cochat.ui.activity;

public class PickContactNoCheckboxActivity extends BaseActivity{
}
