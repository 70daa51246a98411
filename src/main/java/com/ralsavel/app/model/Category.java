package com.ralsavel.app.model;

import java.io.Serializable;

/**
 * One drawer category as the API lists it. Travels in Intents under "categories".
 */
public class Category implements Serializable {

    private int categoryID;
    private String categoryTitle;

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }
}
