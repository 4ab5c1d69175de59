/*
 * Builds a dating search-criteria form, fills it from stored preferences, saves the edited
 * criteria back and then opens the users list. onCreate fetches the manager and preferences;
 * onCreateView finds the views, reads the GPS flag, starts the country load on a single worker
 * thread and wires the listeners. The country load ends on the UI thread in
 * updateCountriesSpinner, which then calls loadSearchForm; choosing a country triggers
 * loadDepartments, and the department dialog edits a selection of at most four. The worker writes
 * countries and departments while the UI thread reads them, and every method that touches views
 * needs initComponents to have run first.
 */
package com.m123.chat.android.library.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.PermissionUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Search fragment.
 */
public class SearchFragment extends Fragment {

    // Thread
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Chat manager
    private Manager manager;
    // App preferences
    private AppPreferences appPreferences;

    // Button
    private TextView buttonValidate;
    /**
     * Toggle buttons whose selected state is the criterion value; setupMaterialButtonsBehavior
     * flips it on click, loadSearchForm sets it from preferences and saveSearchForm reads it.
     */
    private MaterialButton buttonGenderWomen,
            buttonGenderMen,
            buttonDatingTypeFriendship,
            buttonDatingTypeSerious,
            buttonDatingTypeFun,
            buttonWithMediaPicture,
            buttonWithMediaAlbum;

    // Edit text
    private EditText editTextPseudo,
            editTextKeyword;

    // Layout
    private LinearLayout layoutOnlyOnline,
            layoutOnlyRegistered,
            layoutLocalizationByDistance,
            layoutLocalizationByCountry;

    // Switch compat
    private SwitchCompat switchOnlyOnline,
            switchOnlyRegistered;

    // Radio button
    private RadioButton radioByDistance,
            radioByCountry;

    // Range slider
    private RangeSlider rangeSliderAge,
            rangeSliderDistance;

    // Spinner
    private Spinner spinnerCountry;

    // Text view
    private TextView textDepartment,
            textAgeValue,
            textDistanceValue;

    // Progres bar
    private ProgressBar progressBar;

    // Data
    private List<Country> countries;
    /**
     * Departments of countrySelected, replaced by each loadDepartments run on the worker thread
     * and read on the UI thread.
     */
    private ArrayList<Department> departments;
    /**
     * Departments the user picked. The dialog keeps this to at most four, but a selection restored
     * by loadSearchForm is not capped. It is set to null in onDestroy.
     */
    private ArrayList<Department> departmentsSelected = new ArrayList<>();
    /**
     * Holds the country labels in the same order as countries. It stays null until
     * updateCountriesSpinner runs with a loaded list and an activity, and it is null again after
     * onDestroyView, so every use checks for null first.
     */
    private ArrayAdapter<String> countryAdapter;
    /**
     * Country used to load departments and written on save. loadSearchForm can build it from the
     * saved code and label even when no country list was loaded.
     */
    private Country countrySelected;

    // GPS activated
    private boolean gpsActivated = false;

    // Listener
    private RangeSlider.OnChangeListener ageChangeListener,
            distanceChangeListener;

    /**
     * Check permission.
     */
    private void checkPermission() {
        // Shows the distance section only when coarse-location permission is granted and GPS is
        // on. Otherwise it unchecks the distance radio, which makes its listener hide the section
        // again.
        if(getActivity() == null) {
            return;
        }

        // When permission is granted but GPS is off, the user is asked to turn GPS on and distance
        // stays unselected for now.
        if(PermissionUtils.isSelfPermissionGranted(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if(gpsActivated) {
                layoutLocalizationByDistance.setVisibility(View.VISIBLE);
                radioByDistance.setChecked(true);

                layoutLocalizationByCountry.setVisibility(View.GONE);
                radioByCountry.setChecked(false);
            } else {
                Dialogs.gpsActivationDialog(getActivity(), getString(R.string.gpsActivationRequiredTitle), getString(R.string.gpsActivationRequiredText));

                radioByDistance.setChecked(false);
                layoutLocalizationByDistance.setVisibility(View.GONE);
            }
        } else {
            // The radio is unchecked at once while the permission request runs.
            // updateViewAfterPermissionRequest can show the section again once permission is
            // granted.
            PermissionUtils.requestCoarseLocationPermission(getActivity(), 1, false, false, true);

            radioByDistance.setChecked(false);
            layoutLocalizationByDistance.setVisibility(View.GONE);
        }
    }

    /**
     * Alert dialog department.
     */
    private void departmentAlertDialog() {
        // Nothing happens until a non-empty department list is loaded and the fragment has an
        // activity.
        if(departments != null && !departments.isEmpty() && getActivity() != null) {
            // Manage department
            ArrayList<Department> departmentsList = new ArrayList<>(departments);
            // The dialog indexes a private copy, so a later loadDepartments that replaces the
            // field cannot shift the item positions under the open dialog.
            final List<Department> departments = departmentsList;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogPrimary);
            builder.setTitle(getString(R.string.searchNbMaxDepartments));

            int count = departmentsList.size();
            String[] departmentInfo = new String[count];
            boolean[] checkedItems = new boolean[count];

            for(int i = 0; i < count; i++) {
                Department department = departmentsList.get(i);

                departmentInfo[i] = department.toString();
                // Preselection relies on Department equality between the loaded items and the
                // saved ones.
                if(!departmentsSelected.isEmpty()) {
                    checkedItems[i] = departmentsSelected.contains(department);
                }
            }
            // Toggles change a working copy; the selection is replaced only when OK is pressed.
            final ArrayList<Department> pendingSelection = new ArrayList<>(departmentsSelected);
            // Positions outside the copy are ignored. Every toggle changes only pendingSelection.
            builder.setMultiChoiceItems(departmentInfo, checkedItems, (dialog, which, isChecked) -> {
                if(which >= 0 && which < departments.size()) {
                    Department currentDepartment = departments.get(which);

                    if(isChecked) {
                        // Cap of four. With four pending, checking a fifth row shows a toast and
                        // unchecks that row again, so the list never shows more than the pending
                        // set.
                        if(pendingSelection.size() < 4) {
                            if(!pendingSelection.contains(currentDepartment)) {
                                pendingSelection.add(currentDepartment);
                            }
                        } else if(getActivity() != null) {
                            // Limit reached
                            ViewUtils.showNegativeToast(getActivity(), getString(R.string.searchNbLimitCountries));
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        }
                    } else {
                        // Unchecking removes the department. If the department is not in the
                        // pending copy, nothing changes.
                        pendingSelection.remove(currentDepartment);
                    }
                }
            });
            // OK replaces the live selection with the pending copy. An empty result restores the
            // placeholder text.
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                departmentsSelected.clear();
                departmentsSelected.addAll(pendingSelection);
                if(departmentsSelected.isEmpty()) {
                    resetDepartmentText();
                } else {
                    // Check limit
                    if(departmentsSelected.size() > 4) {
                        // A restored selection can start above four. For example, six saved
                        // entries are cut to the first four by dropping from the end.
                        while(departmentsSelected.size() > 4) {
                            departmentsSelected.remove(departmentsSelected.size() - 1);
                        }
                    }

                    List<String> departmentName = new ArrayList<>();
                    for(Department department : departmentsSelected) {
                        departmentName.add(department.getLabel());
                    }

                    // Labels are shown joined by comma and space, for example "A, B" for two
                    // departments.
                    updateDepartmentText(TextUtils.join(", ", departmentName));
                }
            });
            // Cancel closes the dialog and discards pendingSelection, so departmentsSelected keeps
            // its previous content.
            builder.setNegativeButton(getString(R.string.cancel), null);

