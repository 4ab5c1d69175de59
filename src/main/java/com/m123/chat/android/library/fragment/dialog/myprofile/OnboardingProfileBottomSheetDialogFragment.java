/*
 * Onboarding bottom sheet for the user profile. OK closes it and replaces the content frame with
 * MyProfileFragment, told to focus on its first empty section. The later button only closes it.
 * Each dismissal records the current time in preferences, and a checked do-not-show box also
 * stores a flag. The sheet is sized to 66% of the screen height when it starts.
 */
package com.m123.chat.android.library.fragment.dialog.myprofile;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.MyProfileFragment;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class OnboardingProfileBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private TextView textTitle;
    private TextView textSubtitle;
    private TextView textDescription;
    private TextView textLifestyle;
    private TextView textPersonality;
    private Button buttonOk;
    private TextView textLater;
    private CheckBox checkBoxDoNotShow;

    /**
     * Created in onCreate and written in onDismiss.
     */
    private AppPreferences appPreferences;

    private void initComponents(@NonNull View view) {
        textTitle = view.findViewById(R.id.OP_text_title);
        textSubtitle = view.findViewById(R.id.OP_text_subtitle);
        textDescription = view.findViewById(R.id.OP_text_description);
        textLifestyle = view.findViewById(R.id.OP_text_lifestyle);
        textPersonality = view.findViewById(R.id.OP_text_personality);
        buttonOk = view.findViewById(R.id.OP_button_ok);
        textLater = view.findViewById(R.id.OP_button_later);
        checkBoxDoNotShow = view.findViewById(R.id.OP_checkbox_do_not_show);

        // Parsed as legacy HTML so markup in the string resource is rendered on the button.
        buttonOk.setText(HtmlCompat.fromHtml(getString(R.string.settings_profile_onboarding_button_ok), HtmlCompat.FROM_HTML_MODE_LEGACY));

        ViewUtils.updateTypeFace(new ArrayList<>(Arrays.asList(textTitle, textSubtitle, textDescription, textLifestyle, textPersonality, buttonOk, textLater, checkBoxDoNotShow)));
    }

    @NonNull
    public static OnboardingProfileBottomSheetDialogFragment newInstance() { return new OnboardingProfileBottomSheetDialogFragment(); }

    /**
     * OK dismisses first, then replaces the content frame only if the fragment is still attached
     * to an activity. commit throws IllegalStateException once the activity state is saved. In
     * that case the code falls back to commitAllowingStateLoss, and the change can be lost if the
     * activity is restored.
     */
    private void onClickListener() {
        buttonOk.setOnClickListener(v -> {
            dismiss();
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                Fragment frag = new MyProfileFragment();
                Bundle args = new Bundle();
                args.putBoolean("focus_on_first_empty_section", true);
                frag.setArguments(args);
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, frag, "frag_tag_myprofile");
                try { transaction.commit(); }
                catch (IllegalStateException exception) { transaction.commitAllowingStateLoss(); }
            }
        });

        textLater.setOnClickListener(v -> dismiss());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the application context, so it does not hold on to the fragment's activity.
        appPreferences = new AppPreferences(ChatApplication.getContext());
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) { return inflater.inflate(R.layout.fragment_onboarding_profile_bottomsheet, container, false); }

    @Override
    public void onDestroyView() {
        // Detaches the click listeners and drops every view reference once the view is destroyed.
        if (buttonOk != null) { buttonOk.setOnClickListener(null); }
        if (textLater != null) { textLater.setOnClickListener(null); }
        textTitle = null;
        textSubtitle = null;
        textDescription = null;
        textLifestyle = null;
        textPersonality = null;
        textLater = null;
        buttonOk = null;
        checkBoxDoNotShow = null;
        super.onDestroyView();
    }

    /**
     * Every dismissal, by either button or otherwise, stores the current time. The flag is written
     * only when the box is checked, so this code only ever stores true. If the view is already
     * destroyed, the box is null and the flag is skipped.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        appPreferences.setLongPrefs("KEY_PREFS_PROFILE_ONBOARDING_LAST_SHOW", System.currentTimeMillis());
        if ((checkBoxDoNotShow != null) && (checkBoxDoNotShow.isChecked())) { appPreferences.setBooleanPrefs("PREFS_PROFILE_ONBOARDING_NOT_SHOW", checkBoxDoNotShow.isChecked()); }
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        // With a view, it sets the height to 66% of the display (a 2000 px display gives 1320) and
        // uses it as the peek height. The parent background is made transparent.
        if (view != null) {
            View parent = (View) view.getParent();
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);
            parent.setBackgroundColor(Color.TRANSPARENT);
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int desiredHeight = (int) (metrics.heightPixels * 0.66);
            view.getLayoutParams().height = desiredHeight;
            view.requestLayout();
            behavior.setPeekHeight(desiredHeight);
        }
    }

    /**
     * Views are bound before the click listeners are attached, since the listeners use them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
        onClickListener();
    }
}
