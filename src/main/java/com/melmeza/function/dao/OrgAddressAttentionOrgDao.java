/*
 * Binds BaseDao's generic operations to the org_address_attention_org table.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

/**
 * 部门关注表
 */
public class OrgAddressAttentionOrgDao extends BaseDao {
	@Override
	public String getTableName() {
		return "org_address_attention_org";
	}
}
