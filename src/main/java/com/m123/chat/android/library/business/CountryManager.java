/*
 * Lazily downloads the country list for a configuration and keeps it once a non-empty result
 * arrives. init stores the configuration id. Each getCountries call before a successful load runs
 * a blocking request on the calling thread.
 */
package com.m123.chat.android.library.business;

import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.http.GetCountries;
import com.m123.chat.android.library.utils.MobileUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryManager {

    private boolean isLoaded = false;
    private boolean isLoading = false;

    private List<Country> countries;

    private String configurationId;

    /**
     * Never leaves countries null: a null response or any exception yields an empty list, which
     * getCountries treats as not loaded.
     */
    private void downloadCountries() {
        try {
            GetCountries getCountries = new GetCountries(configurationId, MobileUtils.getLanguage());
            getCountries.synchronousSend();
            countries = getCountries.getCountries();
            if (countries == null) {
                countries = new ArrayList<>();
            }
        } catch (Exception e) {
            countries = new ArrayList<>();
        }
    }

    public synchronized List<Country> getCountries() {
        if (isLoaded) {
            return countries;
        }
        if (isLoading) {
            return countries;
        }
        isLoading = true;
        try {
            downloadCountries();
            // An empty result is returned but not cached, so the next call downloads again. A
            // later init does not clear a list that has already loaded.
            if (!countries.isEmpty()) {
                isLoaded = true;
            }
            return countries;
        } finally {
            isLoading = false;
        }
    }

    public synchronized void init(String configurationId) {
        this.configurationId = configurationId;
    }

}
