/*
 * Lists the user's bound mail accounts, showing each LOGIN_NAME with a marker beside it. The
 * marker appears on the row chosen through setChecked and on any row whose DEFAULT_FLAG is "1".
 * setChecked stores the chosen position and redraws, and getView compares each row against it
 * while binding.
 */
package com.melmeza.cochat.mail.adpter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.List;

public class BindMailAdapter extends BaseAdapter {
    private BaseActivity context;
    private int resource;
    private List<Bean> bindList;
    /**
     * Index of the row chosen by the user, or -1 while none is chosen. This is the initial state
     * set in the constructor.
     */
    private int checkPosition;

    public BindMailAdapter(BaseActivity context, int resource, List<Bean> list){
        this.context= context;
        this.resource=resource;
        this.bindList=list;
        checkPosition=-1;
    }

    /**
     * Replaces the data without refreshing, so call notifyDataSetChanged, or setChecked,
     * afterwards.
     */
    public void setBindList(List<Bean> bindList) {
        this.bindList = bindList;
    }

    @Override
    public int getCount() {
        return bindList.size();
    }
    
    /**
     * Redrawing every row is needed because the marker must move off the previously chosen row as
     * well as onto the new one.
     */
    public void setChecked(int position){
        this.checkPosition=position;
        notifyDataSetChanged();
    }
    
    @Override
    public Bean getItem(int position) {
        return bindList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler holder=null;
        if (convertView == null) {
            convertView = View.inflate(context, resource, null);
            holder = new ViewHodler();
            holder.tvMailDetail = (TextView) convertView.findViewById(R.id.tv_mail_detail);
            holder.tvMailDefalt = (TextView) convertView.findViewById(R.id.tv_email_defalt);
            convertView.setTag(holder);
        }else{
            holder= (ViewHodler) convertView.getTag();
        }
        Bean bean = getItem(position);
        holder.tvMailDetail.setText(bean.getStr("LOGIN_NAME"));
        // Either condition shows the marker, so the default account and a different chosen account
        // can both be marked at once. For example, with checkPosition 2 and row 0 flagged default,
        // rows 0 and 2 both show it.
        if(position==checkPosition||bean.getStr("DEFAULT_FLAG").equals("1")){
            holder.tvMailDefalt.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the marker's space, so login names stay aligned
            // whether or not a row is marked.
            holder.tvMailDefalt.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class ViewHodler {
        TextView tvMailDetail;
        TextView tvMailDefalt;
    }
}
