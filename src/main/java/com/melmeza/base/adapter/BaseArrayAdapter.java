package com.melmeza.base.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter基类：保留全部数据，列表显示经IService过滤后的数据（getFilter().filter(text)）
 */
public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * 过滤规则：返回true表示该项在过滤文字下显示
     */
    public interface IService<T> {
        boolean add(T item, String filterText);
    }

    protected Activity activity;

    protected LayoutInflater mInflater;

    protected int mResource;

    /**
     * The list given to the constructor; ArrayAdapter's add/addAll/remove/clear change it in place.
     */
    private final List<T> mObjects;

    private List<T> displayList;

    private IService<T> service;

    private String filterText;

    private Filter filter;

    public BaseArrayAdapter(Activity activity, int resource, List<T> objects) {
        super(activity, resource, objects);
        this.activity = activity;
        this.mResource = resource;
        this.mInflater = LayoutInflater.from(activity);
        this.mObjects = objects;
        this.displayList = objects;
    }

    public void setService(IService<T> service) {
        this.service = service;
    }

    /**
     * 当前显示的数据；没有过滤文字或没有IService时就是全部数据
     */
    public List<T> getDisplayList() {
        return displayList;
    }

    @Override
    public int getCount() {
        return displayList.size();
    }

    @Override
    public T getItem(int position) {
        return displayList.get(position);
    }

    @Override
    public int getPosition(T item) {
        return displayList.indexOf(item);
    }

    /**
     * The display list is rebuilt from all data with the current filter text, so data added or
     * removed while a filter is on is filtered too.
     */
    @Override
    public void notifyDataSetChanged() {
        displayList = filter(mObjects, filterText);
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ServiceFilter();
        }
        return filter;
    }

    private List<T> filter(List<T> all, String text) {
        if (service == null || TextUtils.isEmpty(text)) {
            return all;
        }
        List<T> result = new ArrayList<T>();
        for (T item : all) {
            if (service.add(item, text)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Only carries the text to the UI thread: the items are filtered there by notifyDataSetChanged,
     * so subclasses that override it (to recount, to show an empty hint) see every filter change.
     */
    private class ServiceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = constraint == null ? null : constraint.toString();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filterText = (String) results.values;
            notifyDataSetChanged();
        }
    }
}
