/*
 * Shows a checkable tree whose levels are loaded on demand from TreeManager: onCreateView2
 * requests the top level, and clicking a non-leaf node that has no children yet requests that
 * node's children. Each reply reaches handler, which hands it to createItem to add nodes
 * recursively under node1. node1 is the node stored before the most recent request, so if two
 * requests are pending, both replies go under the last stored node. Checkbox changes in TreeHolder
 * come back as local broadcasts to receiver, which adds or removes a name chip in
 * add_view_container. list stays index-aligned with those chips, and right_text toasts it.
 */
package com.melmeza.cochat.tree.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.tree.holder.TreeHolder;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.services.TreeManager;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeFragment extends BaseFragment {
    /**
     * Read by TreeHolder.toggleSelectionMode: true shows each row's checkbox, false hides it with
     * GONE.
     */
    public static boolean showcheck = true;
    /**
     * Read by TreeHolder on a checkbox change: true selects the parent along with the box, false
     * selects every direct child and the node itself.
     */
    public static boolean checkParent = false;
    private AndroidTreeView tView;
    private TreeNode myProfile;
    private boolean cascadecheck = true;// Enables selection mode on the tree view
    private boolean clicktoggle = false;
    private boolean rhexpand = false;// Expand all nodes initially
    private boolean root_no_check = true;
    /**
     * When true, receiver ignores beans whose LEAF is missing or not "2", so only leaves reach the
     * chip bar.
     */
    private boolean childOnly = true;
    /**
     * Passed to expandLevel when rhexpand is false.
     */
    private int expandLevel = 0;// Initial expansion depth
    private LinearLayout add_view_container;
    private String tag = "TreeFragment";
    private HorizontalScrollView horizontalScrollView;
    /**
     * Toasts the beans currently in list, which are the ones the chip bar shows.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ToastUtils.shortMsg(list.toString());
        }
    };
    private TextView right_text;
    private String contentJson;
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // TreeHolder puts the node's Bean under "bean"; it is read back as a map and wrapped
            // in a new Bean. The "is" flag is not read, so both a check and an uncheck go through
            // the toggle in create_bottom_text.
            HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("bean");
            Bean bean = new Bean(map);
            if (childOnly) {
                if (bean.isEmpty("LEAF") || !bean.getStr("LEAF").equals("2")) {// Leaf flag missing, or not a leaf node
                    return;
                }
            }
            EMLog.i(tag, bean.toString());
            create_bottom_text(bean);
        }
    };
    /**
     * Selected beans in chip order; entry i matches child view i of add_view_container, which
     * create_bottom_text relies on to remove by index.
     */
    private List<Bean> list = new ArrayList<Bean>();
    TreeNode.TreeNodeClickListener clickListener = new TreeNode.TreeNodeClickListener() {

        @Override
        public void onClick(TreeNode node, Object value) {
            // Every node built by createItem holds an IconTreeItem, so the cast holds for those
            // nodes.
            Bean bean = ((TreeHolder.IconTreeItem) node.getValue()).text;
            // LEAF "2" marks a leaf: its selection flips and the holder's checkbox is synced to
            // it. Any other node may load children instead.
            if (bean.isNotEmpty("LEAF") && bean.getStr("LEAF").equals("2")) {
                boolean isSelected = node.isSelected();
                node.setSelected(!isSelected);
                node.getViewHolder().toggleSelectionMode(node.isSelected());
            } else {
                // Loads at most once per node: after createItem adds children, the size check
                // fails. Example: clicking an empty, collapsed node stores it in node1 and
                // requests children for its ID.
                if (node.getChildren().size() == 0 && !node.isExpanded()) {
                    node1 = node;
                    TreeManager.getAddData(handler, bean.getStr("ID"));
                }
            }
        }
    };
    /**
     * Gets TreeManager's reply as an OutBean in msg.obj and adds its CHILD entries under node1. It
     * runs on the looper of the thread that created the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToastUtils.shortMsg("获取数据了啊" + msg.obj.toString());
            OutBean map = (OutBean) msg.obj;
            createItem(new Bean(map), node1);
        }
    };
    /**
     * Target for the next reply handled by handler. It is set to root before the first request and
     * to the clicked node before each later one.
     */
    private TreeNode node1 = null;

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test, container, false);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.icon_toright);
        right_text = (TextView) view.findViewById(R.id.right_text);
        right_text.setVisibility(View.VISIBLE);
        right_text.setOnClickListener(listener);
        add_view_container = (LinearLayout) view.findViewById(R.id.add_view_container);
        TreeNode root = TreeNode.root();
        try {
            // node1 must be set before the request so the reply lands under root; createItem also
            // needs tView, which is assigned just below.
            node1 = root;
            TreeManager.getAddData(handler, "");

            tView = new AndroidTreeView(getActivity(), root);
            tView.setDefaultAnimation(true);


            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom, true);


            ViewGroup containerView = (ViewGroup) view.findViewById(R.id.tt);
            containerView.addView(tView.getView());
            // Select Mode
            tView.setSelectionModeEnabled(cascadecheck);

            // rhexpand is false by default, so expandLevel(0) applies; nodes added later by
            // handler are not covered by this one call.
            if (rhexpand) {
                tView.expandAll();
            } else {
                tView.expandLevel(expandLevel);
            }
        } catch (Exception e) {
            EMLog.e(tag, e.toString(), e);
        }
        // Listens for the action TreeHolder broadcasts on each checkbox change; onDestroy
        // unregisters it.
        IntentFilter newFriendsFilter = new IntentFilter();
        newFriendsFilter.addAction("treeguangbo");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, newFriendsFilter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Failures while unregistering are only logged, so onDestroy still completes.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (Exception e) {
            EMLog.i("error", e.toString());
        }
    }

    /**
     * Adds each bean of data's CHILD list under root, then recurses into that bean's own CHILD
     * list, so a nested reply becomes a subtree, depth-first. The icon is people unless NODETYPE
     * is missing or "dept", which gives sdcard; for example, NODETYPE "user" gives people.
     */
    private void createItem(Bean data, TreeNode root) {
        List<Bean> data1 = data.getList("CHILD");
        for (Bean bean : data1) {
            int icon=R.drawable.people;
            if(bean.isEmpty("NODETYPE")||bean.getStr("NODETYPE").equals("dept")){
                icon=R.drawable.sdcard;
            }
            TreeHolder.IconTreeItem nodeItem = new TreeHolder.IconTreeItem(icon, bean);
            // Each node gets its own TreeHolder, since the holder keeps the views of one row.
            TreeNode myProfile = new TreeNode(nodeItem).setViewHolder(new TreeHolder(getActivity()));
            myProfile.setClickListener(clickListener);
            tView.addNode(root, myProfile);
            createItem(bean,myProfile);
        }
    }

    private void create_bottom_text(Bean bean) {
        // Toggles by Bean equality. Example: with list [A, B], B arriving again removes index 1
        // from both list and container; C arriving next is appended, gets a third chip and the bar
        // scrolls right.
        if (list.contains(bean)) {
            int index = list.indexOf(bean);
            add_view_container.removeViewAt(index);
            list.remove(bean);
            return;
        } else {
            list.add(bean);
        }
        View view = View.inflate(getActivity(), R.layout.name_bottom, null);
        TextView textView = (TextView) view.findViewById(R.id.button_tag);
        textView.setText(bean.getStr("NAME"));
        add_view_container.addView(view);
        swipeToRight();
    }

    public void swipeToRight() {
        // Posted so the scroll runs after the new chip is laid out; scrolling at once could stop
        // short of it.
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
