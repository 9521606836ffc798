/*
 * A grid of locally picked images, each a Bean that carries a FILE path, an IS_CHECK flag and a
 * POSITION tag. An item whose POSITION is "2" is drawn as an add button that calls the registered
 * AddBtn. RIGHT_TAG, set through setRefresh, switches modes: with "1" (isShow true) the add button
 * shows and checkboxes are hidden; with any other value the add cell is hidden and each image
 * shows a checkbox that reports user toggles to the ItemListener. Holders are cached on each
 * view's tag.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;

import java.io.File;
import java.util.List;

public class MyGifAdapter extends BaseArrayAdapter {
    private ItemListener itemClickListener;
    private List<Bean> dataList;
    /**
     * Loaded once in the constructor and reused for every add-button row.
     */
    private final Drawable addBtnImg;
    private AddBtn addBtn;
    private Activity activity;
    /**
     * Holds the holder of the row bound most recently and is overwritten on every getView call.
     */
    ViewHolder holder = null;
    private static final String FILE = "FILE";
    private static final String IS_CHECK = "IS_CHECK";
    private static final String POSITION = "POSITION";
    /**
     * Starts as "1", so a new adapter is in add-button mode with checkboxes hidden.
     */
    private String RIGHT_TAG = "1";

    public MyGifAdapter(Activity context, int resource, List<Bean> dataList) {
        super(context, resource, dataList);
        this.activity = context;
        this.dataList = dataList;
        addBtnImg = activity.getResources().getDrawable(
                R.drawable.avatar_dotline_add_bg_pressed);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Bean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_gif_pic, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String pos = getItem(position).getStr(POSITION);
        // Only the exact string "2" marks the add button; any other value is bound as an image.
        if (pos.equals("2")) {
            holder.itemGridImg.setImageDrawable(addBtnImg);
            holder.itemGridImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addBtn != null) {
                        doAddPic();
                    }
                }
            });

            // In check mode the add cell hides both its image and its checkbox.
            if (isShow()) {
                holder.itemGridImg.setVisibility(View.VISIBLE);
            } else {
                holder.itemGridImg.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
            // Returns early so bindData does not overwrite the add image and its listener.
            return convertView;
        }

        if (holder != null)
            holder.bindData(getItem(position),position);

        return convertView;

    }

    class ViewHolder {
        public ViewHolder(View convertView) {
            itemGridImg = (ImageView) convertView.findViewById(R.id.item_grid_img);
            checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(this);
        }

        ImageView itemGridImg;
        CheckBox checkBox;

        void bindData(Bean bean,final int position) {
            String imgPos = bean.getStr(FILE);
            Uri uri = Uri.fromFile(new File(imgPos));
            // Clears any add-button listener left on a recycled view, so tapping an image row does
            // nothing.
            itemGridImg.setOnClickListener(null);
            itemGridImg.setClickable(false);
            itemGridImg.setVisibility(View.VISIBLE);

            ImageLoaderService.getInstance().displayImage(uri.toString(), itemGridImg, ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());

            // In add-button mode each box is hidden and unchecked.
            if (isShow()) {
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(false);
            } else {
                // 需要设置监听
                checkBox.setVisibility(View.VISIBLE);
                // The checked state comes from the bean's IS_CHECK. A listener left from a
                // recycled row may fire on this setChecked call; the isPressed check below makes
                // such programmatic changes return early.
                checkBox.setChecked(isCheck(bean));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Only user touches get past this point. IS_CHECK on the bean is not
                        // updated here, so the ItemListener has to store the new state for it to
                        // survive a rebind.
                        if (!buttonView.isPressed()) {
                            return;
                        }

                        checkBox.setChecked(isChecked);
                        if (itemClickListener != null) {
                            itemClickListener.thisItemclick(position, isChecked);
                        }

                    }
                });
            }

        }

    }

    private boolean isCheck(Bean mBean) {
        boolean isCheck = mBean.getBoolean(IS_CHECK);
        return isCheck;
    }

    public void setRefresh(String refresh) {
        this.RIGHT_TAG = refresh;
    }

    /**
     * True only for the exact string "1".
     */
    public boolean isShow() {
        if (RIGHT_TAG.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public void setOnAddBtnClickListener(AddBtn addBtn) {
        this.addBtn = addBtn;
    }

    public interface AddBtn {
        void onaddBtnClick();
    }

    /**
     * getView calls this only after checking that addBtn is set.
     */
    public void doAddPic() {
        addBtn.onaddBtnClick();
    }

    public void setOnThisItemClickListener(ItemListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Receives the adapter position and the new checked state whenever the user toggles a box.
     */
    public interface ItemListener {
        void thisItemclick(int position, boolean isCheck);
    }

}
