/*
 * An immutable pair: a text and a drawable resource id, both set by the constructor and read
 * through the two getters.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

/**
 * A promotional text with the drawable shown beside it.
 */
public class PromotionalMessage {
    private final String text;
    private final int drawableId;

    public PromotionalMessage(String text, int drawableId) {
        this.text = text;
        this.drawableId = drawableId;
    }

    public int getDrawableId() {
        return this.drawableId;
    }

    public String getText() {
        return this.text;
    }
}