            builder.create().show();
        }
    }

    /**
     * Get country by label.
     *
     * @param countryLabel Country label.
     * @return Country.
     */
    private Country getCountryByCountryLabel(String countryLabel) {
        // Matches the label ignoring case and returns the first hit. It returns null when the list
        // is not loaded, the label is empty, or no country matches.
        if(countries != null && countryLabel != null && !countryLabel.isEmpty()) {
            return countries.stream()
                    .filter(country -> country.getLabel() != null && country.getLabel().equalsIgnoreCase(countryLabel))
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    /**
     * Init components.
     *
     * @param view View.
     */
    private void initComponents(ViewGroup view) {
        // Needed to resolve the thumb colors at the end of the method.
        Context context = view.getContext();

        // Horizontal layout
        // - Gender
        LinearLayout linearLayoutGenderButtons = view.findViewById(R.id.S_linear_gender_buttons);
        View viewGender = view.findViewById(R.id.S_view_gender);
        TextView textViewGender = view.findViewById(R.id.S_text_gender);
        buttonGenderWomen = view.findViewById(R.id.S_button_gender_women);
        buttonGenderMen = view.findViewById(R.id.S_button_gender_men);
        // - Age
        TextView textViewAge = view.findViewById(R.id.S_text_age);
        textAgeValue = view.findViewById(R.id.S_text_age_value);
        rangeSliderAge = view.findViewById(R.id.S_rangeslider_age);
        // - Dating type
        TextView textViewDatingType = view.findViewById(R.id.S_text_datingtype);
        buttonDatingTypeFriendship = view.findViewById(R.id.S_button_datingtype_friendship);
        buttonDatingTypeSerious = view.findViewById(R.id.S_button_datingtype_serious);
        buttonDatingTypeFun = view.findViewById(R.id.S_button_datingtype_fun);
        // - With media
        TextView textViewWithMedia = view.findViewById(R.id.S_text_with_media);
        buttonWithMediaPicture = view.findViewById(R.id.S_button_with_media_picture);
        buttonWithMediaAlbum = view.findViewById(R.id.S_button_with_media_album);

        // Other related layout
        // - Only online and registered
        layoutOnlyOnline = view.findViewById(R.id.S_layout_only_online);
        layoutOnlyRegistered = view.findViewById(R.id.S_layout_only_registered);
        // - Only online and registered
        TextView textViewOnlyOnline = view.findViewById(R.id.S_text_only_online);
        TextView textViewOnlyRegistered = view.findViewById(R.id.S_text_only_registered);
        // - Switch compat
        switchOnlyOnline = view.findViewById(R.id.S_switch_only_online);
        switchOnlyRegistered = view.findViewById(R.id.S_switch_only_registered);
        // - Localisation
        TextView textViewLocalisation = view.findViewById(R.id.S_text_localization);
        radioByDistance = view.findViewById(R.id.S_radio_by_distance);
        radioByCountry = view.findViewById(R.id.S_radio_by_country);
        layoutLocalizationByDistance = view.findViewById(R.id.S_layout_localization_by_distance);
        rangeSliderDistance = view.findViewById(R.id.S_rangeslider_distance);
        textDistanceValue = view.findViewById(R.id.S_text_distance_value);
        layoutLocalizationByCountry = view.findViewById(R.id.S_layout_localization_by_country);
        spinnerCountry = view.findViewById(R.id.S_spinner_country);
        textDepartment = view.findViewById(R.id.S_text_department);

        // Progres bar
        progressBar = view.findViewById(R.id.S_progressBar);

        // Advanced search
        TextView textViewAdvanceSearch = view.findViewById(R.id.S_text_avanced_search);
        // - Layout edit text
        editTextPseudo = view.findViewById(R.id.S_edit_pseudo);
        editTextKeyword = view.findViewById(R.id.S_edit_keyword);

        // Validate button
        buttonValidate = view.findViewById(R.id.S_button_validate);

        // The progress bar starts hidden. loadCountries shows it while work runs.
        ViewUtils.activeProgressBar(progressBar, false);

        // Set text
        buttonValidate.setText(HtmlCompat.fromHtml(getString(R.string.searchOk), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Manage type face
        ViewUtils.updateTypeFace(Arrays.asList(
                textViewGender,
                buttonGenderWomen,
                buttonGenderMen,
                textViewAge,
                textAgeValue,
                textViewDatingType,
                buttonDatingTypeFriendship,
                buttonDatingTypeSerious,
                buttonDatingTypeFun,
                textViewWithMedia,
                buttonWithMediaPicture,
                buttonWithMediaAlbum,
                switchOnlyOnline,
                switchOnlyRegistered,
                textViewOnlyOnline,
                textViewOnlyRegistered,
                textViewLocalisation,
                radioByDistance,
                radioByCountry,
                textDistanceValue,
                textDepartment,
                editTextPseudo,
                editTextKeyword,
                buttonValidate,
                textViewAdvanceSearch
        ));

        // Hide gender choice for a men-only app
        if(manager.isAppOnlyForMan()) {
            // In a men-only app the gender row and its view are hidden. saveSearchForm then writes
            // 0 without reading the buttons.
            linearLayoutGenderButtons.setVisibility(View.GONE);
            viewGender.setVisibility(View.GONE);
        }

        // Manage display
        layoutOnlyOnline.setVisibility(manager.getConfiguration() != null && manager.getConfiguration().isOfflineAllowed() ? View.VISIBLE : View.GONE);

        // Free access
        boolean freeAccess = false;
        // Only a resource value equal to "true", ignoring case, enables the registered-only
        // option. Any failure reading it keeps the option hidden.
        try {
            freeAccess = "true".equalsIgnoreCase(getString(R.string.freeAccessAllowed));
        } catch(Exception exception) {
            // Nothing to do
        }

        layoutOnlyRegistered.setVisibility(freeAccess ? View.VISIBLE : View.GONE);

        // Material button
        List<MaterialButton> materialButtons = Arrays.asList(
                buttonGenderWomen, buttonGenderMen,
                buttonDatingTypeFriendship, buttonDatingTypeSerious, buttonDatingTypeFun,
                buttonWithMediaPicture, buttonWithMediaAlbum
        );

        // Each toggle button flips its own selected state on click.
        setupMaterialButtonsBehavior(materialButtons);

        // Seekbar
        rangeSliderAge.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_primary_text)));
        // Both slider thumbs use the primary text color.
        rangeSliderDistance.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_primary_text)));
    }

    /**
     * Init menu option.
     */
    private void initMenuOption() {
        // Passes the reset-form item id with true to the host's manageMenu. Nothing happens
        // outside a MenuActivity.
        if(getActivity() instanceof MenuActivity) {
            ((MenuActivity) getActivity()).manageMenu(R.id.menu_reset_form, true);
        }
    }

    /**
     * Load countries.
     */
    private void loadCountries() {
        // Without an activity no load starts, and countries keeps its current value.
        if(getActivity() == null) {
            return;
        }

        // Validate stays disabled until the worker posts back, so the form cannot be saved while
        // countries are still loading.
        getActivity().runOnUiThread(() -> {
            ViewUtils.activeProgressBar(progressBar, true);
            buttonValidate.setEnabled(false);
        });

        // The single-thread executor runs country and department loads one at a time in submit
        // order.
        executor.execute(() -> {
            try {
                // If the fetch throws, countries keeps its previous value, possibly null.
                // updateCountriesSpinner then fills the form without an adapter.
                countries = ChatApplication.getInstance().getCountryManager().getCountries();
            } catch(Exception exception) {
                Log.w("ChatApplication.getInstance().getCountryManager().getCountries", "Error", exception);
            }

            Activity activity = getActivity();
            if(activity != null && isAdded()) {
                activity.runOnUiThread(() -> {
                    // Checked again inside the posted block because the fragment can detach
                    // between posting and running.
                    if(!isAdded()) {
                        return;
                    }

                    buttonValidate.setEnabled(true);
                    ViewUtils.activeProgressBar(progressBar, false);

                    // Builds the adapter and then calls loadSearchForm, so the saved country can
                    // be positioned in the spinner.
                    updateCountriesSpinner();
                });
            }
        });
    }

    /**
     * Load departments.
     */
    private void loadDepartments() {
        // Same UI-thread and worker pattern as loadCountries, so the worker's fetch runs behind
        // any country load already queued.
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            ViewUtils.activeProgressBar(progressBar, true);
            buttonValidate.setEnabled(false);
        });

        executor.execute(() -> {
            try {
                // With no country selected, the fetch is skipped and departments keeps its last
                // value.
                if(countrySelected != null) {
                    manager.getDepartmentsByCountryCode(countrySelected.getIsoApha3Code());
                    // The manager call is made first and its list is then read with
                    // getDepartments, so the two calls must stay in this order.
                    departments = manager.getDepartments();
                }
            } catch(Exception exception) {
                Log.w("manager.getDepartments", "Error", exception);
            }

            Activity activity = getActivity();
            if(activity != null && isAdded()) {
                // Run on Ui thread
                activity.runOnUiThread(() -> {
                    if(!isAdded()) {
                        return;
                    }

                    // The department picker appears only when the country has departments.
                    if(departments != null && !departments.isEmpty()) {
                        textDepartment.setVisibility(View.VISIBLE);

                        // An existing selection keeps its joined label; only an empty selection
                        // shows the placeholder.
                        if(departmentsSelected.isEmpty()) {
                            resetDepartmentText();
                        }
                    } else {
                        textDepartment.setVisibility(View.GONE);
                    }

                    buttonValidate.setEnabled(true);
                    ViewUtils.activeProgressBar(progressBar, false);
                });
            }
        });
    }

    /**
     * Load research form.
     */
    private void loadSearchForm() {
        // Parse sex criteria
        String criteriaSex = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX");
        // A missing or non-numeric value leaves -2. For example, "0" selects men, "1" selects
        // women, and -1, -2 or anything else select both genders.
        int value = -2;
        try {
            if(!TextUtils.isEmpty(criteriaSex)) {
                value = Integer.parseInt(criteriaSex);
            }
        } catch(NumberFormatException exception) {
            // Get error nothing to do
        }

        // Both genders are selected by default
        if(value == 0) {
            buttonGenderMen.setSelected(true);
        } else if(value == 1) {
            buttonGenderWomen.setSelected(true);
        } else {
            buttonGenderMen.setSelected(true);
            buttonGenderWomen.setSelected(true);
        }

        // Service type
        int serviceType = appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE");
        // The codes match saveSearchForm. Service type 1 means friendship only, 2 means fun or
        // serious only, and 3 means friendship plus others. Criteria type 1 means fun, 2 means
        // serious and 3 means both. A service type below 0 selects nothing.
        int criteriaType = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE");
        if(serviceType > -1) {
            if(serviceType == 3) {
                buttonDatingTypeFriendship.setSelected(true);

                if(criteriaType == 3) {
                    buttonDatingTypeFun.setSelected(true);
                    buttonDatingTypeSerious.setSelected(true);
                } else {
                    buttonDatingTypeFun.setSelected(criteriaType == 1);
                    buttonDatingTypeSerious.setSelected(criteriaType == 2);
                }
            } else if(serviceType == 1) {
                buttonDatingTypeFriendship.setSelected(true);
            } else if(serviceType == 2) {
                if(criteriaType == 3) {
                    buttonDatingTypeFun.setSelected(true);
                    buttonDatingTypeSerious.setSelected(true);
                } else {
                    buttonDatingTypeFun.setSelected(criteriaType == 1);
                    buttonDatingTypeSerious.setSelected(criteriaType == 2);
                }
            }
        }

        // Distance
        int minDistance = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE") : 1000;
        int maxDistance = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") : 300000;

        // Check distance allowed
        minDistance = Math.max(minDistance, 1000);
        // Clamped to the range 1000 to 300000 metres. For example, a stored 500000 becomes 300000.
        maxDistance = Math.min(maxDistance, 300000);

        // Display info
        minDistance = minDistance / 1000;
        // Integer division to kilometres. For example, 1500 and 300000 become 1 and 300, so the
        // slider shows 1-300.
        maxDistance = maxDistance / 1000;

        rangeSliderDistance.setValues((float) minDistance, (float) maxDistance);

        String distanceText = minDistance + "-" + maxDistance + " " + getString(R.string.searchDistanceSuffix);
        textDistanceValue.setText(distanceText);

        // Checked by distance
        if(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE")) {
            // The distance mode is restored only when permission and GPS are both available.
            // Otherwise it stays off even though it was saved.
            if(getActivity() != null && PermissionUtils.isSelfPermissionGranted(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) && gpsActivated) {
                layoutLocalizationByDistance.setVisibility(View.VISIBLE);
                radioByDistance.setChecked(true);

                layoutLocalizationByCountry.setVisibility(View.GONE);
                radioByCountry.setChecked(false);
            } else {
                layoutLocalizationByDistance.setVisibility(View.GONE);
                radioByDistance.setChecked(false);
            }
        } else {
            layoutLocalizationByDistance.setVisibility(View.GONE);
            radioByDistance.setChecked(false);
        }

        // By country and department
        boolean checked = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT");
        // The keys are read as they stand. The code key is used together with the label to rebuild
        // countrySelected.
        String countryIso3 = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
        String countryLabel = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
        String departmentIdentifier = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
        String departmentLabel = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
        if(checked) {
            layoutLocalizationByCountry.setVisibility(View.VISIBLE);
            radioByCountry.setChecked(true);

            layoutLocalizationByDistance.setVisibility(View.GONE);
            radioByDistance.setChecked(false);

            // Spinner
            if(countryAdapter != null && !TextUtils.isEmpty(countryLabel)) {
                // Display info saved
                final int countrySpinnerPosition = countryAdapter.getPosition(countryLabel);
                // getPosition returns -1 when the saved label is not in the loaded list, and then
                // the spinner is left unchanged.
                if(countrySpinnerPosition >= 0) {
                    spinnerCountry.setSelection(countrySpinnerPosition);
                }

                countrySelected = new Country(countryIso3, countryLabel);
            } else if(!TextUtils.isEmpty(countryLabel)) {
                // Without a country list the saved country is kept, so validate does not clear it.
                countrySelected = new Country(countryIso3, countryLabel);
            }

            // Departments are saved as two parallel comma lists and need both lists to be
            // non-empty.
            if(!TextUtils.isEmpty(departmentLabel) && !TextUtils.isEmpty(departmentIdentifier)) {
                updateDepartmentText(departmentLabel);

                // Research department
                String[] labels = departmentLabel.split(",");
                String[] identifiers = departmentIdentifier.split(",");
                // Extra entries in the longer list are dropped. For example, identifiers "a,b,c"
                // with labels "X,Y" give two departments.
                int length = Math.min(labels.length, identifiers.length);

                departmentsSelected.clear();
                for(int i = 0; i < length; i++) {
                    // Each call replaces the current selection with the saved one.
                    departmentsSelected.add(new Department(identifiers[i], labels[i]));
                }
            } else {
                // With no saved departments, the placeholder text is shown.
                resetDepartmentText();
            }
        } else {
            // Only the country section is hidden here. countrySelected and departmentsSelected
            // keep their values.
            layoutLocalizationByCountry.setVisibility(View.GONE);
            radioByCountry.setChecked(false);
        }

        // Age
        int minAge = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") : 18;
        // Non-positive ages fall back to 18 and 99 and are then clamped to 18 to 99. For example,
        // a stored 16 becomes 18 and a stored 120 becomes 99.
        int maxAge = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") : 99;

        // Check age allowed
        minAge = Math.max(minAge, 18);
        maxAge = Math.min(maxAge, 99);

        // Display info
        rangeSliderAge.setValues((float) minAge, (float) maxAge);
        String infoAge = minAge + "-" + maxAge + " " + getString(R.string.searchAgeSuffix);
        textAgeValue.setText(infoAge);

        // With media
        buttonWithMediaPicture.setSelected(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));
        // The key names are used as stored, and saveSearchForm writes the same ones.
        buttonWithMediaAlbum.setSelected(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));

        // Only online visibility
        layoutOnlyOnline.setVisibility(manager.isVIPUser() && manager.getConfiguration() != null && manager.getConfiguration().isOfflineAllowed() ? View.VISIBLE : View.GONE);
        switchOnlyOnline.setChecked(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE"));

        // Only registered visibility
        boolean onlyVIPUser = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_VIP");
        String freeAccessEnabled = getString(R.string.freeAccessAllowed);

        // Repeats the free-access check without the try block used in initComponents.
        layoutOnlyRegistered.setVisibility("true".equalsIgnoreCase(freeAccessEnabled) ? View.VISIBLE : View.GONE);
        switchOnlyRegistered.setChecked(onlyVIPUser);

        String login = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_NICKNAME");
        // Empty saved values leave the field empty, so its hint stays visible.
        if(!TextUtils.isEmpty(login)) {
            editTextPseudo.setText(login);
        }

        String keyWord = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_KEYWORD");
        if(!TextUtils.isEmpty(keyWord)) {
            editTextKeyword.setText(keyWord);
        }
    }

    /**
     * New instance.
     *
     * @return Fragment.
     */
    public static SearchFragment newInstance() {
        // The fragment takes no parameters; the bundle is created empty.
        SearchFragment fragment = new SearchFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * On click listener.
     */
    private void onClickListener() {
        // Age
        ageChangeListener = (rangeSlider, value, fromUser) -> {
            // Reads both thumbs from the slider instead of the changed value. It falls back to 18
            // and 99 when a thumb is missing.
            List<Float> values = rangeSlider.getValues();
            int minValue = 18;
            int maxValue = 99;

            if(values != null) {
                if(values.size() > 0) {
                    minValue = values.get(0).intValue();
                }

                if(values.size() > 1) {
                    maxValue = values.get(1).intValue();
                }
            }

            textAgeValue.setText(minValue + "-" + maxValue + " " + getString(R.string.searchAgeSuffix));
        };
        // The listener is kept in a field so onDestroyView can remove it.
        rangeSliderAge.addOnChangeListener(ageChangeListener);

        // Localisation
        radioByDistance.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked) {
                // Checking may be undone at once by checkPermission when permission or GPS is
                // missing.
                checkPermission();
            } else {
                layoutLocalizationByDistance.setVisibility(View.GONE);
            }
        });
        distanceChangeListener = (slider, value, fromUser) -> {
            // The values are shown in the slider's units, which loadSearchForm sets in kilometres.
            // For example, thumbs at 5 and 120 read "5-120" plus the suffix.
            List<Float> values = slider.getValues();
            int minValue = 1000;
            int maxValue = 300000;

            if(values != null) {
                if(values.size() > 0) {
                    minValue = values.get(0).intValue();
                }

                if(values.size() > 1) {
                    maxValue = values.get(1).intValue();
                }
            }

            textDistanceValue.setText(minValue + "-" + maxValue + " " + getString(R.string.searchDistanceSuffix));
        };
        // Kept in a field for removal in onDestroyView.
        rangeSliderDistance.addOnChangeListener(distanceChangeListener);

        // This listener keeps the country and distance radios exclusive by unchecking distance,
        // whose own listener then hides its section.
        radioByCountry.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked) {
                layoutLocalizationByCountry.setVisibility(View.VISIBLE);
                // Has no effect when the radio is already checked, so the listener does not fire
                // again.
                radioByCountry.setChecked(true);

                layoutLocalizationByDistance.setVisibility(View.GONE);
                radioByDistance.setChecked(false);

                // Select last saved research country
                if(countryAdapter != null && countrySelected != null) {
                    // Moves the spinner to the saved country. A label absent from the adapter
                    // returns -1 and is ignored.
                    int position = countryAdapter.getPosition(countrySelected.getLabel());
                    if(position >= 0) {
                        spinnerCountry.setSelection(position);
                    }
                } else if(countries != null && !countries.isEmpty()) {
                    // Select first country by default
                    countrySelected = countries.get(0);
                    loadDepartments();
                }
            } else {
                layoutLocalizationByCountry.setVisibility(View.GONE);
            }
        });

        // Spinner
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Spinner items are country labels, mapped back to a Country by
                // getCountryByCountryLabel.
                String item = adapterView.getItemAtPosition(pos).toString();

                // Get country selected
                Country countrySelected = getCountryByCountryLabel(item);

                // The field is replaced, and the picked departments cleared, only when a country
                // was already set and differs. When the field is null it stays null.
                if(SearchFragment.this.countrySelected != null && !SearchFragment.this.countrySelected.equals(countrySelected)) {
                    departmentsSelected.clear();
                    SearchFragment.this.countrySelected = countrySelected;
                }

                // Runs on every selection, even when the same country is selected again.
                loadDepartments();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing to do
            }
        });

        // Department
        textDepartment.setOnClickListener(view -> {
            // Skipped once the fragment is detached, because the dialog needs an activity.
            if(isAdded()) {
                departmentAlertDialog();
            }
        });

        // Validate
        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are closed because either one may hold the keyboard.
                KeyboardUtils.close(editTextPseudo);
                KeyboardUtils.close(editTextKeyword);

                // Save research in preferences
                saveSearchForm();

                if(!isAdded() || getActivity() == null) {
                    return;
                }

                // The users list replaces the content frame and is added to the back stack, so
                // Back returns to this form.
                Fragment fragment = UsersFragment.newInstance();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // commit throws IllegalStateException after the activity saved its state. The
                // fallback repeats the same transaction with commitAllowingStateLoss.
                try {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commit();
                } catch(IllegalStateException exception) {
                    // State already saved, commit anyway
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }

                ((MenuActivity) getActivity()).incrCounterAction();
            }
        });
    }

    /**
     * Reset department text.
     */
    private void resetDepartmentText() {
        // A null text shows the placeholder with the unselected background.
        updateDepartmentText(null);
    }

    /**
     * Reset search form inputs.
     */
    private void resetSearchForm() {
        // Gender
        buttonGenderMen.setSelected(false);
        buttonGenderWomen.setSelected(false);

        // Age
        rangeSliderAge.setValues(18.0F, 99.0F);
        textAgeValue.setText("18-99 " + getString(R.string.searchAgeSuffix));

        // Slider values are in kilometres, matching the defaults that loadSearchForm sets.
        rangeSliderDistance.setValues((float) 1, (float) 300);
        textDistanceValue.setText("1-300 " + getString(R.string.searchDistanceSuffix));

        // Distance
        layoutLocalizationByDistance.setVisibility(View.GONE);
        // This also fires the radio's listener, which hides the distance section again.
        radioByDistance.setChecked(false);

        // Country
        countrySelected = null;

        // Moves the spinner back to the first country while countrySelected is null.
        if(countryAdapter != null && countryAdapter.getCount() > 0) {
            spinnerCountry.setSelection(0);
        }

        // Departments
        departmentsSelected.clear();
        // Nothing is written to preferences here; the cleared form is stored only when validate is
        // pressed.
        resetDepartmentText();

        layoutLocalizationByCountry.setVisibility(View.GONE);
        radioByCountry.setChecked(false);

        // Dating type
        buttonDatingTypeFriendship.setSelected(false);
        buttonDatingTypeSerious.setSelected(false);
        buttonDatingTypeFun.setSelected(false);

        // With media
        buttonWithMediaPicture.setSelected(false);
        buttonWithMediaAlbum.setSelected(false);

        // Switch compat
        switchOnlyOnline.setChecked(false);
        switchOnlyRegistered.setChecked(false);

        // Advance search
        editTextPseudo.setText("");
        // The fields are emptied and their hints restored.
        editTextPseudo.setHint(getString(R.string.searchLogin));
        editTextKeyword.setText("");
        editTextKeyword.setHint(getString(R.string.searchKeyWord));

        // The toast needs an activity; the form is reset either way.
        if(getActivity() == null) {
            return;
        }

        ViewUtils.showPositiveToast(getActivity(), getString(R.string.resetForm));
    }

    /**
     * Save search form.
     */
    private void saveSearchForm() {
        // Gender
        if(manager.isAppOnlyForMan()) {
            // A men-only app always stores 0 and also writes the dating-gender key.
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(0));
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DATING_GENDER", Integer.toString(0));
        } else if(buttonGenderWomen.isSelected() && buttonGenderMen.isSelected()) {
            // Codes used here: -1 means both, 0 men, 1 women and -2 none. loadSearchForm turns
            // both -1 and -2 into both selected.
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(-1));
        } else if(buttonGenderMen.isSelected()) {
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(0));
        } else if(buttonGenderWomen.isSelected()) {
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(1));
        } else {
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(-2));
        }

        // Age
        appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MINAGE", rangeSliderAge.getValues().get(0).intValue());
        // The thumbs are read by index, so the slider must have two thumbs or get(1) throws.
        appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MAXAGE", rangeSliderAge.getValues().get(1).intValue());

        // By distance
        if(!gpsActivated) {
            // No GPS so the distance criteria are removed
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
            // Without GPS, all three distance keys are removed, whatever the radio shows.
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");
        } else if(radioByDistance.isChecked()) {
            appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE", true);
            // Kilometres are converted to metres. For example, thumbs at 5 and 120 are stored as
            // 5000 and 120000, which loadSearchForm reads back.
            appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE", rangeSliderDistance.getValues().get(0).intValue() * 1000);
            appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE", rangeSliderDistance.getValues().get(1).intValue() * 1000);
        } else {
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");
        }

        // By country and departments
        if(radioByCountry.isChecked()) {
            // By country
            appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT", true);
            if(countrySelected != null) {
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL", countrySelected.getLabel());
                // The label and the code are stored together, so loadSearchForm can rebuild the
                // Country.
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3", countrySelected.getIsoApha3Code());
            } else {
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
            }

            // By department
            if(!departmentsSelected.isEmpty()) {
                // Both lists are built in the same order, so entry i of each describes the same
                // department.
                StringBuilder identifiers = new StringBuilder();
                StringBuilder labels = new StringBuilder();

                for(Department department : departmentsSelected) {
                    identifiers.append(department.getIdentifier()).append(",");
                    labels.append(department.getLabel()).append(",");
                }

                // Remove last ","
                if(identifiers.length() > 0) {
                    // Removes the trailing comma. For example, "12,34," becomes "12,34".
                    identifiers.setLength(identifiers.length() - 1);
                }

                if(labels.length() > 0) {
                    labels.setLength(labels.length() - 1);
                }

                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER", identifiers.toString());
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL", labels.toString());
            } else {
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
            }
        } else {
            // Country mode is off, so the flag, label and department keys are removed.
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
        }

        // Service type
        if(buttonDatingTypeFriendship.isSelected()) {
            // This mirrors the table in loadSearchForm. With friendship selected, fun and serious
            // give service 3 with criteria 3, 1 or 2, and friendship alone gives service 1 with
            // criteria 0.
            if(buttonDatingTypeFun.isSelected() && buttonDatingTypeSerious.isSelected()) {
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 3);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 3);
            } else if(buttonDatingTypeFun.isSelected()) {
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 3);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 1);
            } else if(buttonDatingTypeSerious.isSelected()) {
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 3);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 2);
            } else {
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 1);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 0);
            }
        } else {
            if(buttonDatingTypeFun.isSelected() && buttonDatingTypeSerious.isSelected()) {
                // Without friendship, service type 2 is stored with criteria 3, 1 or 2.
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 2);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 3);
            } else if(buttonDatingTypeFun.isSelected()) {
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 2);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 1);
            } else if(buttonDatingTypeSerious.isSelected()) {
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 2);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 2);
            } else {
                // With no dating type selected, both keys are removed, and loadSearchForm then
                // selects none.
                appPreferences.clearPrefs("PREFERENCES_SERVICE_TYPE");
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_TYPE");
            }
        }

        // Only with media
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE", buttonWithMediaPicture.isSelected());
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS", buttonWithMediaAlbum.isSelected());

        // Online and registered
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE", switchOnlyOnline.isChecked());
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_ONLY_VIP", switchOnlyRegistered.isChecked());

        // Advanced search
        appPreferences.setStringPrefs("PREFERENCES_CRITERIA_NICKNAME", TextUtils.isEmpty(editTextPseudo.getText()) ? null : editTextPseudo.getText().toString());
        appPreferences.setStringPrefs("PREFERENCES_CRITERIA_KEYWORD", TextUtils.isEmpty(editTextKeyword.getText()) ? null : editTextKeyword.getText().toString());

        if(getActivity() instanceof MenuActivity) {
            // The analytics event is built from the preferences just written, so this call must
            // come last.
            AnalyticsUtils.trackSearchCriteriaEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), appPreferences);
        }
    }

    /**
     * Setup material buttons behavior.
     *
     * @param materialButtons List of material button.
     */
    private void setupMaterialButtonsBehavior(List<MaterialButton> materialButtons) {
        // A null list leaves every button without a click listener.
        if(materialButtons == null) {
            return;
        }

        for(MaterialButton materialButton : materialButtons) {
            // Each click only flips the selected state; nothing is saved until validate is
            // pressed.
            materialButton.setOnClickListener(button -> materialButton.setSelected(!materialButton.isSelected()));
        }
    }

    /**
     * Update countries spinner.
     */
    private void updateCountriesSpinner() {
        // Even without countries, the form is still filled from preferences, just without the
        // spinner adapter.
        if(countries == null) {
            loadSearchForm();
            return;
        }

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayList<String> countryLabel = new ArrayList<>();
        // Labels keep the order of countries, so spinner positions line up with the list.
        for(Country country : countries) {
            countryLabel.add(country.getLabel());
        }

        if(getActivity() != null) {
            // Without an activity, no adapter is built and countryAdapter keeps its old value.
            countryAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_search, countryLabel);
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Setting the adapter before loadSearchForm lets it position the saved country.
            spinnerCountry.setAdapter(countryAdapter);
        }

        // Reload only for preference
        loadSearchForm();
    }

    /**
     * Update department text.
     *
     * @param text text.
     */
    private void updateDepartmentText(String text) {
        // Null or empty text shows the max-departments placeholder with bg_spinner. Any other text
        // uses bg_spinner_selected.
        boolean isEmpty = TextUtils.isEmpty(text);
        textDepartment.setText(isEmpty ? getString(R.string.searchNbMaxDepartments) : text);
        textDepartment.setBackground(isEmpty ? ChatApplication.getInstance().getDrawable(R.drawable.bg_spinner) : ChatApplication.getInstance().getDrawable(R.drawable.bg_spinner_selected));
    }

    /*
     * Override
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager and preferences must be set here, because initComponents and loadSearchForm
        // use them.
        super.onCreate(savedInstanceState);

        // Get manager
        manager = ChatApplication.getInstance().getManager();
        // Get app preferences
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create view
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);

        // Force the fragment to update options menu to reset toolbar
        setHasOptionsMenu(true); // need this to update your options menu

        // Init components
        initComponents(rootView);

        // The GPS flag is read before the country load is queued, and loadSearchForm later uses it
        // to restore distance mode.
        if(getActivity() instanceof MenuActivity) {
            // Get GPS permission
            gpsActivated = ((MenuActivity) getActivity()).isGPSActivated();
        }

        // Load country and department
        loadCountries();

        // On click listener
        onClickListener();

        // The listeners are attached only after loadCountries is queued, but the spinner adapter
        // is set later on the UI thread, so the spinner listener is already in place by then.
        return rootView; // fragment
    }

    @Override
    public void onDestroy() {
        // Manage Countries
        if(countries != null) {
            // onDestroy comes after onDestroyView, so only the data and the worker remain to
            // release here.
            countries = null;
        }

        // Manage departments
        if(departments != null) {
            departments.clear();
            // The list is cleared first and then dropped. A worker that is still running guards
            // its UI work with isAdded.
            departments = null;
        }

        // Manage selected departments
        if(departmentsSelected != null) {
            departmentsSelected.clear();
            // From here on departmentsSelected is null, so no form method may run after onDestroy.
            departmentsSelected = null;
        }

        // Shutdown executor
        if(executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a running load and discards queued ones.
            executor.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Remove all listeners
        if(buttonGenderWomen != null) {
            // Listeners are removed before the view fields are nulled, so no callback reaches a
            // nulled field.
            buttonGenderWomen.setOnClickListener(null);
        }

        if(buttonGenderMen != null) {
            buttonGenderMen.setOnClickListener(null);
        }

        if(buttonDatingTypeFriendship != null) {
            buttonDatingTypeFriendship.setOnClickListener(null);
        }

        if(buttonDatingTypeSerious != null) {
            buttonDatingTypeSerious.setOnClickListener(null);
        }

        if(buttonDatingTypeFun != null) {
            buttonDatingTypeFun.setOnClickListener(null);
        }

        if(buttonWithMediaPicture != null) {
            buttonWithMediaPicture.setOnClickListener(null);
        }

        if(buttonWithMediaAlbum != null) {
            buttonWithMediaAlbum.setOnClickListener(null);
        }

        if(rangeSliderDistance != null && distanceChangeListener != null) {
            // The change listeners are removed through the references kept in onClickListener.
            rangeSliderDistance.removeOnChangeListener(distanceChangeListener);
        }

        if(radioByDistance != null) {
            radioByDistance.setOnCheckedChangeListener(null);
        }

        if(rangeSliderAge != null && ageChangeListener != null) {
            rangeSliderAge.removeOnChangeListener(ageChangeListener);
        }

        if(radioByCountry != null) {
            radioByCountry.setOnCheckedChangeListener(null);
        }

        if(spinnerCountry != null) {
            spinnerCountry.setOnItemSelectedListener(null);
        }

        if(textDepartment != null) {
            textDepartment.setOnClickListener(null);
        }

        if(buttonValidate != null) {
            buttonValidate.setOnClickListener(null);
        }

        // Remove adapter
        if(spinnerCountry != null && countryAdapter != null) {
            // Detaching the adapter makes countryAdapter null, so a rebuilt view waits for
            // updateCountriesSpinner.
            spinnerCountry.setAdapter(null);
            countryAdapter = null;
        }

        // Reset references
        buttonValidate = null;
        textDepartment = null;
        spinnerCountry = null;
        buttonGenderWomen = null;
        buttonGenderMen = null;
        buttonDatingTypeFriendship = null;
        buttonDatingTypeSerious = null;
        buttonDatingTypeFun = null;
        buttonWithMediaAlbum = null;
        distanceChangeListener = null;
        radioByDistance = null;
        buttonWithMediaPicture = null;
        ageChangeListener = null;
        radioByCountry = null;
        switchOnlyOnline = null;
        switchOnlyRegistered = null;
        layoutOnlyOnline = null;
        layoutOnlyRegistered = null;
        layoutLocalizationByCountry = null;
        layoutLocalizationByDistance = null;
        progressBar = null;
        editTextPseudo = null;
        editTextKeyword = null;
        textAgeValue = null;
        textDistanceValue = null;

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, including reset, so the item is never reported as handled
        // here.
        if(item.getItemId() == R.id.menu_reset_form) {
            resetSearchForm();
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The reset-form item is enabled each time the menu is prepared.
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // The GPS state is read again on every resume, because it can change while the fragment is
        // paused.
        super.onResume();

        Activity activity = getActivity();
        if(activity instanceof MenuActivity) {
            MenuActivity menuActivity = (MenuActivity) activity;
            menuActivity.onResumeFragment(this.getClass().getSimpleName());

            // Get GPS permission
            gpsActivated = menuActivity.isGPSActivated();
            if(gpsActivated) {
                // The location manager starts only when GPS is on.
                menuActivity.initLocationManager();
            }
        }

        // Distance mode is checked again, and checkPermission unchecks it if permission or GPS is
        // now missing.
        if(radioByDistance.isChecked()) {
            checkPermission();
        }

        // Reload if null
        if(countries == null) {
            // This also retries a failed country load. If the load queued by onCreateView is still
            // running, a second load queues behind it and loadSearchForm runs twice.
            loadCountries();
        }
    }

    /*
    * GPS
    * */

    /**
     * Update view when user cancel location rationale dialog.
     */
    public void updateViewAfterCancelLocationPermissionRationaleDialog() {
        // Fields may already be null after onDestroyView, so each one is checked.
        if(layoutLocalizationByDistance != null) {
            layoutLocalizationByDistance.setVisibility(View.GONE);
        }

        if(radioByDistance != null) {
            radioByDistance.setChecked(false);
        }
    }

    /**
     * Update view after permission request when user validate location rationale dialog.
     *
     * @param permissionGranted if permission location granted then true, false otherwise.
     */
    public void updateViewAfterPermissionRequest(boolean permissionGranted) {
        // With permission granted and GPS on, distance mode is shown and country mode is
        // unchecked. With GPS off, only the activation dialog appears.
        if(permissionGranted) {
            if(gpsActivated) {
                layoutLocalizationByDistance.setVisibility(View.VISIBLE);
                radioByDistance.setChecked(true);

                layoutLocalizationByCountry.setVisibility(View.GONE);
                radioByCountry.setChecked(false);
            } else if(getActivity() != null) {
                Dialogs.gpsActivationDialog(getActivity(), getString(R.string.gpsActivationRequiredTitle), getString(R.string.gpsActivationRequiredText));
            }
        } else {
            // On denial, distance mode is turned off and the permission is requested again with
            // different flag values than in checkPermission.
            layoutLocalizationByDistance.setVisibility(View.GONE);
            radioByDistance.setChecked(false);

            if(getActivity() != null) {
                PermissionUtils.requestCoarseLocationPermission(getActivity(), 1, true, true, true);
            }
        }
    }

}
