/*
 * Shows a dialog where the user changes their password by typing the current one and the new one
 * twice. onCreate fetches the app manager and preferences; onCreateView inflates the layout, binds
 * the views, creates a main-looper SafeHandler and wires the listeners, in that order. Pressing
 * the button runs validateUserData on the UI thread; on success a worker thread runs
 * updateUserAccount, which sends the new password through the manager and posts a Message whose
 * arg1 is MSG_TYPE_UPDATED or MSG_TYPE_ERROR. The handler hands it to handleMessageOnUi on the
 * main thread, which shows the error text or toasts and dismisses. The errorText field carries the
 * message between validation and the error label.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.CreateOrChangeAccountViewUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Dialog fragment whose view fields are only valid between onCreateView and onDestroyView, which
 * nulls them all.
 */
public class PasswordEditDialogFragment extends DialogFragment {

    // Message
    private static final int MSG_TYPE_UPDATED = 1;
    /**
     * arg1 value for a failed update; handleMessageOnUi then reads msg.obj as the text to display.
     */
    private static final int MSG_TYPE_ERROR = 0;
    // Application preference's
    private AppPreferences appPreferences;
    // Application's Manager
    private Manager manager;
    // Views
    private TextView Password_button, Password_text_error;
    /**
     * Shown while the server request runs and hidden again when its result message arrives.
     */
    private ProgressBar Password_progressbar;
    /**
     * Current password, new password and its confirmation; all three must be non-empty for
     * validation to pass.
     */
    private EditText Password_edit_current_pwd, Password_edit_new_pwd, Password_edit_new2_pwd;
    /**
     * Each field has an on and off icon pair, and exactly one of each pair is set visible by the
     * listeners below.
     */
    private ImageView Password_image_current_pwd_visibility_off,
            Password_image_current_pwd_visibility_on, Password_image_new_pwd_visibility_off,
            Password_image_new_pwd_visibility_on, Password_image_new2_pwd_visibility_off,
            Password_image_new2_pwd_visibility_on;
    // Strings
    private String errorText;
    // Handler
    private SafeHandler handler;

    /**
     * Initialize View Components
     *
     * @param view for component instance and initialization
     */
    private void initComponents(View view) {
        // Initialized each component
        TextView Password_text_title = view.findViewById(R.id.Password_text_title);
        // Title and explanation are kept only as locals because they are touched just once here,
        // for the typeface.
        TextView Password_text_explanation = view.findViewById(R.id.Password_text_explanation);
        Password_edit_current_pwd = view.findViewById(R.id.Password_edit_current_pwd);
        Password_image_current_pwd_visibility_on = view.findViewById(R.id.Password_image_current_pwd_visibility_on);
        Password_image_current_pwd_visibility_off = view.findViewById(R.id.Password_image_current_pwd_visibility_off);
        Password_edit_new_pwd = view.findViewById(R.id.Password_edit_new_pwd);
        Password_image_new_pwd_visibility_on = view.findViewById(R.id.Password_image_new_pwd_visibility_on);
        Password_image_new_pwd_visibility_off = view.findViewById(R.id.Password_image_new_pwd_visibility_off);
        Password_edit_new2_pwd = view.findViewById(R.id.Password_edit_new2_pwd);
        Password_image_new2_pwd_visibility_on = view.findViewById(R.id.Password_image_new2_pwd_visibility_on);
        Password_image_new2_pwd_visibility_off = view.findViewById(R.id.Password_image_new2_pwd_visibility_off);
        Password_text_error = view.findViewById(R.id.Password_text_error);
        Password_button = view.findViewById(R.id.Password_button);
        Password_progressbar = view.findViewById(R.id.Password_progressbar);
        // Initialized every text view to update the type face
        List<TextView> textViewList = Arrays.asList(Password_text_title, Password_text_explanation,
                Password_text_error, Password_button);
        // Arrays.asList gives a fixed-size list, so the views are handed over as a fresh
        // ArrayList.
        ViewUtils.updateTypeFace(new ArrayList<>(textViewList));
        // The validate label comes from a string resource parsed as HTML in legacy mode, so markup
        // in that resource is rendered.
        Password_button.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.validate), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Takes no arguments and sets no bundle; all state is read from the application and
     * preferences in onCreate.
     */
    public static PasswordEditDialogFragment newInstance() {
        return new PasswordEditDialogFragment();
    }

