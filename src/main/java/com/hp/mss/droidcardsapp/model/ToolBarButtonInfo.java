package com.hp.mss.droidcardsapp.model;

/**
 * A card editor toolbar button: its label and its icon drawable resource id.
 */
public class ToolBarButtonInfo {
    private final String name;
    private final int icon;

    public ToolBarButtonInfo(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
