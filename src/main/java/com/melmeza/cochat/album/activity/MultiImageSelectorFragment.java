/*
 * Loads the device's picture paths, plus video paths when asked, into a grid and turns taps into
 * callbacks on the host activity, which must implement Callback. In single mode a tap reports its
 * path at once. In multi mode, taps toggle paths in the selected list up to maxCount, and each
 * change passes that same list to onSelectionChanged. The original-size switch writes the static
 * isOrg flag, which outlives this fragment.
 */
package com.melmeza.cochat.album.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.echat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the device's pictures (and videos when asked) for MultiImageSelectorActivity, with the
 * "original picture" switch (isOrg) that the send preview shares.
 */
public class MultiImageSelectorFragment extends Fragment {
    /** Whether pictures are sent in their original size rather than compressed. */
    public static boolean isOrg = false;

    /**
     * The limit, mode and video choice travel in the arguments bundle, so they survive the
     * fragment being recreated.
     */
    private static final String ARG_MAX = "max";
    private static final String ARG_MODE = "mode";
    private static final String ARG_VIDEO = "video";

    interface Callback {
        void onSingleImageSelected(String path);

        void onSelectionChanged(ArrayList<String> selected);
    }

    private final List<String> paths = new ArrayList<String>();
    /**
     * Paths in the order they were tapped; the host receives this list itself, not a copy.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private int maxCount;
    private int mode;

    /**
     * The arguments must be set here because onActivityCreated reads them back, and a missing key
     * would read as 0 or false.
     */
    static MultiImageSelectorFragment newInstance(int maxCount, int mode, boolean withVideo) {
        Bundle args = new Bundle();
        args.putInt(ARG_MAX, maxCount);
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_VIDEO, withVideo);
        MultiImageSelectorFragment fragment = new MultiImageSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multi_image, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        maxCount = getArguments().getInt(ARG_MAX);
        mode = getArguments().getInt(ARG_MODE);
        // Cleared first so that running again after the view is recreated does not list every file
        // twice.
        paths.clear();
        paths.addAll(queryMedia(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        if (getArguments().getBoolean(ARG_VIDEO)) {
            // Videos are appended after all pictures, so the grid is newest first within each kind
            // but not across both.
            paths.addAll(queryMedia(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        }
        final GridView grid = (GridView) getView().findViewById(R.id.grid);
        final ImageAdapter adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setEmptyView(getView().findViewById(R.id.empty));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes paths directly because the adapter shows the paths in the same
                // order.
                String path = paths.get(position);
                Callback callback = (Callback) getActivity();
                if (mode == MultiImageSelectorActivity.MODE_SINGLE) {
                    callback.onSingleImageSelected(path);
                    return;
                }
                // Tapping a chosen path removes it even at the limit. With maxCount 9 and 9
                // chosen, only a new path is refused, with a toast, and the selection stays
                // unchanged.
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= maxCount) {
                    ToastUtils.shortMsg(getString(R.string.ui6_album_max, maxCount));
                    return;
                } else {
                    selected.add(path);
                }
                // Redraws the grid so the check marks follow the new selection, then tells the
                // host.
                adapter.notifyDataSetChanged();
                callback.onSelectionChanged(selected);
            }
        });
        CheckBox original = (CheckBox) getView().findViewById(R.id.original);
        // Shows the current static value, which persists from one picker to the next.
        original.setChecked(isOrg);
        original.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isOrg = isChecked;
            }
        });
    }

    /** Paths of the existing files of a media table, newest first. */
    private static List<String> queryMedia(Context context, Uri table) {
        // Always returns a list, which is empty when the provider gives no cursor.
        List<String> result = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                // Index 0 is the DATA column, the only column projected.
                String path = cursor.getString(0);
                // Skips rows with no path and rows whose file is gone from storage.
                if (path != null && new File(path).exists()) {
                    result.add(path);
                }
            }
        } finally {
            // Closed in finally so that the cursor is released even if reading throws.
            cursor.close();
        }
        return result;
    }

    /**
     * Reads paths, selected and mode of the enclosing fragment directly, so it always shows their
     * current state.
     */
    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public String getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_multi_image, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            ImageView check = (ImageView) convertView.findViewById(R.id.checkmark);
            String path = getItem(position);
            ImageLoaderService.getInstance().displayImage(Uri.fromFile(new File(path)).toString(), image,
                    ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
            // Check marks appear only in multi mode; both visibility and image are set on every
            // bind because cells are reused.
            check.setVisibility(mode == MultiImageSelectorActivity.MODE_MULTI ? View.VISIBLE : View.GONE);
            check.setImageResource(selected.contains(path) ? R.drawable.selecter_selected_icon
                    : R.drawable.selecter_unselected_icon);
            return convertView;
        }
    }
}
