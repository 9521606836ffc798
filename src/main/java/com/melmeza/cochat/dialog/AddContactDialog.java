/*
 * A ConfirmAndCancelDialog whose confirm button is hidden as soon as the dialog is constructed.
 */
package com.melmeza.cochat.dialog;

import com.melmeza.cochat.ui.activity.BaseActivity;

/**
 * The "syncing contacts" dialog: a ConfirmAndCancelDialog with only its cancel button.
 */
public class AddContactDialog extends ConfirmAndCancelDialog {

    public AddContactDialog(BaseActivity activity) {
        super(activity);
        hideConfirmBtn();
    }
}
