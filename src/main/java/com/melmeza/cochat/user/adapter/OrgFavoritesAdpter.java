/*
 * Renders organization beans as rows, each with a group header, a drill-down button and a check
 * icon, and tracks which IDs are checked. getView shows a row's header only when its HEADER
 * differs from the previous row's. It shows the drill-down button when SUBDEPTCOUNT is positive
 * and passes taps to the registered OnNextItem. It picks the selected or normal icon from
 * companyList. Tapping the check icon leaves the set unchanged: it posts a Message to the Handler
 * given at construction, and the owner then calls click to toggle the ID. map is updated as rows
 * render.
 */
package com.melmeza.cochat.user.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class OrgFavoritesAdpter extends ArrayAdapter<Bean>
{
	
	/**
	 * Last header text written by getView; setHeader resets it to empty.
	 */
	private String strHeader = "";
    private Drawable selectedIcon;
    private Drawable normalIcon;
    private Drawable disabledIcon;
    private Handler os;

    public  void setHeader()
    {
    	 strHeader = "";
    }
    
   /**
    * Toggles id in the checked set, removing it if present and adding it otherwise. Rows only
    * redraw after the caller notifies the adapter.
    */
   public void click(String id,String name)
   {
	   if(companyList.contains(id))
	   {
		   companyList.remove(id);
	   }
	   else
	   {
		   companyList.add(id);
	   }
   }
    
    /**
     * IDs whose rows show the selected icon. As a set it collapses duplicates and keeps no order.
     */
    private HashSet<String> companyList = new HashSet<String>();
    /**
     * Adds to the current set without clearing it. A null list makes addAll throw.
     */
    public void setIds(List<String> idslist)
    {
    	companyList.addAll(idslist);
    }
    
    /**
     * Returns a fresh list, so callers can change it without touching the set. Its order follows
     * the set's iteration order.
     */
    public List<String> getCompanyList()
    {
    	List<String> aaa = new ArrayList<String>();
    	aaa.addAll(companyList);
    	return aaa;
    }
    
    /**
     * ID to bean for checked rows that have been rendered at least once. Rows never drawn are
     * absent. The getter returns the live map.
     */
    private HashMap<String, Bean> map = new HashMap<String, Bean>();
    public  HashMap<String, Bean>  getMap()
    {
    	return map;
    }
    
    public OrgFavoritesAdpter(Context context, int resource, List<Bean> objects,Handler os)
    {
        super(context, resource, objects);
        // Icons are loaded once here and shared by every row.
        selectedIcon = context.getResources().getDrawable(R.drawable.selected);
        normalIcon = context.getResources().getDrawable(R.drawable.normal);
        disabledIcon = context.getResources().getDrawable(R.drawable.disabled2);
        this.os = os;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder = null;
    	if (convertView != null)
    	{
    		// The holder is stored under a view-id key, not as the plain tag.
    		holder = (ViewHolder) convertView.getTag(R.id.company_item_text);
    	}
    	
    	if (holder == null)
    	{
    		convertView = View.inflate(getContext(),R.layout.company_item_haveright, null);
    		holder = new ViewHolder();
    		convertView.setTag(R.id.company_item_text, holder);
    		holder.header = (TextView) convertView.findViewById(R.id.company_name12);
    		holder.company = (TextView) convertView.findViewById(R.id.company_position_item);
    		holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.com_header);
    		holder.ll_next = (LinearLayout) convertView.findViewById(R.id.ll_next);
    		holder.right_check = (ImageView) convertView.findViewById(R.id.right_check);
    	}
    	// Reset first, because recycled rows may still show a header from an earlier item.
    	holder.linearLayout.setVisibility(View.GONE);
        final Bean date = getItem(position);
        String str = date.getStr("HEADER");
        if(StringUtils.isEmpty(str))
        {
        	holder.linearLayout.setVisibility(View.GONE);
        }else if(position==0){
        	holder.linearLayout.setVisibility(View.VISIBLE);
        	strHeader = str;
        	holder.header.setText(strHeader);
        }else{
        	// This relies on rows being grouped by HEADER. Example: headers "A", "A", "B" show a
        	// header on rows 0 and 2 only.
        	if(!str.equals(getItem(position-1).getStr("HEADER")))
        	{
        		holder.linearLayout.setVisibility(View.VISIBLE);
        		strHeader = str;
        		holder.header.setText(strHeader);
        	}else
        	{
        		holder.linearLayout.setVisibility(View.GONE);
        	}
        }
        
        // Hidden by default, so a recycled row does not keep a button from an earlier item. A
        // non-numeric SUBDEPTCOUNT makes parseInt throw NumberFormatException.
        holder.ll_next.setVisibility(View.GONE);
        String subdeptcount = date.getStr("SUBDEPTCOUNT");
        if(StringUtils.isNotEmpty(subdeptcount))
        {
        	int num = Integer.parseInt(subdeptcount);
        	if(num > 0)
        	{
        		holder.ll_next.setVisibility(View.VISIBLE);
        		holder.ll_next.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View v)
        			{
        				// Requires setOnNextListner to have been called before the tap.
        				nextListener.OnNext(date,position);
        			}
        		});
        	}
        	else
        	{
        		holder.ll_next.setVisibility(View.GONE);
        	}
        }
        holder.company.setText(date.getStr("NAME"));
        
        String id = date.getStr("ID");
        // Keeps map in step with the set as each row is drawn: checked rows are added and
        // unchecked ones removed.
        if (companyList.contains(id))
        {
        	holder.right_check.setImageDrawable(selectedIcon);
        	map.put(id, date);
        }
        else
		{
        	holder.right_check.setImageDrawable(normalIcon);
        	if(map.containsKey(id))
        	{
        		map.remove(id);
        	}
		}
        // Sends what 1 with the row bean. The receiver decides whether to add or remove it.
        holder.right_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Message message = new Message();
				message.what = 1;
				message.obj = date;
				os.sendMessage(message);
			}
		});
        
        return convertView;
    }
    
    public interface OnNextItem
    {
    	public void OnNext(Bean bean,int position);
    }
    
    private OnNextItem nextListener;
    
    public void setOnNextListner(OnNextItem listner)
    {
    	nextListener = listner;
    }
    
	private static class ViewHolder 
	{
		TextView header;
		TextView company;
		LinearLayout linearLayout;
		 LinearLayout ll_next;
		ImageView right_check;
	}

}
