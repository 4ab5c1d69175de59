/*
 * Lets a signed-in user edit birth date, department, password and marketing opt-in, then sends the
 * changes to the server through the shared manager. onCreateView wires the views, fills them from
 * the stored user and starts a background country load. Its message, handled on the main thread,
 * fills the country spinner, which may start a background department load whose message fills the
 * department spinner. The validate button turns the inputs into an immutable Account and sends it
 * on a worker thread; the result comes back to the same handler as an error or end message. The
 * handler is the only route from worker threads back to the views, so it must exist before any
 * thread starts.
 */
package com.m123.chat.android.library.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.applovin.mediation.ads.MaxAdView;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.DeleteProfileDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The settings account fragment.
 */
public class SettingsAccountFragment extends Fragment {
    /**
     * Error.
     */
    private static final int MSG_TYPE_ERROR = 0;

    /**
     * End load countries.
     */
    private static final int MSG_TYPE_END_LOAD_COUNTRIES = 1;

    /**
     * End load departments.
     */
    private static final int MSG_TYPE_END_LOAD_DEPARTMENTS = 2;

    /**
     * End connect.
     */
    private static final int MSG_TYPE_ENDCONNECT = 3;

    /**
     * Error update account description.
     */
    private String errorUpdateAccountDescription;

    /**
     * Birthdate day.
     */
    private int birthDateDay;

    /**
     * Birthdate month.
     */
    private int birthDateMonth;

    /**
     * Birthdate year.
     */
    private int birthDateYear;

    /**
     * The selected country.
     */
    private Country selectedCountry;

    /**
     * The selected department.
     */
    private Department selectedDepartment;

    /**
     * The selected user.
     */
    private User selectedUser;

    /**
     * The manager.
     */
    private Manager manager;

    /**
     * The application preferences.
     */
    private AppPreferences appPreferences;

    /**
     * The settings account birth date edit.
     */
    private EditText settings_edit_birthdate;

    /**
     * The settings account pwd edit.
     */
    private EditText settings_edit_pwd;

    /**
     * The settings account progressbar.
     */
    private ProgressBar settings_progressbar;

    /**
     * The settings account checkbox optin.
     */
    private CheckBox settings_checkbox_optin;

    /**
     * The settings account validate button.
     */
    private TextView settings_button_validate;

    /**
     * The settings account optin label.
     */
    private TextView settings_text_optin;

    /**
     * The settings account delete label.
     */
    private TextView settings_text_delete;

    /**
     * The settings account country spinner.
     */
    private Spinner settings_spinner_country;

    /**
     * The settings account department spinner.
     */
    private Spinner settings_spinner_department;

    /**
     * The settings account error label.
     */
    private TextView settings_text_error;

    /**
     * The settings account country linear layout.
     */
    private LinearLayout settings_linear_country;

    /**
     * The settings account department linear layout.
     */
    private LinearLayout settings_linear_department;

    /**
     * The settings account password linear layout.
     */
    private LinearLayout settings_linear_pwd;

    /**
     * The handler message.
     */
    private Handler handlerMessage;

    /**
     * The adview MREC
     */
    private MaxAdView adView_MREC;

    /**
     * The framelayout AD
     */
    private FrameLayout frameLayoutAd;

