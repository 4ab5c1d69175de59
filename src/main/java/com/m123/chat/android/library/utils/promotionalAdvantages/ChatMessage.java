/*
 * Picks a promotional chat message for a given index. The index is looked up in a fixed map of
 * advantage types. If the user is not subscribed to that advantage, a random text is chosen from
 * the matching string pool, its placeholders are filled by Utils.convertMsgTextCustom, and it is
 * paired with the advantage's icon. The string pools are read from resources in static
 * initializers, so the application instance must be available when the class is first loaded.
 * Indexes absent from the map, subscribed advantages and any exception all yield null.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChatMessage {

    /**
     * Only these indexes can produce a message; for example index 5 maps to the priority
     * advantage, while 6 or anything above 97 is absent and gives null. Lookups are by key only,
     * so the insertion order of the LinkedHashMap plays no part here.
     */
    private static final LinkedHashMap<Integer, String> advantageByIndex = new LinkedHashMap<Integer, String>() {{
        put(1, Utils.ADVANTAGE_TM_REPORT);
        put(3, Utils.ADVANTAGE_VO);

        put(5, Utils.ADVANTAGE_TM_PRIORITY);
        put(8, Utils.ADVANTAGE_TM_PRIORITY);

        put(11, Utils.ADVANTAGE_TM_REPORT);

        put(13, Utils.ADVANTAGE_VO);

        put(17, Utils.ADVANTAGE_TM_PRIORITY);

        put(20, Utils.ADVANTAGE_VO);

        put(24, Utils.ADVANTAGE_TM_REPORT);

        put(29, Utils.ADVANTAGE_TM_PRIORITY);

        put(32, Utils.ADVANTAGE_TM_REPORT);

        put(36, Utils.ADVANTAGE_VO);

        put(41, Utils.ADVANTAGE_TM_PRIORITY);

        put(46, Utils.ADVANTAGE_VO);

        put(51, Utils.ADVANTAGE_TM_REPORT);

        put(57, Utils.ADVANTAGE_TM_PRIORITY);

        put(62, Utils.ADVANTAGE_VO);

        put(67, Utils.ADVANTAGE_TM_REPORT);

        put(77, Utils.ADVANTAGE_TM_PRIORITY);

        put(87, Utils.ADVANTAGE_VO);

        put(97, Utils.ADVANTAGE_TM_REPORT);

    }};

    /**
     * Each pool is filled once, at class load, and the size of each list sets the range of the
     * random pick in getMsgTextByAdvantage.
     */
    private static final ArrayList<String> tmReportMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_1));
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_2));
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_3));
        add(ChatApplication.getInstance().getString(R.string.tm_report_promo_4));
    }};

    private static final ArrayList<String> tmPriorityMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_1));
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_2));
        add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_3));
    }};

    private static final ArrayList<String> voiceTargetFromManMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_man_1));
        add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_man_2));
    }};

    private static final ArrayList<String> voiceTargetFromWomanMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_woman_1));
    }};

    private static final ArrayList<String> voiceMessages = new ArrayList<String>() {{
        add(ChatApplication.getInstance().getString(R.string.voice_promo_1));
        add(ChatApplication.getInstance().getString(R.string.voice_promo_2));
        add(ChatApplication.getInstance().getString(R.string.voice_promo_3));
    }};

    /**
     * Returns null unless the index is mapped, the advantage is not covered by a subscription and
     * no exception occurs. The current dialog's other user supplies the nickname for the {pseudo}
     * placeholder.
     */
    public static PromotionalMessage getPromotionalMessage(int index, Manager manager) {
        if (advantageByIndex.get(index) != null) {
            try {
                String advantage = advantageByIndex.get(index);

                if (!TextUtils.isEmpty(advantage) && !Utils.isAdvantageSubscribed(manager, advantage)) {
                    boolean fromMan = false;

                    if (advantage.equalsIgnoreCase(Utils.ADVANTAGE_TM_PRIORITY)) {
                        if (manager.getUser().getSex() == 0) {
                            manager.getCurrentDialog().getOtherUser().getSex().intValue();
                        }
                    } else if (advantage.equalsIgnoreCase(Utils.ADVANTAGE_VO)) {
                        // A user sex value of 0 sets fromMan, which selects the extra voice texts
                        // appended to the shared voice pool.
                        fromMan = manager.getUser().getSex() == 0;
                    }

                    String msg = Utils.convertMsgTextCustom(
                            getMsgTextByAdvantage(
                                    advantage,
                                    fromMan
                            ),
                            manager.getCurrentDialog().getOtherUser(),
                            advantage
                    );

                    return new PromotionalMessage(msg, Utils.getMsgDrawableIdByAdvantage(advantage));
                }
            } catch (Exception e) {
                //ignore
            }
        }

        return null;
    }

    /**
     * Returns null for an empty or unknown advantage. Math.random() lies in [0,1), so multiplying
     * by the size and truncating gives an index from 0 to size-1; with 4 report texts, 0.99 gives
     * 3.96, cast to 3.
     */
    private static String getMsgTextByAdvantage(String advantage, boolean fromMan) {
        String msgText = null;

        if (!TextUtils.isEmpty(advantage)) {
            if (advantage.equalsIgnoreCase(Utils.ADVANTAGE_TM_REPORT)) {
                msgText = tmReportMessages.get((int) (Math.random() * tmReportMessages.size()));
            } else if (advantage.equalsIgnoreCase(Utils.ADVANTAGE_TM_PRIORITY)) {
                // Copies the static pool so the pick works on a local list; this branch does not
                // read fromMan.
                ArrayList<String> arrayList = new ArrayList<>(tmPriorityMessages);
                msgText = arrayList.get((int) (Math.random() * arrayList.size()));
            } else if (advantage.equalsIgnoreCase(Utils.ADVANTAGE_VO)) {
                // The copy keeps addAll from growing the shared static pool on every call. With
                // fromMan the list holds 3+2=5 texts, otherwise 3+1=4.
                ArrayList<String> arrayList = new ArrayList<>(voiceMessages);
                arrayList.addAll(fromMan ? voiceTargetFromManMessages : voiceTargetFromWomanMessages);
                msgText = arrayList.get((int) (Math.random() * arrayList.size()));
            }
        }

        return msgText;
    }

}
