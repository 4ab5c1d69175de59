/*
 * Static helpers that the chat screens share for navigation, toasts, screen titles, view
 * visibility and fonts. Screen changes go through goToActivity, goToFragment and
 * goToDialogFragmentIfVip, which use the same slide animations. Some destinations are gated behind
 * a VIP check that shows a guest prompt instead. Each outside launch goes through one of the two
 * start helpers at the end of the class, which skip a null intent. Titles are chosen by matching
 * the simple class names of the two visible fragments and are rendered bold and upper-cased
 * through HTML.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

    public static void activeProgressBar(ProgressBar progressBar, boolean isActive) {
        if (progressBar != null) {
            if (isActive) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.animate();
            } else {
                // INVISIBLE, unlike GONE, keeps the bar's layout space, so surrounding views do
                // not shift when it toggles.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows a long toast through the application context. A null or empty message shows nothing,
     * and any exception from the toast is swallowed.
     */
    public static void alert(final String message) {
        if (!TextUtils.isEmpty(message)) {
            try {
                Toast.makeText(ChatApplication.getInstance(), message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    }

    public static Spanned getBoldAndUpperCaseScreenTitle(String screenTitle) {
        Spanned result = null;
        if (!TextUtils.isEmpty(screenTitle)){
            // The title is upper-cased before it is wrapped in bold markup. A null or empty title
            // returns null instead of an empty Spanned.
            result = HtmlCompat.fromHtml("<b>" + screenTitle.toUpperCase() + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        }
        return result;
    }

    /**
     * Picks a title string from the pair of fragment class names. Both fragments must be non-null,
     * and an unmatched pair leaves the result null, which produces a null title. For example,
     * ChatPagerFrag on the left with MessageFragment on the right gives the new-messages title,
     * shown bold and upper-case.
     */
    public static Spanned getTitle(Fragment leftFragment, Fragment rightFragment) {
        String result = null;
        String leftFragmentClassName = null;
        String rightFragmentClassName = null;

        if (leftFragment != null) {
            // Matching uses the simple class name only, so a subclass of a listed fragment does
            // not match its case.
            leftFragmentClassName = leftFragment.getClass().getSimpleName();
        }

        if (rightFragment != null) {
            rightFragmentClassName = rightFragment.getClass().getSimpleName();
        }

        if (!TextUtils.isEmpty(leftFragmentClassName) && !TextUtils.isEmpty(rightFragmentClassName)) {
            switch (leftFragmentClassName) {
                case "ChatPagerFrag":
                    switch (rightFragmentClassName) {
                        case "MessageFragment":
                            result = ChatApplication.getInstance().getString(R.string.newMessagesFragmentTitle);
                            break;
                        case "DialogFragment":
                            result = ChatApplication.getInstance().getString(R.string.dialogsFragmentTitle);
                            break;
                        case "CustomMapFragment":
                            result = ChatApplication.getInstance().getString(R.string.mapFragmentTitle);
                            break;
                        case "ContactTabBarFragment":
                            result = ChatApplication.getInstance().getString(R.string.contactFragementTitle);
                            break;
                        default:
                            result = ChatApplication.getInstance().getString(R.string.app_name);
                    }
                    break;

                case "CustomMapFragment":
                    switch (rightFragmentClassName) {
                        case "ChatPagerFrag":
                            ChatPagerFrag chatPagerFrag = (ChatPagerFrag) rightFragment;
                            User user = chatPagerFrag.getVisibleUser();
                            if (user != null && user.getNickname() != null) {
                                // The nickname is escaped because the title is later parsed as
                                // HTML. Without escaping, a nickname containing markup characters
                                // would be read as tags instead of shown literally.
                                result = escapeHtml(user.getNickname());
                            }
                            break;
                        default:
                            result = ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle);
                    }
                    break;

                case "MessageFilteringFragment":
                    switch (rightFragmentClassName) {
                        case "MessageFragment":
                            result = ChatApplication.getInstance().getString(R.string.newMessagesFragmentTitle);
                            break;
                    }
                    break;

                case "AboutFragment":
                    switch (rightFragmentClassName) {
                        case "SettingsFragment":
                            result = ChatApplication.getInstance().getString(R.string.parametersMenu);
                            break;
                    }
                    break;

                case "MyProfileFragment":
                    switch (rightFragmentClassName) {
                        case "SettingsFragment":
                            result = ChatApplication.getInstance().getString(R.string.parametersMenu);
                            break;
                    }
                    break;
            }
        }

        return getBoldAndUpperCaseScreenTitle(result);
    }

    /**
     * Hides the optional progress bar, starts newClass, and finishes the old activity, so it
     * leaves the back stack. The transition is applied after finish here.
     */
    public static void goToActivity(Activity oldActivity, Class<?> newClass, ProgressBar progressBar) {
        if (progressBar != null) {
            activeProgressBar(progressBar, false);
        }
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(oldActivity, new Intent(ChatApplication.getContext(), newClass));
        oldActivity.finish();
        oldActivity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    public static void goToActivity(Activity oldActivity, Class<?> newClass) {
        goToActivity(oldActivity, newClass, null);
    }

    /**
     * Opens the system notification settings for this app. The package is sent both as the
     * app_package and app_uid extras and as EXTRA_APP_PACKAGE, which different platform releases
     * read. NEW_TASK is set on the intent.
     */
    public static void goToAppNotificationSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("app_package", ChatApplication.getContext().getPackageName());
        i.putExtra("app_uid", ChatApplication.getContext().getApplicationInfo().uid);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, ChatApplication.getContext().getPackageName());
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, i);
    }

    public static void goToDialogFragment(FragmentActivity fragmentActivity, DialogFragment dialogFragment, String tag) {
        // Always passes fragmentIsVip as true, so the dialog is shown without any guest prompt.
        goToDialogFragmentIfVip(fragmentActivity, dialogFragment, tag, true);
    }

    public static void goToDialogFragmentIfVip(FragmentActivity fragmentActivity, DialogFragment dialogFragment, String tag, boolean fragmentIsVip) {
        // Acts only when the host is a MenuActivity and the dialog is non-null; any other host
        // does nothing. A false fragmentIsVip shows the guest prompt without checking the user's
        // status. Failures from show are swallowed.
        if (fragmentActivity instanceof MenuActivity && dialogFragment != null) {
            if (!fragmentIsVip) {
                Dialogs.guestFeatureInformationDialog(fragmentActivity, CreateAccountActivity.class);
            } else {
                try {
                    FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, tag);
                } catch (Exception ignored) {

                }
            }
        }
    }

    public static void goToFragment(FragmentActivity fragmentActivity, boolean fragmentIsVip, Manager manager, Fragment previousFragment, Fragment newFragment, boolean actionFromMenuActivity) {
        if (fragmentActivity != null) {
            // Thanks to short-circuiting, manager is read only when fragmentIsVip is true, so a
            // null manager is tolerated for non-VIP destinations.
            if (fragmentIsVip && !manager.isVIPUser()) {
                Dialogs.guestFeatureInformationDialog(fragmentActivity, CreateAccountActivity.class);
            } else {
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                try {
                    // newFragment is added on top of the hidden previous fragment rather than
                    // replacing it. The back-stack entry lets Back pop it with the reverse
                    // animations.
                    FragmentTransaction transaction = fragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.pull_in_right, R.anim.push_out_left,
                                    R.anim.pull_in_left, R.anim.push_out_right)
                            .hide(previousFragment)
                            .add(R.id.content_frame, newFragment)
                            .addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ignored) {
                    // Runs when the first commit throws IllegalStateException. The retry adds
                    // newFragment without hiding previousFragment and commits even if saved state
                    // would be lost.
                    FragmentTransaction ft = fragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.pull_in_right, R.anim.push_out_left,
                                    R.anim.pull_in_left, R.anim.push_out_right)
                            .add(R.id.content_frame, newFragment)
                            .addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }
                // The MenuActivity action counter is incremented only for navigation started from
                // the menu, after either commit path. Its errors are swallowed.
                if (actionFromMenuActivity && fragmentActivity instanceof MenuActivity) {
                    try {
                        ((MenuActivity) fragmentActivity).incrCounterAction();
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    public static void goToUrl(String url, Activity activity) {
        if (!TextUtils.isEmpty(url) && activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Checks for an app able to view the URL before launching, so a device with no browser
            // shows an error toast instead of an unhandled start.
            boolean canLaunch = intent.resolveActivity(activity.getPackageManager()) != null;

            if (canLaunch) {
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            } else {
                showNegativeToast(activity, activity.getString(R.string.noBrowserFound));
            }
        }
    }

    /**
     * Same flow as the Activity version, but launches through the fragment and reads the package
     * manager and strings from the fragment's activity.
     */
    public static void goToUrl(String url, Fragment fragment) {
        if (!TextUtils.isEmpty(url) && fragment != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            boolean canLaunch = intent.resolveActivity(fragment.getActivity().getPackageManager()) != null;

            if (canLaunch) {
                safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(fragment, intent);
            } else {
                showNegativeToast(fragment.getActivity(), fragment.getActivity().getString(R.string.noBrowserFound));
            }
        }
    }

    /**
     * A null or empty list is a no-op; every listed view gets the same enabled state.
     */
    public static void setEnabled(ArrayList<View> viewsList, boolean isEnabled) {
        if (viewsList != null && !viewsList.isEmpty()) {
            for(View view:viewsList) {
                view.setEnabled(isEnabled);
            }
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Picks between two visibilities. For example, true with VISIBLE and GONE applies VISIBLE, and
     * false applies GONE.
     */
    public static void setViewVisibility(View view, boolean isVisible, int visibility1, int visibility2) {
        if (view != null) {
            setViewVisibility(view, (isVisible) ? visibility1 : visibility2);
        }
    }

    public static void setViewsVisibility(ArrayList<View> viewsList, int visibility) {
        if (viewsList != null && !viewsList.isEmpty()) {
            for(View view:viewsList) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Applies the same two-way choice to every view in the list. A null or empty list is skipped.
     */
    public static void setViewsVisibility(ArrayList<View> viewsList, boolean isVisible, int visibility1, int visibility2) {
        if (viewsList != null && !viewsList.isEmpty()) {
            for(View view:viewsList) {
                view.setVisibility((isVisible) ? visibility1 : visibility2);
            }
        }
    }

    /**
     * Builds a toast from the custom layout with a success or error icon chosen by isPositive. It
     * shows for the long duration at the bottom centre, raised by 180 pixels. A null activity
     * shows nothing.
     */
    public static void showMaterialToast(Activity activity, String message, boolean isPositive) {
        if(activity==null) {return ;}
        // inflate the custom toast layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(message);
        image.setImageResource(isPositive ? R.drawable.ic_toast_success : R.drawable.ic_toast_error);

        Toast toast = new Toast(activity);

        // Set the duration of the toast
        toast.setDuration(Toast.LENGTH_LONG);
        // Set the layout to the toast
        toast.setView(layout);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 180);
        toast.show();
    }

    public static void showNegativeToast(Activity activity, String message) {
        showMaterialToast(activity, message, false);
    }

    public static void showPositiveToast(Activity activity, String message) {
        showMaterialToast(activity, message, true);
    }

    /**
     * Applies the app's shared typeface. Nothing changes if the view or the typeface is null.
     */
    public static void updateTypeFace(TextView textView) {
        Typeface typeface = ChatApplication.getInstance().getTypefaceCenturyGothic();
        if (textView != null && typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    public static void updateTypeFace(List<TextView> textViewsList) {
        Typeface typeface = ChatApplication.getInstance().getTypefaceCenturyGothic();
        // When the shared typeface is null, the whole list keeps its current fonts.
        if (textViewsList != null && !textViewsList.isEmpty() && typeface != null) {
            for(TextView textView : textViewsList) {
                textView.setTypeface(typeface);
            }
        }
    }

    /**
     * Logs a fixed debug line, then starts the intent from the activity. A null intent is skipped
     * silently.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same as the Activity variant, but the launch goes through the fragment's startActivity.
     */
    public static void safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    /**
     * Encodes markup characters as decimal entities, which stay valid after upper-casing.
     */
    public static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Each markup character becomes its decimal code point, for example "a<b" becomes
            // "a&#60;b". Digits are unaffected by toUpperCase, so the entity survives the title's
            // upper-casing.
            if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\'') {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
