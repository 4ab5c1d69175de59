/*
 * Shows a single-choice list of countries, preselects the country passed in the arguments by its
 * ISO alpha-3 code, and broadcasts the chosen one when OK is pressed. Countries are fetched on a
 * single-thread executor. The result goes back through runOnUiThread to displayCountries, which
 * binds the adapter, the preselection and the row click listener. OK stays disabled while loading.
 * The executor is shut down in onDestroy, and view fields are nulled in onDestroyView, which the
 * load callback checks before touching views.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Search country dialog fragment
 */
public class SearchCountryDialogFragment extends DialogFragment {
    /**
     * Written on the executor thread and read on the UI thread in displayCountries and row clicks;
     * onDestroy sets it to null.
     */
    private List<Country> countries;
    /**
     * A single thread, so fetches run one at a time; it is shut down in onDestroy and cannot run
     * work after that.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Manager manager;
    /**
     * Taken from the arguments and used only to find the initial row; it may be null.
     */
    private Country searchSelectedCountry;
    /**
     * The country put in the broadcast. It is set either by the preselection match or by a tap,
     * and stays null until then.
     */
    private Country selectedCountry;

    // UI
    private ListView listViewCountries;
    private TextView buttonOk;
    private ProgressBar progressBarWait;

    public SearchCountryDialogFragment() {
        // Mandatory empty constructor for dialog fragment
    }

    /**
     * Initialize components
     *
     * @param view {@link View}
     */
    private void initComponents(View view) {
        listViewCountries = view.findViewById(R.id.listViewCountries);
        TextView textViewSearchCountryTitle = view.findViewById(R.id.textViewSearchCountryTitle);
        buttonOk = view.findViewById(R.id.buttonOk);

        textViewSearchCountryTitle.setText(
                HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.textViewSearchCountryTitle),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));
        buttonOk.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.validate),
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        progressBarWait = view.findViewById(R.id.progressBarWait);
        ViewUtils.updateTypeFace(new ArrayList<>(Arrays.asList(textViewSearchCountryTitle, buttonOk)));
    }

    /**
     * Load countries
     */
    private void loadCountries() {
        if (!isAdded()) {
            return;
        }
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // OK is disabled until displayCountries re-enables it, so it cannot be pressed before the
        // list exists.
        activity.runOnUiThread(() -> {
            buttonOk.setEnabled(false);
            ViewUtils.activeProgressBar(progressBarWait, true);
        });

        executor.execute(() -> {
            try {
                ChatApplication.getInstance();
                // Runs on the executor thread; a failure is logged as a warning and the UI step
                // below still runs.
                countries = ChatApplication.getCountryManager().getCountries();
            } catch (Exception e) {
                Log.w("ChatApplication.getInstance().getCountryManager().getCountries", "Error", e);
            }

            // Checked again after the fetch, since the fragment may have been detached meanwhile.
            // The inner check repeats on the UI thread because onDestroyView nulls buttonOk.
            Activity act = getActivity();
            if (act != null && isAdded()) {
                act.runOnUiThread(() -> {
                    if (isAdded() && buttonOk != null) {
                        displayCountries();
                    }
                });
            }

        });
    }

    /**
     * Create a new instance of dialog
     *
     * @return {@link SearchCountryDialogFragment}
     */
    public static SearchCountryDialogFragment newInstance(Country selectedCountry) {
        SearchCountryDialogFragment searchCountryDialogFragment = new SearchCountryDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("SEARCH_COUNTRY_SELECTED", selectedCountry);
        searchCountryDialogFragment.setArguments(args);
        return searchCountryDialogFragment;
    }

    /**
     * On click listener
     */
    private void onClickListener() {
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast is always sent, and the extra is only present when a country was
                // chosen, so receivers must handle its absence.
                Intent result = new Intent("com.m123.chat.android.library.SearchCountryInfosEvent");
                if (selectedCountry != null) {
                    result.putExtra("SEARCH_COUNTRY_SELECTED", selectedCountry);
                }
                if (getActivity() != null) {
                    getActivity().sendBroadcast(result);
                }
                // Any exception from dismiss is ignored, so pressing OK never crashes here.
                try {
                    dismiss();
                } catch (Exception ignore) {
                    //Empty
                }
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread.
     */
    public void displayCountries() {
        buttonOk.setEnabled(true);
        ViewUtils.activeProgressBar(progressBarWait, false);
        List<String> list = new ArrayList<>();
        for (Country country : countries) {
            list.add(country.getLabel());
        }
        if (getActivity() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.simple_list_item_single_choice, list);
            listViewCountries.setAdapter(adapter);
            listViewCountries.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // Matches by alpha-3 code, ignoring case, so "fra" matches "FRA". Countries with a
            // null or empty label are skipped, and the loop does not break, so the last match
            // wins.
            if (searchSelectedCountry != null && searchSelectedCountry.getIsoApha3Code() != null && countries != null
                    && !countries.isEmpty()) {
                for (int i = 0; i < countries.size(); i++) {
                    Country country = countries.get(i);
                    if (country != null && country.getLabel() != null && !country.getLabel().isEmpty()
                    && country.getIsoApha3Code().equalsIgnoreCase(searchSelectedCountry.getIsoApha3Code())) {
                        selectedCountry = country;
                        // setSelection scrolls to the row, and setItemChecked marks it in
                        // single-choice mode.
                        listViewCountries.setSelection(i);
                        listViewCountries.setItemChecked(i, true);
                    }
                }
            }
        }

        // A tap overrides any preselection. Positions map straight into countries because the
        // labels were added in the same order.
        listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                selectedCountry = countries.get(position);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when there are no arguments or no country, and then nothing is preselected.
        if (getArguments() != null) {
            searchSelectedCountry = getArguments().getParcelable("SEARCH_COUNTRY_SELECTED");
        }
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException ignore) {
        }
        View view = inflater.inflate(R.layout.dialog_fragment_search_country, container);
        initComponents(view);
        // Must follow initComponents, because it uses buttonOk and progressBarWait.
        loadCountries();
        onClickListener();
        return view;
    }

    @Override
    public void onDestroy() {
        // Drop the reference without clearing the list
        if (countries != null) {
            countries = null;
        }
        // shutdownNow interrupts a fetch that is still running.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the listener and the view fields so the fragment does not hold the destroyed
        // view.
        if (buttonOk != null) {
            buttonOk.setOnClickListener(null);
        }
        buttonOk = null;
        progressBarWait = null;
        listViewCountries = null;
        super.onDestroyView();
    }
}
