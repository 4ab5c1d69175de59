/*
 * Provides the shared sign-in flow for its subclasses. signInUser runs the manager's sign-in on an
 * io thread and turns the result into Message objects whose arg1 carries a Constants code, then
 * posts them through ownHandler to the main looper. SafeHandler hands each message to
 * handleMessageOnUi only while the activity is alive and not finishing. That method navigates,
 * hides the progress bar or shows a toast, then always passes the message to the subclass's
 * updateView. onCreate must run first, because it sets manager, appPreferences, firebaseAnalytics
 * and ownHandler, which every later call uses.
 */
package com.m123.chat.android.library.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public abstract class SignInActivity extends FragmentActivity {

    /**
     * Static and reassigned from the application in every onCreate, so all instances share
     * whichever manager was set last.
     */
    protected static Manager manager;
    protected AppPreferences appPreferences;
    protected FirebaseAnalytics firebaseAnalytics;
    protected ProgressBar progressBar;
    /**
     * Static, so it holds the handler installed by the most recent onCreate.
     * That handler points weakly at that activity. Each instance posts through its own handler.
     */
    protected static SafeHandler handler;
    /**
     * Per-instance handler on the main looper; sendMessage and sendMessageDelayed post only
     * through this one, never through the static handler.
     */
    protected SafeHandler ownHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());
        ownHandler = new SafeHandler(this);
        handler = ownHandler;
    }

    /**
     * Runs on the main thread through SafeHandler. Codes not listed in the switch, such as
     * HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED, get no action here and are left to
     * updateView, which receives every non-null message after the switch.
     */
    public void handleMessageOnUi(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.arg1) {
            case Constants.HANDLER_MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY: // VIP_ENTRANCE
                goToVIPEntranceActivity();
                break;
            case Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE:
                signInComplete();
                break;
            case Constants.HANDLER_MSG_TYPE_END: // MESSAGE_END
                ViewUtils.activeProgressBar(progressBar, false);
                break;
            case Constants.HANDLER_MSG_TYPE_TOAST: // WARNING TOAST MESSAGE
                if (msg.obj != null) {
                    ViewUtils.showNegativeToast(this, msg.obj.toString());
                }
                break;
        }
        updateView(msg);
    }

    /**
     * Called on the main thread when GO_TO_SIGNIN_COMPLETE arrives; the subclass decides where to
     * go next.
     */
    public abstract void signInComplete();

    public abstract void updateView(Message msg);

    /**
     * An abort result, or a result for which res.is(4002) holds, leads to VIP entrance. A success
     * leads to sign-in complete, or to logout plus a profile-deleted message when no advantage is
     * subscribed and the reminder count is 4 or -4. Any other result becomes an error toast, and
     * an error with no result sends only END. AutoDispose ties the subscription to this activity's
     * lifecycle, so the callback is dropped once that scope ends.
     */
    public void signInUser(final boolean isAppLaunch) {
        manager.signInUser(appPreferences, isAppLaunch, null)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe((res, e) -> {
                    if (e == null && !res.isAbort()) {
                        if (res.is(4002)) {
                            messageVipEntrance();
                        } else if (res.isSuccess()) {
                            // A free-access login skips the advantage and reminder checks
                            // entirely.
                            if (appPreferences.getBooleanPrefs("PREFS_FREE_ACCESS_LASTLOGIN")) {
                                AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "free_access");
                                Message msg = new Message();
                                msg.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;

                                sendMessage(msg);
                            } else {
                                AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "auto_login");
                                // If the user has at least one subscribed advantage
                                if (manager.isAtLeastOneAdvantageSubscribed()) {
                                    Message msg = new Message();
                                    msg.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;
                                    sendMessage(msg);
                                }
                                // Otherwise a reminder count of 4 or -4 logs the user out
                                else {
                                    int count = getActivationReminderCount();
                                    if (count == 4 || count == -4) {
                                        // Logout is called on the worker thread before the message
                                        // is posted, so it has already run when the UI handles the
                                        // message.
                                        manager.logout();
                                        Message msg = new Message();
                                        msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED;

                                        sendMessage(msg);
                                    } else {
                                        Message msg = new Message();
                                        msg.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;
                                        sendMessage(msg);
                                    }
                                }
                            }
                        } else {
                            // For example, code 2 leads to a noInternetAccessExplanation toast;
                            // the mapping is in updateErrorMessage.
                            updateErrorMessage(res.getResponseCode());
                        }
                    } else if (res != null && res.isAbort()) {
                        messageVipEntrance();
                    }
                    // Sent for every outcome, including a thrown error, so the progress bar is
                    // hidden once the attempt ends.
                    messageEnd();
                });
    }

    /**
     * Maps a response code to a string resource and posts it as a TOAST message. Code 0 leaves the
     * text empty, so no toast is sent, and unknown codes fall to accountUnknown. getString runs on
     * the calling thread, which is the io worker when called from signInUser.
     */
    private void updateErrorMessage(int errorCode) {
        String errorMsg = "";
        switch (errorCode) {
            case 0:
                break;
            case 2:
                errorMsg = getString(R.string.noInternetAccessExplanation);
                break;
            case 1:
                errorMsg = getString(R.string.httpFailure);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                errorMsg = getString(R.string.loginError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                errorMsg = getString(R.string.activationAccountNotActivated);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN:
                errorMsg = getString(R.string.accountUnknown);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER:
            case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
                errorMsg = getString(R.string.profileDeleted);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID:
                errorMsg = getString(R.string.passwordError);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2:
                errorMsg = getString(R.string.passwordNotMatch);
                break;
            default:
                errorMsg = getString(R.string.accountUnknown);
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            Message msg = new Message();
            msg.arg1 = Constants.HANDLER_MSG_TYPE_TOAST; // MESSAGE WARNING TOAST
            msg.obj = errorMsg;
            sendMessage(msg);
        }
    }

    public void goToCreateAccountActivity() {
        ViewUtils.goToActivity(this, CreateAccountActivity.class, progressBar);
    }

    public void goToMenuActivity() {
        appPreferences.clearFreeAccessPrefs();
        ViewUtils.goToActivity(this, MenuActivity.class, progressBar);
    }

    public void goToFreeAccessActivity() {
        ViewUtils.goToActivity(this, FreeAccessActivity.class, progressBar);
    }

    private void goToVIPEntranceActivity() {
        ViewUtils.goToActivity(this, VipEntranceActivity.class, progressBar);
    }

    public void messageEnd() {
        Message msg = new Message();
        msg.arg1 = Constants.HANDLER_MSG_TYPE_END;
        sendMessage(msg);
    }

    public void messageVipEntrance() {
        Message msg = new Message();
        msg.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY;
        sendMessage(msg);
    }
    /**
     * Messages sent before this activity's onCreate has set its handler are dropped.
     */
    public void sendMessage(Message msg) {
        if (ownHandler != null) {
            ownHandler.sendMessage(msg);
        }
    }
    /**
     * Same null guard as sendMessage; the delay is in milliseconds, as for
     * Handler.sendMessageDelayed.
     */
    public void sendMessageDelayed(Message msg, long delay) {
        if (ownHandler != null) {
            ownHandler.sendMessageDelayed(msg, delay);
        }
    }

    public int getActivationReminderCount() {
        return manager.getActivationProfileReminderCount();
    }

    /**
     * Shows the progress bar on the UI thread, then reads the reminder count on a new thread and
     * posts the result. A count of 4 or -4 gives ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED, and
     * anything else gives GO_TO_SIGNIN_COMPLETE. Unlike signInUser, this path does not call
     * logout.
     */
    public void checkActivationReminderCountThread() {
        runOnUiThread(() -> ViewUtils.activeProgressBar(progressBar, true));

        new Thread(() -> {
            int count = 0;
            try {
                // If this throws, count stays 0 and the flow continues to sign-in complete.
                count = manager.getActivationProfileReminderCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            if (count == 4 || count == -4) {
                msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED;
            } else {
                msg.arg1 = Constants.HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE;
            }
            sendMessage(msg);
        }).start();
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posted the
     * message.
     */
    public static class SafeHandler extends Handler {
        private final WeakReference<SignInActivity> weakRef;

        private SafeHandler(SignInActivity activity) {
            super(Looper.getMainLooper());
            // Weak, so a posted but undelivered message does not keep a destroyed activity from
            // being collected.
            weakRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                final SignInActivity activity = weakRef.get();
                // Messages that arrive after the activity was collected, started finishing or was
                // destroyed are dropped silently.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.handleMessageOnUi(msg);
                }
            }
        }
    }
}
