/*
 * Runs the account-creation form shown after social sign-in: it prefills fields from the launching
 * intent's bundle, fills the country and department spinners through a chain of background loads,
 * validates the form, then creates the profile, logs in and connects on a worker thread.
 * Background threads do not touch views directly; they post Message objects through sendMessage to
 * SafeHandler, which calls handleMessageOnUi on the main thread only while the activity is alive.
 * The load chain runs localization, then countries, then departments, each step started by the
 * previous step's message or callback. The handler must exist before preloadForm starts that
 * chain, because sendMessage drops messages while it is null.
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
import com.m123.chat.android.library.http.profile.CreateProfile;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class CreateSocialAccountActivity extends Activity  {

    /**
     * Immutable snapshot of the validated form, built only by validateUserData and read by
     * createAccount on a worker thread, so the background call reads no views. Gender is 0 when
     * the man box is checked and 1 for the woman box; searchGender, searchService and searchType
     * hold the 1-to-3 codes chosen in validateUserData, with searchType left at 0 when no dating
     * type applies.
     */
    public static class Account {
        /**
         * Code returned by getIsoApha3Code for the selected country.
         */
        private final String country;
        /**
         * Identifier of the chosen department, or null when the department spinner had no items.
         */
        private final String department;
        private final String pseudo;
        private final String mail;
        /**
         * Built by DateUtils.convertDate from the picked day, month and year; non-null whenever an
         * Account exists, since validateUserData stops on a null date.
         */
        private final Date birthDate;
        private final int gender;
        private final boolean optin;
        private final int searchGender;
        private final int searchService;
        private final int searchType;

        public Account(int gender, Date birthDate, String country, String department, String pseudo, String mail, boolean optin, int searchGender, int searchService, int searchType) {
            this.gender = gender;
            this.birthDate = birthDate;
            this.country = country;
            this.department = department;
            this.pseudo = pseudo;
            this.mail= mail;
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

        public String getPseudo() {
            return pseudo;
        }

        public boolean isOptin() {
            return optin;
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
    }


    /**
     * Per-field watcher: the id of the wrapped view picks which validator runs after each edit, so
     * the email and pseudo fields show inline errors while typing, and any text change hides the
     * general error line.
     */
    public class MyTextWatcher implements TextWatcher {
        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        /**
         * Runs the full validator on every edit; a failing value sets the TextInputLayout error
         * and requests focus, which also sets the window to keep the soft keyboard visible.
         */
        public void afterTextChanged(Editable editable) {
            if (view.getId() == R.id.emailCreateAccountEditText) {
                validateEmail();
            } else if (view.getId() == R.id.pseudoCreateAccountEditText) {
                validatePseudo();
            }
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        /**
         * Clears the general error message as soon as the user edits, before the field validator
         * runs in afterTextChanged.
         */
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            resetDisplayError();
        }
    }

    /**
     * Main-looper handler that holds the activity only through a weak reference, so a queued
     * message neither keeps a closed activity in memory nor reaches its views once it is closing.
     */
    public static final class SafeHandler extends Handler {
        private final WeakReference<CreateSocialAccountActivity> weakRef;

        private SafeHandler(CreateSocialAccountActivity activity) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                CreateSocialAccountActivity activity = weakRef.get();
                // Messages arriving after finish or destroy are dropped; so after a successful
                // signup, where finish runs before the END message is posted, that message is
                // ignored.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.handleMessageOnUi(msg);
                }
            }
        }
    }

    /**
     * Single worker used only by loadCountries; onDestroy calls shutdownNow on it, which
     * interrupts a load still running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate before preloadForm; sendMessage silently drops messages while it is
     * null.
     */
    private SafeHandler handler;

    private Manager manager;
    private AppPreferences appPreferences;
    /**
     * Filled on the executor thread by loadCountries and read on the UI thread by the spinner code
     * and validateUserData; stays null if the country lookup throws.
     */
    private List<Country> countries;
    /**
     * Last country whose label matched the spinner selection; loadDepartments reads its code, and
     * it keeps its old value when no label matches.
     */
    private Country selectedCountry;

    /**
     * Country code and subdivision id from manager.getCountryAndSubdivision, set by
     * loadUserLocalization; both remain null when the lookup throws or returns fewer than two
     * entries.
     */
    private String countryCodeLocalization;
    private String subdivisionIdLocalization;

    private FirebaseAnalytics firebaseAnalytics;

    private TextView optinCreateAccountTextView;
    private TextView privacyPolicyCreateAccountTextView;
    private TextView cguCreateAccountTextView;
    private TextView errorCreateAccountTextView;

    private EditText emailCreateAccountEditText;
    private EditText pseudoCreateAccountEditText;
    private EditText birthDateCreateAccountEditText;

    private CheckBox genderManCreateAccountCheckBox;
    private CheckBox genderWomanCreateAccountCheckBox;
    private CheckBox genderManSearchCreateSocialAccountCheckBox;
    private CheckBox genderWomanSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeChatSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeSeriousSearchCreateSocialAccountCheckBox;
    private CheckBox datingTypeFunSearchCreateSocialAccountCheckBox;
    private CheckBox optinCreateAccountCheckBox;
    private CheckBox cguCreateAccountCheckBox;
    private CheckBox privacyPolicyCreateAccountCheckBox;

    private Spinner countryCreateAccountSpinner;
    private Spinner departmentCreateAccountSpinner;

    private TextInputLayout emailCreateAccountTextInputLayout;
    private TextInputLayout pseudoCreateAccountTextInputLayout;

    private LinearLayout departmentCreateAccountLinearLayout;

    private TextView createAccountButton;

    /**
     * Kept so onDestroy can dismiss a picker that is still showing.
     */
    private DatePickerDialog dpd;

    /**
     * Shared by the country, department and signup steps; each step turns it off when its result
     * arrives.
     */
    private ProgressBar connectProgressBar;

    /**
     * Launch data read by getBundleExtras; isFromFacebook picks the analytics labels and the
     * provider word in the header text, and email, firstName and gender prefill the form in
     * preloadForm.
     */
    private boolean isFromFacebook = false;
    private String firstName = null;
    private String gender = null;
    private String email = null;

    /**
     * Pseudo must be 3 to 15 ASCII letters or digits and nothing else: "abc123" passes, "ab" is
     * too short and "ab_c" fails on the underscore.
     */
    private static final String REGEX_PSEUDO = "^([a-zA-Z0-9]){3,15}$";
    private static final String REGEX_EMAIL = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";
    /**
     * Picked birth date with a 1-based month; a 0 in any part means no date, which
     * validateUserData reports as birthdateEmpty.
     */
    private int birthDateDay;
    private int birthDateMonth;
    private int birthDateYear;
    /**
     * Message for the first failing check in validateUserData or an error posted by createAccount;
     * updateDisplayError shows it only when non-empty, and resetDisplayError clears it.
     */
    private String errorCreateAccountDescription;
    /**
     * Coordinates from the launch bundle, passed unchanged to manager.connectToLive after login.
     */
    private String latitude;
    private String longitude;

    /**
     * Writes the stored date into the field with zero-padded day and month, month first when
     * MobileUtils.getLanguage equals the language of Locale.US. For the 5th of March of year 2000
     * that gives "03 05 2000" in that case and "05 03 2000" otherwise.
     */
    private void changeBirthDate() {
        try {
            final String day = (birthDateDay < 10 ? "0" : "") + birthDateDay;
            final String month = (birthDateMonth < 10 ? "0" : "") + birthDateMonth;
            final String year = Integer.toString(birthDateYear);
            if (MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage())) {
                //mm dd yyyy
                final String date = month + " " + day + " " + year;
                birthDateCreateAccountEditText.setText(date);
            } else {
                //dd mm yyyy
                final String date = day + " " + month + " " + year;
                birthDateCreateAccountEditText.setText(date);
            }
        } catch (Exception e) {
            // error on init
        }
    }

    /**
     * True only when connectToLive returns 0; createAccount calls it only after a successful
     * login.
     */
    private Boolean connectUser() {
        final int result = manager.connectToLive(latitude, longitude);
        return result == 0;
    }

    /**
     * Runs on the signup worker thread: checks the email domain, creates the profile, maps the
     * server error code to a message, and on code 0 logs in and connects. It returns true only
     * when creation, login and connection all succeed; the outcome the user sees reaches the UI
     * through a posted message.
     */
    private Boolean createAccount(Account account) {
        String textError = null;
        int errorCode = -1;
        CreateProfile result = null;

        // check email domain
        if (!manager.checkDnsAndDomainEmailValid(account.getMail())) {
            textError = getString(R.string.emailInvalid);
        } else {
            result = manager.createProfile(account.getPseudo(), null, account.getMail(), account.getGender(),
                    account.getBirthDate(), account.getCountry(), account.getDepartment(), account.isOptin(), account.getSearchGender(), account.getSearchService(), account.getSearchType(),
                    true);

            // A null result maps to httpFailure, the same text as any unknown error code.
            if (result == null) {
                textError = getString(R.string.httpFailure);
            } else {
                errorCode = result.getErrorCode();
                // Each known code gets its own message; two pairs of codes share the minors and
                // birth date messages, and code 0 carries the success text, which later decides
                // the message type.
                switch (errorCode) {
                    case 0:
                        textError = getString(R.string.createProfile);
                        // Free-access preferences are cleared as soon as the server reports
                        // success, before login is attempted.
                        appPreferences.clearFreeAccessPrefs();
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST:
                        textError = getString(R.string.loginAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST:
                        textError = getString(R.string.emailAlreadyUsed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID:
                        textError = getString(R.string.emailInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_SEX_INVALID:
                        textError = getString(R.string.sexInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2:
                        textError = getString(R.string.minorsNotAllowed);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID:
                    case Constants.HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2:
                        textError = getString(R.string.birthdateInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID:
                        textError = getString(R.string.loginInvalid);
                        break;
                    case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                        textError = getString(R.string.createAccountProfileSuspendedError);
                        break;
                    default:
                        textError = getString(R.string.httpFailure);
                        break;
                }
            }
        }

        // Login and connect run only after creation returned code 0; if either fails, textError is
        // replaced by httpFailure, so the success toast is not shown even though creation reported
        // code 0.
        boolean readyToLogin = false;
        if (errorCode == 0) {
            // result is non-null here, since errorCode becomes 0 only from a returned result.
            readyToLogin = loginUser(result.getPseudo(), result.getPassword());
            if (readyToLogin) {
                readyToLogin = connectUser();
                if (!readyToLogin) {
                    textError = getString(R.string.httpFailure);
                }
            } else {
                textError = getString(R.string.httpFailure);
            }
        }

        if (!TextUtils.isEmpty(textError)) {
            Message msg = new Message();

            // The message type is chosen by comparing text: only the createProfile string, which
            // survives only when creation, login and connection all succeeded, becomes
            // DONE_ACCOUNT_CREATED; any other text is posted as an error.
            if (textError.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.createProfile))) {
                msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED;
            } else {
                msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR;
            }
            msg.obj = textError;
            sendMessage(msg);
        }

        return readyToLogin;
    }

    /**
     * Opens a picker seeded with the stored date; the picker uses 0-based months, hence the -1
     * when seeding and the +1 in the callback. Selectable dates run from 99 years to 18 years
     * before the current moment.
     */
    private void displayDatePickerDialog() {
        dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthDateDay = dayOfMonth;
                birthDateMonth = monthOfYear + 1;
                birthDateYear = year;

                changeBirthDate();
            }
        }, birthDateYear, birthDateMonth - 1, birthDateDay);

        final DatePicker datePicker = dpd.getDatePicker();

        final Calendar minyear = Calendar.getInstance();
        minyear.add(Calendar.YEAR, -99);
        datePicker.setMinDate(minyear.getTimeInMillis());

        final Calendar maxyear = Calendar.getInstance();
        maxyear.add(Calendar.YEAR, -18);
        dpd.getDatePicker().setMaxDate(maxyear.getTimeInMillis());

        dpd.show();
    }

    /**
     * Reads launch data from the "BUNDLE_DATA" bundle; without it every field keeps its default.
     * FACEBOOK_INFOS is read as a string, so only a case-insensitive "true" sets isFromFacebook,
     * and a missing value gives false.
     */
    private void getBundleExtras() {
        final Bundle bundle = getIntent().getBundleExtra("BUNDLE_DATA");
        if (bundle != null) {
            isFromFacebook = Boolean.parseBoolean(bundle.getString("FACEBOOK_INFOS"));
            email = bundle.getString("FACEBOOK_INFOS_EMAIL");
            firstName = bundle.getString("FACEBOOK_INFOS_FIRSTNAME");
            gender = bundle.getString("FACEBOOK_INFOS_GENDER");
            latitude = bundle.getString("FACEBOOK_INFOS_LATITUDE");
            longitude = bundle.getString("FACEBOOK_INFOS_LONGITUDE");
        }
    }

    /**
     * Binds views, fills templated texts and hides rows that do not apply; it reads
     * isFromFacebook, so getBundleExtras must run first, and manager, which onCreate sets
     * beforehand.
     */
    private void initComponents() {
        final TextView titleTextView = findViewById(R.id.titleTextView);
        final TextView genderCreateAccountTextView = findViewById(R.id.genderCreateAccountTextView);
        final TextView birthDateCreateAccountTextView = findViewById(R.id.birthDateCreateAccountTextView);
        final TextView countryCreateAccountTextView = findViewById(R.id.countryCreateAccountTextView);
        final TextView departmentCreateAccountTextView = findViewById(R.id.departmentCreateAccountTextView);
        optinCreateAccountTextView = findViewById(R.id.optinCreateAccountTextView);
        cguCreateAccountTextView = findViewById(R.id.cguCreateAccountTextView);
        privacyPolicyCreateAccountTextView = findViewById(R.id.privacyPolicyCreateAccountTextView);
        final TextView createAccountTermsTextView = findViewById(R.id.createAccountTermsTextView);
        errorCreateAccountTextView = findViewById(R.id.errorCreateAccountTextView);
        final TextView textViewFacebook = findViewById(R.id.textViewCreateAccountFacebook);

        emailCreateAccountEditText = findViewById(R.id.emailCreateAccountEditText);
        pseudoCreateAccountEditText = findViewById(R.id.pseudoCreateAccountEditText);
        birthDateCreateAccountEditText = findViewById(R.id.birthDateCreateAccountEditText);

        emailCreateAccountTextInputLayout = findViewById(R.id.emailCreateAccountTextInputLayout);
        pseudoCreateAccountTextInputLayout = findViewById(R.id.pseudoCreateAccountTextInputLayout);

        genderManCreateAccountCheckBox = findViewById(R.id.genderManCreateAccountCheckBox);
        genderWomanCreateAccountCheckBox = findViewById(R.id.genderWomanCreateAccountCheckBox);

        optinCreateAccountCheckBox = findViewById(R.id.optinCreateAccountCheckBox);
        cguCreateAccountCheckBox = findViewById(R.id.cguCreateAccountCheckBox);
        privacyPolicyCreateAccountCheckBox = findViewById(R.id.privacyPolicyCreateAccountCheckBox);

        countryCreateAccountSpinner = findViewById(R.id.countryCreateAccountSpinner);
        departmentCreateAccountSpinner = findViewById(R.id.departmentCreateAccountSpinner);

        createAccountButton = findViewById(R.id.createAccountButton);
        connectProgressBar = findViewById(R.id.connectProgressBar);

        final LinearLayout genderLayout = findViewById(R.id.genderCreateAccountLinearLayout);
        departmentCreateAccountLinearLayout = findViewById(R.id.departmentCreateAccountLinearLayout);
        final LinearLayout optinCreateAccountLinearLayout = findViewById(R.id.optinCreateAccountLinearLayout);

        final TextView searchGenderTextView = findViewById(R.id.genderSearchCreateSocialAccountTextView);
        final LinearLayout searchGenderLayout = findViewById(R.id.genderSearchCreateSocialAccountLinearLayout);
        genderWomanSearchCreateSocialAccountCheckBox = findViewById(R.id.genderWomanSearchCreateSocialAccountCheckBox);
        genderManSearchCreateSocialAccountCheckBox = findViewById(R.id.genderManSearchCreateSocialAccountCheckBox);

        final TextView searchDatingTypeTextView = findViewById(R.id.datingSearchCreateSocialAccountTextView);
        datingTypeChatSearchCreateSocialAccountCheckBox = findViewById(R.id.datingTypeChatSearchCreateSocialAccountCheckBox);
        datingTypeSeriousSearchCreateSocialAccountCheckBox = findViewById(R.id.datingTypeSeriousSearchCreateSocialAccountCheckBox);
        datingTypeFunSearchCreateSocialAccountCheckBox = findViewById(R.id.datingTypeFunSearchCreateSocialAccountCheckBox);

        // The button label is an HTML string rendered in legacy mode.
        createAccountButton.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.buttonCreateAccount), HtmlCompat.FROM_HTML_MODE_LEGACY));

        final String appName = getString(R.string.app_name);
        // An empty opt-in string hides the whole opt-in row; otherwise {app_name} in it is
        // replaced with the app name.
        if (TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.createAccountOptin))) {
            optinCreateAccountLinearLayout.setVisibility(View.GONE);
        } else {
            final String optinCreateAccount = ChatApplication.getInstance().getString(R.string.createAccountOptin).replace("{app_name}", appName);
            optinCreateAccountTextView.setText(optinCreateAccount);
        }

        final String title = ChatApplication.getInstance().getString(R.string.vipEntranceTitle).replace("{app_name}", getString(R.string.app_name));
        titleTextView.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));

        cguCreateAccountTextView.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        privacyPolicyCreateAccountTextView.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.createAccountPrivacyPolicy), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The terms text is set only when both the hotline mail and the filled-in terms string are
        // non-empty; otherwise the layout's own text stays.
        final String hotlineMail = getString(R.string.hotlineMail);
        if (!TextUtils.isEmpty(hotlineMail)) {
            final String createAccountTerms = ChatApplication.getInstance().getString(R.string.createAccountTerms).replace("{hotline_mail}", hotlineMail);
            if (!TextUtils.isEmpty(createAccountTerms)) {
                createAccountTermsTextView.setText(HtmlCompat.fromHtml(createAccountTerms, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        // When isFromFacebook is false, the provider word in the layout's header text is swapped
        // for the other provider's name.
        if (!isFromFacebook) {
            final String textFacebook = textViewFacebook.getText().toString();
            if (!TextUtils.isEmpty(textFacebook)) {
                textViewFacebook.setText(textFacebook.replace("Facebook", "Google"));
            }
        }

        // Every text-bearing view listed here gets the shared typeface through
        // ViewUtils.updateTypeFace.
        final ArrayList<TextView> views = new ArrayList<>();

        views.add(titleTextView);
        views.add(genderCreateAccountTextView);
        views.add(birthDateCreateAccountTextView);
        views.add(countryCreateAccountTextView);
        views.add(departmentCreateAccountTextView);
        views.add(optinCreateAccountTextView);
        views.add(cguCreateAccountTextView);
        views.add(privacyPolicyCreateAccountTextView);
        views.add(createAccountTermsTextView);
        views.add(textViewFacebook);
        views.add(emailCreateAccountEditText);
        views.add(pseudoCreateAccountEditText);
        views.add(birthDateCreateAccountEditText);
        views.add(createAccountButton);

        views.add(searchGenderTextView);
        views.add(searchDatingTypeTextView);

        ViewUtils.updateTypeFace(views);

        // Apps limited to men hide both gender pickers; validateUserData then fixes gender to 0
        // and searchGender to 1 without reading the boxes.
        if (manager.isAppOnlyForMan()) {
            // adapt UI
            genderLayout.setVisibility(View.GONE);
            searchGenderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the progress bar on, fetches countries on the executor, then fills the country spinner
     * on the UI thread. A failed fetch leaves countries as it was, and the spinner step does
     * nothing when the list is null or empty, but the progress bar is still turned off.
     */
    private void loadCountries() {
        runOnUiThread(() -> ViewUtils.activeProgressBar(connectProgressBar, true));
        executor.execute(() -> {
            try {
                countries = ChatApplication.getInstance().getCountryManager().getCountries();
            } catch (Exception e) {
                Log.w("ChatApplication.getInstance().getCountryManager().getCountries", "Error", e);
            }
            runOnUiThread(() -> {
                // The callback can run after the activity closes, so it returns before touching
                // views that onDestroy has set to null.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                loadSpinnerCountry();
                ViewUtils.activeProgressBar(connectProgressBar, false);
            });
        });
    }

    /**
     * Asks the manager to load departments for selectedCountry on a new thread and posts
     * DONE_LOAD_DEPARTMENTS after the call, also when it throws an exception, so the UI step reads
     * manager.getDepartments and hides the progress bar either way. It can run more than once:
     * from loadSpinnerCountry and from the spinner's selection callback.
     */
    private void loadDepartments() {
        ViewUtils.activeProgressBar(connectProgressBar, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.getDepartmentsByCountryCode(selectedCountry.getIsoApha3Code());
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }

                final Message msg = new Message();
                msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS;
                sendMessage(msg);
            }
        }).start();
    }

    /**
     * Adds only the labels of countries whose code equals countryCodeLocalization, so the spinner
     * offers the localized country; with a null code equalsIgnoreCase matches nothing and the
     * adapter gets an empty list.
     */
    private void loadSpinnerCountry() {
        if (countries != null && !countries.isEmpty()) {
            final ArrayList<String> countriesNames = new ArrayList<>();

            for (final Country country : countries) {
                if (country.getIsoApha3Code().equalsIgnoreCase(countryCodeLocalization)) {
                    countriesNames.add(country.getLabel());
                }
            }
            final ArrayAdapter<String> countriesSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, countriesNames);
            countryCreateAccountSpinner.setAdapter(countriesSpinnerArrayAdapter);

            // Departments are requested right after the adapter is set, using whatever
            // selectedCountry holds at that moment.
            loadDepartments();
        }
    }

    /**
     * Shows the department row with its adapter when the manager has departments, else hides the
     * row; validateUserData treats an empty spinner as no department.
     */
    private void loadSpinnerDepartment() {
        if (manager.getDepartments() != null && !manager.getDepartments().isEmpty()) {
            departmentCreateAccountLinearLayout.setVisibility(View.VISIBLE);
            final ArrayAdapter<Department> departmentsSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, manager.getDepartments());
            departmentCreateAccountSpinner.setAdapter(departmentsSpinnerArrayAdapter);

            // Selects the department whose identifier matches the localized subdivision; if
            // several match, the last one wins, and with no match the spinner stays on its first
            // item.
            for (int i = 0; i < manager.getDepartments().size(); i++) {
                final Department department = manager.getDepartments().get(i);
                if (department.getIdentifier().equalsIgnoreCase(subdivisionIdLocalization)) {
                    departmentCreateAccountSpinner.setSelection(i);
                }
            }
        } else {
            departmentCreateAccountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the load chain: a new thread reads the country and subdivision codes, then posts
     * DONE_LOAD_LOCALIZATION, which calls loadCountries on the UI thread. Codes are stored only
     * when at least two come back, index 0 as the country and index 1 as the subdivision.
     */
    private void loadUserLocalization() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String[] codes = manager.getCountryAndSubdivision();
                    if (codes != null && codes.length > 1) {
                        subdivisionIdLocalization = codes[1];
                        countryCodeLocalization = codes[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final Message msg = new Message();
                msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION;
                sendMessage(msg);
            }
        }).start();
    }

    /**
     * True only when manager.login returns 0; createAccount passes the pseudo and password from
     * the CreateProfile result.
     */
    private Boolean loginUser(String pseudo, String password) {
        final int result = manager.login(pseudo, password);
        return result == 0;
    }

    /**
     * Wires all listeners; most only clear the general error, since a changed input makes the last
     * message stale.
     */
    private void onClickListener() {
        // The two gender boxes act as a pair: checking one unchecks the other, and clicking the
        // checked box again clears it, leaving neither checked, which validateUserData reports as
        // sexEmpty.
        genderManCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderWomanCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }
        });

        genderWomanCreateAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderManCreateAccountCheckBox.setChecked(false);
                resetDisplayError();
            }
        });

        birthDateCreateAccountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDisplayError();
                displayDatePickerDialog();
            }
        });

        // Maps the selected label back to a Country by exact label match and reloads departments
        // once a country is known.
        countryCreateAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetDisplayError();
                final String countryLabel = (String) parent.getItemAtPosition(position);
                if (countries != null && !countries.isEmpty()) {
                    for (final Country country : countries) {
                        if (country.getLabel().equals(countryLabel)) {
                            selectedCountry = country;
                        }
                    }
                }
                if (selectedCountry != null) {
                    loadDepartments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        emailCreateAccountEditText.addTextChangedListener(new MyTextWatcher(emailCreateAccountEditText));
        pseudoCreateAccountEditText.addTextChangedListener(new MyTextWatcher(pseudoCreateAccountEditText));

        genderManSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDisplayError();
            }
        });

        genderWomanSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDisplayError();
            }
        });

        datingTypeChatSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDisplayError();
            }
        });

        datingTypeSeriousSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDisplayError();
            }
        });

        datingTypeFunSearchCreateSocialAccountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDisplayError();
            }
        });

        // Tapping the opt-in text toggles its checkbox as well.
        optinCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optinCreateAccountCheckBox.setChecked(!optinCreateAccountCheckBox.isChecked());
            }
        });

        // The link opens only when the configured URL is non-empty, with {app_name} filled in.
        cguCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String url = getString(R.string.cgu_link);
                if (!TextUtils.isEmpty(url)) {
                    ViewUtils.goToUrl(url.replace("{app_name}", getString(R.string.app_name)), CreateSocialAccountActivity.this);
                }
            }
        });

        privacyPolicyCreateAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String url = getString(R.string.privacyStatement_link);
                if (!TextUtils.isEmpty(url)) {
                    ViewUtils.goToUrl(url.replace("{app_name}", getString(R.string.app_name)), CreateSocialAccountActivity.this);
                }
            }
        });

        // Validates on the UI thread; on failure it shows errorCreateAccountDescription. When
        // valid and online, the button is disabled and the progress bar shown until the END
        // message arrives; with no connectivity nothing happens and the button stays enabled.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hide(getCurrentFocus());
                resetDisplayError();

                final Account account = validateUserData();
                if (account != null) {
                    if (ConnectivityUtils.isConnectedAndAvailable(CreateSocialAccountActivity.this)) {
                        createAccountButton.setEnabled(false);
                        ViewUtils.activeProgressBar(connectProgressBar, true);
                        // createAccount makes blocking network calls, so it and the follow-up
                        // steps run off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On full success, subscription flags are reset when
                                    // advantages are available, the signup is logged with the
                                    // provider label, and the menu opens while this screen
                                    // finishes.
                                    if (createAccount(account)) {
                                        if (manager.isAdvantageAvailableOnApp()) {
                                            updateUserSubscribePreferences();
                                        }
                                        AnalyticsUtils.trackSignupEvent(firebaseAnalytics, isFromFacebook ? "facebook" : "google");
                                        manager.setUserFromSns(true);
                                        final Intent i = new Intent(ChatApplication.getContext(), MenuActivity.class);
                                        startActivity(i);
                                        finish();
                                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // END is posted whether signup succeeded, failed or threw an
                                // exception, to re-enable the button and hide the progress bar.
                                final Message msg = new Message();
                                msg.arg1 = Constants.HANDLER_MSG_TYPE_END;
                                sendMessage(msg);
                            }
                        }).start();
                    }
                } else {
                    updateDisplayError();
                }
            }
        });

    }

    /**
     * Fills pseudo, email and gender from launch data, sets the default birth date and then starts
     * the localization load. Any non-empty gender other than "male" checks the woman box.
     */
    private void preloadForm() {
        pseudoCreateAccountEditText.setText(firstName);
        // The keyboard is closed only when a first name was prefilled.
        if (!TextUtils.isEmpty(firstName)) {
            KeyboardUtils.close(pseudoCreateAccountEditText);
        }

        emailCreateAccountEditText.setText(email);

        if (!TextUtils.isEmpty(gender)) {
            if (gender.equalsIgnoreCase("male")) {
                genderManCreateAccountCheckBox.setChecked(true);
                genderWomanCreateAccountCheckBox.setChecked(false);
            } else {
                genderManCreateAccountCheckBox.setChecked(false);
                genderWomanCreateAccountCheckBox.setChecked(true);
            }
        }

        // default birth date
        setDefaultBirthDate();

        loadUserLocalization();
    }

    /**
     * Focuses the view and, when focus is granted, sets the window to keep the soft keyboard
     * visible.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Clears the stored message and hides the error line; updateDisplayError shows nothing until
     * something sets the description again.
     */
    private void resetDisplayError() {
        errorCreateAccountDescription = null;
        errorCreateAccountTextView.setVisibility(View.GONE);
    }

    /**
     * Seeds the date from DateUtils.getTodayMinusEighteeYears, read as day, month and year at
     * indexes 0, 1 and 2; changeBirthDate and the picker code treat that month as 1-based.
     */
    private void setDefaultBirthDate() {
        final ArrayList<Integer> todayMinusEighteeYears = DateUtils.getTodayMinusEighteeYears();
        birthDateDay = todayMinusEighteeYears.get(0);
        birthDateMonth = todayMinusEighteeYears.get(1);
        birthDateYear = todayMinusEighteeYears.get(2);
        changeBirthDate();
    }

    /**
     * Shows the message only when non-empty; email and pseudo failures set inline field errors
     * instead, so after them the general line stays hidden.
     */
    private void updateDisplayError() {
        if (!TextUtils.isEmpty(errorCreateAccountDescription)) {
            errorCreateAccountTextView.setVisibility(View.VISIBLE);
            errorCreateAccountTextView.setText(errorCreateAccountDescription);
        }
    }

    /**
     * Resets four subscriber flags to false; called only after a successful signup when advantages
     * are available on the app.
     */
    private void updateUserSubscribePreferences() {
        // init subscriptions (default values)
        appPreferences.setBooleanPrefs("PREFERENCES_PP_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_VOICE_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_MSG_SUBSCRIBER", false);
        appPreferences.setBooleanPrefs("PREFERENCES_NOAD_SUBSCRIBER", false);
    }

    /**
     * Validates essential email data.
     *
     * @return boolean true if email is correct.
     */
    private boolean validateEmail() {
        // Reads through the layout's EditText; a missing EditText counts as empty text.
        String mailText = null;
        if (emailCreateAccountTextInputLayout.getEditText() != null) {
            mailText = emailCreateAccountTextInputLayout.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(mailText)) {
            emailCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(emailCreateAccountTextInputLayout.getEditText());
            return false;
        }
        // The pattern is compiled on each call, and the call runs on every keystroke through
        // MyTextWatcher as well as on submit.
        final Pattern emailPattern = Pattern.compile(REGEX_EMAIL, Pattern.CASE_INSENSITIVE);
        if (!emailPattern.matcher(mailText).matches()) {
            emailCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailInvalid));
            requestFocus(emailCreateAccountTextInputLayout.getEditText());
            return false;
        }

        // setErrorEnabled(false) removes the earlier error message and the space it took.
        emailCreateAccountTextInputLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Validates essential pseudo data.
     *
     * @return boolean true if pseudo is correct.
     */
    private boolean validatePseudo() {
        // Same flow as validateEmail: empty text gives loginEmpty, a regex mismatch gives
        // loginError, and each failure requests focus.
        String pseudoText = null;
        if (pseudoCreateAccountTextInputLayout.getEditText() != null) {
            pseudoText = pseudoCreateAccountTextInputLayout.getEditText().getText().toString();
        }

        if (TextUtils.isEmpty(pseudoText)) {
            pseudoCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(pseudoCreateAccountTextInputLayout.getEditText());
            return false;
        } else {
            final Pattern pseudoPattern = Pattern.compile(REGEX_PSEUDO, Pattern.CASE_INSENSITIVE);
            if (!pseudoPattern.matcher(pseudoText).matches()) {
                pseudoCreateAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginError));
                requestFocus(pseudoCreateAccountTextInputLayout.getEditText());
                return false;
            }
        }

        pseudoCreateAccountTextInputLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, since each step runs only
     * while errorFree is true; the failing step leaves its message in
     * errorCreateAccountDescription, except email and pseudo, which show inline errors. It returns
     * an Account only when every step passes, otherwise null.
     */
    private Account validateUserData() {
        Account account = null;
        boolean errorFree = true;
        int gender;
        Date birthDate = null;
        Country country = null;
        Department department = null;

        // Defaults: searchGender 2, and 0 for service and type; searchType stays 0 when only chat
        // is chosen.
        int searchGender = 2;
        int searchService = 0;
        int searchType = 0;

        // 1 - GENDER
        if (manager.isAppOnlyForMan() || genderManCreateAccountCheckBox.isChecked()) {
            // Man-only apps force gender 0 without reading the boxes.
            gender = 0;
        } else if (genderWomanCreateAccountCheckBox.isChecked()) {
            gender = 1;
        } else {
            gender = -1;
            errorFree = false;
            errorCreateAccountDescription = getString(R.string.sexEmpty);
        }

        // 2 - BIRTH DATE
        if (errorFree) {
            // A zero in any part means the date was never set; a non-null date from convertDate is
            // required to go on.
            if (birthDateDay > 0 && birthDateMonth > 0 && birthDateYear > 0) {
                birthDate = DateUtils.convertDate(birthDateDay, birthDateMonth, birthDateYear);
                if (birthDate == null) {
                    errorFree = false;
                    errorCreateAccountDescription = getString(R.string.birthdateInvalid);
                }
            } else {
                errorFree = false;
                errorCreateAccountDescription = getString(R.string.birthdateEmpty);
            }
        }

        // 3 - COUNTRY
        if (errorFree) {
            // The selected label is matched back to a Country by exact label; with no countries
            // loaded or no match, country stays null and the step fails.
            final String countryLabel = (String) countryCreateAccountSpinner.getSelectedItem();
            if (countries != null && !countries.isEmpty()) {
                for (final Country candidate : countries) {
                    if (candidate.getLabel().equals(countryLabel)) {
                        country = candidate;
                    }
                }
            }
            if (country == null) {
                errorFree = false;
                errorCreateAccountDescription = getString(R.string.countryInvalid);
            }
        }

        // 4 - DEPARTMENT
        if (errorFree) {
            // An empty department spinner is allowed and yields no department; a non-empty one
            // must have a selected item.
            if (departmentCreateAccountSpinner.getCount() > 0) {
                department = (Department) departmentCreateAccountSpinner.getSelectedItem();

                if (department == null) {
                    errorFree = false;
                    errorCreateAccountDescription = getString(R.string.departmentInvalid);
                }
            } else {
                department = null;
            }
        }

        // 5 - EMAIL VALIDATION
        if (errorFree) {
            errorFree = validateEmail();
        }

        // 6 - PSEUDO VALIDATION
        if (errorFree) {
            errorFree = validatePseudo();
        }

        // 7 - SEARCH GENDER (1 = men, 2 = women, 3 = both)
        if (errorFree) {
            if (!manager.isAppOnlyForMan()) {
                // Both boxes give 3, men only 1, women only 2, and neither is an error.
                if (genderManSearchCreateSocialAccountCheckBox.isChecked() && genderWomanSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGender = 3;
                } else if (genderManSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGender = 1;
                } else if (genderWomanSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchGender = 2;
                } else {
                    errorFree = false;
                    errorCreateAccountDescription = getString(R.string.searchGenderEmpty);
                }
            } else {
                searchGender = 1;
            }
        }

        // 8 - DATING SEARCH TYPE (service: 1 = chat, 2 = dating, 3 = all; type: 1 = fun, 2 = serious, 3 = both)
        if (errorFree) {
            // For example, chat and fun checked gives service 3 and type 1; fun and serious
            // without chat gives service 2 and type 3; chat alone gives service 1 and type 0.
            if (datingTypeChatSearchCreateSocialAccountCheckBox.isChecked() && (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked() || datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked())) {
                searchService = 3;
            } else if (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked() || datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked()) {
                searchService = 2;
            } else if (datingTypeChatSearchCreateSocialAccountCheckBox.isChecked()) {
                searchService = 1;
            } else {
                errorFree = false;
                errorCreateAccountDescription = getString(R.string.searchTypeEmpty);
            }

            if ((searchService == 3 || searchService == 2)
                    && (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked() || datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked())) {
                if (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked() && datingTypeSeriousSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchType = 3;
                } else if (datingTypeFunSearchCreateSocialAccountCheckBox.isChecked()) {
                    searchType = 1;
                } else {
                    searchType = 2;
                }
            }
        }

        // 9 - TERMS and PRIVACY and GTU
        if (errorFree && !(cguCreateAccountCheckBox.isChecked() && privacyPolicyCreateAccountCheckBox.isChecked())) {
            // Both the terms box and the privacy policy box must be checked; the opt-in box is
            // optional.
            errorFree = false;
            errorCreateAccountDescription = getString(R.string.createAccountAcceptTermsError);
        }

        if (errorFree) {
            // country is non-null here because the country step passed; department may be null.
            account = new Account(gender, birthDate, country.getIsoApha3Code(), department != null ? department.getIdentifier() : null, pseudoCreateAccountEditText.getText().toString(), emailCreateAccountEditText.getText().toString(), optinCreateAccountCheckBox.isChecked(),
                    searchGender, searchService, searchType);
        }

        return account;
    }

    /**
     * Dispatches on msg.arg1 on the main thread, reached through SafeHandler. ERR stores and shows
     * the text, DONE_ACCOUNT_CREATED shows a toast, END re-enables the button,
     * DONE_LOAD_LOCALIZATION starts the country load and DONE_LOAD_DEPARTMENTS fills the
     * department spinner.
     */
    public void handleMessageOnUi(Message msg) {
        if (msg != null) {
            if (msg.arg1 == Constants.HANDLER_MSG_TYPE_ERR) {
                errorCreateAccountDescription = (String) msg.obj;
                updateDisplayError();
            } else if (msg.arg1 == Constants.HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED) {
                ViewUtils.activeProgressBar(connectProgressBar, false);

                final String text = (String) msg.obj;
                ViewUtils.showPositiveToast(this, text);
            } else if (msg.arg1 == Constants.HANDLER_MSG_TYPE_END) {
                createAccountButton.setEnabled(true);
                ViewUtils.activeProgressBar(connectProgressBar, false);
            } else if (msg.arg1 == Constants.HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION) {
                loadCountries();
            } else if (msg.arg1 == Constants.HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS) {
                loadSpinnerDepartment();
                ViewUtils.activeProgressBar(connectProgressBar, false);
            }
        }
    }

    /**
     * Applies the reverse slide animation after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * Order matters: manager, preferences and analytics first, then the layout, bundle and views,
     * then the handler, and only then preloadForm, whose background load posts messages, followed
     * by the listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(ChatApplication.getContext());

        setContentView(R.layout.activity_create_social_account);

        getBundleExtras();
        initComponents();

        handler = new SafeHandler(this);

        preloadForm();
        onClickListener();
    }

    /**
     * Drops queued messages, dismisses an open date picker, detaches listeners and releases view
     * references, then stops the executor. Threads started with new Thread keep running; their
     * later messages are dropped by SafeHandler once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            // Passing null removes every pending message and callback of this handler.
            handler.removeCallbacksAndMessages(null);
        }

        if (dpd != null && dpd.isShowing()) {
            dpd.dismiss();
        }
        dpd = null;

        // Several listeners
        if (genderManCreateAccountCheckBox != null) {
            genderManCreateAccountCheckBox.setOnClickListener(null);
        }
        if (genderWomanCreateAccountCheckBox != null) {
            genderWomanCreateAccountCheckBox.setOnClickListener(null);
        }
        if (genderManSearchCreateSocialAccountCheckBox != null) {
            genderManSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (genderWomanSearchCreateSocialAccountCheckBox != null) {
            genderWomanSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }

        if (datingTypeChatSearchCreateSocialAccountCheckBox != null) {
            datingTypeChatSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (datingTypeSeriousSearchCreateSocialAccountCheckBox != null) {
            datingTypeSeriousSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }
        if (datingTypeFunSearchCreateSocialAccountCheckBox != null) {
            datingTypeFunSearchCreateSocialAccountCheckBox.setOnClickListener(null);
        }

        if (optinCreateAccountTextView != null) {
            optinCreateAccountTextView.setOnClickListener(null);
        }

        if (cguCreateAccountTextView != null) {
            cguCreateAccountTextView.setOnClickListener(null);
        }

        if (privacyPolicyCreateAccountTextView != null) {
            privacyPolicyCreateAccountTextView.setOnClickListener(null);
        }

        if (createAccountButton != null) {
            createAccountButton.setOnClickListener(null);
        }

        if (birthDateCreateAccountEditText != null) {
            birthDateCreateAccountEditText.setOnClickListener(null);
        }

        if (countryCreateAccountSpinner != null) {
            countryCreateAccountSpinner.setOnItemSelectedListener(null);
        }

        if (emailCreateAccountEditText != null) {
            emailCreateAccountEditText.addTextChangedListener(null);
        }
        if (pseudoCreateAccountEditText != null) {
            pseudoCreateAccountEditText.addTextChangedListener(null);
        }

        genderManCreateAccountCheckBox = null;
        genderWomanCreateAccountCheckBox = null;
        genderManSearchCreateSocialAccountCheckBox = null;
        genderWomanSearchCreateSocialAccountCheckBox = null;
        datingTypeChatSearchCreateSocialAccountCheckBox = null;
        datingTypeSeriousSearchCreateSocialAccountCheckBox = null;
        datingTypeFunSearchCreateSocialAccountCheckBox = null;
        optinCreateAccountTextView = null;
        cguCreateAccountTextView = null;
        privacyPolicyCreateAccountTextView = null;
        createAccountButton = null;
        birthDateCreateAccountEditText = null;
        emailCreateAccountEditText = null;
        pseudoCreateAccountEditText = null;
        countryCreateAccountSpinner = null;
        departmentCreateAccountSpinner = null;
        connectProgressBar = null;
        departmentCreateAccountLinearLayout = null;

        emailCreateAccountTextInputLayout = null;
        pseudoCreateAccountTextInputLayout = null;

        // stop background tasks
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a running country load; its UI callback checks isFinishing
            // and isDestroyed before touching views.
            executor.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Reports the pause to ChatApplication before the framework call; onResume reports the
        // resume after it.
        ChatApplication.activityPaused();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();

        // The screen name depends on the provider flag; the error line is hidden each time the
        // screen returns to the foreground.
        AnalyticsUtils.trackScreenView(firebaseAnalytics, isFromFacebook ? "Create Account (FB)" : "Create Account (G)", getClass().getSimpleName());
        errorCreateAccountTextView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Activity reporting is paired: start in onStart, stop in onStop before the framework
        // call.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Route for background threads to reach the UI; messages are silently dropped until onCreate
     * creates the handler.
     */
    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
}
