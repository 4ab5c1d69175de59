/*
 * Lets the user edit message filters: gender, an age range, up to four countries, a "with picture"
 * toggle and a "registered only" switch, all stored in AppPreferences under
 * PREFERENCES_FILTER_MSG_* keys. onCreateView finds the views, then starts a country fetch on a
 * single background thread. When the fetch ends, the UI thread fills the form from the stored
 * preferences. The validate button writes the form back to preferences and replaces this fragment
 * with MessageFragment. The options-menu reset item clears only the widgets; nothing is saved
 * until validate is pressed.
 */
package com.m123.chat.android.library.fragment;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageFilteringFragment extends Fragment {

    private MaterialButton buttonGenderMen;
    private MaterialButton buttonWithMediaPicture;
    private MaterialButton buttonGenderWomen;
    private LinearLayout layoutOnlyRegistered;
    private List<Country> countries;
    /**
     * Working country selection shared by the dialog, loadFiltersForm and saveFiltersForm; it is
     * changed live while the dialog is open and restored from a snapshot on cancel.
     */
    private ArrayList<Country> countriesSelected;
    private RangeSlider rangeSliderAge;
    private RangeSlider.OnChangeListener ageChangeListener;
    private SwitchCompat switchRegisteredOnly;
    private TextView buttonValidate;
    private TextView textCountry;
    private TextView textAgeValue;
    private ProgressBar progressBar;
    private AppPreferences appPreferences;
    /**
     * Single thread used only for the country fetch; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Manager manager;

    {
        // Instance initializer, so the list exists before any lifecycle callback reads it.
        countriesSelected = new ArrayList<>();
    }

    public MessageFilteringFragment() {
        // Required empty public constructor
    }

    public static MessageFilteringFragment newInstance() {
        return new MessageFilteringFragment();
    }

    /**
     * Does nothing until countries has loaded and is non-empty, so tapping the country field
     * before then opens no dialog.
     */
    private void countryAlertDialog() {
        if (countries != null && !countries.isEmpty() && getActivity() != null) {
            AlertDialog.Builder countryAlertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogPrimary);
            countryAlertDialog.setTitle(getString(R.string.searchNbMaxCountries));

            String[] items = new String[countries.size()];
            boolean[] checkedItems = new boolean[countries.size()];

            for (int k = 0; k < countries.size(); k++) {
                Country c = countries.get(k);
                items[k] = c.getLabel();
                if (!countriesSelected.isEmpty()) {
                    // Pre-checks rows already in the selection; contains relies on Country's
                    // equality, so selected and listed objects must compare equal.
                    checkedItems[k] = countriesSelected.contains(c);
                }
            }

            // Snapshot taken before any toggle, because the multi-choice callback below changes
            // countriesSelected at once rather than at OK.
            final ArrayList<Country> previousSelection = new ArrayList<>(countriesSelected);

            countryAlertDialog.setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> {
                Country clickedCountry = countries.get(which);
                
                // Les changements de sélection sont appliqués immédiatement
                if (isChecked) {
                    // Caps the selection at four: with four picked, checking a fifth shows a toast
                    // and unchecks that row, leaving the list at four.
                    if (countriesSelected.size() < 4) {
                        // Guards against adding the same country twice if its row reports checked
                        // again.
                        if (!countriesSelected.contains(clickedCountry)) {
                            countriesSelected.add(clickedCountry);
                        }
                    } else {
                        // Limite atteinte, afficher un message et décocher
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            ViewUtils.showNegativeToast(activity, getString(R.string.searchNbLimitCountries));
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        }
                    }
                } else {
                    countriesSelected.remove(clickedCountry);
                }
            });

            countryAlertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                // Cette logique se déclenche quand l'utilisateur valide (clique sur le bouton OK).
                // Elle ne s'exécute PAS quand il annule (clique en dehors ou sur "Annuler").

                if (countriesSelected.isEmpty()) {
                    resetCountryText();
                } else {
                    // Sécurité supplémentaire : limiter à 4 pays maximum
                    if (countriesSelected.size() > 4) {
                        // Trims from the end down to four entries before the labels are joined.
                        while (countriesSelected.size() > 4) {
                            countriesSelected.remove(countriesSelected.size() - 1);
                        }
                    }

                    List<String> stringsToJoin_ = new ArrayList<>();
                    for (Country ct : countriesSelected) {
                        stringsToJoin_.add(ct.getLabel());
                    }
                    // Shows the labels in selection order, for example "France, Spain".
                    updateCountryText(TextUtils.join(", ", stringsToJoin_));
                }
            });

            // "Annuler" ou un clic en dehors restaure la sélection précédente
            countryAlertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                // Negative button and outside-tap cancel both restore the snapshot, undoing every
                // toggle made in this dialog.
                countriesSelected.clear();
                countriesSelected.addAll(previousSelection);
            });
            countryAlertDialog.setOnCancelListener(dialog -> {
                countriesSelected.clear();
                countriesSelected.addAll(previousSelection);
            });

            countryAlertDialog.create().show();
        }
    }

    /**
     * Needs manager set by onCreate; it also assigns the fields that loadCountries and
     * onClickListener use later, so it must run first in onCreateView.
     */
    private void initComponents(@NonNull final View view) {
        final Context context = view.getContext();
        final LinearLayout linearGenderButtons = view.findViewById(R.id.FM_linear_gender_buttons);
        final TextView textGender = view.findViewById(R.id.FM_text_gender);
        final View viewGender = view.findViewById(R.id.FM_view_gender);
        buttonGenderWomen = view.findViewById(R.id.FM_button_gender_women);
        buttonGenderMen = view.findViewById(R.id.FM_button_gender_men);
        final TextView textAge = view.findViewById(R.id.FM_text_age);
        textAgeValue = view.findViewById(R.id.FM_text_age_value);
        rangeSliderAge = view.findViewById(R.id.FM_rangeslider_age);
        final TextView textWithMediaPicture = view.findViewById(R.id.FM_text_with_media);
        buttonWithMediaPicture = view.findViewById(R.id.FM_button_with_media_picture);
        layoutOnlyRegistered = view.findViewById(R.id.FM_layout_only_registered);
        final View viewOnlyRegistered = view.findViewById(R.id.FM_view_only_registered);
        final TextView textOnlyRegistered = view.findViewById(R.id.FM_text_only_registered);
        switchRegisteredOnly = view.findViewById(R.id.FM_switch_only_registered);
        final TextView textLocalization = view.findViewById(R.id.FM_text_localization);
        textCountry = view.findViewById(R.id.FM_text_country);
        progressBar = view.findViewById(R.id.FM_progressBar);
        buttonValidate = view.findViewById(R.id.FM_button_validate);

        // Hides the spinner until loadCountries shows it.
        ViewUtils.activeProgressBar(progressBar, false);

        buttonValidate.setText(HtmlCompat.fromHtml(getString(R.string.validate), HtmlCompat.FROM_HTML_MODE_LEGACY));

        List<TextView> mandatoryFields = Arrays.asList(textGender,
                buttonGenderWomen,
                buttonGenderMen,
                textAge,
                textAgeValue,
                textWithMediaPicture,
                buttonWithMediaPicture,
                switchRegisteredOnly,
                textOnlyRegistered,
                textLocalization,
                textCountry,
                buttonValidate);
        ViewUtils.updateTypeFace(mandatoryFields);

        // Apps limited to men hide the gender choice; saveFiltersForm then always stores gender 0.
        if (manager.isAppOnlyForMan()) {
            linearGenderButtons.setVisibility(View.GONE);
            viewGender.setVisibility(View.GONE);
        }

        boolean isAllowedToRegisteredOnly = false;
        try {
            // The registered-only option is shown only when this string resource equals "true",
            // case-insensitively; a failed read leaves it hidden.
            String value = getString(R.string.freeAccessAllowed);
            isAllowedToRegisteredOnly = "true".equalsIgnoreCase(value);
        } catch (Exception e) {
            // Ressource illisible : option désactivée
        }

        layoutOnlyRegistered.setVisibility(isAllowedToRegisteredOnly ? View.VISIBLE : View.GONE);
        viewOnlyRegistered.setVisibility(isAllowedToRegisteredOnly ? View.VISIBLE : View.GONE);
        
        // Couleur du curseur du slider
        rangeSliderAge.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_primary_text)));

        List<MaterialButton> buttonsList = Arrays.asList(buttonGenderWomen,
                buttonGenderMen,
                buttonWithMediaPicture);
        // Each of these buttons becomes a toggle whose selected state is the value saved later.
        setupMaterialButtonsBehavior(new ArrayList<>(buttonsList));
    }

    /**
     * Asks the host MenuActivity to show the reset-form menu item; other hosts get nothing.
     */
    private void initMenuOption() {
        if (getActivity() instanceof MenuActivity) {
            ((MenuActivity) getActivity()).manageMenu(R.id.menu_reset_form, true);
        }
    }

    private void loadCountries() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Shows the spinner and disables validate so the form cannot be saved before the stored
        // filters are loaded into it.
        activity.runOnUiThread(() -> {
            ViewUtils.activeProgressBar(progressBar, true);
            buttonValidate.setEnabled(false);
        });

        executor.execute(() -> {
            try {
                // Runs off the UI thread; on failure countries keeps its previous value, null on
                // first load, and the warning is logged.
                countries = ChatApplication.getInstance().getCountryManager().getCountries();
            } catch (Exception e) {
                Log.w("ChatApplication.getInstance().getCountryManager().getCountries", "Error", e);
            }

            Activity activity1 = getActivity();
            // The fragment may have been detached while fetching, so it is checked before posting
            // and again inside the posted task, which touches view fields cleared in
            // onDestroyView.
            if (activity1 != null && isAdded()) {
                activity1.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    
                    // With no countries the country field is hidden, and the dialog would not open
                    // anyway.
                    if (countries == null || countries.isEmpty()) {
                        textCountry.setVisibility(View.GONE);
                    } else {
                        textCountry.setVisibility(View.VISIBLE);
                        if (countriesSelected.isEmpty()) {
                            resetCountryText();
                        }
                    }
                    
                    // La sélection des pays est chargée dans loadFiltersForm()
                    
                    loadFiltersForm();
                    // Re-enables validate and hides the spinner only on this path; if the activity
                    // is gone after the fetch, neither happens.
                    buttonValidate.setEnabled(true);
                    ViewUtils.activeProgressBar(progressBar, false);
                });
            }
        });
    }

    /**
     * Maps stored values onto the widgets; only loadCountries calls it, on the UI thread.
     */
    private void loadFiltersForm() {
        int gender;
        String genderStr = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER");
        try {
            // Missing or non-numeric values become -2, the "no gender chosen" code used by
            // saveFiltersForm.
            gender = !TextUtils.isEmpty(genderStr) ? Integer.parseInt(genderStr) : -2;
        } catch (NumberFormatException e) {
            gender = -2;
        }
        // 0 selects men and 1 selects women; every other value, including -1 for both and -2 for
        // neither, selects both buttons.
        if (gender == 0) {
            buttonGenderMen.setSelected(true);
        } else if (gender == 1) {
            buttonGenderWomen.setSelected(true);
        } else {
            buttonGenderMen.setSelected(true);
            buttonGenderWomen.setSelected(true);
        }

        String countriesStr = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
        // Stored countries are a comma-separated list of ISO alpha-3 codes; they can only be
        // resolved once countries is loaded.
        if (!TextUtils.isEmpty(countriesStr) && countries != null && !countries.isEmpty()) {
            final HashMap<String, Country> countriesMap = new HashMap<>();
            for (Country c : countries) {
                // Indexes the loaded countries by code so each stored code is looked up directly.
                countriesMap.put(c.getIsoApha3Code(), c);
            }
            List<String> stringsToJoin = new ArrayList<>();
            countriesSelected.clear();
            String[] countriesIso = countriesStr.split(",");
            // Codes with no match are skipped: "FRA,XXX" yields only the country coded FRA if it
            // is listed, and if none match the field falls back to the placeholder.
            for (String code : countriesIso) {
                Country c = countriesMap.get(code);
                if (c != null) {
                    countriesSelected.add(c);
                    String label = c.getLabel();
                    stringsToJoin.add(label);
                }
            }
            if (!stringsToJoin.isEmpty()) {
                updateCountryText(TextUtils.join(", ", stringsToJoin));
            } else {
                resetCountryText();
            }
        } else {
            resetCountryText();
        }

        // Non-positive stored ages fall back to 18 and 99, then are clamped to 18..99; a stored
        // minimum of 10 becomes max(10, 18) = 18.
        int minAge = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") : 18;
        int maxAge = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") : 99;
        minAge = Math.max(minAge, 18);
        maxAge = Math.min(maxAge, 99);
        rangeSliderAge.setValues((float) minAge, (float) maxAge);
        // Builds the label from the clamped values, for example "25-40 " plus the age suffix.
        String ageValue = minAge + "-" + maxAge + " " + getString(R.string.searchAgeSuffix);
        textAgeValue.setText(ageValue);

        buttonWithMediaPicture.setSelected(appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE"));

        boolean isOnlyVIP = appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP");
        String value = getString(R.string.freeAccessAllowed);
        // Re-checks the same resource as initComponents before restoring the switch state.
        boolean isAllowedToRegisteredOnly = "true".equalsIgnoreCase(value);
        layoutOnlyRegistered.setVisibility(isAllowedToRegisteredOnly ? View.VISIBLE : View.GONE);
        switchRegisteredOnly.setChecked(isOnlyVIP);
    }

    /**
     * Attaches the listeners; it must run after initComponents, which finds the views they attach
     * to.
     */
    private void onClickListener() {
        // Reads both thumbs on every change, so the label always shows the current range whichever
        // thumb moved.
        ageChangeListener = (slider, value, fromUser) -> {
            final List<Float> values = slider.getValues();
            final int minAge = values.get(0).intValue();
            final int maxAge = values.get(1).intValue();
            String ageValue = minAge + "-" + maxAge + " " + getString(R.string.searchAgeSuffix);
            textAgeValue.setText(ageValue);
        };
        rangeSliderAge.addOnChangeListener(ageChangeListener);

        // Ouvre la popup de sélection des pays dès qu'on clique sur la zone de texte 'textCountry'
        textCountry.setOnClickListener(v -> {
            // Ignores taps once the fragment is detached, since the dialog needs an activity and
            // resources.
            if (isAdded()) {
                countryAlertDialog();
            }
        });

        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves before navigating so MessageFragment finds the new filters in preferences.
                saveFiltersForm();
                if (isAdded() && getActivity() != null) {
                    // Adds the replacement to the back stack, so Back returns to this form with
                    // the slide-back animations.
                    MessageFragment messageFragment = MessageFragment.newInstance();
                    FragmentTransaction fragmentTransaction = getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right,
                                    R.anim.push_out_left,
                                    R.anim.pull_in_left,
                                    R.anim.push_out_right)
                            .replace(R.id.content_frame, messageFragment)
                            .addToBackStack(null);
                    try {
                        // commit throws IllegalStateException once the activity has saved its
                        // state; in that case the transaction is retried without that check.
                        fragmentTransaction.commit();
                    } catch (IllegalStateException e) {
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    /**
     * Null makes updateCountryText show the placeholder text and the unselected background.
     */
    private void resetCountryText() {
        updateCountryText(null);
    }
    
    /**
     * Changes only the widgets. If validate follows, neither gender button is selected, so gender
     * -2 is stored; on the next load -2 selects both buttons.
     */
    private void resetFiltersForm() {
        buttonGenderMen.setSelected(false);
        buttonGenderWomen.setSelected(false);
        rangeSliderAge.setValues(18.0F, 99.0F);
        String ageValue = "18-99 " + getString(R.string.searchAgeSuffix);
        textAgeValue.setText(ageValue);
        countriesSelected.clear();
        resetCountryText();
        buttonWithMediaPicture.setSelected(false);
        switchRegisteredOnly.setChecked(false);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ViewUtils.showPositiveToast(activity, getString(R.string.resetForm));
    }

    /**
     * Reads every widget and writes one preference per filter; it relies on the views still
     * existing.
     */
    private void saveFiltersForm() {
        if (manager.isAppOnlyForMan()) {
            // Men-only apps always store gender 0.
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER",
                    java.lang.Integer.toString(0));
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER",
                    java.lang.Integer.toString(0));
        } else {
            // Gender codes: both selected gives -1, men 0, women 1, neither -2.
            if (buttonGenderWomen.isSelected() && buttonGenderMen.isSelected()) {
                appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER",
                        java.lang.Integer.toString(-1));
            } else if (buttonGenderMen.isSelected()) {
                appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER",
                        java.lang.Integer.toString(0));
            } else if (buttonGenderWomen.isSelected()) {
                appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER",
                        java.lang.Integer.toString(1));
            } else {
                appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER",
                        java.lang.Integer.toString(-2));
            }
        }

        // Age slider values are truncated to ints; index 0 is the minimum thumb and index 1 the
        // maximum.
        appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MINAGE", rangeSliderAge.getValues().get(0).intValue());
        appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE", rangeSliderAge.getValues().get(1).intValue());

        if (!countriesSelected.isEmpty()) {
            StringBuilder sbCountries = new StringBuilder();
            for (Country c : countriesSelected) {
                // Appends each ISO alpha-3 code followed by a comma, then drops the trailing
                // comma, so France and Spain give "FRA,ESP".
                sbCountries.append(c.getIsoApha3Code()).append(",");
            }
            if (sbCountries.length() > 0) {
                sbCountries.setLength(sbCountries.length() - 1);
            }
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3",
                    sbCountries.toString());
        } else if (countries != null && !countries.isEmpty()) {
            appPreferences.clearPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
        }

        appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE", buttonWithMediaPicture.isSelected());
        appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP", switchRegisteredOnly.isChecked());
    }

    private void setupMaterialButtonsBehavior(final List<MaterialButton> buttonsList) {
        if (buttonsList == null) {
            return;
        }

        for (final MaterialButton button : buttonsList) {
            // Each tap flips the button's selected state, which is what saveFiltersForm reads.
            button.setOnClickListener(v -> button.setSelected(!button.isSelected()));
        }
    }

    /**
     * Empty or null shows the placeholder on the plain spinner background; any other text uses the
     * selected background.
     */
    private void updateCountryText(String countryList) {
        boolean isEmpty = TextUtils.isEmpty(countryList);
        textCountry.setText(isEmpty ? getString(R.string.searchNbMaxCountries) : countryList);
        textCountry.setBackground(isEmpty ? ChatApplication.getInstance().getDrawable(R.drawable.bg_spinner)
                : ChatApplication.getInstance().getDrawable(R.drawable.bg_spinner_selected));
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Manager and preferences are set here because initComponents and saveFiltersForm use them
        // as soon as the view is built.
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Order matters: initComponents assigns the views, loadCountries uses the progress bar and
        // validate button, and onClickListener attaches to the found views.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_messages_filtering, container, false);

        // Active le menu d'options
        setHasOptionsMenu(true);

        initComponents(view);
        loadCountries();
        onClickListener();
        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the loaded and selected countries and interrupts any running fetch; the executor
        // is final, so it is not restarted for this instance.
        if (countries != null) {
            countries = null;
        }
        if (countriesSelected != null) {
            countriesSelected.clear();
            countriesSelected = null;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removes listeners and clears view references, since the views outlive neither this call
        // nor the lambdas that capture this fragment.
        if (buttonGenderWomen != null) {
            buttonGenderWomen.setOnClickListener(null);
        }
        if (buttonGenderMen != null) {
            buttonGenderMen.setOnClickListener(null);
        }
        if (buttonWithMediaPicture != null) {
            buttonWithMediaPicture.setOnClickListener(null);
        }
        // The slider listener is removed by reference, which is why it is kept in a field.
        if (rangeSliderAge != null && ageChangeListener != null) {
            rangeSliderAge.removeOnChangeListener(ageChangeListener);
        }
        if (textCountry != null) {
            textCountry.setOnClickListener(null);
        }
        if (buttonValidate != null) {
            buttonValidate.setOnClickListener(null);
        }
        buttonGenderWomen = null;
        buttonGenderMen = null;
        buttonWithMediaPicture = null;
        switchRegisteredOnly = null;
        rangeSliderAge = null;
        layoutOnlyRegistered = null;
        progressBar = null;
        textAgeValue = null;
        textCountry = null;
        buttonValidate = null;
        ageChangeListener = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Asks the host to show the reset item each time the menu is prepared.
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Returns false for every item, including reset, so other handlers can still process the
        // selection.
        if (item.getItemId() == R.id.menu_reset_form) {
            resetFiltersForm();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this fragment's simple class name to a MenuActivity host on every resume.
        final Activity activity = getActivity();
        if (activity instanceof MenuActivity) {
            ((MenuActivity) activity).onResumeFragment(this.getClass().getSimpleName());
        }
    }
}
