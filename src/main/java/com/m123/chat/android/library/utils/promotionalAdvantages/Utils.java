/*
 * Shared helpers for promotional advantages: advantage identifiers, a subscription check, the icon
 * for each advantage and placeholder substitution for message texts. ChatMessage and DialogEvent
 * call isAdvantageSubscribed to decide whether to promote, then convertMsgTextCustom and
 * getMsgDrawableIdByAdvantage to build the result. Identifiers are compared case-insensitively
 * throughout, and subscription IDs are read from resources through the application instance at
 * call time.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;

import java.util.LinkedHashMap;

public class Utils {
    /**
     * Advantage identifiers used as map values by ChatMessage and DialogEvent. TM_REPORT and
     * TM_PRIO share one subscription, one price lookup and one icon.
     */
    public static final String ADVANTAGE_TM_REPORT = "TM_REPORT";
    public static final String ADVANTAGE_TM_PRIORITY = "TM_PRIO";
    public static final String ADVANTAGE_VO = "VOICE";
    public static final String ADVANTAGE_NA = "NA";

    /**
     * An active PP subscription covers every advantage and is checked first; otherwise the
     * advantage's own subscription decides. Unknown identifiers yield false. advantageId must be
     * non-null when PP is not active, because equalsIgnoreCase is then called on it.
     */
    public static boolean isAdvantageSubscribed(Manager manager, String advantageId) {
        boolean isAdvantageSubscribed = false;

        if (
                manager.isSubscribed(
                        ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)
                )
        ) {
            isAdvantageSubscribed = true;
        } else if (
                advantageId.equalsIgnoreCase(Utils.ADVANTAGE_TM_REPORT)
                        || advantageId.equalsIgnoreCase(Utils.ADVANTAGE_TM_PRIORITY)
        ) {
            isAdvantageSubscribed =
                    manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
        } else if (advantageId.equalsIgnoreCase(Utils.ADVANTAGE_VO)) {
            isAdvantageSubscribed = manager.isSubscribed(
                    ChatApplication.getInstance()
                            .getString(R.string.VOICE_SUBSCRIPTION_ID));
        } else if (advantageId.equalsIgnoreCase(Utils.ADVANTAGE_NA)) {
            isAdvantageSubscribed = manager.isSubscribed(
                    ChatApplication.getInstance()
                            .getString(R.string.NA_SUBSCRIPTION_ID));
        }

        return isAdvantageSubscribed;
    }

    /**
     * Returns 0 for an empty or unrecognised identifier rather than a drawable resource.
     */
    public static int getMsgDrawableIdByAdvantage(String advantageId) {
        int resId = 0;

        if (!TextUtils.isEmpty(advantageId)) {
            if (advantageId.equalsIgnoreCase(Utils.ADVANTAGE_TM_REPORT)
                    || advantageId.equalsIgnoreCase(Utils.ADVANTAGE_TM_PRIORITY)
                    ) {
                resId = R.drawable.ic_tm_adv;
            } else if (advantageId.equalsIgnoreCase(Utils.ADVANTAGE_VO)) {
                resId = R.drawable.ic_voice_adv;
            } else if (advantageId.equalsIgnoreCase(Utils.ADVANTAGE_NA)) {
                resId = R.drawable.ic_na_adv;
            }
        }

        return resId;
    }

    /**
     * Replaces {pseudo} with the target user's nickname and {price} with the price of the
     * subscription tied to the advantage type. A null or empty text is returned as it is.
     */
    public static String convertMsgTextCustom(String msgText, User targetUser, String advantageType) {
        if (!TextUtils.isEmpty(msgText)) {
            String tempText = msgText;

            // Without a target user the {pseudo} marker stays in the text.
            if (tempText.contains("{pseudo}") && targetUser != null) {
                tempText = tempText.replace("{pseudo}", targetUser.getNickname());
            }

            // The {price} check reads the original msgText, while the replacement is applied to
            // tempText, which may already carry the nickname.
            if (msgText.contains("{price}") && !TextUtils.isEmpty(advantageType)) {
                LinkedHashMap<String, BillingSkuDetails> skuDetails = BillingUtils.getSubscriptionBillingSkusDetails();

                // If no subscription details are loaded, or none matches the advantage, {price}
                // stays in the returned text. For example, VOICE looks up the
                // VOICE_SUBSCRIPTION_ID entry, and if that entry exists its getPrice() value
                // replaces every {price}.
                if (!skuDetails.isEmpty()) {
                    BillingSkuDetails billingSkuDetails = null;

                    if (advantageType.equalsIgnoreCase(Utils.ADVANTAGE_TM_REPORT) || advantageType.equalsIgnoreCase(Utils.ADVANTAGE_TM_PRIORITY)) {
                        billingSkuDetails =
                                skuDetails.get(
                                        ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID)
                                );
                    } else if (advantageType.equalsIgnoreCase(Utils.ADVANTAGE_VO)) {
                        billingSkuDetails =
                                skuDetails.get(
                                        ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID)
                                );
                    } else if (advantageType.equalsIgnoreCase(Utils.ADVANTAGE_NA)) {
                        billingSkuDetails =
                                skuDetails.get(
                                        ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID)
                                );
                    }

                    if (billingSkuDetails != null) {
                        tempText = tempText.replace("{price}", billingSkuDetails.getPrice());
                    }
                }
            }

            msgText = tempText;
        }

        return msgText;
    }
}