    private void onClickListener() {
        // Implements onFocusChangeListener on different view
        Password_edit_current_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any change of focus hides a previous error, so a stale message does not stay
                // beside a field being edited.
                resetDisplayError();
                // While focused the field uses the visible-password variation, and on blur it
                // falls back to the masked password variation.
                Password_edit_current_pwd.setInputType(hasFocus ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // The icons follow the focus state: the off icon is hidden while focused and shown
                // again on blur.
                Password_image_current_pwd_visibility_off.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                Password_image_current_pwd_visibility_on.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        Password_edit_new_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                resetDisplayError();
                Password_edit_new_pwd.setInputType(hasFocus ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                Password_image_new_pwd_visibility_off.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                Password_image_new_pwd_visibility_on.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        Password_edit_new2_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                resetDisplayError();
                Password_edit_new2_pwd.setInputType(hasFocus ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                Password_image_new2_pwd_visibility_off.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                Password_image_new2_pwd_visibility_on.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        Password_image_current_pwd_visibility_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the on icon passes false, tapping the off icon passes true; the same
                // pattern repeats for each of the three fields.
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, Password_image_current_pwd_visibility_on, Password_image_current_pwd_visibility_off, Password_edit_current_pwd);
            }
        });
        Password_image_current_pwd_visibility_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, Password_image_current_pwd_visibility_on, Password_image_current_pwd_visibility_off, Password_edit_current_pwd);
            }
        });
        Password_image_new_pwd_visibility_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, Password_image_new_pwd_visibility_on, Password_image_new_pwd_visibility_off, Password_edit_new_pwd);
            }
        });
        Password_image_new_pwd_visibility_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, Password_image_new_pwd_visibility_on, Password_image_new_pwd_visibility_off, Password_edit_new_pwd);
            }
        });
        Password_image_new2_pwd_visibility_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, Password_image_new2_pwd_visibility_on, Password_image_new2_pwd_visibility_off, Password_edit_new2_pwd);
            }
        });
        Password_image_new2_pwd_visibility_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, Password_image_new2_pwd_visibility_on, Password_image_new2_pwd_visibility_off, Password_edit_new2_pwd);
            }
        });
        // Implements validate button
        Password_button.setOnClickListener(v -> {
            // The keyboard is hidden from whichever view holds focus, only if the fragment is
            // still attached to an activity.
            if (getActivity() != null)
                KeyboardUtils.hide(getActivity().getCurrentFocus());
            // Clears errorText first so validateUserData starts from null and only its own failure
            // text is shown.
            resetDisplayError();
            // Validate all data
            if (validateUserData()) {
                // Update button layout
                Password_button.setEnabled(false);
                // The button is disabled before the thread starts so a second tap cannot launch a
                // second concurrent update.
                ViewUtils.activeProgressBar(Password_progressbar, true);
                // Increment counter action
                if (getActivity() != null)
                    ((MenuActivity) getActivity()).incrCounterAction();
                // Start thread
                new Thread(() -> {
                    // The network call runs off the main thread; its result reaches the UI only
                    // through sendMessage and the handler.
                    try {
                        // Update user's data on server
                        updateUserAccount();
                    } catch (Exception e) {
                        // An exception here is only printed, and no message is posted for it.
                        e.printStackTrace();
                    }
                }).start();

            } else {
                // Display error
                updateDisplayError();
            }
        });
    }

    /**
     * Pairs with updateDisplayError: this clears both the stored text and the label, which stays
     * hidden until new text is set.
     */
    private void resetDisplayError() {
        errorText = null;
        Password_text_error.setVisibility(View.GONE);
    }

    /**
     * Shows the label only when errorText holds text; null or empty leaves it hidden as
     * resetDisplayError left it.
     */
    private void updateDisplayError() {
        if (!TextUtils.isEmpty(errorText)) {
            Password_text_error.setVisibility(View.VISIBLE);
            Password_text_error.setText(errorText);
        }
    }

    /**
     * Runs on the worker thread. A non-zero return from updateProfileInformations counts as
     * failure; only the new password is passed, with -1 and nulls in the other slots.
     */
    private void updateUserAccount() {
        // Local that shadows the field, so the worker thread never writes the shared errorText;
        // the field is set only on the UI thread in handleMessageOnUi.
        String errorText = "";
        // Send data to server
        if (manager.updateProfileInformations(-1, null, null, null, Password_edit_new_pwd.getText().toString(), null, null, null) != 0) {
            // On failure the stored password is left untouched, so the old one still matches in
            // validateUserData on the next attempt.
            errorText = getString(R.string.httpFailure);
        } else {
            // The saved password signs in again and is the current one for the next change
            appPreferences.setStringPrefs("PREFERENCES_PASSWORD", Password_edit_new_pwd.getText().toString());
        }
        // Creating our message
        Message msg = new Message();
        // Success when no error text
        msg.arg1 = TextUtils.isEmpty(errorText) ? MSG_TYPE_UPDATED : MSG_TYPE_ERROR;
        // Set message data
        msg.obj = errorText;
        // Sending our message
        sendMessage(msg);
    }

    /**
     * Checks run in order and the first failure sets errorText and stops. Example: current
     * password correct, new "abc123", confirmation "abc124" gives passwordNotEqual and the length
     * rule is never reached.
     */
    private boolean validateUserData() {
        boolean validate = true;
        String currentPassword = Password_edit_current_pwd.getText().toString(),
                newPassword = Password_edit_new_pwd.getText().toString(),
                newPasswordValidate = Password_edit_new2_pwd.getText().toString();
        // User's password : required field
        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(newPasswordValidate)) {
            // One message covers all three fields, whichever of them is empty.
            errorText = getString(R.string.passwordEmpty);
            validate = false;
            // User's password : must be correct
        } else if (!currentPassword.equals(appPreferences.getStringPrefs("PREFERENCES_PASSWORD"))) {
            // If the stored preference is null, String.equals returns false and this error is
            // shown.
            errorText = getString(R.string.settings_password_current_error);
            validate = false;
            // User's password : must be equal to the second validate input
        } else if (!newPassword.equals(newPasswordValidate)) {
            errorText = getString(R.string.passwordNotEqual);
            validate = false;
            // User's password : can't be equal with the current password
        } else if (currentPassword.equals(newPasswordValidate)) {
            // Compares with the confirmation, which at this point equals the new password, so
            // reusing the current one is rejected.
            errorText = getString(R.string.settings_password_error);
            validate = false;
            // User's password : 6 to 25 word characters
        } else if (!Pattern.compile("^\\w{6,25}$", Pattern.CASE_INSENSITIVE).matcher(newPassword).matches()) {
            // \w means letters, digits and underscore, so "abc_123" passes while "abc-123"
            // (hyphen) and "abc12" (five characters) fail; CASE_INSENSITIVE does not change what
            // \w matches.
            errorText = getString(R.string.passwordError);
            validate = false;
        }
        return validate;
    }

    /**
     * Runs on the main thread via SafeHandler. Both outcomes first restore the button and hide the
     * progress bar, undoing what the click handler set.
     */
    public void handleMessageOnUi(Message msg) {
        // Make sure arguments are ready
        if (msg != null) {
            // Update button layout
            Password_button.setEnabled(true);
            ViewUtils.activeProgressBar(Password_progressbar, false);
            // Handle depending on message type
            switch (msg.arg1) {
                // Error
                case MSG_TYPE_ERROR:
                    // Get error text
                    errorText = msg.obj.toString();
                    // Display it
                    updateDisplayError();
                    break;
                // Success
                case MSG_TYPE_UPDATED:
                    // Display toast message
                    ViewUtils.showPositiveToast(getActivity(), ChatApplication.getInstance().getString(R.string.settings_profile_updated));
                    // Close fragment
                    try {
                        // Any exception from dismiss is swallowed, so the dialog may simply stay
                        // open.
                        dismiss();
                    } catch (Exception e) {
                        // Dismiss exception
                    }
                    break;
            }
        }
    }

    /**
     * HANDLER. Use safe handler for Handler implementation and execute it on main thread.
     */
    public void sendMessage(Message msg) {
        // Before onCreateView creates the handler, a message is silently dropped.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Manager and shared preferences
        manager = ChatApplication.getInstance().getManager();
        // Both are ready before any view exists, since validation and the update thread use them.
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set style
        try {
            // The title feature must be requested before content is added, hence this runs before
            // the layout is inflated.
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            // NullPointerException (RequestFeature)
        }
        // Inflate the layout container of fragment
        View rootView = inflater.inflate(R.layout.dialog_fragment_password_edit, container);
        // Initialize all view
        initComponents(rootView);
        // Initialize handler
        handler = new SafeHandler(this);
        // Implements different click listener
        onClickListener();
        // The handler exists before the listeners are wired, so any click can already post
        // results.
        return rootView;
    }

    @Override
    public void onDestroyView() {
// Clean handler
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
// Clean view
        if (Password_edit_current_pwd != null) {
            // Focus is cleared while the listener is still attached and Password_text_error is
            // still set, so the focus callback that may fire here can run resetDisplayError on
            // live views.
            Password_edit_current_pwd.clearFocus();
            Password_edit_current_pwd.setOnFocusChangeListener(null);
        }
        if (Password_edit_new_pwd != null) {
            Password_edit_new_pwd.clearFocus();
            Password_edit_new_pwd.setOnFocusChangeListener(null);
        }
        if (Password_edit_new2_pwd != null) {
            Password_edit_new2_pwd.clearFocus();
            Password_edit_new2_pwd.setOnFocusChangeListener(null);
        }
        if (Password_image_current_pwd_visibility_on != null)
            Password_image_current_pwd_visibility_on.setOnClickListener(null);
        if (Password_image_current_pwd_visibility_off != null)
            Password_image_current_pwd_visibility_off.setOnClickListener(null);
        if (Password_image_new_pwd_visibility_on != null)
            Password_image_new_pwd_visibility_on.setOnClickListener(null);
        if (Password_image_new_pwd_visibility_off != null)
            Password_image_new_pwd_visibility_off.setOnClickListener(null);
        if (Password_image_new2_pwd_visibility_on != null)
            Password_image_new2_pwd_visibility_on.setOnClickListener(null);
        if (Password_image_new2_pwd_visibility_off != null)
            Password_image_new2_pwd_visibility_off.setOnClickListener(null);
        if (Password_button != null)
            Password_button.setOnClickListener(null);
// Prevent memory leak
        Password_text_error = null;
        // Fields are nulled only after every listener is removed, so no callback can run against a
        // null view.
        Password_button = null;
        Password_edit_current_pwd = null;
        Password_edit_new_pwd = null;
        Password_edit_new2_pwd = null;
        Password_image_current_pwd_visibility_on = null;
        Password_image_current_pwd_visibility_off = null;
        Password_image_new_pwd_visibility_on = null;
        Password_image_new_pwd_visibility_off = null;
        Password_image_new2_pwd_visibility_on = null;
        Password_image_new2_pwd_visibility_off = null;
        Password_progressbar = null;
        // super.onDestroyView is called last, after all cleanup.
        super.onDestroyView();
    }

    /**
     * Static nested class, so it holds no hidden reference to the fragment; the weak reference
     * lets a closed dialog be collected while a request is still running.
     */
    public static final class SafeHandler extends Handler {
        private final WeakReference<PasswordEditDialogFragment> weakRef;

        /**
         * Messages are dropped if the fragment has been collected, is no longer added, or is being
         * removed, so handleMessageOnUi only touches an attached dialog.
         */
        @Override
        public void handleMessage(Message msg) {
            // Check message
            if (msg != null) {
                // Get the fragment
                PasswordEditDialogFragment passwordEditDialogFragment = weakRef.get();
                // Check the fragment
                if (passwordEditDialogFragment != null
                        && passwordEditDialogFragment.isAdded()
                        && !passwordEditDialogFragment.isRemoving()) {
                    // Treat the message
                    passwordEditDialogFragment.handleMessageOnUi(msg);
                }
            }
        }

        private SafeHandler(PasswordEditDialogFragment fragment) {
            // Bound to the main looper, so handleMessage runs on the UI thread even though
            // messages are sent from the worker thread.
            super(Looper.getMainLooper());
            this.weakRef = new WeakReference<>(fragment);
        }
    }
}
