/*
 * Holds a category's display text, drawable resource id and colour string. The constructor sets
 * them, but they stay in public mutable fields.
 */
package com.hp.mss.droidcardsapp.model;

public class Category {
    public Category(String text, int drawableId, String color) {
        this.categoryText = text;
        this.drawableId = drawableId;
        this.color = color;
    }

    public String categoryText;
    public int drawableId;
    public String color;
}
