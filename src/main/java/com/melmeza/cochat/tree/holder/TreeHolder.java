/*
 * Builds and updates the row view of one tree node: an expand arrow for non-leaf beans, a type
 * icon, the bean's NAME and a checkbox. A checkbox change broadcasts the node's Bean with action
 * "treeguangbo" to TreeFragment's receiver. It also spreads the selection through getTreeView(),
 * to the parent or to the direct children depending on TreeFragment.checkParent. toggle and
 * toggleSelectionMode act on views saved by createNodeView, so they depend on it having run first.
 */
package com.melmeza.cochat.tree.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.tree.activity.TreeFragment;
import com.melmeza.echat.R;
import com.unnamed.b.atv.model.TreeNode;

public class TreeHolder extends TreeNode.BaseNodeViewHolder<TreeHolder.IconTreeItem> {
    /**
     * Must equal the action TreeFragment's receiver filters on.
     */
    public static final String action = "treeguangbo";
    private CheckBox checkBox = null;
    /**
     * Cached icon drawable; it is null until the first createNodeView, which therefore always
     * loads value.icon.
     */
    private Drawable drawable = null;
    private Drawable open = null;
    private Drawable close = null;
    private ImageView jiantou;
    private Bean bean;
    private Context holderContext;

    public TreeHolder(Context context) {
        super(context);
        holderContext = context;
        // Arrow images are loaded once per holder: open (down) is shown when toggle gets true,
        // close (right) when it gets false.
        if (this.open == null) {
            this.open = context.getResources().getDrawable(R.drawable.down_arraw);
        }
        if (this.close == null) {
            this.close = context.getResources().getDrawable(R.drawable.right_arraw);
        }
    }

    @Override
    public View createNodeView(TreeNode node, TreeHolder.IconTreeItem value) {
        // context is the field inherited from BaseNodeViewHolder.
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.row_tree_item, null, false);
        TextView tvValue = (TextView) view.findViewById(R.id.tree_position_item);
        ImageView row_left_icon = (ImageView) view.findViewById(R.id.row_left_icon);
        bean = value.text;

        jiantou = (ImageView) view.findViewById(R.id.row_left_icon_havechild);
        // The arrow shows only for LEAF "1" or a missing flag; "2" and any other value hide it.
        // Its first image follows the node's selected flag.
        if (bean.isEmpty("LEAF") || bean.getStr("LEAF").equals("1")) {// Leaf flag missing, or non-leaf node
            jiantou.setVisibility(View.VISIBLE);
            if (node.isSelected()) {
                jiantou.setImageDrawable(open);
            } else {
                jiantou.setImageDrawable(close);
            }
        } else {
            jiantou.setVisibility(View.GONE);
        }
        // The tag set below records the icon id the view shows. The cached drawable is reused only
        // when the tag differs from value.icon; otherwise value.icon is loaded and cached.
        if (drawable != null && !row_left_icon.getTag().toString().equals("" + value.icon)) {
            row_left_icon.setImageDrawable(drawable);
        } else {
            drawable = holderContext.getResources().getDrawable(value.icon);
            row_left_icon.setImageDrawable(drawable);
        }
        row_left_icon.setTag(value.icon);
        tvValue.setText(value.text.getStr("NAME"));
        checkBox = (CheckBox) view.findViewById(R.id.tree_right_check);
        // A true root_no_check hides the box with INVISIBLE, which keeps its space in the row.
        if (bean.getBoolean("root_no_check")) {
            checkBox.setVisibility(View.INVISIBLE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }
        EMLog.i("check", bean.getBoolean("root_no_check") + "");
        // The listener is attached before setChecked below. If the inflated box starts unchecked,
        // a node already selected when its row is built fires it once and is broadcast to
        // TreeFragment.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent = new Intent();
                intent.putExtra("is", isChecked);
                intent.putExtra("bean", value.text);
                intent.setAction(action);
                LocalBroadcastManager.getInstance(holderContext).sendBroadcast(intent);
                // With checkParent, only the parent is selected through the tree view; otherwise
                // each direct child is selected and the node's own flag is set directly.
                if (TreeFragment.checkParent) {

                    if (node.getParent() != null) {
                        getTreeView().selectNode(node.getParent(), isChecked);
                    }
                } else {
                    for (TreeNode n : node.getChildren()) {
                        getTreeView().selectNode(n, isChecked);
                    }
                    node.setSelected(isChecked);
                }

            }
        });
        checkBox.setChecked(node.isSelected());

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // true shows the open arrow, false the closed one; jiantou must already be set by
        // createNodeView.
        jiantou.setImageDrawable(active ? open : close);
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        // The argument is not read: visibility follows the static TreeFragment.showcheck, and the
        // check follows the node's selected flag. Setting the check can fire the listener above if
        // the state changes.
        checkBox.setVisibility(TreeFragment.showcheck ? View.VISIBLE : View.GONE);
        checkBox.setChecked(mNode.isSelected());
    }

    /**
     * Value stored in each TreeNode: icon is a drawable resource id, also used as the icon view's
     * tag, and text is the node's Bean.
     */
    public static class IconTreeItem {
        public int icon;
        public Bean text;

        public IconTreeItem(int icon, Bean text) {
            this.icon = icon;
            this.text = text;
        }
    }

}
