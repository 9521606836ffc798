/*
 * Shows saved gif files in a grid through the shared image loader. In type 1, an extra add cell
 * sits at position 0, and getCount and getItem shift by one; with 3 files the count is 4 and
 * position 2 shows file 1. Type 2, the default, shows the files alone, and setType redraws the
 * grid.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;

import java.io.File;
import java.util.List;

/**
 * Grid of saved gif files. Type 1 puts an entry cell (to manage the gifs) before the files, so
 * file n is at position n + 1; type 2 shows only the files.
 */
public class GifAdapter extends ArrayAdapter<File> {
    private int type = 2;

    public GifAdapter(Context context, int textViewResourceId, List<File> objects) {
        super(context, textViewResourceId, objects);
    }

    public void setType(int type) {
        this.type = type;
        notifyDataSetChanged();
    }

    public int getType() {
        return type;
    }

    @Override
    public int getCount() {
        return super.getCount() + (type == 1 ? 1 : 0);
    }

    @Override
    public File getItem(int position) {
        // In type 1, position 0 maps to index -1, so callers must handle that cell separately, as
        // getView does.
        return super.getItem(type == 1 ? position - 1 : position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.row_gif, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_gif);
        if (type == 1 && position == 0) {
            // Cancels any load still pending for a reused view so that it cannot replace the add
            // icon.
            ImageLoaderService.getInstance().cancelDisplayTask(imageView, ImageLoaderParam.getDefaultImageParam());
            imageView.setImageResource(R.drawable.ui6_gif_add);
        } else {
            ImageLoaderService.getInstance().displayImage(Uri.fromFile(getItem(position)).toString(), imageView,
                    ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
        }
        return convertView;
    }
}
