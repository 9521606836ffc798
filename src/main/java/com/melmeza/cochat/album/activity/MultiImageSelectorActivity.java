/*
 * Hosts MultiImageSelectorFragment and turns its callbacks into the activity result. A single pick
 * finishes at once. In multi mode, every change of the selection relabels the bar's done button
 * with the count and the limit, and the button finishes with the current list. finishWith puts the
 * paths in EXTRA_RESULT and the first path in the data Uri.
 */
package com.melmeza.cochat.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;

/**
 * Album picker started for a result: pictures (and, with IS_NEED_CHOOSE_VIDEO or IS_CHOOSE_ALL,
 * videos) of the device, newest first. select_count_mode 0 picks one item with a tap; 1 picks up
 * to max_select_count items and returns them with the done button. The chosen paths come back in
 * the "select_result" string list, the first also as the data Uri (a single pick).
 */
public class MultiImageSelectorActivity extends BaseActivity implements MultiImageSelectorFragment.Callback {
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_RESULT = "select_result";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        setBarTitle(getString(R.string.ui6_album));
        Intent intent = getIntent();
        // When the starter sets no extras, the limit defaults to 9 and the mode to multi.
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        int mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        boolean withVideo = intent.getBooleanExtra("IS_NEED_CHOOSE_VIDEO", false)
                || intent.getBooleanExtra("IS_CHOOSE_ALL", false);
        // The fragment is added only on a first start; after a recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.image_grid, MultiImageSelectorFragment.newInstance(maxCount, mode, withVideo))
                    .commit();
        }
        if (mode == MODE_MULTI) {
            // Labels the done button with a count of 0 before anything is picked.
            onSelectionChanged(new ArrayList<String>());
        }
    }

    @Override
    public void onSingleImageSelected(String path) {
        ArrayList<String> result = new ArrayList<String>();
        result.add(path);
        finishWith(result);
    }

    @Override
    public void onSelectionChanged(final ArrayList<String> selected) {
        // selected is the fragment's own list, so the captured reference sees later changes; the
        // label itself changes only on the next call.
        setBarRightText(getString(R.string.ui6_album_done, selected.size(), maxCount), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection leaves the button inert, which also keeps finishWith from
                // reading a first item that does not exist.
                if (!selected.isEmpty()) {
                    finishWith(selected);
                }
            }
        });
    }

    private void finishWith(ArrayList<String> result) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, result);
        data.setData(android.net.Uri.fromFile(new java.io.File(result.get(0)))); // a single pick (CameraHelper.getAlbumFilePath)
        setResult(RESULT_OK, data);
        finish();
    }
}
