/*
 * Runs the guest sign-up screen that collects gender, birth date, country and optional department,
 * then connects the visitor to the live chat. On start a worker thread looks up the visitor's
 * country and subdivision, and the rest chains from there: its result message loads the country
 * list on the single-thread executor, filling the country spinner selects a country, and that
 * selection fetches departments on another thread. Background work reports back through messages
 * that SafeHandler delivers on the main looper to handleMessageOnUi. The access button validates
 * the form into an Access value and connects on a new thread. On success it stores the choices in
 * preferences and opens MenuActivity, and in every case it posts an END message that re-enables
 * the button.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields hold the form state that background threads and listeners share. Views are bound in
 * initComponents and set to null in onDestroy.
 */
public class FreeAccessActivity extends Activity {

    /**
     * A single thread, so country loads queued by repeated localization messages run one after
     * another. onDestroy calls shutdownNow on it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The birth date is kept as separate day, 1-based month and year. All three at zero means no
     * date has been set yet, which onCreate checks before applying the default.
     */
    private int                 birthDateDay;
    private int                 birthDateMonth;
    private int                 birthDateYear;
    /**
     * Written by the executor thread in loadCountries and read on the UI thread by the spinner
     * listener and validateUserData.
     */
    private List<Country>       countries;
    /**
     * Alpha-3 style country code from the localization lookup. Only countries whose
     * getIsoApha3Code matches it go into the country spinner.
     */
    private String              countryCodeLocalization;
    /**
     * Last message to show in FA_text_error, set by validation or by a failed connection and
     * displayed by updateDisplayError.
     */
    private String              errorDescription;
    /**
     * Set when the country spinner reports a selection and used by loadDepartments to pick which
     * departments to fetch.
     */
    private Country             selectedCountry;
    /**
     * Subdivision identifier from the localization lookup, used to preselect the matching
     * department.
     */
    private String              subdivisionIdLocalization;
    private AppPreferences      appPreferences;

    private CheckBox            FA_checkBox_genderMan;
    private CheckBox            FA_checkBox_genderWoman;

    private EditText            FA_edit_birthdate;

    private Spinner             FA_spinner_country;
    private Spinner             FA_spinner_department;

    private CheckBox            FA_checkbox_cgu;
    private CheckBox            FA_checkbox_privacyPolicy;
    private TextView            FA_text_cgu;
    private TextView            FA_text_privacyPolicy;

    private TextView            FA_text_error;

    private TextView            FA_button_access;

    private ProgressBar         FA_progressbar;

    private LinearLayout        FA_linear_department;

    /**
     * Kept as a field so onDestroy can dismiss it if it is still showing.
     */
    private DatePickerDialog    dpd;
    private SafeHandler         handler;
    private Manager             manager;
    private DefaultDialog       guestPseudoDialog;

    private FirebaseAnalytics   firebaseAnalytics;

    /**
     * Delivers worker-thread messages to the activity on the main thread. The weak reference lets
     * the activity be collected, and messages are dropped once it is gone, finishing or destroyed.
     */
    public static final class SafeHandler extends Handler {

        private final WeakReference<FreeAccessActivity> weakRef;

        private SafeHandler(final FreeAccessActivity freeAccessActivity) {
            // Binding to the main looper means handleMessage runs on the UI thread no matter which
            // thread calls sendMessage.
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(freeAccessActivity);
        }

        @Override
        public void handleMessage(final Message m) {
            if (m != null) {
                final FreeAccessActivity freeAccessActivity = weakRef.get();
                // This check keeps late results from background threads from touching views after
                // onDestroy has set them to null.
                if (freeAccessActivity != null && !freeAccessActivity.isFinishing() && !freeAccessActivity.isDestroyed()) {
                    freeAccessActivity.handleMessageOnUi(m);
                }
            }
        }
    }

    //------------------------------------------------------------
    // PRIVATE METHODS
    //------------------------------------------------------------

