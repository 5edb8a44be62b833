/*
 * Wraps CountryResource so callers get the country list for the stored context; it reloads on
 * every call and caches nothing here.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.content.Context;

import com.calneno.countries.Country;
import com.calneno.countries.CountryResource;

import java.util.List;

public class CountryService {

    private Context context;

    public CountryService(Context context) {
        this.context = context;
    }

    public List<Country> getCountries() {
        return CountryResource.getCountries(context);
    }
}
