package com.zendaza.argo.Model;

/**
 * An item of a filter or sticker list file: its id (also its file name) and title.
 */
public class FilterItemElement {
    private String itemId;
    private String title;

    public FilterItemElement(String itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }
}
