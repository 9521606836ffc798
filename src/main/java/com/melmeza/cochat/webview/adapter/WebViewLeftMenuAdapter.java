/*
 * Shows each menu item as a row with its name and, when the item has one, its icon. Every call to
 * getView builds a new row from the layout.
 */
package com.melmeza.cochat.webview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.List;

public class WebViewLeftMenuAdapter extends ArrayAdapter<CommonMenuItem> {
    
    public WebViewLeftMenuAdapter(Context context, int resource, List<CommonMenuItem> objects) {
        super(context, resource, objects);
        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated each time and convertView is ignored, so no state is carried over
        // from a recycled row.
        View contentView = View.inflate(getContext(), R.layout.layout_web_veiw_left_menu_item, null);
        
        CommonMenuItem menuItem = getItem(position);
        TextView itemNameTv = (TextView)contentView.findViewById(R.id.web_veiw_left_menu_item_name);
        itemNameTv.setText(menuItem.getName());
        
        // An icon is set only for a positive resource id. Otherwise the icon view keeps whatever
        // the layout gives it.
        if (menuItem.getIconResId() > 0) {
            ImageView iconImage = (ImageView)contentView.findViewById(R.id.web_view_left_menu_item_icon); 
            iconImage.setImageResource(menuItem.getIconResId());
        }
        
        return contentView;
    }
}