    private void changeBirthDate() {
        try {
            // Pads day and month to two digits and shows them separated by spaces. For example,
            // day 5, month 3, year 2000 gives "05 03 2000", or "03 05 2000" when the device
            // language matches US English.
            final String day    = (birthDateDay < 10 ? "0" : "") + birthDateDay;
            final String month  = (birthDateMonth < 10 ? "0" : "") + birthDateMonth;
            final String year   = Integer.toString(birthDateYear);
            final String date;
            if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                date = month + " " + day + " " + year;
            } else {
                date = day + " " + month + " " + year;
            }
            FA_edit_birthdate.setText(date);
        } catch (Exception e) {
            // NOTHING TO DO
        }
    }

    /**
     * Runs on a worker thread. It returns false and posts an error message when
     * visitorConnectToLive returns anything other than 0; otherwise it saves the nickname the
     * server assigned along with the form values.
     */
    private Boolean connectUser(final Access access) {
        int     idTextGender;
        boolean success = true;
        // Gender 1 means woman; every other value uses the man nickname text.
        if (access.getGender() == 1) {
            idTextGender = R.string.freeAccessLoginForWoman;
        } else {
            idTextGender = R.string.freeAccessLoginForMan;
        }
        final String nicknameDisplay = ChatApplication.getInstance().getString(idTextGender);
        // The display nickname is a fixed localized string chosen by gender, not typed by the
        // user.
        if (manager.visitorConnectToLive(nicknameDisplay, access.getGender(), access.getBirthDate(), access.getCountry(), access.getDepartment()) != 0) {
            final String      errorMessage = getString(R.string.httpFailure);
            final Message     message = new Message();
            message.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
            message.obj = errorMessage;
            sendMessage(message);
            success = false;
        } else {
            // Stores the nickname read back from manager.getUser() after connecting, not the
            // display string sent in the request.
            appPreferences.setFreeAccessPrefs(manager.getUser().getNickname(), access.getGender(), access.getBirthDate(), access.getCountry(), access.getDepartment());
        }
        return success;
    }

    private void displayDatePickerDialog() {
        // The listener turns the picker's 0-based month into the 1-based field, and the
        // constructor passes birthDateMonth - 1 back to it. For example, choosing March gives
        // monthOfYear 2, which is stored as 3.
        dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                birthDateDay = dayOfMonth;
                birthDateMonth = monthOfYear + 1;
                birthDateYear = year;
                changeBirthDate();
            }
        }, birthDateYear, birthDateMonth - 1, birthDateDay);
        final DatePicker beginDatePicker = dpd.getDatePicker();
        final Calendar beginCalendarMinDate = Calendar.getInstance();
        // Limits the picker to birth dates between 99 and 18 years before today, so the user
        // cannot pick an age under 18.
        beginCalendarMinDate.add(Calendar.YEAR, -99);
        beginDatePicker.setMinDate(beginCalendarMinDate.getTimeInMillis());
        final Calendar beginCalendarMaxDate = Calendar.getInstance();
        beginCalendarMaxDate.add(Calendar.YEAR, -18);
        beginDatePicker.setMaxDate(beginCalendarMaxDate.getTimeInMillis());
        dpd.show();
    }

    /**
     * Dispatches on arg1: ERR shows the message text, END re-enables the access button and hides
     * the progress bar, and the two DONE codes continue the country and department loading chain.
     */
    private void handleMessageOnUi(final Message m) {
        if (m != null) {
            if (m.arg1 == Constants.HANDLER_MSG_TYPE_ERR) {
                errorDescription = (String) m.obj;
                updateDisplayError();
            } else if (m.arg1 == Constants.HANDLER_MSG_TYPE_END) {
                FA_button_access.setEnabled(true);
                ViewUtils.activeProgressBar(FA_progressbar, false);
            } else if (m.arg1 == Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION) {
                loadCountries();
            } else if (m.arg1 == Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS) {
                loadSpinnerDepartment();
                ViewUtils.activeProgressBar(FA_progressbar, false);
            }
        }
    }

    /**
     * Binds the views and fills their texts from HTML string resources. The {app_name} and
     * {hotline_mail} placeholders are replaced before parsing.
     */
    private void initComponents() {
        final TextView el_title                 = findViewById(R.id.FA_text_title);
        final TextView el_labelGender           = findViewById(R.id.FA_text_gender);
        final TextView el_labelBirthdate        = findViewById(R.id.FA_text_birthdate);
        final TextView el_labelCountry          = findViewById(R.id.FA_text_country);
        final TextView el_labelDepartment       = findViewById(R.id.FA_text_department);
        FA_text_cgu                             = findViewById(R.id.FA_text_cgu);
        FA_text_privacyPolicy                   = findViewById(R.id.FA_text_privacyPolicy);
        FA_text_error                           = findViewById(R.id.FA_text_error);
        final TextView terms                    = findViewById(R.id.FA_text_terms);

        FA_checkBox_genderMan                   = findViewById(R.id.FA_checkBox_genderMan);
        FA_checkBox_genderWoman                 = findViewById(R.id.FA_checkBox_genderWoman);
        FA_checkbox_cgu                         = findViewById(R.id.FA_checkbox_cgu);
        FA_checkbox_privacyPolicy               = findViewById(R.id.FA_checkbox_privacyPolicy);
        FA_edit_birthdate                       = findViewById(R.id.FA_edit_birthdate);
        FA_button_access                        = findViewById(R.id.FA_button_access);

        FA_spinner_country                      = findViewById(R.id.FA_spinner_country);
        FA_spinner_department                   = findViewById(R.id.FA_spinner_department);
        FA_progressbar                          = findViewById(R.id.FA_progressbar);

        final LinearLayout linear_gender        = findViewById(R.id.FA_linear_gender);
        FA_linear_department                    = findViewById(R.id.FA_linear_department);

        FA_button_access.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnectButton), HtmlCompat.FROM_HTML_MODE_LEGACY));
        el_title.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle).replace("{app_name}", getString(R.string.app_name)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        FA_text_cgu.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        FA_text_privacyPolicy.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy), HtmlCompat.FROM_HTML_MODE_LEGACY));

        final String mailManager = getString(R.string.hotlineMail);
        // The terms text is set only when both the hotline mail resource and the resulting text
        // are non-empty; otherwise the layout's own text stays.
        if(!TextUtils.isEmpty(mailManager)) {
            final String stringTerms = ChatApplication.getInstance().getString(R.string.freeAccessTerms).replace("{hotline_mail}", mailManager);
            if(!TextUtils.isEmpty(stringTerms)) {
                terms.setText(HtmlCompat.fromHtml(stringTerms, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        final List<TextView> textViews = Arrays.asList(
                el_title,
                el_labelGender,
                el_labelBirthdate,
                el_labelCountry,
                el_labelDepartment,
                FA_text_cgu,
                FA_text_privacyPolicy,
                FA_button_access,
                terms
        );
        // Passes a new ArrayList copy of the fixed-size Arrays.asList view to the typeface helper.
        ViewUtils.updateTypeFace(new ArrayList<>(textViews));

        // Apps for men only hide the gender row, and validateUserData then treats the gender as
        // man without reading the checkboxes.
        linear_gender.setVisibility(manager.isAppOnlyForMan() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the progress bar and then fetches the country list on the executor. The spinner is
     * filled back on the UI thread whether or not the fetch threw.
     */
    private void loadCountries() {
        runOnUiThread(() -> ViewUtils.activeProgressBar(FA_progressbar, true));
        executor.execute(() -> {
            try {
                // If this throws, countries keeps its earlier value, possibly null, and
                // loadSpinnerCountry leaves the spinner unchanged.
                countries = ChatApplication.getInstance().getCountryManager().getCountries();
            } catch (Exception e) {
                Log.w("ChatApplication.getInstance().getCountryManager().getCountries", "Error", e);
            }
            runOnUiThread(() -> {
                loadSpinnerCountry();
                ViewUtils.activeProgressBar(FA_progressbar, false);
            });
        });
    }

    /**
     * Called from the country selection listener. The worker thread asks the manager to load
     * departments for selectedCountry, and loadSpinnerDepartment then reads them back from
     * manager.getDepartments().
     */
    private void loadDepartments() {
        ViewUtils.activeProgressBar(FA_progressbar, true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    manager.getDepartmentsByCountryCode(selectedCountry.getIsoApha3Code());
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                // Posted even after an exception, so the UI step always runs and hides the
                // progress bar.
                final Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS;
                sendMessage(message);
            }
        }).start();
    }

    /**
     * Builds the spinner entries from country labels, keeping only entries whose code equals
     * countryCodeLocalization case-insensitively. If localization failed and that code is null, no
     * country matches and the adapter is empty.
     */
    private void loadSpinnerCountry() {
        if (countries != null && !countries.isEmpty()) {
            final List<String> spinnerArray = new ArrayList<>();
            for (final Country country : countries) {
                if (country.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization)) {
                    spinnerArray.add(country.getLabel());
                }
            }
            final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerArray);
            if (FA_spinner_country != null) {
                FA_spinner_country.setAdapter(spinnerArrayAdapter);
            }
        }
    }

    /**
     * Shows the department row when the manager has departments. It preselects the one whose
     * identifier matches subdivisionIdLocalization; if several match, the last match wins. With no
     * departments the spinner is hidden, and validation then skips the department only when the
     * spinner count is 0.
     */
    private void loadSpinnerDepartment() {
        if (manager.getDepartments() != null && !manager.getDepartments().isEmpty()) {
            FA_linear_department.setVisibility(View.VISIBLE);
            final ArrayAdapter<Department> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, manager.getDepartments());
            FA_spinner_department.setAdapter(dataAdapter);
            for (int i = 0; i < manager.getDepartments().size(); i++) {
                if (((Department) manager.getDepartments().get(i)).getIdentifier().equalsIgnoreCase(subdivisionIdLocalization)) {
                    FA_spinner_department.setSelection(i);
                }
            }
        } else {
            FA_spinner_department.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the country and subdivision lookup off the UI thread. The result array is read as
     * country code at index 0 and subdivision id at index 1.
     */
    private void loadUserLocalization() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String[] result = manager.getCountryAndSubdivision();
                    // Results shorter than two entries are ignored and the localization fields
                    // stay null. The DONE message is still sent, so the country list loads either
                    // way.
                    if (result != null && result.length > 1) {
                        subdivisionIdLocalization = result[1];
                        countryCodeLocalization = result[0];
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                final Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION;
                sendMessage(message);
            }
        }).start();
    }

    /**
     * Installs every listener. onCreate must call initComponents first, because these calls use
     * the view fields it binds.
     */
    private void onClickListener() {
        // The two gender checkboxes act as one choice: checking one clears the other, though
        // clicking a checked box leaves both unchecked.
        FA_checkBox_genderMan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                FA_checkBox_genderWoman.setChecked(false);
                resetDisplayError();
            }
        });

        FA_checkBox_genderWoman.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                FA_checkBox_genderMan.setChecked(false);
                resetDisplayError();
            }
        });

        FA_edit_birthdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                resetDisplayError();
                displayDatePickerDialog();
            }
        });

        FA_spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                resetDisplayError();
                // The spinner holds labels, so the selected Country is found again by exact label
                // match. The loop stops at the first match.
                final String item = (String) parent.getItemAtPosition(position);
                if (countries != null && !countries.isEmpty()) {
                    for (final Country country : countries) {
                        if (country.getLabel().equals(item)) {
                            selectedCountry = country;
                            break;
                        }
                    }
                }
                // selectedCountry keeps its previous value when no label matches, so departments
                // may be reloaded for the earlier country.
                if (selectedCountry != null) {
                    loadDepartments();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // NOTHING TO DO
            }
        });

        // Both links are built from string resources with {app_name} substituted and are opened
        // only when the resource is not empty.
        FA_text_cgu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String cguLink = getString(R.string.cgu_link);
                if (!TextUtils.isEmpty(cguLink)) {
                    ViewUtils.goToUrl(cguLink.replace("{app_name}", getString(R.string.app_name)), FreeAccessActivity.this);
                }
            }
        });

        FA_text_privacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String privacyLink = getString(R.string.privacyStatement_link);
                if (!TextUtils.isEmpty(privacyLink)) {
                    ViewUtils.goToUrl(privacyLink.replace("{app_name}", getString(R.string.app_name)), FreeAccessActivity.this);
                }
            }
        });

        FA_button_access.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                KeyboardUtils.hide(getCurrentFocus());
                resetDisplayError();
                // Returns null and sets errorDescription when any check fails; the error is then
                // shown in the else branch.
                final Access access = validateUserData();
                if (access != null) {
                    // The connection runs only when connectivity reports available, and the button
                    // stays enabled otherwise.
                    if (ConnectivityUtils.isConnectedAndAvailable(FreeAccessActivity.this)) {
                        // Disabling the button prevents parallel connection threads. The END
                        // message posted below turns it back on.
                        FA_button_access.setEnabled(false);
                        ViewUtils.activeProgressBar(FA_progressbar, true);
                        final Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // connectUser posts its own error message on failure, so this
                                    // branch handles only success.
                                    final boolean connected = connectUser(access);
                                    if (connected) {
                                        // Manage subscribe preferences
                                        if (manager.isAdvantageAvailableOnApp()) {
                                            // Resets the four subscriber flags to false for the
                                            // newly connected guest.
                                            updateUserSubscribePreferences();
                                        }

                                        AnalyticsUtils.trackSignupEvent(firebaseAnalytics, "free_access");

                                        // On success MenuActivity starts and this activity
                                        // finishes, with a slide transition.
                                        final Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(FreeAccessActivity.this, intent);
                                        finish();
                                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                                // Sent whether the connection worked or threw, so the progress bar
                                // is always hidden and the button re-enabled.
                                final Message message = new Message();
                                message.arg1 = Constants.HANDLER_MSG_TYPE_END;
                                sendMessage(message);
                            }
                        });
                        thread.start();
                    }
                } else {
                    updateDisplayError();
                }
            }
        });
    }

    /**
     * Clears and hides the error text. Each form interaction calls this before acting.
     */
    private void resetDisplayError() {
        FA_text_error.setText(null);
        FA_text_error.setVisibility(View.GONE);
    }

    /**
     * Default birth date is today minus eighteen years, read as day, month, year at indexes 0, 1
     * and 2.
     */
    private void setDefaultBirthDate() {
        final ArrayList<Integer> values = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = values.get(0);
        birthDateMonth = values.get(1);
        birthDateYear = values.get(2);
        changeBirthDate();
    }

    private void updateDisplayError() {
        // An empty or null description leaves the error view as it was, hidden after
        // resetDisplayError.
        if (!TextUtils.isEmpty(errorDescription)) {
            FA_text_error.setVisibility(View.VISIBLE);
            FA_text_error.setText(errorDescription);
        }
    }

    /**
     * All four subscriber preferences are set to false with fixed keys.
     */
    private void updateUserSubscribePreferences() {
        // Package
        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);

        // Voice
        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);

        // Message
        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);

        // Remove ad
        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    /**
     * Checks the fields in order: gender, birth date, country, department, then terms. Each check
     * runs only while the earlier ones passed, so errorDescription holds the first failure. On
     * success it returns an Access with gender 0 for man or 1 for woman.
     */
    private Access validateUserData() {
        boolean is_valid = true;

        // Verify gender
        int gender = 0;
        // An app for men only forces gender 0 even if the woman box is checked.
        if (manager.isAppOnlyForMan() || FA_checkBox_genderMan.isChecked()){
            gender = 0;
        } else if (FA_checkBox_genderWoman.isChecked()) {
            gender = 1;
        } else {
            is_valid = false;
            errorDescription = getString(R.string.sexEmpty);
        }

        // Verify birth date
        Date birthdate = null;
        if (is_valid) {
            // Zero in any part fails as empty. A date DateUtils.convertDate cannot build fails as
            // invalid.
            if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
                birthdate = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
                if (birthdate == null) {
                    is_valid = false;
                    errorDescription = getString(R.string.birthdateInvalid);
                }
            } else {
                is_valid = false;
                errorDescription = getString(R.string.birthdateEmpty);
            }
        }

        // Verify country
        Country country = null;
        if (is_valid) {
            // Maps the selected label back to a Country. Without a break the last country with
            // that label is kept, and no selection or an empty list gives countryInvalid.
            String item = (String) FA_spinner_country.getSelectedItem();
            if (countries != null && !countries.isEmpty()) {
                for (Country country_ : countries) {
                    if (country_.getLabel().equals(item)) {
                        country = country_;
                    }
                }
            }
            if (country == null) {
                is_valid = false;
                errorDescription = getString(R.string.countryInvalid);
            }
        }

        // Verify department
        Department department = null;
        // The department is required only when its spinner has items. With an empty spinner the
        // Access gets a null department.
        if (is_valid && FA_spinner_department.getCount() > 0) {
            department = (Department) FA_spinner_department.getSelectedItem();
            if (department == null) {
                is_valid = false;
                errorDescription = getString(R.string.departmentInvalid);
            }
        }

        // Both the terms and the privacy policy boxes must be checked.
        if (is_valid && !(FA_checkbox_cgu.isChecked() && FA_checkbox_privacyPolicy.isChecked())) {
            is_valid = false;
            errorDescription = getString(R.string.createAccountAcceptTermsError);
        }

        // country is non-null here, because a null country already set is_valid to false.
        if (is_valid) {
            // Validate the free access
            return new Access(gender, birthdate, country.getIsoApha3Code(), department != null ? department.getIdentifier() : null);
        } else {
            return null;
        }
    }

    //------------------------------------------------------------
    // PUBLIC METHODS
    //------------------------------------------------------------

    public void sendMessage(final Message m) {
        // Messages posted before onCreate creates the handler are dropped.
        if (handler != null) {
            handler.sendMessage(m);
        }
    }

    //------------------------------------------------------------
    // ANDROID METHODS
    //------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Plays the reverse slide transition from the one used on success.
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * Order matters: views are bound before the handler exists, and the handler exists before
     * loadUserLocalization can post to it. Listeners come last, after the default date is shown.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());

        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());

        setContentView(R.layout.activity_free_access);

        initComponents();

        // Created on every onCreate, so a recreated activity gets its own handler pointing at the
        // new instance.
        handler = new SafeHandler(FreeAccessActivity.this);
        loadUserLocalization();

        // All fields are zero on a fresh instance, so the default date from eighteen years ago is
        // always applied here.
        if (birthDateYear == 0 && birthDateMonth == 0 && birthDateDay == 0) {
            setDefaultBirthDate();
        }
        onClickListener();

        // INIT GUEST NICKNAME DIALOG
        guestPseudoDialog = Dialogs.guestPseudoInformationDialog(this, CreateAccountActivity.class);
    }

    /**
     * Drops queued messages, closes dialogs, detaches listeners and clears view fields, then stops
     * the executor. Worker threads that are still running end up posting to a handler whose
     * messages are ignored.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            // A null token removes every pending message and callback on this handler.
            handler.removeCallbacksAndMessages(null);
        }
        guestPseudoDialog.cancelAlertDialog();
        guestPseudoDialog = null;

        // Dpd
        if (dpd != null && dpd.isShowing()) {
            dpd.dismiss();
        }
        dpd = null;

        if (FA_checkBox_genderMan != null) {
            FA_checkBox_genderMan.setOnClickListener(null);
        }

        if (FA_checkBox_genderWoman != null) {
            FA_checkBox_genderWoman.setOnClickListener(null);
        }

        if (FA_edit_birthdate != null) {
            FA_edit_birthdate.setOnClickListener(null);
        }

        if (FA_spinner_country != null) {
            FA_spinner_country.setOnItemSelectedListener(null);
        }

        if (FA_text_cgu != null) {
            FA_text_cgu.setOnClickListener(null);
        }

        if (FA_text_privacyPolicy != null) {
            FA_text_privacyPolicy.setOnClickListener(null);
        }

        if (FA_button_access != null) {
            FA_button_access.setOnClickListener(null);
        }

        FA_checkBox_genderMan                   = null;
        FA_checkBox_genderWoman                 = null;
        FA_edit_birthdate                       = null;
        FA_spinner_country                      = null;
        FA_spinner_department                   = null;
        FA_text_cgu                             = null;
        FA_text_privacyPolicy                   = null;
        FA_text_error                           = null;
        FA_button_access                        = null;
        FA_progressbar                          = null;
        FA_linear_department                    = null;

        // shutdownNow interrupts a running country fetch and discards any queued ones.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Reports pause and resume to ChatApplication so it can track whether an activity is in the
     * foreground.
     */
    @Override
    public void onPause() {
        ChatApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(this.firebaseAnalytics, "Free access", this.getClass().getSimpleName());
        // Any error shown before the screen was left is hidden again on return.
        FA_text_error.setVisibility(View.GONE);

    }

    /**
     * Start and stop are reported to Google Analytics for activity tracking.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Immutable result of validateUserData that carries the form values into connectUser and the
     * saved preferences. Gender is 0 for man and 1 for woman, country holds the getIsoApha3Code
     * value, and department is null when none applies.
     */
    public static class Access {

        //------------------------------------------------------------
        // ATTRIBUTES
        //------------------------------------------------------------

        private final int gender;
        private final Date birthDate;
        private final String country;
        private final String department;

        //------------------------------------------------------------
        // CONSTRUCTORS
        //------------------------------------------------------------

        public Access(final int genderAttr, final Date birthDateAttr, final String countryAttr, final String departmentAttr) {
            gender = genderAttr;
            birthDate = birthDateAttr;
            country = countryAttr;
            department = departmentAttr;
        }

        //------------------------------------------------------------
        // GETTERS & SETTERS
        // ...........................................................
        // Getters
        //------------------------------------------------------------

        public Date getBirthDate() {
            return birthDate;
        }

        public String getCountry() {
            return country;
        }

        public String getDepartment() {
            return department;
        }

        public int getGender() {
            return gender;
        }
    }

    /**
     * Logs a debug line, then starts the activity from the given context. A null intent returns
     * without starting anything.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent==null) return;
        context.startActivity(intent);
    }
}
