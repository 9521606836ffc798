/*
 * Single, eagerly created holder for one HXSDKModel; getModel returns null until setModel has been
 * called.
 */
package com.melmeza.base.db;

public class HxHelper {

    private HXSDKModel model;

    public HXSDKModel getModel() {
        return model;
    }

    public void setModel(HXSDKModel model) {
        this.model = model;
    }

    private static HxHelper hxHelper = new HxHelper();

    public static HxHelper getInstance(){
        return hxHelper;
    }

}
