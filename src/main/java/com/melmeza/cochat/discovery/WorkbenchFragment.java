package com.melmeza.cochat.discovery;

import com.melmeza.echat.R;

/**
 * The workbench tab of the main screen.
 */
public class WorkbenchFragment extends AppFragment {

    @Override
    protected int getTitle() {
        return R.string.workbench;
    }
}
