/*
 * Maps the org_address_list_private table onto the shared BaseDao behaviour.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

public class OrgAddPrivateDao extends BaseDao{
    @Override
    public String getTableName() {
        return "org_address_list_private";
    }

}
