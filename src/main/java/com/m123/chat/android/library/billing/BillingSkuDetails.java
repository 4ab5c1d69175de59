package com.m123.chat.android.library.billing;

import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * Display details of one subscription SKU. The price starts as the default price from the
 * resources; BillingManager adds the price localized by Google Play and the raw Play SkuDetails
 * JSON once it has queried them.
 */
public class BillingSkuDetails {

    private final String sku;
    private String title;
    private String description;
    private final String price;
    private String localPrice;
    private String subscriptionPeriod;
    private String originalJson;
    private boolean subscribed;
    @DrawableRes
    private final int icon;
    @ColorRes
    private final int color;

    public BillingSkuDetails(String sku, String title, String description, String defaultPrice, String subscriptionPeriod, @DrawableRes int icon, @ColorRes int color) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = defaultPrice;
        this.subscriptionPeriod = subscriptionPeriod;
        this.icon = icon;
        this.color = color;
    }

    public void applyImage(ImageView imageView) {
        imageView.setImageResource(icon);
    }

    /**
     * The colour tints the view's background drawable, so its shape is kept. A view without a
     * background gets the plain colour.
     */
    public void applyPriceBackground(TextView textView) {
        int backgroundColor = ContextCompat.getColor(textView.getContext(), color);
        if (textView.getBackground() != null) {
            textView.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        } else {
            textView.setBackgroundColor(backgroundColor);
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * The price localized by Google Play, or the default price while it is unknown.
     */
    public String getLocalPrice() {
        return localPrice != null ? localPrice : price;
    }

    /**
     * The raw Play SkuDetails JSON, or null until BillingManager has queried the SKU.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * The default price from the resources.
     */
    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocalPrice(String localPrice) {
        this.localPrice = localPrice;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
