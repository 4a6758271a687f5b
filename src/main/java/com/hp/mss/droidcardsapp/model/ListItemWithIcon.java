package com.hp.mss.droidcardsapp.model;

/**
 * A row of a list with a title and an icon drawable resource id.
 */
public class ListItemWithIcon {
    private final String title;
    private final int icon;

    public ListItemWithIcon(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