    /**
     * New instance.
     *
     * @return the settings account fragment
     */
    public static SettingsAccountFragment newInstance() {

        // Takes no arguments; the fragment reads its user from the application manager rather than
        // from a bundle.
        return new SettingsAccountFragment();
    }

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets the manager
        manager = ChatApplication.getInstance().getManager();
        // Read before onCreateView, which uses this user to fill the fields and to decide whether
        // to load countries; when it is null, no country load starts and the fields stay empty.
        selectedUser = manager.getUser();
    }
    /**
     * On create view.
     *
     * @param inflater           the inflater
     * @param container          the container
     * @param savedInstanceState the saved instance state
     * @return the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings_account, container, false);
        // Required for onPrepareOptionsMenu to be called, where the overflow item is disabled.
        setHasOptionsMenu(true);
        // Runs first because loadUserData, loadCountries and onListener all dereference the view
        // fields it assigns.
        initComponents(rootView);
        // The handler must exist before loadCountries starts a thread that posts to it.
        initHandlerMessage();
        loadUserData();
        if (selectedUser != null) {
            loadCountries();
        }
        onListener();

        return rootView;
    }
    /**
     * Inits the handler message.
     */
    private void initHandlerMessage() {

        // Bound to the main looper, so messages posted from worker threads are handled on the UI
        // thread, where views may be changed. The message type travels in arg1, not in what.
        handlerMessage = new Handler(Looper.getMainLooper()) {
            /**
             * Handle message.
             *
             * @param message the message
             */
            public void handleMessage(Message message) {
                switch (message.arg1) {
                    case MSG_TYPE_ERROR:
                        // Only updateUserAccount posts this type, and it always puts a non-empty
                        // localized string in obj.
                        String description = (String) message.obj;
                        settings_button_validate.setEnabled(true);
                        ViewUtils.activeProgressBar(settings_progressbar, false);
                        errorUpdateAccountDescription = description.toString();
                        updateDisplayError();
                        break;
                    case MSG_TYPE_END_LOAD_COUNTRIES:
                        // Sent whether or not the country load threw; the spinner step reads the
                        // list from the country manager again.
                        loadSpinnerCountry();
                        break;
                    case MSG_TYPE_END_LOAD_DEPARTMENTS:
                        loadSpinnerDepartment();
                        // Ends the busy state that loadCountries started, since the country step
                        // leaves the button disabled when it goes on to load departments.
                        settings_button_validate.setEnabled(true);
                        ViewUtils.activeProgressBar(settings_progressbar, false);
                        break;
                    case MSG_TYPE_ENDCONNECT:
                        // Posted only after a successful update; it leaves this screen and shows
                        // the settings screen.
                        settings_button_validate.setEnabled(true);
                        ViewUtils.activeProgressBar(settings_progressbar, false);
                        if (getActivity() != null) {

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // Removes the top back-stack entry synchronously before the replace;
                            // if that throws, the replace is still attempted.
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                try {
                                    fragmentManager.popBackStackImmediate();
                                } catch (Exception e) {
                                }
                            }
                            // The state of the activity has been saved , it is preferable to use commitAllowingStateLoss
                            SettingsFragment fragment = SettingsFragment.newInstance();
                            // commit throws IllegalStateException once the activity state is
                            // saved, for example if the update finishes while the app is in the
                            // background; the second attempt accepts that the transaction may be
                            // lost on restore.
                            try {
                                fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                                        R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, fragment).commit();
                            } catch (IllegalStateException ex) {
                                fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                                        R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Load user data.
     */
    private void loadUserData() {

        if (selectedUser != null) {
            // Formats to yyyyMMdd, then slices fixed positions; e.g. 5 March 1990 gives
            // "19900305", so year = 1990, month = 3, day = 5.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            if (selectedUser != null && selectedUser.getBirthDate() != null) {
                String date = simpleDateFormat.format(selectedUser.getBirthDate());
                // The fields are filled only for an 8-character result and otherwise stay at 0,
                // which validateUserData reports as an empty birth date.
                if (date.length() == 8) {
                    this.birthDateDay = Integer.parseInt(date.substring(6, 8));
                    this.birthDateMonth = Integer.parseInt(date.substring(4, 6));
                    this.birthDateYear = Integer.parseInt(date.substring(0, 4));
                    changeBirthDate();
                }
            }

            appPreferences = new AppPreferences(ChatApplication.getContext());
            // Shows the password kept in preferences under the same key that updateUserAccount
            // writes after a successful save.
            settings_edit_pwd.setText(appPreferences.getStringPrefs("PREFERENCES_PASSWORD"));

            // A null opt-in leaves the checkbox at its layout default.
            if (selectedUser.getOptIn() != null) {
                settings_checkbox_optin.setChecked(selectedUser.getOptIn());
            }
        }
    }

    /**
     * Change the birth date.
     */
    private void changeBirthDate() {

        try {
            // Pads day and month to two digits. E.g. day 5, month 3, year 1990 shows "03 05 1990"
            // when the device language code equals that of Locale.US, and "05 03 1990" otherwise.
            String day = ((this.birthDateDay < 10) ? "0" : "") + this.birthDateDay;
            String month = ((this.birthDateMonth < 10) ? "0" : "") + this.birthDateMonth;
            String year = Integer.toString(this.birthDateYear);
            if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                String date = month + " " + day + " " + year;
                settings_edit_birthdate.setText(date);
            } else {
                String date = day + " " + month + " " + year;
                settings_edit_birthdate.setText(date);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the countries.
     */
    private void loadCountries() {

        // Disables validation and shows progress until the country and department chain ends. That
        // happens in loadSpinnerCountry when no country matches, or otherwise in the department
        // message.
        settings_button_validate.setEnabled(false);
        ViewUtils.activeProgressBar(settings_progressbar, true);
        Thread thread = new Thread(new Runnable() {
            /**
             * Run.
             */
            public void run() {
                try {
                    // The returned list is not used here; loadSpinnerCountry calls getCountries
                    // again on the main thread to read it.
                    ChatApplication.getCountryManager().getCountries();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even after an exception, so the spinner step always runs.
                Message message = new Message();
                message.arg1 = MSG_TYPE_END_LOAD_COUNTRIES;
                getHandler().sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Load spinner country.
     */
    private void loadSpinnerCountry() {
        ArrayList<String> countryList = new ArrayList<>();
        List<Country> countries = ChatApplication.getCountryManager().getCountries();
        // Only countries whose alpha-3 code equals the user's stored country are added. The
        // spinner therefore lists only the user's own country, and selectedCountry becomes the
        // last match.
        if(countries != null && countries.size() > 0) {
            for (Country country : countries) {
                if(country.getIsoApha3Code().equals(selectedUser.getCountry())) {
                    countryList.add(country.getLabel());
                    selectedCountry = country;
                }
            }
        }
        // Without an attached activity no adapter is built and the department step does not start.
        if (getActivity() != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, countryList);
            settings_spinner_country.setAdapter(dataAdapter);
            if (selectedCountry != null) {
                loadDepartments();
            } else {
                // No matching country means no departments can be loaded, so the department row is
                // hidden and the busy state ends here instead of in the department message.
                settings_linear_department.setVisibility(View.GONE);
                settings_button_validate.setEnabled(true);
                ViewUtils.activeProgressBar(settings_progressbar, false);
            }
        }
    }

    /**
     * Load departments.
     */
    private void loadDepartments() {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The result is not used; loadSpinnerDepartment later reads the list from
                    // manager.getDepartments().
                    manager.getDepartmentsByCountryCode(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even after an exception, so the handler still re-enables the button and
                // hides the progress bar.
                Message message = new Message();
                message.arg1 = MSG_TYPE_END_LOAD_DEPARTMENTS;
                getHandler().sendMessage(message);
            }
        });

        thread.start();
    }

    /**
     * Load spinner department.
     */
    private void loadSpinnerDepartment() {
        // The row is hidden when there is nothing to pick; validateUserData then skips the
        // department check because the row is not visible.
        if(manager.getDepartments() == null || manager.getDepartments().size() == 0 || getActivity() == null) {
            settings_linear_department.setVisibility(View.GONE);
        }
        else {
            settings_linear_department.setVisibility(View.VISIBLE);
            ArrayAdapter<Department> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, manager.getDepartments());
            settings_spinner_department.setAdapter(dataAdapter);

            String userDepartment = selectedUser.getDepartment();
            int selectedPosition = -1;
            // Matches the user's stored department identifier ignoring case. The last match sets
            // both selectedDepartment and the index, e.g. a match at index 2 selects the third
            // entry.
            for (int i = 0; i < manager.getDepartments().size(); i++) {
                Department department = manager.getDepartments().get(i);
                if(department.getIdentifier().equalsIgnoreCase(userDepartment)) {
                    selectedDepartment = department;
                    selectedPosition = i;
                }
            }
            settings_spinner_department.setSelection(selectedPosition);
        }
    }

    /**
     * On listener.
     */
    private void onListener() {
        settings_edit_birthdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opening the date picker first clears any error shown.
                resetDisplayError();

                showDatePickerDialog();
            }
        });

        settings_spinner_department.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetDisplayError();

                // Maps the chosen adapter item back to the manager's list by exact identifier, so
                // selectedDepartment refers to an object held in manager.getDepartments().
                Department department = (Department) parent.getItemAtPosition(position);
                for (Department aDepartment : manager.getDepartments()) {
                    if (aDepartment.getIdentifier().equals(department.getIdentifier())) {
                        selectedDepartment = aDepartment;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        settings_button_validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getActivity() != null) {
                    KeyboardUtils.hide(getActivity().getCurrentFocus());
                }
                resetDisplayError();
                // Returns null when a check fails and leaves the reason in
                // errorUpdateAccountDescription for updateDisplayError.
                final Account account = validateUserData();
                if (account != null) {
                    // Stays disabled until the handler receives the error or end message, so a
                    // second update cannot start meanwhile.
                    settings_button_validate.setEnabled(false);
                    ViewUtils.activeProgressBar(settings_progressbar, true);

                    // The cast requires the host activity to be a MenuActivity.
                    if (getActivity() != null) {
                        ((MenuActivity) getActivity()).incrCounterAction();
                    }

                    // The network update runs off the main thread; its outcome reaches the UI only
                    // through the handler messages posted inside updateUserAccount.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                updateUserAccount(account);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    thread.start();
                } else {
                    updateDisplayError();
                }
            }
        });

        settings_edit_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    // Shows the password as clear text while the field has focus and masks it
                    // again when focus leaves.
                    settings_edit_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    settings_edit_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        settings_text_optin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the label toggles the checkbox as if the checkbox itself were tapped.
                settings_checkbox_optin.setChecked(!settings_checkbox_optin.isChecked());
            }
        });

        settings_text_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // This row is visible only for VIP users (set in initComponents); any exception
                // from showing the dialog is ignored.
                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    try {
                        DeleteProfileDialogFragment deleteProfileDialogFragment = DeleteProfileDialogFragment.newInstance();
                        deleteProfileDialogFragment.show(fragmentManager, "fragment_delete_profile");
                    } catch (Exception e) {
                    }
                }

            }
        });
    }

    /**
     * Show date picker dialog.
     */
    private void showDatePickerDialog() {

        if (getActivity() != null) {
            // The stored month is 1-based and DatePickerDialog uses 0-based months, so the initial
            // value is shifted down by one; e.g. March is stored as 3 and passed as 2.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                /**
                 * On date set.
                 *
                 * @param picker      the picker
                 * @param year        the year
                 * @param monthOfYear the month of year
                 * @param dayOfMonth  the day of month
                 */
                public void onDateSet(DatePicker picker, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // Changes the month by 1 unit (January = 0)
                    birthDateDay = dayOfMonth;
                    // Shifts the picker's 0 to 11 back to 1 to 12, which changeBirthDate and
                    // validateUserData use.
                    birthDateMonth = monthOfYear + 1;
                    birthDateYear = year;

                    changeBirthDate();
                }
            }, birthDateYear, birthDateMonth - 1, birthDateDay);

            datePickerDialog.show();
        }
    }

    /**
     * Reset display error.
     */
    private void resetDisplayError() {

        // Clears both the message and its view, so a later updateDisplayError shows nothing until
        // a new message is set.
        errorUpdateAccountDescription = null;
        settings_text_error.setVisibility(View.GONE);
    }

    /**
     * Update display error.
     */
    private void updateDisplayError() {

        // A null or empty message leaves the error view as it is.
        if (!TextUtils.isEmpty(errorUpdateAccountDescription)) {
            settings_text_error.setVisibility(View.VISIBLE);
            settings_text_error.setText(errorUpdateAccountDescription);
        }
    }

    /**
     * Validate account data.
     *
     * @return the account
     */
    private Account validateUserData() {

        // The checks run in the order birth date, country, department, password. Each later check
        // runs only while validate is still true, so the message kept is that of the first
        // failure.
        boolean validate = true;
        Date birthDate = null;
        // All three parts must be positive; they stay 0 when the user has no stored birth date and
        // never picked one. DateUtils.convertDate must also return a non-null date.
        if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
            birthDate = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
            if (birthDate == null) {
                errorUpdateAccountDescription = getString(R.string.birthdateInvalid);
                validate = false;
            }
        } else {
            errorUpdateAccountDescription = getString(R.string.birthdateEmpty);
            validate = false;
        }
        // Logs an analytics event when the entered date differs from the stored one; this runs
        // whether or not the date checks passed.
        if (manager.getUser() != null && manager.getUser().getBirthDate() != null && !manager.getUser().getBirthDate().equals(birthDate)) {
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_birthdate_change", null);
            }
        }
        // Country is required only while its row is visible; selectedCountry is set only by
        // loadSpinnerCountry, when the user's country is found.
        if (validate && settings_linear_country.getVisibility() == View.VISIBLE && selectedCountry == null) {
            errorUpdateAccountDescription = getString(R.string.countryInvalid);
            validate = false;
        }
        // Department is checked only when its row is visible and the spinner has items; a
        // department change is logged but does not block validation.
        if (validate && settings_linear_department.getVisibility() == View.VISIBLE && settings_spinner_department.getCount() > 0) {
            if (selectedDepartment == null) {
                errorUpdateAccountDescription = getString(R.string.departmentInvalid);
                validate = false;
            }
            else {
                if(!selectedDepartment.getIdentifier().equals(manager.getUser().getDepartment()) && getActivity() != null) {
                    ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_department_change", null);
                }
            }
        }
        // The password row is hidden when manager.isUserFromSns() is true, which skips this check.
        if (validate && settings_linear_pwd.getVisibility() == View.VISIBLE) {
            String password = settings_edit_pwd.getText().toString();
            if (TextUtils.isEmpty(password)) {
                errorUpdateAccountDescription = getString(R.string.passwordEmpty);
                validate = false;
            } else if (!Pattern.compile("^\\w{6,25}$", Pattern.CASE_INSENSITIVE).matcher(password).matches()) {
                errorUpdateAccountDescription = getString(R.string.passwordError);
                validate = false;
            }
        }

        Account account = null;
        if (validate) {
            // The password is read from the field even when its row is hidden, so in that case the
            // text loaded from preferences is sent unchanged.
            account = new Account(birthDate, selectedCountry, selectedDepartment, settings_edit_pwd.getText().toString(), settings_checkbox_optin.isChecked());
        }

        return account;
    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Gets the manager
        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            // Casts the host to MenuActivity for screen tracking, the bold upper-case title and
            // banner and ad handling.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(), "Account Settings", getClass().getSimpleName());
            // Sets the title
            getActivity().setTitle(HtmlCompat.fromHtml("<b>" + getString(R.string.settingsMyAccountLabel).toUpperCase() + "<b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayITorRewardedAd();
            ((MenuActivity) getActivity()).displayITorRewardedAd();
        }
        // Hides any error left from before the pause, although errorUpdateAccountDescription keeps
        // its text.
        settings_text_error.setVisibility(View.GONE);
    }

    /**
     * On prepare options menu.
     *
     * @param menu the menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Called because onCreateView enabled the options menu; disabling the overflow item is
        // left to the host activity.
        if (getActivity() != null) {
            // Disables the overflow menu
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inits the components.
     *
     * @param rootView the root view
     */
    private void initComponents(ViewGroup rootView) {

        // Assigns every view field. Later methods dereference them without null checks, so the
        // layout must contain each id.
        settings_text_error = (TextView) rootView.findViewById(R.id.settings_text_error);
        settings_linear_country = (LinearLayout) rootView.findViewById(R.id.settings_linear_country);
        settings_linear_pwd = (LinearLayout) rootView.findViewById(R.id.settings_linear_pwd);
        settings_linear_department = (LinearLayout) rootView.findViewById(R.id.settings_linear_department);
        settings_edit_pwd = (EditText) rootView.findViewById(R.id.settings_edit_pwd);
        settings_edit_birthdate = (EditText) rootView.findViewById(R.id.settings_edit_birthdate);
        settings_text_optin = (TextView) rootView.findViewById(R.id.settings_text_optin);
        settings_text_delete = (TextView) rootView.findViewById(R.id.settings_text_delete);
        settings_checkbox_optin = (CheckBox) rootView.findViewById(R.id.settings_checkbox_optin);
        settings_spinner_country = (Spinner) rootView.findViewById(R.id.settings_spinner_country);
        settings_spinner_department = (Spinner) rootView.findViewById(R.id.settings_spinner_department);
        settings_button_validate = (TextView) rootView.findViewById(R.id.settings_button_validate);
        settings_progressbar = (ProgressBar) rootView.findViewById(R.id.settings_progressbar);

        frameLayoutAd = rootView.findViewById(R.id.frameLayoutAd);

        TextView settings_text_birthdate = (TextView) rootView.findViewById(R.id.settings_text_birthdate);
        TextView settings_text_country = (TextView) rootView.findViewById(R.id.settings_text_country);
        TextView settings_text_department = (TextView) rootView.findViewById(R.id.settings_text_department);
        TextView settings_text_pwd = (TextView) rootView.findViewById(R.id.settings_text_pwd);

        // Replaces the {app_name} placeholder in the opt-in text with the application name.
        String optin = ChatApplication.getInstance().getString(R.string.createAccountOptin).replace("{app_name}", getString(R.string.app_name));
        settings_text_optin.setText(optin);
        settings_text_delete.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.buttonDeleteAccount), HtmlCompat.FROM_HTML_MODE_LEGACY));
        settings_button_validate.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.validate), HtmlCompat.FROM_HTML_MODE_LEGACY));

        ArrayList<TextView> textViewList = new ArrayList<>(Arrays.asList(settings_text_birthdate,
                settings_text_department, settings_text_country, settings_edit_birthdate, settings_edit_pwd,
                settings_text_pwd, settings_button_validate, settings_text_optin));

        // Applies the library typeface to the listed labels, fields and button; the list is only a
        // temporary carrier.
        ViewUtils.updateTypeFace(textViewList);
        textViewList.clear();

        settings_progressbar.setVisibility(View.INVISIBLE);
        // Uses the manager set in onCreate, so onCreate must run before this method.
        settings_text_delete.setVisibility(manager.isVIPUser()?View.VISIBLE:View.GONE);

        // Hiding the password row also turns off the password check in validateUserData.
        if(manager.isUserFromSns()) {
            settings_linear_pwd.setVisibility(View.GONE);
        }
    }

    /**
     * Update user account.
     *
     * @param account the account
     */
    private void updateUserAccount(Account account) {

        // A missing country or department becomes an empty code and label instead of null.
        String country = (account.getCountry() != null) ? account.getCountry().getIsoApha3Code() : "";
        String department = (account.getDepartment() != null) ? account.getDepartment().getIdentifier() : "";
        String countryLabel = (account.getCountry() != null) ? account.getCountry().getLabel() : "";
        String departmentLabel = (account.getDepartment() != null) ? account.getDepartment().getLabel() : "";

        String error = "";
        // Blocking call made on the worker thread; it returns 0 on success or an error code mapped
        // below.
        int codeError = manager.updateProfileInformations(-1, account.getBirthDate(), country, department, account.getPassword(), countryLabel, departmentLabel, account.isOptin());
        // The two age codes share one message. Any code not listed falls to the generic HTTP
        // failure text.
        switch (codeError) {
            case 0:
                if(getActivity() != null) {
                    // Refreshes the department analytics property from the manager's current user.
                    AnalyticsUtils.updateUserAccountProperty(((MenuActivity) getActivity()).getFirebaseAnalytics(), manager.getUser(), "user_department");
                }
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                error = getString(R.string.minorsNotAllowed);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                error = getString(R.string.birthdateInvalid);
                break;
            case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                error = getString(R.string.minorsNotAllowed);
                break;
            default:
                error = getString(R.string.httpFailure);
                break;
        }

        // An empty error means success. The new password is saved locally before the end message,
        // so the next visit to this screen shows it.
        if (!TextUtils.isEmpty(error)) {
            Message message = new Message();
            message.arg1 = MSG_TYPE_ERROR;
            message.obj = error;
            getHandler().sendMessage(message);
        } else {
            appPreferences.setStringPrefs("PREFERENCES_PASSWORD", account.getPassword());

            Message message = new Message();
            message.arg1 = MSG_TYPE_ENDCONNECT;
            message.obj = error;
            getHandler().sendMessage(message);
        }
    }

    /**
     * Gets the handler.
     *
     * @return the handler
     */
    private Handler getHandler() {

        // Returns the handler created in initHandlerMessage; worker threads call this, so the
        // handler must be set before they start.
        return handlerMessage;
    }

    /**
     * The inner class Account.
     */
    private static class Account {
        /**
         * The birth date.
         */
        private final Date birthDate;

        /**
         * The country.
         */
        private final Country country;

        /**
         * The department.
         */
        private final Department department;

        /**
         * The password.
         */
        private final String password;

        /**
         * The optin.
         */
        private final boolean optin;

        /**
         * Instantiates a new account.
         *
         * @param birthDate  the birth date
         * @param country    the country
         * @param department the department
         * @param password   the password
         * @param optin      the optin
         */
        public Account(Date birthDate, Country country, Department department, String password, boolean optin) {
            // Immutable holder for the form values, built on the main thread in validateUserData
            // and read by updateUserAccount on the worker thread. The department may be null when
            // its check was skipped.
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.password = password;
            this.optin = optin;
        }

        /**
         * Gets the password.
         *
         * @return the password
         */
        public String getPassword() {

            return password;
        }

        /**
         * Gets the country.
         *
         * @return the country
         */
        public Country getCountry() {

            return country;
        }

        /**
         * Gets the department.
         *
         * @return the department
         */
        public Department getDepartment() {

            return department;
        }

        /**
         * Gets the birth date.
         *
         * @return the birth date
         */
        public Date getBirthDate() {

            return birthDate;
        }

        /**
         * Checks if is optin.
         *
         * @return true, if is optin
         */
        public boolean isOptin() {
            return optin;
        }
    }
}
