/*
 * Base for the organisation-browsing selector fragments: it holds the public selection sets, null
 * until assigned, and declares the history and refresh hooks each subclass supplies.
 */
package com.melmeza.cochat.user.fragment;

import android.annotation.SuppressLint;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.function.user.manager.UserMgr;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("ValidFragment")
public abstract class SelectOrgAddressFrameAbs extends BaseFragment{
	public HashSet<String> selectedIds = null;
	/** 过滤的集合 */
	public HashSet<String> disabledIds = null;
	public ArrayList<String> ids = null;
	public ArrayList<String> names = null;

	public abstract boolean hasHistory();
	public abstract void back();
	public abstract void notifyDataSetChanged();
	
	/**
	 * Returns true only when UserMgr.isPerssion accepts the row's PERMISSION_CODE for
	 * USER_ENTER_GROUP; otherwise it shows a toast and returns false.
	 */
	protected boolean chooseItem(Bean user){
		boolean isCanEnterGroup= UserMgr.isPerssion(user.getStr("PERMISSION_CODE"), "USER_ENTER_GROUP");
		if(!isCanEnterGroup){
			ToastUtils.shortMsg("您的权限不够,不能选择该成员");
			return false;
		}
		return true;
	}
	
}
