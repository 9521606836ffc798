/*
 * Carries a parse result for an EventBus callback: a status code string, a single shop entity, or
 * a shop list.
 */
package com.melmeza.cochat.evenbusmsg;

import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;

import java.util.ArrayList;

/**
 * EventBus回调中用于传递解析结果的实体。
 */
public class ParseMessage {

    private ArrayList<ShopInfoEntity> shopInfoList;
    private ArrayList<ShopInfoEntity> shopInfoListAll;
    private String msg_code;

    private ShopInfoEntity mShopInfoEntity;
    
    /**
     * Each constructor fills exactly one field. Getters for the fields it did not set return null,
     * so a receiver must know which form was posted.
     */
    public ParseMessage(String msg_code) {
        this.msg_code = msg_code;
    }

    public ParseMessage(ShopInfoEntity mShopInfoEntity) {
        this.mShopInfoEntity = mShopInfoEntity;
    }

    public ParseMessage(ArrayList<ShopInfoEntity> shopInfoList) {
        this.shopInfoList = shopInfoList;
    }

    public ArrayList<ShopInfoEntity> getShopInfoList() {
        return shopInfoList;
    }

    public ShopInfoEntity getShopInfoEntity() {
        return mShopInfoEntity;
    }
    
    public String getMsg_code() {
        return msg_code;
    }

}
