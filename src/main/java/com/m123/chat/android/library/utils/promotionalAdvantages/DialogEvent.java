/*
 * Chooses a promotional text for dialog events at a few fixed indexes, all of which map to the NA
 * advantage. When the user has neither an NA nor the all-inclusive subscription, a random text is
 * drawn from a shared pool plus one extra text chosen by the user's sex value. That text goes
 * through Utils.convertMsgTextCustom with no target user and is returned with the NA icon.
 * Unmapped indexes, covered users and any exception give null.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DialogEvent {

    /**
     * Indexes 2, 4, 7, 10, 14 and 18 are the only ones that can produce a message; any other index
     * returns null.
     */
    private static final LinkedHashMap<Integer, String> advantageByIndex = new LinkedHashMap<Integer, String>() {{
        put(2, Utils.ADVANTAGE_NA);
        put(4, Utils.ADVANTAGE_NA);
        put(7, Utils.ADVANTAGE_NA);
        put(10, Utils.ADVANTAGE_NA);
        put(14, Utils.ADVANTAGE_NA);
        put(18, Utils.ADVANTAGE_NA);
    }};

    private static final ArrayList<String> naMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.na_promo_1));
        add(ChatApplication.getInstance().getString(R.string.na_promo_2));
        add(ChatApplication.getInstance().getString(R.string.na_promo_3));
        add(ChatApplication.getInstance().getString(R.string.na_promo_4));
    }};

    private static final ArrayList<String> naTargetFromManMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.na_promo_target_for_man_1));
    }};

    private static final ArrayList<String> naTargetFromWomanMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.na_promo_target_for_woman_1));
    }};

    /**
     * Passing null as the target user leaves any {pseudo} placeholder in the text unreplaced,
     * while {price} can still be filled from the NA subscription details.
     */
    public static PromotionalMessage getPromotionalMessage(int index, Manager manager) {
        if (advantageByIndex.get(index) != null) {
            try {
                String advantageId = advantageByIndex.get(index);
                if (!TextUtils.isEmpty(advantageId) && !Utils.isAdvantageSubscribed(manager, advantageId)) {
                    String msg = Utils.convertMsgTextCustom(
                            getMsgTextByAdvantage(
                                    advantageId,
                                    manager.getUser().getSex() == 0
                            ),
                            null,
                            advantageId
                    );

                    return new PromotionalMessage(msg, Utils.getMsgDrawableIdByAdvantage(advantageId));
                }
            } catch (Exception e) {
                //ignore
            }
        }

        return null;
    }

    private static String getMsgTextByAdvantage(String advantageId, boolean fromMan) {
        String msgText = null;

        if (!TextUtils.isEmpty(advantageId) && advantageId.equalsIgnoreCase(Utils.ADVANTAGE_NA)) {
            // Works on a copy so the static pool is not extended on each call. The list then has
            // 4+1=5 entries, and a random value of 0.5 gives 5*0.5=2.5, cast to index 2.
            ArrayList<String> arrayList = new ArrayList<>(naMessages);
            arrayList.addAll(fromMan ? naTargetFromManMessages : naTargetFromWomanMessages);
            msgText = arrayList.get((int) (Math.random() * arrayList.size()));
        }

        return msgText;
    }

}
