package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.PictureLoader;

/**
 * AppLovin MAX banner and MREC views, plus the web image ad. The ad unit
 * ids come from the application meta-data "alm_banner_adUnitId" and "alm_mrec_adUnitId"; without
 * an id, no view is created.
 */
public class AdvertisingUtils {

    /**
     * Ads are shown unless a VIP user holds the no-ads or the premium subscription.
     */
    public static boolean isAdViewVisible() {
        Manager manager = ChatApplication.getInstance().getManager();
        boolean isSubscribed = manager.isVIPUser() &&
                (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))
                        || manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)));
        return !isSubscribed;
    }

    /**
     * The web image ad (WEB_AD_BANNER_CHAT_IMG_1) is loaded into the chat image view when it is
     * set; the profile image view has no picture of its own. The MAX banner is created only when
     * ads are visible and the configuration allows banners (a missing configuration counts as
     * allowed). It is put in the frame and loaded, and null is returned otherwise.
     */
    public static MaxAdView requestBannerAd(Activity activity, Manager manager, FrameLayout frameLayout, ImageView imageViewChat, ImageView imageViewProfile) {
        String webAdImageUrl = ChatApplication.getInstance().getString(R.string.WEB_AD_BANNER_CHAT_IMG_1);
        if (!TextUtils.isEmpty(webAdImageUrl) && imageViewChat != null) {
            PictureLoader.getInstance(activity).displayImage(webAdImageUrl, imageViewChat, PixelUtils.dpToPx(320), PixelUtils.dpToPx(50), -1);
        }

        boolean isBannerAllowed = (manager.getConfiguration() == null || manager.getConfiguration().isAdBannerAllowed())
                && isAdViewVisible();
        String adUnitId = AndroidUtils.getMetaDataValue(activity, "alm_banner_adUnitId");
        if (TextUtils.isEmpty(adUnitId) || !isBannerAllowed || frameLayout == null) {
            return null;
        }

        MaxAdView adView = new MaxAdView(adUnitId, activity);
        // 50 dp high on phones, 90 dp on tablets, as MAX banners are.
        int heightInPixels = AppLovinSdkUtils.dpToPx(activity, AppLovinSdkUtils.isTablet(activity) ? 90 : 50);
        adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPixels));
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
        adView.loadAd();
        return adView;
    }

    /**
     * Creates and loads the one MREC view of the activity. It is shown later by addMRECView.
     * Returns null when ads are not visible or no ad unit id is set.
     */
    public static MaxAdView requestMRECAd(Activity activity) {
        String adUnitId = AndroidUtils.getMetaDataValue(activity, "alm_mrec_adUnitId");
        if (TextUtils.isEmpty(adUnitId) || !isAdViewVisible()) {
            return null;
        }

        MaxAdView adView = new MaxAdView(adUnitId, MaxAdFormat.MREC, activity);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                AppLovinSdkUtils.dpToPx(activity, 300), AppLovinSdkUtils.dpToPx(activity, 250), Gravity.CENTER));
        adView.loadAd();
        return adView;
    }

    public static void enableBannerAutoRefresh(MaxAdView adView, boolean isEnabled) {
        if (adView != null) {
            if (isEnabled) {
                adView.startAutoRefresh();
            } else {
                adView.stopAutoRefresh();
            }
        }
    }

    public static void destroyAds(MaxAdView adView, MaxInterstitialAd interstitialAd) {
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * The MREC view is shared by several screens, so it is taken from its previous parent before
     * it is put in this frame. Without a view, or when ads are not visible, the frame is hidden.
     */
    public static void addMRECView(MaxAdView adView, FrameLayout frameLayout) {
        if (frameLayout == null) {
            return;
        }
        if (adView == null || !isAdViewVisible()) {
            frameLayout.setVisibility(View.GONE);
            return;
        }

        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
        frameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * No image or teaser ad is served in this build: both views are hidden and false is returned,
     * so the caller shows the banner instead.
     */
    public static boolean addImageAndTeaserAd(int position, Manager manager, String screenTag, ImageView imageView, TextView textView) {
        ViewUtils.setViewVisibility(imageView, View.GONE);
        ViewUtils.setViewVisibility(textView, View.GONE);
        return false;
    }

}
