/*
 * Shows a dialog that lists report-abuse reasons for the user passed in the arguments, asks for
 * confirmation when a reason is tapped, then sends the report. Reasons are fetched and the report
 * is sent on plain background threads. Those threads never touch views; they post message codes
 * through SafeHandler on the main looper. handleMessageOnUi then fills the list, broadcasts the
 * reported user's id and closes, or shows an error toast. The handler must exist before loading
 * starts, and onDestroyView removes pending messages.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Report Abuse dialog fragment
 */
public class ReportAbuseReasonDialFrag extends DialogFragment {

    /**
     * Message codes posted by the worker threads and switched on in handleMessageOnUi; each value
     * must stay distinct.
     */
    private static final int HANDLER_MSG_REASONS_LOADED = 1;
    private static final int HANDLER_MSG_END = 2;
    private static final int HANDLER_MSG_SEND_FAILED = 3;
    /**
     * Read from the arguments in onCreate and stays null when there are none; used by the
     * confirmation text, the send call and the result broadcast.
     */
    private User selectedUser = null;
    private ListView RAR_list_reason;
    private ProgressBar RAR_progressbar;
    private Manager manager;
    /**
     * The loader thread replaces this list wholesale. If the fetch throws, it keeps the initial
     * empty list and the dialog shows no rows. List positions index into it directly.
     */
    private List<ReasonReportAbuse> reasons = new ArrayList<>();

    /**
     * Null until onCreateView; sendMessage silently drops anything posted while it is null.
     */
    private SafeHandler handler = null;

