/*
 * A dialog where the user sends a message to a hotline by picking a reason from a single-choice
 * list, giving a mail address and writing a message. onCreateView inflates the layout, binds the
 * views, fills the reason list, decides whether the mail field can be edited and attaches the
 * listeners. Pressing send checks the form, marks the first failing field and, when the device is
 * connected, starts a background thread. That thread gathers app and device details, calls the
 * manager and posts an end message through a main-looper handler that holds the fragment only
 * weakly. The handler then restores the button and progress bar, and on an OK response shows a
 * toast and dismisses the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ContactHotlineDialogFragment extends DialogFragment {

    private EditText edittextContactHotlineMail;
    private EditText edittextContactHotlineMessage;
    private EditText editTextError;
    /**
     * Filled by initComponents in display order, so a list position taken from the adapter indexes
     * this list directly.
     */
    private final List<String> reasons = new ArrayList<>();
    /**
     * Stays null until the user taps a reason; validateForm rejects a null or empty value.
     */
    private String reasonSelected = null;
    private ListView listViewContactHotlineReason;
    private TextView textViewContactHotlineMail;
    private TextView textViewContactHotlineMessage;
    private TextView btnContactHotlineSend;
    private ProgressBar progressBarWait;

    private Manager manager;
    /**
     * Starts false, may be set from the "EDIT_MAIL" argument, and is forced to true for non-VIP
     * users or when no stored mail exists.
     */
    private boolean editEmail = false;

    /**
     * Together with editTextError, this holds the label and field of the last validation failure.
     * validateForm sets them, displayError highlights them and resetDisplayError restores and
     * clears them.
     */
    private TextView textViewError;

    /**
     * Carried in arg1 of the end message; arg2 carries 1 when the mail was accepted and 0
     * otherwise.
     */
    private static final int MSG_TYPE_END = 1;

    /**
     * These device and app details are filled by loadMobileInfos on the send thread just before
     * the manager call, and stay null when no activity is attached.
     */
    private String appName;
    private String appVersion;
    private String mobileIdentifier;
    private String mobileResolutionScreen;
    private String mobileDensityScreen;
    private String sdkVersion;
    private String mobileModel;
    private String mobileConnectionType;
    private SafeHandler handler;

    public ContactHotlineDialogFragment() {
    }

    public static ContactHotlineDialogFragment newInstance() {
        return new ContactHotlineDialogFragment();
    }

    /**
     * The flag stored under "EDIT_MAIL" is read back in onCreate; the no-argument factory leaves
     * editEmail false until initComponents or loadUserMail force it.
     */
    public static ContactHotlineDialogFragment newInstance(boolean editMail) {
        ContactHotlineDialogFragment fragment = new ContactHotlineDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("EDIT_MAIL", editMail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must be set before onCreateView, because initComponents and loadUserMail
        // both query it.
        manager = ChatApplication.getInstance().getManager();
        if (getArguments() != null) {
            editEmail = getArguments().getBoolean("EDIT_MAIL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                // Removes the dialog title bar; the window feature has to be requested before the
                // dialog content is set, which is why it happens before inflation.
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException e) {
            // getDialog() may return null
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dialog_fragment_contacthotline, container);
        // The order matters: initComponents binds the views and may set editEmail, loadUserMail
        // then reads editEmail, and the handler exists before the send listener can post to it.
        initComponents(rootView);
        handler = new SafeHandler(ContactHotlineDialogFragment.this);
        loadUserMail();
        onClickListener();
        return rootView;
    }

    /**
     * Initializes components.
     */
    private void initComponents(final View view) {

        TextView textViewContactHotlineReason = view.findViewById(R.id.textViewContactHotlineReason);
        textViewContactHotlineMail = view.findViewById(R.id.textViewContactHotlineMail);
        textViewContactHotlineMessage = view.findViewById(R.id.textViewContactHotlineMessage);

        edittextContactHotlineMail = view.findViewById(R.id.edittextContactHotlineMail);
        edittextContactHotlineMessage = view.findViewById(R.id.edittextContactHotlineMessage);
        btnContactHotlineSend = view.findViewById(R.id.btnContactHotlineSend);

        listViewContactHotlineReason = view.findViewById(R.id.listViewContactHotlineReason);
        reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason1));
        reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason2));
        // The third reason is offered only when advantages are available, so the list holds either
        // four or five entries.
        if (manager.isAdvantageAvailableOnApp()) {
            reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason3));
        }
        reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason4));
        reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason5));
        // Without an activity no adapter is set, so no reason can be picked and validateForm
        // always fails on the reason check.
        if (getActivity() != null) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_single_choice, reasons);
            listViewContactHotlineReason.setAdapter(arrayAdapter);
            listViewContactHotlineReason.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        progressBarWait = view.findViewById(R.id.progressBarWait);

        // The send label resource may contain HTML markup, which is parsed here instead of being
        // shown literally.
        btnContactHotlineSend.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.send), HtmlCompat.FROM_HTML_MODE_LEGACY));

        List<TextView> textViews = Arrays.asList(textViewContactHotlineReason,
                textViewContactHotlineMail, textViewContactHotlineMessage, btnContactHotlineSend);
        ViewUtils.updateTypeFace(new ArrayList<>(textViews));

        // A non-VIP user can always edit the mail; a VIP user keeps the value from the argument
        // unless loadUserMail overrides it.
        if (!manager.isVIPUser()) {
            editEmail = true;
        }
    }

    /**
     * Loads user mail information.
     */
    private void loadUserMail() {
        // For example, a VIP user opened with EDIT_MAIL false and a stored mail gets a disabled
        // field prefilled with that mail, while the same user with an empty stored mail gets an
        // empty editable field.
        if (manager.getUser() == null || TextUtils.isEmpty(manager.getUser().getMail())) {
            editEmail = true;
        }
        edittextContactHotlineMail.setEnabled(editEmail);
        edittextContactHotlineMail.setClickable(editEmail);
        edittextContactHotlineMail.setCursorVisible(editEmail);

        // The field is prefilled only when it is locked; an editable field starts empty.
        if (!editEmail && manager.getUser() != null &&
                manager.getUser().getMail() != null && !manager.getUser().getMail().isEmpty()) {
            edittextContactHotlineMail.setText(manager.getUser().getMail());
        }
    }

    /**
     * Loads mobile information.
     *
     */
    private void loadMobileInfos() {
        // When the fragment has no activity, every detail keeps its previous value and is passed
        // to the manager as it is.
        if (getActivity() != null) {
            appName = getString(R.string.app_name);
            PackageInfo pInfo = null;
            try {
                pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // exception ignored
            }
            // A NameNotFoundException leaves pInfo null, so appVersion keeps its previous value.
            if (pInfo != null) {
                appVersion = pInfo.versionName;
            }
            mobileIdentifier = MobileUtils.getMobileIdentifier();
            mobileResolutionScreen = MobileUtils.getScreenSizeInPx();
            mobileDensityScreen = MobileUtils.getScreenDensityName();
            sdkVersion = MobileUtils.getAndroidVersion();
            mobileModel = MobileUtils.getModelInformations();
            mobileConnectionType = MobileUtils.getNetworkClass();
        }
    }

    /**
     * Add listeners on views.
     */
    private void onClickListener() {
        // Reason
        listViewContactHotlineReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into reasons because the adapter was built from that
                // same list.
                reasonSelected = reasons.get(position);
            }
        });
        // Send
        btnContactHotlineSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous highlight first, so only the failure found by this
                // validation is shown.
                resetDisplayError();
                if (validateForm()) {
                    // When the device is not connected, this listener shows nothing and leaves the
                    // button enabled.
                    if (ConnectivityUtils.isConnectedAndAvailable(getActivity())) {
                        // Disabling the button stops a second send while the thread runs;
                        // handleMessageOnUi enables it again when the end message arrives.
                        btnContactHotlineSend.setEnabled(false);
                        ViewUtils.activeProgressBar(progressBarWait, true);
                        new Thread(new Runnable() {
                            public void run() {
                                boolean sent = false;
                                try {
                                    loadMobileInfos();
                                    // sent becomes true only when the returned code equals
                                    // HTTP_RESPONSE_CODE_OK; any other code or any thrown
                                    // exception leaves it false.
                                    sent = manager.sendMailHotline(edittextContactHotlineMail.getText().toString(),
                                            getString(R.string.hotlineMail), reasonSelected,
                                            edittextContactHotlineMessage.getText().toString(),
                                            appName, appVersion, mobileIdentifier,
                                            mobileResolutionScreen, mobileDensityScreen,
                                            sdkVersion, mobileModel, mobileConnectionType) == Constants.HTTP_RESPONSE_CODE_OK;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The end message is sent whether or not the send succeeded, so
                                // the button and progress bar are always restored. The dialog
                                // closes only after the server took the mail.
                                Message message = new Message();
                                message.arg1 = MSG_TYPE_END;
                                message.arg2 = sent ? 1 : 0;
                                // The message goes through the main-looper handler, so the view
                                // updates run on the UI thread and not on this worker thread.
                                sendMessage(message);
                                if (getActivity() != null) {
                                    try {
                                        // The cast fails when the host is not a MenuActivity, and
                                        // that exception is ignored; the counter is incremented
                                        // whether or not the mail was accepted.
                                        final MenuActivity activity = (MenuActivity) getActivity();
                                        activity.incrCounterAction();
                                    } catch (Exception e) {
                                        // Nothing to do
                                    }
                                }
                            }
                        }).start();
                    }
                } else {
                    // displayError uses the fields that validateForm just set. A missing reason
                    // sets none of them, so in that case only the toast is shown.
                    displayError();
                }
            }
        });
    }

    /**
     * This handles every message send in the handler.
     *
     * @param msg The message
     */
    private void handleMessageOnUi(final Message msg) {
        if (msg != null) {
            switch (msg.arg1) {
                case MSG_TYPE_END:
                    // The button and progress bar are restored for both outcomes, before the
                    // success check.
                    btnContactHotlineSend.setEnabled(true);
                    ViewUtils.activeProgressBar(progressBarWait, false);
                    if (msg.arg2 != 1) {
                        break;
                    }
                    // This toast appears only after the server took the mail.
                    ViewUtils.showPositiveToast(getActivity(), ChatApplication.getInstance().getString(R.string.contactHotlineSended));
                    try {
                        // Any exception thrown by dismiss is swallowed so that message handling
                        // finishes normally.
                        dismiss();
                    } catch (Exception e) {
                        // exception ignored
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only when every check passes, in this order: mail present, mail matches the
     * pattern, message present, message at least 15 characters, reason selected. The first failure
     * stops the later checks, so only one toast is shown.
     */
    private boolean validateForm() {
        // isValid also gates the later stages: the message and reason checks run only after the
        // mail passed.
        boolean isValid = false;
        // Mail
        final String mail = edittextContactHotlineMail.getText().toString();
        if (TextUtils.isEmpty(mail)) {
            edittextContactHotlineMail.requestFocus();
            ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.emailEmpty));
            textViewError = textViewContactHotlineMail;
            editTextError = edittextContactHotlineMail;
        } else {
            // Perform mail validation
            final String mailRegex = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]*(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*\\.[a-zA-Z]{2,}$";
            final Pattern emailPattern = Pattern.compile(mailRegex, Pattern.CASE_INSENSITIVE);
            // matches() requires the whole string to fit the pattern, not just a part of it.
            if (!emailPattern.matcher(mail).matches()) {
                ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.emailInvalid));
                textViewError = textViewContactHotlineMail;
                editTextError = edittextContactHotlineMail;
            } else {
                // Message
                isValid = true;
            }
        }
        if (isValid) {
            final String message = edittextContactHotlineMessage.getText().toString();
            if (TextUtils.isEmpty(message)) {
                edittextContactHotlineMessage.requestFocus();
                ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.contactHotlineMessageEmpty));
                textViewError = textViewContactHotlineMessage;
                editTextError = edittextContactHotlineMessage;
                isValid = false;
            } else {
                // length() counts every character, spaces included; "Hello there" has 11
                // characters and is rejected, while any text of 15 or more characters passes.
                if (message.length() < 15) {
                    ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.contactHotlineMessageInvalid));
                    textViewError = textViewContactHotlineMessage;
                    editTextError = edittextContactHotlineMessage;
                    isValid = false;
                } else {
                    // Reason
                    isValid = !TextUtils.isEmpty(reasonSelected);
                    if (!isValid) {
                        ViewUtils.showNegativeToast(getActivity(), ChatApplication.getInstance().getString(R.string.contactHotlineReasonEmpty));
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Restores the normal colour and background, then clears both fields, so a second call does
     * nothing.
     */
    private void resetDisplayError() {
        if (textViewError != null) {
            textViewError.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.primary_color));
        }
        if (editTextError != null) {
            editTextError.setBackground(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.bg_item_chat_edit, ChatApplication.getInstance().getTheme()));
        }
        textViewError = null;
        editTextError = null;
    }

    /**
     * The keyboard opens only when the failing field is empty; an invalid but non-empty mail just
     * receives focus.
     */
    private void displayError() {
        if (textViewError != null) {
            textViewError.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_text_error));
        }
        if (editTextError != null) {
            editTextError.setBackground(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.custom_shape_edittext_red, ChatApplication.getInstance().getTheme()));
            editTextError.requestFocus();
            if (TextUtils.isEmpty(editTextError.getText().toString())) {
                KeyboardUtils.open(editTextError);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Drops end messages still queued, so none of them reaches handleMessageOnUi after the
            // views below are set to null.
            handler.removeCallbacksAndMessages(null);
        }
        if (btnContactHotlineSend != null) {
            btnContactHotlineSend.setOnClickListener(null);
        }
        if (edittextContactHotlineMail != null) {
            edittextContactHotlineMail.clearFocus();
            edittextContactHotlineMail.setOnFocusChangeListener(null);
            edittextContactHotlineMail.setOnClickListener(null);
            edittextContactHotlineMail.setCustomSelectionActionModeCallback(null);
        }
        if (edittextContactHotlineMessage != null) {
            edittextContactHotlineMessage.clearFocus();
            edittextContactHotlineMessage.setOnFocusChangeListener(null);
            edittextContactHotlineMessage.setOnClickListener(null);
            edittextContactHotlineMessage.setCustomSelectionActionModeCallback(null);
        }
        // Once these are null, a later end message must not reach handleMessageOnUi; SafeHandler
        // prevents this by checking isAdded and isRemoving.
        textViewContactHotlineMail = null;
        textViewContactHotlineMessage = null;
        listViewContactHotlineReason = null;
        edittextContactHotlineMail = null;
        edittextContactHotlineMessage = null;
        btnContactHotlineSend = null;
        progressBarWait = null;
        textViewError = null;
        editTextError = null;
        super.onDestroyView();
    }

    /**
     * Send given message.
     *
     * @param message the message
     */
    public void sendMessage(final Message message) {
        // Before onCreateView the handler is null and the message is silently dropped.
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Handler on the main looper that safely forwards messages to the fragment.
     */
    public static final class SafeHandler extends Handler {
        /**
         * Reference to the fragment.
         */
        private final WeakReference<ContactHotlineDialogFragment> weakRef;

        /**
         * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts;
         * the weak reference lets the fragment be collected while a send is still running.
         */
        private SafeHandler(ContactHotlineDialogFragment fragment) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg != null) {
                final ContactHotlineDialogFragment fragment = weakRef.get();
                // Skips the message when the fragment was collected, is detached or is being
                // removed, since its views may already be null.
                if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
                    fragment.handleMessageOnUi(msg);
                }
            }
        }
    }
}
