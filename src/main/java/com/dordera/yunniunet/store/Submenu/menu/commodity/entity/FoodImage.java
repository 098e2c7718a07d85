/*
 * An immutable holder of one image path for a food item, set in the constructor with no setter.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity.entity;

/**
 * One image of a food item: the path the image server gave on upload.
 */
public class FoodImage {
    private String image;

    public FoodImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