    public ReportAbuseReasonDialFrag() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * Alert dialog
     */
    private void alertDialog(final ReasonReportAbuse selectedReason) {
        // Cancel closes the confirmation through forceCancel and also dismisses this fragment, so
        // backing out ends the whole report flow. OK starts sendRA with the reason captured from
        // the enclosing call.
        class CustomDialog extends DefaultDialog {
            public CustomDialog(Context context) {
                super(context, true);
            }

            @Override
            public void display() {
                super.build();
            }

            @Override
            public void onNegativeButtonListener() {
                forceCancel();
                ReportAbuseReasonDialFrag.this.dismiss();
            }

            @Override
            public void onPositiveButtonListener() {
                sendRA(selectedReason);
            }
        }

        CustomDialog customDialog = new CustomDialog(getActivity());
        customDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.RAActionAlertTitle));

        int stringToDisplay;
        // The VIP wording is used only when both the current user and the reported user are VIP; a
        // VIP reporting a non-VIP gets the standard text.
        if (manager.isVIPUser() && manager.isVIPUser(selectedUser)) {
            stringToDisplay = R.string.RAActionAlertText_vip;
        } else {
            stringToDisplay = R.string.RAActionAlertText;
        }

        // Replaces the {pseudo} placeholder with the display nickname wrapped in double quotes.
        customDialog.setText(ChatApplication.getInstance().getString(stringToDisplay).replace("{pseudo}",
                "\"" + UserUtils.getPseudoToDisplay(selectedUser.getNickname()) + "\""));
        customDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.ok));
        customDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        customDialog.display();
    }

    /**
     * Initialize components
     *
     * @param view {@link View}
     */
    private void initComponents(View view) {
        TextView RAR_text_title = view.findViewById(R.id.RAR_text_title);
        RAR_list_reason = view.findViewById(R.id.RAR_list_reason);
        RAR_progressbar = view.findViewById(R.id.RAR_progressbar);
        ViewUtils.updateTypeFace(new ArrayList<>(Collections.singletonList(RAR_text_title)));
    }

    /**
     * Load reasons
     */
    private void loadViewReasons() {
        // Hidden again on the UI thread when HANDLER_MSG_REASONS_LOADED is handled.
        ViewUtils.activeProgressBar(RAR_progressbar, true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread; an exception is printed and the loaded message is
                    // still posted, so the progress bar is always hidden.
                    reasons = manager.getReasonsRA();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = HANDLER_MSG_REASONS_LOADED;
                sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Create a new instance of dialog
     *
     * @return {@link ReportAbuseReasonDialFrag}
     */
    public static ReportAbuseReasonDialFrag newInstance(User user) {
        ReportAbuseReasonDialFrag activeRA = new ReportAbuseReasonDialFrag();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putParcelable("REPORTABUSE_USER", user);
        activeRA.setArguments(args);
        return activeRA;
    }

    /**
     * On click listener
     */
    private void onClickListener() {
        RAR_list_reason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The adapter is built from reasons in the same order, so the row position is the
                // list index.
                alertDialog(reasons.get(position));
            }
        });
    }

    /**
     * Send report abuse
     */
    private void sendRA(final ReasonReportAbuse reasonSelected) {
        // Only a successful send posts HANDLER_MSG_END; an exception is printed and
        // HANDLER_MSG_SEND_FAILED follows.
        ViewUtils.activeProgressBar(RAR_progressbar, true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.sendReportAbuse(selectedUser, reasonSelected);
                    Message msg = new Message();
                    msg.what = HANDLER_MSG_END;
                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = HANDLER_MSG_SEND_FAILED;
                    sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Called on the main thread by SafeHandler, only while the fragment is added and not being
     * removed.
     */
    public void handleMessageOnUi(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case HANDLER_MSG_REASONS_LOADED:
                ViewUtils.activeProgressBar(RAR_progressbar, false);
                List<String> reasonsList = new ArrayList<>();
                for (ReasonReportAbuse reason : reasons) {
                    reasonsList.add(reason.getLabel());
                }
                // The adapter needs a context. Without an activity the progress bar is still
                // hidden but the list stays empty.
                if (getActivity() != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.simple_list_item_single_choice, reasonsList);
                    RAR_list_reason.setAdapter(adapter);
                    RAR_list_reason.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                }
                break;
            case HANDLER_MSG_END:
                ViewUtils.activeProgressBar(RAR_progressbar, false);
                // The action string and the USER_PERSISTENT_ID extra form the contract with
                // whichever receiver listens for this event.
                Intent result = new Intent("com.m123.chat.android.library.ReportAbuseEvent");
                result.putExtra("USER_PERSISTENT_ID", selectedUser.getPersistentId());
                if (getActivity() != null) {
                    getActivity().sendBroadcast(result);
                }
                // Any exception from dismiss is ignored, so a completed send never crashes here.
                try {
                    dismiss();
                } catch (Exception ignore) {
                    // Empty
                }
                break;
            // On failure the dialog stays open, so the user can pick a reason and try again.
            case HANDLER_MSG_SEND_FAILED:
                ViewUtils.activeProgressBar(RAR_progressbar, false);
                ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.httpFailure));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedUser = getArguments().getParcelable("REPORTABUSE_USER");
        }
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // FEATURE_NO_TITLE has to be requested before the dialog's content is set, which is
            // why it is done before inflating.
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException ignore) {
        }
        View view = inflater.inflate(R.layout.dialog_frag_reportabuse_reason, container);
        initComponents(view);

        // Created before loadViewReasons, because the loader's message would be dropped while
        // handler is null.
        handler = new SafeHandler(this);
        loadViewReasons();
        onClickListener();
        return view;
    }

    @Override
    public void onDestroy() {
        if (reasons != null) {
            reasons.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Passing null removes every pending message, so results arriving for a destroyed view are
        // not delivered.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (RAR_list_reason != null) {
            RAR_list_reason.setOnItemClickListener(null);
            RAR_list_reason = null;
        }

        RAR_progressbar = null;

        super.onDestroyView();
    }

    /**
     * Called from the worker threads; Handler.sendMessage can be called from any thread.
     */
    public void sendMessage(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * Static, with a weak reference, so a pending message does not keep a closed fragment from
     * being collected.
     */
    public static final class SafeHandler extends Handler {
        private final WeakReference<ReportAbuseReasonDialFrag> weakRef;

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            final ReportAbuseReasonDialFrag frag = weakRef.get();
            // Skips messages once the fragment has been collected, detached or is being removed.
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.handleMessageOnUi(msg);
            }
        }

        private SafeHandler(ReportAbuseReasonDialFrag frag) {
            // Bound to the main looper, so handleMessage always runs on the UI thread.
            super(Looper.getMainLooper());
            this.weakRef = new WeakReference<>(frag);
        }
    }
}
