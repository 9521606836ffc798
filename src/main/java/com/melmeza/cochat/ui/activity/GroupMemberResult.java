/*
 * Adapts a GroupMember to UserInterface. The member code serves as both the id and the key for the
 * icon URL, the post and department are passed through, and the header comes from Trans2PinYin
 * applied to the name.
 */
package com.melmeza.cochat.ui.activity;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.function.services.GroupMember;

public class GroupMemberResult extends GroupMember implements UserInterface{

	public GroupMemberResult(Bean data) {
		super(data);
	}

	@Override
	public String getId() {
		return getCode();
	}

	@Override
	public String getIconUrl() {
		return ImagebaseUtils.getUserIconUrl(getCode());
	}

	@Override
	public String getPost() {
		return getUserPost();
	}

	@Override
	public String getDept() {
		return getDeptName();
	}

	@Override
	public String getHeader() {
		return Trans2PinYin.getInstance().toShouzimuCapital(getName());
	}

}
