/*
 * Runs an account sign-up screen. On create it sets a default birth date eighteen years back and
 * loads the user's localization. The handler then starts the country load, and choosing a country
 * starts the department load. Each background step posts a message that SafeHandler hands to
 * handleMessageOnUi on the main thread. The create button runs validateUserData, which checks the
 * form in a fixed order and returns an Account or leaves an error text. A valid Account goes to
 * createAccount on a worker thread, which creates the profile, logs in and connects, then opens
 * MenuActivity on success.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.CreateOrChangeAccountViewUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccountActivity extends Activity {

    /**
     * Used only by loadCountries. onDestroy calls shutdownNow on it, which interrupts a country
     * fetch that is still running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView CA_text_optin, CA_text_cgu, CA_text_privacypolicy, CA_text_error, CA_button_create;
    private CheckBox CA_checkbox_woman, CA_checkbox_man, CA_checkbox_optin, CA_checkbox_cgu, CA_checkbox_privacypolicy, CA_checkbox_womansearch, CA_checkbox_mansearch, CA_checkbox_chat_datingsearch, CA_checkbox_serious_datingsearch, CA_checkbox_fun_datingsearch;
    private EditText CA_edit_email, CA_edit_pseudo, CA_edit_pwd, CA_edit_pwd_2, CA_edit_birthDate;
    private LinearLayout CA_linear_dpt;
    private ProgressBar CA_progressbar;
    /**
     * Holds the error text shown by updateDisplayError. It is filled by validateUserData or by an
     * HANDLER_MSG_TYPE_ERR message, and resetDisplayError clears it whenever the user edits the
     * form.
     */
    private String errorCreateAccountDescription;
    private Spinner CA_spinner_country;
    /**
     * Set by the country spinner's selection listener, which matches the chosen label.
     * loadDepartments reads its ISO code on a background thread.
     */
    private Country selectedCountry;
    private Spinner CA_spinner_dpt;
    /**
     * Written by the loadUserLocalization thread from codes[1]. It stays null if the lookup throws
     * or returns fewer than two codes; loadSpinnerDepartment uses it to preselect a department.
     */
    private String subdivisionIdLocalization;
    /**
     * Written by the loadUserLocalization thread from codes[0]. loadSpinnerCountry reads it after
     * the localization message arrives, so the write happens before the read.
     */
    private String countryCodeLocalization;
    /**
     * Created in onCreate before any background thread starts. sendMessage silently drops messages
     * while it is null.
     */
    private SafeHandler handler;
    /**
     * Kept so onDestroy can dismiss the dialog if it is still showing.
     */
    private DatePickerDialog dpd;
    private Manager manager;
    private FirebaseAnalytics firebaseAnalytics;
    private List<Country> countries;
    private AppPreferences appPreferences;
    private TextInputLayout CA_input_pseudo, CA_input_email, CA_input_pwd, CA_input_pwd_2;
    private ImageView CA_image_visibility_on, CA_image_visibility_off, CA_image_visibility_on_2, CA_image_visibility_off_2;

    /**
     * Day, month and year of the chosen birth date, with the month counted from 1 to 12.
     * DatePickerDialog counts months from 0, so the conversions add or subtract one. All three at
     * zero means no date has been set, which onCreate checks.
     */
    private int birthDateDay;
    private int birthDateMonth;
    private int birthDateYear;

    /**
     * Any keystroke in a watched field hides the form-level error. After each change the email or
     * pseudo field is revalidated at once, and the result shows as an error on its
     * TextInputLayout.
     */
    public class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // remove error label and error view when editing field
            resetDisplayError();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Dispatches on the id of the view the watcher was built for. Only the email and
            // pseudo ids are handled; any other view does nothing.
            if (view.getId() == R.id.CA_edit_email) {
                validateEmail();
                return;
            }
            if (view.getId() == R.id.CA_edit_pseudo) {
                validatePseudo();
            }
        }
    }

    /**
     * Writes the birth date fields into the birth-date box, padding day and month to two digits.
     * Example: day 5, month 3, year 2000 gives "03 05 2000" when the language matches the US
     * locale's language, and "05 03 2000" otherwise. Any exception is swallowed, so the box keeps
     * its previous text.
     */
    private void changeBirthDate() {
        try {

            String day = ((birthDateDay < 10) ? "0" : "");
            day += birthDateDay;

            String month = ((birthDateMonth < 10) ? "0" : "");
            month += birthDateMonth;

            String edateYear = Integer.toString(birthDateYear);

            // Compares only the language code, ignoring case, against the one Locale.US reports.
            // The country part of the locale plays no role here.
            if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                String date = month + " " + day + " " + edateYear;
                CA_edit_birthDate.setText(date);
            } else {
                String date = day + " " + month + " " + edateYear;
                CA_edit_birthDate.setText(date);
            }
        } catch (Exception e) {
            // intentionally blank
        }
    }

    /**
     * Passes the manager's stored latitude and longitude to connectToLive. A result code of 0
     * counts as success; any other code counts as failure.
     */
    private Boolean connectUser() {
        int connectResult = manager.connectToLive(manager.getLatitude(), manager.getLongitude());
        return connectResult == 0;
    }

    /**
     * Runs on the worker thread started by the create button. It first checks the email's DNS and
     * domain. Only then does it send the profile request and map the server's error code to a user
     * message. On code 0 it chains login and connect. It posts the resulting text to the UI
     * through the handler and returns true only when creation, login and connect all succeed.
     */
    private Boolean createAccount(Account account) {

        String resutlCreateAccount = null;
        // Stays -1 when the email check fails or the request returns null. That keeps the login
        // step below from running.
        int RC = -1;

        if (!manager.checkDnsAndDomainEmailValid(account.getMail())) {
            resutlCreateAccount = getString(R.string.emailInvalid);
        } else {

            ChatRequest chatRequest = manager.createProfile(account.getPseudo(), account.getPassword(), account.getMail(), account.getGender(), account.getBirthDate(), account.getCountry(), account.getDepartment(), account.isOptin(), account.getSearchGender(), account.getSearchService(), account.getSearchType(), false);

            if (chatRequest == null) {
                resutlCreateAccount = getString(R.string.httpFailure);
            } else {
                RC = chatRequest.getErrorCode();

                // Maps each server code to a message. Codes that share a case share a message, for
                // example both birth-date codes give birthdateInvalid. Any code not listed falls
                // to httpFailure.
                switch (RC) {
                    case 0: {
                        resutlCreateAccount = getString(R.string.createProfile);
                        // Free-access preferences are cleared only once the server accepts the
                        // profile, and before the login attempt.
                        appPreferences.clearFreeAccessPrefs();
                    }
                    break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2: {
                        resutlCreateAccount = getString(R.string.birthdateInvalid);
                    }
                    break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2: {
                        resutlCreateAccount = getString(R.string.minorsNotAllowed);
                    }
                    break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID: {
                        resutlCreateAccount = getString(R.string.loginInvalid);
                    }
                    break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SUBSCRIPTION_ACCOUNT_INPROGRESS_DELETING: {
                        resutlCreateAccount = getString(R.string.loginAlreadyUsed);
                    }
                    break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID: {
                        resutlCreateAccount = getString(R.string.emailInvalid);
                    }
                    break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST: {
                        resutlCreateAccount = getString(R.string.emailAlreadyUsed);
                    }
                    break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID: {
                        resutlCreateAccount = getString(R.string.passwordInvalid);
                        break;
                    }
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                        resutlCreateAccount = getString(R.string.createAccountProfileSuspendedError);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SEX_INVALID:
                        resutlCreateAccount = getString(R.string.sexInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID:
                        resutlCreateAccount = getString(R.string.settings_profile_comment_invalid);
                        break;
                    default:
                        resutlCreateAccount = getString(R.string.httpFailure);
                        break;
                }

            }

        }

        boolean res = false;

        // si l'enregistrement du profil a aboutit
        if (RC == 0) {

            // login avec les identifiants du profile enregistre
            if (loginUser(account.getPseudo(), account.getPassword())) {

                // connexion au chat du profile logué avec ses coordonnées GPS
                if (connectUser()) {
                    res = true;
                } else {
                    // If connect fails, the success text is replaced with httpFailure, so the UI
                    // gets an error message even though the profile was created and logged in.
                    resutlCreateAccount = getString(R.string.httpFailure);
                }

            } else {
                resutlCreateAccount = getString(R.string.httpFailure);
            }

        }

        // A la fin du traitement après appel au serveur
        if (!TextUtils.isEmpty(resutlCreateAccount)) {
            // The message type is chosen by comparing the text with the createProfile string,
            // ignoring case. Example: RC 0 with login and connect both succeeding sends
            // HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED. RC 0 with a failed login sends
            // HANDLER_MSG_TYPE_ERR with the httpFailure text.
            Message message = new Message();

            if (resutlCreateAccount.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.createProfile))) {
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED;
            } else {
                message.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
            }

            message.obj = resutlCreateAccount;

            sendMessage(message);
        }

        // The caller opens the menu only when this is true.
        return res;
    }

    /**
     * Opens a date picker at the current birth date, converting the month to the picker's 0-based
     * form. Selectable dates run from 99 years ago to 18 years ago, both counted from the current
     * moment. A picked date is stored back and shown through changeBirthDate.
     */
    private void displayDatePickerDialog() {

        dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthDateDay = dayOfMonth;
                // Example: picking March gives monthOfYear 2, which is stored as 3.
                birthDateMonth = monthOfYear + 1;
                birthDateYear = year;

                changeBirthDate();
            }
        }, birthDateYear, birthDateMonth - 1, birthDateDay);

        //set min and max dates
        DatePicker datePicker = dpd.getDatePicker();
        // Both limits are computed from now. A date less than eighteen years back cannot be
        // picked.
        Calendar cMin = Calendar.getInstance();
        cMin.add(Calendar.YEAR, -99);
        datePicker.setMinDate(cMin.getTimeInMillis());
        Calendar cMax = Calendar.getInstance();
        cMax.add(Calendar.YEAR, -18);
        dpd.getDatePicker().setMaxDate(cMax.getTimeInMillis());

        //dialog
        dpd.show();
    }

    /**
     * Binds every view field, hides the "off" eye icons, fills texts from resources, applies the
     * app typeface and hides the gender rows for a man-only app. It must run after setContentView
     * and before setDefaultValues and onClickListener, which use these fields. It also needs
     * manager to be set already.
     */
    private void initComponents() {
        TextView CA_text_title = findViewById(R.id.CA_text_title);
        TextView CA_text_gender = findViewById(R.id.CA_text_gender);
        TextView CA_text_birthDate = findViewById(R.id.CA_text_birthDate);
        TextView CA_text_country = findViewById(R.id.CA_text_country);
        TextView CA_text_dpt = findViewById(R.id.CA_text_dpt);
        CA_text_optin = findViewById(R.id.CA_text_optin);
        CA_text_cgu = findViewById(R.id.CA_text_cgu);
        CA_text_privacypolicy = findViewById(R.id.CA_text_privacypolicy);
        TextView CA_text_terms = findViewById(R.id.CA_text_terms);
        CA_text_error = findViewById(R.id.CA_text_error);
        CA_edit_email = findViewById(R.id.CA_edit_email);
        CA_edit_pseudo = findViewById(R.id.CA_edit_pseudo);
        CA_edit_pwd = findViewById(R.id.CA_edit_pwd);
        CA_edit_pwd_2 = findViewById(R.id.CA_edit_pwd_2);
        CA_edit_birthDate = findViewById(R.id.CA_edit_birthDate);
        CA_input_email = findViewById(R.id.CA_input_email);
        CA_input_pseudo = findViewById(R.id.CA_input_pseudo);
        CA_input_pwd = findViewById(R.id.CA_input_pwd);
        CA_input_pwd_2 = findViewById(R.id.CA_input_pwd_2);
        CA_checkbox_man = findViewById(R.id.CA_checkbox_man);
        CA_checkbox_woman = findViewById(R.id.CA_checkbox_woman);
        CA_checkbox_optin = findViewById(R.id.CA_checkbox_optin);
        CA_checkbox_cgu = findViewById(R.id.CA_checkbox_cgu);
        CA_checkbox_privacypolicy = findViewById(R.id.CA_checkbox_privacypolicy);
        CA_spinner_country = findViewById(R.id.CA_spinner_country);
        CA_spinner_dpt = findViewById(R.id.CA_spinner_dpt);
        CA_button_create = findViewById(R.id.CA_button_create);
        CA_progressbar = findViewById(R.id.CA_progressbar);
        LinearLayout CA_linear_gender = findViewById(R.id.CA_linear_gender);
        CA_linear_dpt = findViewById(R.id.CA_linear_dpt);
        TextView CA_text_gendersearch = findViewById(R.id.CA_text_gendersearch);
        LinearLayout CA_linear_gendersearch = findViewById(R.id.CA_linear_gendersearch);
        CA_checkbox_womansearch = findViewById(R.id.CA_checkbox_womansearch);
        CA_checkbox_mansearch = findViewById(R.id.CA_checkbox_mansearch);
        TextView CA_text_datingsearch = findViewById(R.id.CA_text_datingsearch);
        CA_checkbox_chat_datingsearch = findViewById(R.id.CA_checkbox_chat_datingsearch);
        CA_checkbox_serious_datingsearch = findViewById(R.id.CA_checkbox_serious_datingsearch);
        CA_checkbox_fun_datingsearch = findViewById(R.id.CA_checkbox_fun_datingsearch);

        CA_image_visibility_on = findViewById(R.id.CA_image_visibility_on);
        CA_image_visibility_off = findViewById(R.id.CA_image_visibility_off);
        // Each password field starts with only its "on" icon visible. The click listeners swap
        // which icon shows.
        CA_image_visibility_off.setVisibility(View.GONE);

        CA_image_visibility_on_2 = findViewById(R.id.CA_image_visibility_on_2);
        CA_image_visibility_off_2 = findViewById(R.id.CA_image_visibility_off_2);
        CA_image_visibility_off_2.setVisibility(View.GONE);

        String optin = ChatApplication.getInstance().getString(R.string.createAccountOptin);
        // Replaces the {app_name} placeholder with the app name resource before display. The title
        // below gets the same replacement and is parsed as HTML.
        optin = optin.replace("{app_name}", getString(R.string.app_name));
        CA_text_optin.setText(optin);
        CA_text_title.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle).replace("{app_name}", getString(R.string.app_name)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        CA_button_create.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.buttonCreateAccount), HtmlCompat.FROM_HTML_MODE_LEGACY));
        CA_text_cgu.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        CA_text_privacypolicy.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The terms text is set only when the hotline mail resource is non-empty. Otherwise
        // CA_text_terms keeps whatever the layout gives it.
        String hotlineMail = getString(R.string.hotlineMail);
        if (!TextUtils.isEmpty(hotlineMail)) {
            String terms = ChatApplication.getInstance().getString(R.string.createAccountTerms);
            terms = terms.replace("{hotline_mail}", hotlineMail);
            if (!TextUtils.isEmpty(terms)) {
                CA_text_terms.setText(HtmlCompat.fromHtml(terms, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        // The edit texts, checkbox and button are included because they extend TextView. The list
        // is copied into a mutable ArrayList before being passed on.
        List<TextView> listTextView = Arrays.asList(CA_text_title, CA_text_gender, CA_text_birthDate, CA_text_country, CA_text_dpt, CA_checkbox_optin, CA_text_cgu, CA_text_privacypolicy, CA_text_terms, CA_edit_email, CA_edit_pseudo, CA_edit_pwd, CA_edit_pwd_2, CA_edit_birthDate, CA_button_create, CA_text_gendersearch, CA_text_datingsearch);
        ViewUtils.updateTypeFace(new ArrayList<>(listTextView));

        //check if app is only for man
        if (manager.isAppOnlyForMan()) {
            CA_linear_gender.setVisibility(View.GONE);
            CA_linear_gendersearch.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar and fetches the country list on the executor, then fills the country
     * spinner on the UI thread. It is started from the handler after localization finishes, so
     * countryCodeLocalization is already set. If the fetch throws, countries keeps its previous
     * value and the progress bar is still hidden.
     */
    private void loadCountries() {

        // runOnUiThread runs the action at once when the caller is already on the UI thread, as it
        // is when the handler calls this.
        runOnUiThread(() -> ViewUtils.activeProgressBar(CA_progressbar, true));

        executor.execute(() -> {
            try {
                countries = ChatApplication.getInstance().getCountryManager().getCountries();
            } catch (Exception t) {
                Log.w("ChatApplication.getInstance().getCountryManager().getCountries", "Error", t);
            }

            // update ui
            runOnUiThread(() -> {
                // The fetch may finish after the user has left the screen, so the spinner is not
                // touched on a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                loadSpinnerCountry();
                ViewUtils.activeProgressBar(CA_progressbar, false);
            });
        });
    }

    /**
     * Called from the country spinner listener on the UI thread. A plain thread asks the manager
     * to fetch the departments for the selected country's ISO alpha-3 code. The return value is
     * ignored; loadSpinnerDepartment later reads the list back through manager.getDepartments().
     */
    private void loadDepartments() {
        ViewUtils.activeProgressBar(CA_progressbar, true);

        Thread tr = new Thread(new Runnable() {
            public void run() {
                try {
                    manager.getDepartmentsByCountryCode(selectedCountry.getIsoApha3Code());
                } catch (Exception e) {

                    e.printStackTrace();
                }

                // Posted even after an exception, so the progress bar shown above is always hidden
                // again.
                Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS;
                sendMessage(message);
            }

        });
        tr.start();
    }

    /**
     * The adapter gets only the labels of countries whose ISO alpha-3 code equals
     * countryCodeLocalization, ignoring case. If that code is null or matches no country, the
     * spinner is empty and validateUserData later reports countryInvalid. Nothing happens when
     * countries is null or empty.
     */
    private void loadSpinnerCountry() {

        if (countries != null && !countries.isEmpty()) {
            ArrayList<String> listCountries = new ArrayList<>();

            for (Country country : countries) {
                if (country.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization)) {
                    listCountries.add(country.getLabel());
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, listCountries);
            CA_spinner_country.setAdapter(adapter);

        }
    }

    /**
     * Shows the department row only when the manager holds at least one department, and hides it
     * otherwise. It preselects the department whose identifier equals subdivisionIdLocalization,
     * ignoring case. If several match, the last one wins. With no match the spinner keeps its
     * default first item.
     */
    private void loadSpinnerDepartment() {

        if (manager.getDepartments() != null && !manager.getDepartments().isEmpty()) {
            CA_linear_dpt.setVisibility(View.VISIBLE);

            ArrayAdapter<Department> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, manager.getDepartments());
            CA_spinner_dpt.setAdapter(adapter);

            for (int i = 0; i < manager.getDepartments().size(); i++) {
                if (((Department) manager.getDepartments().get(i)).getIdentifier().equalsIgnoreCase(subdivisionIdLocalization)) {
                    CA_spinner_dpt.setSelection(i);
                }
            }
        } else {
            CA_linear_dpt.setVisibility(View.GONE);
        }
    }

    /**
     * A plain thread asks the manager for a country code and a subdivision code, in that order. It
     * posts DONE_LOAD_LOCALIZATION even after a failure, so loadCountries still runs and the
     * loading chain goes on.
     */
    private void loadUserLocalization() {
        Thread tr = new Thread(new Runnable() {
            public void run() {
                try {
                    String[] codes = manager.getCountryAndSubdivision();
                    if (codes != null && codes.length > 1) {
                        subdivisionIdLocalization = codes[1];
                        countryCodeLocalization = codes[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message message = new Message();
                message.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION;
                sendMessage(message);
            }

        });
        tr.start();
    }

    /**
     * Code 0 from the manager means the login succeeded; any other value is treated as failure.
     */
    private Boolean loginUser(String login, String password) {
        int rcLogin;
        rcLogin = manager.login(login, password);

        return rcLogin == 0;
    }

    /**
     * Wires all click, selection and text listeners. It must run after initComponents, since it
     * reads the view fields. The man and woman checkboxes act as a pair: checking one unchecks the
     * other. The search and dating checkboxes only clear the shown error.
     */
    private void onClickListener() {

        CA_checkbox_man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // The other box is unchecked whatever state this one ends in. Tapping an already
                // checked man box therefore leaves both boxes unchecked, which validation reports
                // as sexEmpty.
                CA_checkbox_woman.setChecked(false);
                resetDisplayError();
            }
        });

        CA_checkbox_woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                CA_checkbox_man.setChecked(false);
                resetDisplayError();
            }
        });

        CA_edit_birthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                resetDisplayError();
                displayDatePickerDialog();
            }
        });

        CA_spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                resetDisplayError();

                // The spinner holds labels, so the selection is resolved back to a Country by
                // exact label. If several countries match, the last one wins. If none matches,
                // selectedCountry keeps its previous value.
                String countryLabel = (String) arg0.getItemAtPosition(position);
                if (countries != null && !countries.isEmpty()) {
                    for (Country country : countries) {
                        if (country.getLabel().equals(countryLabel)) {
                            selectedCountry = country;
                        }
                    }
                }
                // Departments are reloaded on every selection for the resolved country.
                if (selectedCountry != null) {
                    loadDepartments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                //intentionally blank
            }
        });

        CA_edit_email.addTextChangedListener(new MyTextWatcher(CA_edit_email));
        CA_edit_pseudo.addTextChangedListener(new MyTextWatcher(CA_edit_pseudo));

        CA_checkbox_mansearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                resetDisplayError();
            }
        });

        CA_checkbox_womansearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                resetDisplayError();
            }
        });

        CA_checkbox_chat_datingsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                resetDisplayError();
            }
        });

        CA_checkbox_serious_datingsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                resetDisplayError();
            }
        });

        CA_checkbox_fun_datingsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                resetDisplayError();
            }
        });

        CA_text_optin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Tapping the opt-in label toggles its checkbox.
                CA_checkbox_optin.setChecked(!CA_checkbox_optin.isChecked());
            }
        });

        CA_text_cgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                // The link opens only when the resource is non-empty, after the {app_name}
                // placeholder is replaced.
                String conditionGeneralUtilisationLink = getString(R.string.cgu_link);

                if (!TextUtils.isEmpty(conditionGeneralUtilisationLink)) {
                    conditionGeneralUtilisationLink = conditionGeneralUtilisationLink.replace("{app_name}", getString(R.string.app_name));
                    ViewUtils.goToUrl(conditionGeneralUtilisationLink, CreateAccountActivity.this);
                }

            }
        });

        CA_text_privacypolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                String privacyStatementLink = getString(R.string.privacyStatement_link);

                if (!TextUtils.isEmpty(privacyStatementLink)) {
                    privacyStatementLink = privacyStatementLink.replace("{app_name}", getString(R.string.app_name));
                    ViewUtils.goToUrl(privacyStatementLink, CreateAccountActivity.this);
                }

            }
        });

        CA_button_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                KeyboardUtils.hide(getCurrentFocus());

                // hide error
                resetDisplayError();

                // A null result means a check failed. The first failing reason is then in
                // errorCreateAccountDescription or shown as a field error.
                Account account = validateUserData();

                // check les données
                if (account != null) {

                    // When there is no connection nothing further happens: no error is shown and
                    // the button stays enabled.
                    if (ConnectivityUtils.isConnectedAndAvailable(CreateAccountActivity.this)) {

                        // Disabling the button blocks a second creation while one is running. The
                        // HANDLER_MSG_TYPE_END message re-enables it.
                        CA_button_create.setEnabled(false);
                        ViewUtils.activeProgressBar(CA_progressbar, true);

                        // createAccount makes network calls, so it runs off the UI thread. The
                        // menu activity is started and this activity finished from this same
                        // thread.
                        Thread tr = new Thread(() -> {
                            try {

                                if (createAccount(account)) {

                                    // si la monétisation est activée pour l'application
                                    if (manager.isAdvantageAvailableOnApp()) {
                                        updateUserSubscribePreferences();
                                    }

                                    AnalyticsUtils.trackSignupEvent(firebaseAnalytics, "email");

                                    // on lance le menu
                                    Intent chats = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                    startActivity(chats);
                                    finish();
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // END is posted after success, failure or an exception alike.
                            // SafeHandler drops it once the activity is finishing.
                            Message message = new Message();
                            message.arg1 = Constants.HANDLER_MSG_TYPE_END;
                            sendMessage(message);
                        });
                        tr.start();
                    }
                } else {
                    updateDisplayError();
                }

            }
        });

        CA_image_visibility_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each icon pair controls only its own password field. The "on" icon passes false
                // and the "off" icon passes true to the shared helper.
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, CA_image_visibility_on, CA_image_visibility_off, CA_edit_pwd);
            }
        });

        CA_image_visibility_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, CA_image_visibility_on, CA_image_visibility_off, CA_edit_pwd);
            }
        });

        CA_image_visibility_on_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(false, CA_image_visibility_on_2, CA_image_visibility_off_2, CA_edit_pwd_2);
            }
        });

        CA_image_visibility_off_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateOrChangeAccountViewUtils.setPasswordVisible(true, CA_image_visibility_on_2, CA_image_visibility_off_2, CA_edit_pwd_2);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the reverse of the slide animation this screen uses when opening the menu.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * The steps run in a set order. The manager is needed by initComponents. The handler must
     * exist before loadUserLocalization starts its thread, or the localization message would be
     * dropped by sendMessage. Listeners are attached last, after the default values are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());

        setContentView(R.layout.activity_create_account);
        initComponents();
        handler = new SafeHandler(this);

        setDefaultValues();
        loadUserLocalization();

        // Date par défaut -18 ans
        if ((birthDateYear == 0) && (birthDateMonth == 0) && (birthDateDay == 0)) {
            setDefaultBirthDate();
        }

        onClickListener();

    }

    /**
     * Forces the soft keyboard visible only when the view actually takes focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Only the form-level error is cleared. Errors shown on the TextInputLayouts are cleared by
     * their own validators.
     */
    private void resetDisplayError() {
        errorCreateAccountDescription = null;
        CA_text_error.setVisibility(View.GONE);
    }

    /**
     * Removes queued handler messages so none reach views nulled below. It then dismisses an open
     * date picker, detaches the click listeners, nulls the view fields and stops the country
     * executor. SafeHandler also skips any message that arrives for a destroyed activity.
     */
    @Override
    public void onDestroy() {

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (dpd != null && dpd.isShowing()) {
            dpd.dismiss();
        }

        dpd = null;

        if (CA_checkbox_man != null) {
            CA_checkbox_man.setOnClickListener(null);
        }
        if (CA_checkbox_woman != null) {
            CA_checkbox_woman.setOnClickListener(null);
        }
        if (CA_checkbox_mansearch != null) {
            CA_checkbox_mansearch.setOnClickListener(null);
        }
        if (CA_checkbox_womansearch != null) {
            CA_checkbox_womansearch.setOnClickListener(null);
        }
        if (CA_checkbox_chat_datingsearch != null) {
            CA_checkbox_chat_datingsearch.setOnClickListener(null);
        }
        if (CA_checkbox_serious_datingsearch != null) {
            CA_checkbox_serious_datingsearch.setOnClickListener(null);
        }
        if (CA_checkbox_fun_datingsearch != null) {
            CA_checkbox_fun_datingsearch.setOnClickListener(null);
        }
        if (CA_text_optin != null) {
            CA_text_optin.setOnClickListener(null);
        }
        if (CA_text_cgu != null) {
            CA_text_cgu.setOnClickListener(null);
        }
        if (CA_text_privacypolicy != null) {
            CA_text_privacypolicy.setOnClickListener(null);
        }
        if (CA_button_create != null) {
            CA_button_create.setOnClickListener(null);
        }
        if (CA_image_visibility_on != null) {
            CA_image_visibility_on.setOnClickListener(null);
        }
        if (CA_image_visibility_off != null) {
            CA_image_visibility_off.setOnClickListener(null);
        }
        if (CA_image_visibility_on_2 != null) {
            CA_image_visibility_on_2.setOnClickListener(null);
        }
        if (CA_image_visibility_off_2 != null) {
            CA_image_visibility_off_2.setOnClickListener(null);
        }

        CA_edit_email = null;
        CA_edit_pseudo = null;
        CA_edit_pwd = null;
        CA_edit_pwd_2 = null;
        CA_edit_birthDate = null;
        CA_checkbox_man = null;
        CA_checkbox_woman = null;
        CA_checkbox_optin = null;
        CA_checkbox_cgu = null;
        CA_checkbox_privacypolicy = null;
        CA_checkbox_womansearch = null;
        CA_checkbox_mansearch = null;
        CA_checkbox_chat_datingsearch = null;
        CA_checkbox_serious_datingsearch = null;
        CA_checkbox_fun_datingsearch = null;
        CA_spinner_country = null;
        CA_spinner_dpt = null;
        CA_text_optin = null;
        CA_text_cgu = null;
        CA_text_privacypolicy = null;
        CA_text_error = null;
        CA_button_create = null;
        CA_progressbar = null;
        CA_linear_dpt = null;
        CA_input_email = null;
        CA_input_pseudo = null;
        CA_input_pwd = null;
        CA_input_pwd_2 = null;

        CA_image_visibility_on = null;
        CA_image_visibility_off = null;
        CA_image_visibility_on_2 = null;
        CA_image_visibility_off_2 = null;

        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a country fetch that is still running. The guard avoids
            // calling it twice.
            executor.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Signals the application before super.onPause. activityResumed in onResume is the
        // matching call.
        ChatApplication.activityPaused();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ChatApplication.activityResumed();

        // send screen
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Create Account", getClass().getSimpleName());

        // hide error
        CA_text_error.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics activity tracking is started here and stopped in onStop, so the two
        // calls stay paired across the visible lifetime.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * DateUtils returns a list read as day, month and year at indexes 0, 1 and 2. The month is
     * used as 1-based, like the rest of this class.
     */
    private void setDefaultBirthDate() {

        ArrayList<Integer> eighteenYearsAgo = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = eighteenYearsAgo.get(0);
        birthDateMonth = eighteenYearsAgo.get(1);
        birthDateYear = eighteenYearsAgo.get(2);

        changeBirthDate();
    }

    /**
     * Sets the same eighteen-years-back date as setDefaultBirthDate and leaves both gender boxes
     * unchecked, so the user must pick one.
     */
    private void setDefaultValues() {

        ArrayList<Integer> eighteenYearsAgo = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = eighteenYearsAgo.get(0);
        birthDateMonth = eighteenYearsAgo.get(1);
        birthDateYear = eighteenYearsAgo.get(2);

        changeBirthDate();

        CA_checkbox_man.setChecked(false);
        CA_checkbox_woman.setChecked(false);
    }

    /**
     * Called from worker threads. Message delivery happens on the main looper through SafeHandler.
     * Messages are dropped while the handler is null.
     */
    public void sendMessage(Message m) {
        if (handler != null) {
            handler.sendMessage(m);
        }
    }

    /**
     * Shows the error only when there is text. It never hides the label; resetDisplayError does
     * that.
     */
    private void updateDisplayError() {

        if (!TextUtils.isEmpty(errorCreateAccountDescription)) {
            CA_text_error.setVisibility(View.VISIBLE);
            CA_text_error.setText(errorCreateAccountDescription);
        }

    }

    /**
     * Resets the four subscriber preference flags to false for the newly created account.
     */
    private void updateUserSubscribePreferences() {
        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    private boolean validateEmail() {

        String email = null;
        if (CA_input_email.getEditText() != null) {
            email = CA_input_email.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(email)) {
            CA_input_email.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(CA_input_email.getEditText());
            return false;
        } else {

            String regexEmail = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";
            Pattern patternEmail = Pattern.compile(regexEmail, Pattern.CASE_INSENSITIVE);
            Matcher matcherEmail = patternEmail.matcher(email);

            if (!matcherEmail.matches()) {
                CA_input_email.setError(ChatApplication.getInstance().getString(R.string.emailInvalid));
                requestFocus(CA_input_email.getEditText());
                return false;
            } else {
                CA_input_email.setErrorEnabled(false);
            }

        }
        return true;
    }

    /**
     * Checks, in order, that the first password is non-empty, the second is non-empty, both are
     * equal, and then that the first matches ^\w{6,25}$. Java's \w here means ASCII letters,
     * digits and underscore. Example: "abc12" fails at 5 characters, "pass word" fails on the
     * space, and "abc_123" passes. Each error goes on the field it concerns.
     */
    private boolean validatePassword() {

        String password = null;
        if (CA_input_pwd.getEditText() != null) {
            password = CA_input_pwd.getEditText().getText().toString();
        }

        String password2 = null;
        if (CA_input_pwd_2.getEditText() != null) {
            password2 = CA_input_pwd_2.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(password)) {
            CA_input_pwd.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(CA_input_pwd.getEditText());
            return false;
        } else if (TextUtils.isEmpty(password2)) {
            CA_input_pwd_2.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(CA_input_pwd_2.getEditText());
            return false;
        } else if (!password.equals(password2)) {
            CA_input_pwd_2.setError(ChatApplication.getInstance().getString(R.string.passwordNotEqual));
            requestFocus(CA_input_pwd_2.getEditText());
            return false;
        } else {
            String regexPassword = "^\\w{6,25}$";
            Pattern patternPassword = Pattern.compile(regexPassword, Pattern.CASE_INSENSITIVE);
            Matcher matcherPassword = patternPassword.matcher(password);

            if (!matcherPassword.matches()) {
                CA_input_pwd.setError(ChatApplication.getInstance().getString(R.string.passwordError));
                requestFocus(CA_input_pwd.getEditText());
                return false;
            } else {
                CA_input_pwd.setErrorEnabled(false);
                CA_input_pwd_2.setErrorEnabled(false);
            }
        }

        return true;
    }

    /**
     * Accepts 3 to 15 ASCII letters or digits. Example: "ab" is too short and "user_1" fails on
     * the underscore. An empty field gets the loginEmpty error instead of loginError.
     */
    private boolean validatePseudo() {

        String pseudo = null;
        if (CA_input_pseudo.getEditText() != null) {
            pseudo = CA_input_pseudo.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(pseudo)) {
            CA_input_pseudo.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(CA_input_pseudo.getEditText());
            return false;
        } else {
            String regexLogin = "^([a-zA-Z0-9]){3,15}$";
            Pattern patternLogin = Pattern.compile(regexLogin, Pattern.CASE_INSENSITIVE);
            Matcher matcherLogin = patternLogin.matcher(pseudo);

            if (!matcherLogin.matches()) {
                CA_input_pseudo.setError(ChatApplication.getInstance().getString(R.string.loginError));
                requestFocus(CA_input_pseudo.getEditText());
                return false;
            } else {
                CA_input_pseudo.setErrorEnabled(false);
            }

        }
        return true;
    }

    /**
     * Checks gender, birth date, country, department, email, pseudo, password, search gender,
     * search type and terms, in that order. Each step runs only while checkuserData is still true,
     * so the first failure stops the rest and its message stays in errorCreateAccountDescription.
     * Email, pseudo and password put their errors on the fields instead. It returns a filled
     * Account, or null on any failure.
     */
    private Account validateUserData() {

        int gender = -1;
        Country country = null;
        Department department = null;
        Date birth = null;
        boolean checkuserData = false;
        int searchType = 0;
        int searchService = 0;

        // gender
        boolean checkboxGender = false;

        //check if app is only for man
        if (manager.isAppOnlyForMan()) {
            checkboxGender = true;
            gender = 0;
        } else if (CA_checkbox_man.isChecked()) {
            checkboxGender = true;
            gender = 0;
        } else if (CA_checkbox_woman.isChecked()) {
            checkboxGender = true;
            gender = 1;
        } else {
            errorCreateAccountDescription = getString(R.string.sexEmpty);
        }

        // With no gender chosen, checkuserData stays false, so every later step is skipped and the
        // error stays sexEmpty.
        if (checkboxGender) {
            // check date
            if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
                // A null from convertDate is treated as an invalid birth date. A date field still
                // at zero gives birthdateEmpty instead.
                birth = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
                if (birth == null) {
                    errorCreateAccountDescription = getString(R.string.birthdateInvalid);
                    checkuserData = false;
                } else {
                    checkuserData = true;
                }
            } else {
                errorCreateAccountDescription = getString(R.string.birthdateEmpty);
                checkuserData = false;
            }
        }

        // check country
        if (checkuserData) {
            // The spinner holds labels, resolved back to a Country by exact label. An empty
            // spinner gives a null selection, which matches no country and ends with
            // countryInvalid.
            String selectedCountry = (String) CA_spinner_country.getSelectedItem();

            if (countries != null && !countries.isEmpty()) {
                for (Country liCountry : countries) {
                    if (liCountry.getLabel().equals(selectedCountry)) {
                        country = liCountry;
                    }
                }
            }

            if (country != null) {
                checkuserData = true;
            } else {
                checkuserData = false;
                errorCreateAccountDescription = getString(R.string.countryInvalid);
            }
        }

        // check department
        if (checkuserData && CA_spinner_dpt.getCount() > 0) {
            department = (Department) CA_spinner_dpt.getSelectedItem();
            if (department == null) {
                checkuserData = false;
                errorCreateAccountDescription = getString(R.string.departmentInvalid);
            } else {
                checkuserData = true;
            }
        }

        // check email
        if (checkuserData) {
            checkuserData = validateEmail();
        }

        // check pseudo
        if (checkuserData) {
            checkuserData = validatePseudo();
        }

        // check password
        if (checkuserData) {
            checkuserData = validatePassword();
        }

        // search gender
        int rcSearchGender = 2;
        if (checkuserData) {

            //check if app is only for man
            if (manager.isAppOnlyForMan()) {
                rcSearchGender = 1;
            } else if (CA_checkbox_mansearch.isChecked() && CA_checkbox_womansearch.isChecked()) {
                rcSearchGender = 3;
            } else if (CA_checkbox_mansearch.isChecked()) {
                rcSearchGender = 1;
            } else if (CA_checkbox_womansearch.isChecked()) {
                rcSearchGender = 2;
            } else {
                errorCreateAccountDescription = getString(R.string.searchGenderEmpty);
                checkuserData = false;
            }

        }

        // search type
        if (checkuserData) {

            // searchService is 1 for chat only, 2 for fun or serious dating only, and 3 for chat
            // plus either dating box. Example: chat and serious checked give searchService 3.
            if (CA_checkbox_chat_datingsearch.isChecked() &&
                    (CA_checkbox_fun_datingsearch.isChecked() || CA_checkbox_serious_datingsearch.isChecked())) {
                searchService = 3;
            } else if (CA_checkbox_fun_datingsearch.isChecked() || CA_checkbox_serious_datingsearch.isChecked()) {
                searchService = 2;
            } else if (CA_checkbox_chat_datingsearch.isChecked()) {
                searchService = 1;
            } else {
                errorCreateAccountDescription = getString(R.string.searchTypeEmpty);
                checkuserData = false;
            }

            // searchType is 1 for fun, 2 for serious and 3 for both. It stays 0 when only chat is
            // chosen. Example: chat and serious checked give searchType 2.
            if (searchService == 2 || searchService == 3) {
                if (CA_checkbox_fun_datingsearch.isChecked() || CA_checkbox_serious_datingsearch.isChecked()) {
                    if (CA_checkbox_fun_datingsearch.isChecked() && CA_checkbox_serious_datingsearch.isChecked()) {
                        searchType = 3;
                    } else if (CA_checkbox_fun_datingsearch.isChecked()) {
                        searchType = 1;
                    } else {
                        searchType = 2;
                    }
                }
            }

        }

        // terms
        if (checkuserData) {

            // Both the terms box and the privacy box must be checked. The opt-in box is optional
            // and is only passed along.
            if (!CA_checkbox_cgu.isChecked() || !CA_checkbox_privacypolicy.isChecked()) {
                checkuserData = false;
                errorCreateAccountDescription = getString(R.string.createAccountAcceptTermsError);
            }

        }

        // valid profile validateUserData
        Account account = null;
        if (checkuserData) {

            // country is non-null here because the country step passed. The department identifier
            // is null when no department applied. The text values are read straight from the edit
            // boxes that were just validated.
            account = new Account(gender, birth, country.getIsoApha3Code(), department != null ? department.getIdentifier() : null, CA_edit_pseudo.getText().toString(), CA_edit_pwd.getText().toString(), CA_edit_email.getText().toString(), CA_checkbox_optin.isChecked(),
                    rcSearchGender,
                    searchService,
                    searchType);
        }

        return account;
    }

    /**
     * Runs on the main thread through SafeHandler and dispatches on message.arg1. Message types it
     * does not list are ignored.
     */
    public void handleMessageOnUi(Message message) {

        if (message != null) {
            switch (message.arg1) {
                case Constants.HANDLER_MSG_TYPE_END: {
                    CA_button_create.setEnabled(true);
                    ViewUtils.activeProgressBar(CA_progressbar, false);
                }
                break;
                case Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED:
                    ViewUtils.activeProgressBar(CA_progressbar, false);
                    // obj holds the success text chosen in createAccount.
                    ViewUtils.showPositiveToast(this, (String) message.obj);
                    break;
                case Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION:
                    // Localization is done, so the country load starts now. This is what orders
                    // localization before countries.
                    loadCountries();
                    break;
                case Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS:
                    loadSpinnerDepartment();
                    ViewUtils.activeProgressBar(CA_progressbar, false);
                    break;
                case Constants.HANDLER_MSG_TYPE_ERR:
                    // The server or network error text is stored first, then shown by
                    // updateDisplayError.
                    errorCreateAccountDescription = (String) message.obj;
                    updateDisplayError();
                    break;
            }
        }

    }

    /**
     * Bound to the main looper, so messages sent from worker threads are handled on the UI thread.
     * The weak reference lets queued messages outlive the activity without keeping it in memory.
     * Messages arriving for a finishing or destroyed activity are dropped.
     */
    public static final class SafeHandler extends Handler {

        private final WeakReference<CreateAccountActivity> weakRef;

        private SafeHandler(CreateAccountActivity activity) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            if (message != null) {
                CreateAccountActivity activity = weakRef.get();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.handleMessageOnUi(message);
                }
            }

        }
    }

    /**
     * Immutable holder for the validated form data, passed from validateUserData to createAccount.
     * gender is 0 or 1, searchGender 1 to 3, searchService 1 to 3 and searchType 0 to 3, as set
     * during validation.
     */
    public static class Account {
        private final int gender;
        private final Date birthDate;
        private final String country;
        private final String department;
        private final String pseudo;
        private final String password;
        private final String mail;
        private final boolean optin;
        private final int searchGender;
        private final int searchService;
        private final int searchType;

        public Account(int gender, Date birthDate, String country, String department, String pseudo, String password, String mail, boolean optin, int searchGender, int searchService, int searchType) {
            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.pseudo = pseudo;
            this.password = password;
            this.mail = mail;
            this.optin = optin;
            this.searchGender = searchGender;
            this.searchService = searchService;
            this.searchType = searchType;
        }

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

        public String getMail() {
            return mail;
        }

        public String getPassword() {
            return password;
        }

        public String getPseudo() {
            return pseudo;
        }

        public int getSearchGender() {
            return searchGender;
        }

        public int getSearchService() {
            return searchService;
        }

        public int getSearchType() {
            return searchType;
        }

        public boolean isOptin() {
            return optin;
        }

    }

}
