/*
 * Holds one menu entry's code, name, icon, color, extra bean, type and count. It is built through
 * static create overloads, each starting from create(code, name) and setting only the extra fields
 * it takes; any field left unset keeps its default of 0 or null.
 */
package com.melmeza.function.widget;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.em.EMMenu;

public class CommonMenuItem {

    private String name;
    private String code;
    private int iconResId;
    private String color;
    private Bean data;
    private EMMenu.Type2 type;
    /**
     * The count stored here is read through getItemNum and written through setIemtNum, so the
     * getter and setter names differ.
     */
    private int iemtNum;

    public EMMenu.Type2 getType() {
        return type;
    }

    public void setType(EMMenu.Type2 type) {
        this.type = type;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getItemNum() {
        return iemtNum;
    }

    public void setIemtNum(int iemtNum) {
        this.iemtNum=iemtNum;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
    public Bean getData() {
        return data;
    }

    public void setData(Bean data) {
        this.data = data;
    }
    /**
     * Base factory that every other overload calls; it sets only code and name.
     */
    public static CommonMenuItem create(String code, String name) {
        CommonMenuItem menuItem = new CommonMenuItem();
        menuItem.setCode(code);
        menuItem.setName(name);
        return menuItem;
    }

    public static CommonMenuItem create(String code, String name, int iconResId) {
        CommonMenuItem menuItem = create(code, name);
        menuItem.setIconResId(iconResId);
        return menuItem;
    }
    /**
     * Sets the icon itself instead of calling the three-argument overload, with the same result.
     */
    public static CommonMenuItem create(String code, String name, int iconResId, EMMenu.Type2 type) {
        CommonMenuItem menuItem = create(code, name);
        menuItem.setIconResId(iconResId);
        menuItem.setType(type);
        return menuItem;
    }

    public static CommonMenuItem create(String code, String name, int iconResId, String color) {
        CommonMenuItem menuItem = create(code, name, iconResId);
        menuItem.setColor(color);
        return menuItem;
    }

    /**
     * The bean reference is stored as passed, and getData returns that same object.
     */
    public static CommonMenuItem create(String code, String name, int iconResId, Bean extendData) {
        CommonMenuItem menuItem = create(code, name, iconResId);
        menuItem.setData(extendData);
        return menuItem;
    }
    /**
     * Leaves the icon at 0; only code, name and count are set.
     */
    public static CommonMenuItem createItem(String code, String name, int itemNum) {
        CommonMenuItem menuItem = create(code, name);
        menuItem.setIemtNum(itemNum);
        return menuItem;
    }

}
