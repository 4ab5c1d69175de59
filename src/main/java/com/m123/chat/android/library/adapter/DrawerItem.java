/*
 * Holds a drawer entry's caption and icon resource id, both fixed at construction, and a mutable
 * badge count that starts at zero and is read by DrawerAdapter.
 */
package com.m123.chat.android.library.adapter;

public class DrawerItem {

    private final String label;
    private final int iconResID;
    private int countBadge;

    public DrawerItem(String cCaption,int iconResID) {

        this.label=cCaption;
        this.iconResID=iconResID;

        countBadge=0;

    }

    public int getIconResID() {
        return iconResID;
    }

    public int getCountBadge() {
        return countBadge;
    }

    public void setCountBadge(int count) {
        countBadge = count;
    }

    public String getLabel() {
        return label;
    }

}
