package com.m123.chat.android.library.bean.rtdn;

/**
 * The last real-time developer notification type the server received for a store product.
 */
public class LastRTDNProductState {
    private String sku;
    private int state;

    public LastRTDNProductState() {
    }

    public String getSku() {
        return this.sku;
    }

    /**
     * The RTDN notification type.
     */
    public int getState() {
        return this.state;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setState(int state) {
        this.state = state;
    }
}
