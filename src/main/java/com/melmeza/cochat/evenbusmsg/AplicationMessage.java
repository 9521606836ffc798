/*
 * Carries one of two payloads, a shop info list or an apply type list, for business application
 * types. Each constructor sets only its own field, so the getter for the other payload returns
 * null.
 */
package com.melmeza.cochat.evenbusmsg;

import com.melmeza.cochat.shopcenter.entity.ApplyTypeEntity;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务申请种类
 */
public class AplicationMessage {

    private ArrayList<ShopInfoEntity> shopInfoListAll;
    private List<ApplyTypeEntity> mListType;
    public AplicationMessage(ArrayList<ShopInfoEntity> shopInfoListAll) {
        this.shopInfoListAll = shopInfoListAll;
    }

    public AplicationMessage(List<ApplyTypeEntity> mListType) {
        this.mListType = mListType;
    }

    public ArrayList<ShopInfoEntity> getShopInfoListAll() {
        return shopInfoListAll;
    }

    public List<ApplyTypeEntity> getListType() {
        return mListType;
    }

}
