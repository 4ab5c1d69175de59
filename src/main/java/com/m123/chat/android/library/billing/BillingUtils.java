/*
 * Builds and refreshes the catalogue of four subscription products and records whether each one is
 * subscribed. Product IDs, texts, default prices, icons and colours all come from app resources.
 * Most methods read them through the application singleton, but updateBillingSkusDetails reads
 * them through a given activity. getSubscriptionSkus gives the ID list to query, and
 * getSubscriptionBillingSkusDetails gives resource-based details keyed by ID.
 * updateBillingSkusDetails rewrites title, description and period on the details the manager
 * holds. The two updateSubscribed overloads turn a purchase result into a flag, stored both in the
 * manager and in a per-product boolean preference.
 */
package com.m123.chat.android.library.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingUtils {

    /**
     * Only the type "subs", in any letter case, gives a list; every other value returns null, and
     * a null billingType throws a NullPointerException. The list is built fresh on each call in
     * the order PP, VOICE, TM, NA.
     */
    public static List<String> getSkus(String billingType) {
        if (billingType.equalsIgnoreCase("subs")) {
            List<String> skuList = new ArrayList<>();
            skuList.add(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
            skuList.add(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));
            skuList.add(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
            skuList.add(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
            return skuList;
        }
        return null;
    }

    /**
     * Builds a new map on each call with one entry per subscription, keyed by its resource ID. The
     * LinkedHashMap keeps insertion order PP, TM, VOICE, NA, which differs from the order in
     * getSkus. Every entry shares the same per-month period string. If two ID resources resolved
     * to the same text, the later put would replace the earlier entry.
     */
    public static LinkedHashMap<String, BillingSkuDetails> getSubscriptionBillingSkusDetails() {
        LinkedHashMap<String, BillingSkuDetails> billingSkusDetails = new LinkedHashMap<>();

        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID),
                new BillingSkuDetails(
                        ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID),
                        ChatApplication.getInstance().getString(R.string.pp_title),
                        ChatApplication.getInstance().getString(R.string.pp_description),
                        ChatApplication.getInstance().getString(R.string.pp_defaultPrice),
                        ChatApplication.getInstance().getString(R.string.price_per_month),
                        R.drawable.ic_pp_adv,
                        R.color.background_pp
                )
        );

        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID),
                new BillingSkuDetails(
                        ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID),
                        ChatApplication.getInstance().getString(R.string.tm_title),
                        ChatApplication.getInstance().getString(R.string.tm_description),
                        ChatApplication.getInstance().getString(R.string.tm_defaultPrice),
                        ChatApplication.getInstance().getString(R.string.price_per_month),
                        R.drawable.ic_tm_adv,
                        R.color.background_top_message
                )
        );

        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID),
                new BillingSkuDetails(
                        ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID),
                        ChatApplication.getInstance().getString(R.string.voice_title),
                        ChatApplication.getInstance().getString(R.string.voice_description),
                        ChatApplication.getInstance().getString(R.string.voice_defaultPrice),
                        ChatApplication.getInstance().getString(R.string.price_per_month),
                        R.drawable.ic_voice_adv,
                        R.color.background_voice
                )
        );

        billingSkusDetails.put(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID),
                new BillingSkuDetails(
                        ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID),
                        ChatApplication.getInstance().getString(R.string.na_title),
                        ChatApplication.getInstance().getString(R.string.na_description),
                        ChatApplication.getInstance().getString(R.string.na_defaultPrice),
                        ChatApplication.getInstance().getString(R.string.price_per_month),
                        R.drawable.ic_na_adv,
                        R.color.background_no_ad
                )
        );

        return billingSkusDetails;

    }

    /**
     * Delegates with the literal "subs", so this never returns null.
     */
    public static List<String> getSubscriptionSkus() {
        return getSkus("subs");
    }

    /**
     * Edits the BillingSkuDetails objects in place rather than building new ones, and returns the
     * same map the manager gave, or null when the manager has none. Keys are matched
     * case-insensitively against the four ID strings. An entry whose key matches none of them
     * still gets the period but keeps its existing title and description.
     */
    public static LinkedHashMap<String, BillingSkuDetails> updateBillingSkusDetails(Activity context, Manager managerInstance) {
        LinkedHashMap<String, BillingSkuDetails> billingSkusDetails = managerInstance.getBillingSkusDetails();
        if (billingSkusDetails != null) {
            for (Map.Entry<String, BillingSkuDetails> billingSkuDetail : managerInstance.getBillingSkusDetails().entrySet()) {
                BillingSkuDetails billingSkuDetails1 = billingSkuDetail.getValue();
                billingSkuDetails1.setSubscriptionPeriod(context.getResources().getString(R.string.price_per_month));
                if (billingSkuDetail.getKey().equalsIgnoreCase(context.getResources().getString(R.string.PP_SUBSCRIPTION_ID))) {
                    billingSkuDetails1.setTitle(context.getResources().getString(R.string.pp_title));
                    billingSkuDetails1.setDescription(context.getResources().getString(R.string.pp_description));
                } else if (billingSkuDetail.getKey().equalsIgnoreCase(context.getResources().getString(R.string.VOICE_SUBSCRIPTION_ID))) {
                    billingSkuDetails1.setTitle(context.getResources().getString(R.string.voice_title));
                    billingSkuDetails1.setDescription(context.getResources().getString(R.string.voice_description));
                } else if (billingSkuDetail.getKey().equalsIgnoreCase(context.getResources().getString(R.string.TM_SUBSCRIPTION_ID))) {
                    billingSkuDetails1.setTitle(context.getResources().getString(R.string.tm_title));
                    billingSkuDetails1.setDescription(context.getResources().getString(R.string.tm_description));
                } else if (billingSkuDetail.getKey().equalsIgnoreCase(context.getResources().getString(R.string.NA_SUBSCRIPTION_ID))) {
                    billingSkuDetails1.setTitle(context.getResources().getString(R.string.na_title));
                    billingSkuDetails1.setDescription(context.getResources().getString(R.string.na_description));
                }
            }
        }
        return billingSkusDetails;
    }

    /**
     * Each listed value is an exact equality check: 1, 2, 3, 4, 6, 7, 8, 9 and 11 give true. Any
     * other number, such as 0, 5, 10 or a negative value, gives false and so clears the
     * subscription. The boolean overload then does all the storing.
     */
    public static void updateSubscribed(Manager managerInstance, AppPreferences appPreferences, String skuId, int purchaseState) {
        // purchase states that count as an active subscription
        updateSubscribed(managerInstance, appPreferences, skuId,
                purchaseState == 1 ||
                        purchaseState == 2 ||
                        purchaseState == 3 ||
                        purchaseState == 4 ||
                        purchaseState == 6 ||
                        purchaseState == 7 ||
                        purchaseState == 8 ||
                        purchaseState == 9 ||
                        purchaseState == 11
                        );
    }

    /**
     * A null or empty skuId is ignored entirely. Any other ID is passed to the manager, even one
     * that matches none of the four products. Only the four known IDs, compared
     * case-insensitively, also write a preference. For example, the TM ID writes
     * PREFERENCES_MSG_SUBSCRIBER, not a key named after TM.
     */
    public static void updateSubscribed(Manager managerInstance, AppPreferences appPreferences, String skuId, boolean isSubscribed) {
        if (!TextUtils.isEmpty(skuId)) {
            managerInstance.updateSubscribed(skuId, isSubscribed);
            if (skuId.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", isSubscribed);
            } else if (skuId.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", isSubscribed);
            } else if (skuId.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", isSubscribed);
            } else if (skuId.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID))) {
                appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", isSubscribed);
            }
        }
    }

}
