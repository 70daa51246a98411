/*
 * Holds one menu entry as public fields set by the constructor, whose arguments put categoryID
 * before iconRes.
 */
package com.ralsavel.app.model;

public class NsMenuItemModel {
    public String title;
    public int iconRes;
    public int type;
    public int categoryID;

    public NsMenuItemModel(String title, int categoryID, int iconRes, int type) {
        this.title = title;
        this.categoryID = categoryID;
        this.iconRes = iconRes;
        this.type = type;
    }
}
