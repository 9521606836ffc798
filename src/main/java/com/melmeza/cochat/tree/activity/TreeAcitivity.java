/*
 * Hosts one TreeFragment in R.id.tree_layout; it is added only on first creation, and after
 * recreation the copy restored by the fragment manager is looked up instead, so no second fragment
 * is stacked.
 */
package com.melmeza.cochat.tree.activity;

import android.os.Bundle;
import android.view.Window;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class TreeAcitivity extends BaseActivity {
    private TreeFragment treeFragment = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which window features require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_text);

        if (savedInstanceState == null) {
            treeFragment = new TreeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.tree_layout,treeFragment).show(treeFragment).commit();
        } else {
            treeFragment = (TreeFragment) getSupportFragmentManager().findFragmentById(R.id.tree_layout);
        }

    }
}
