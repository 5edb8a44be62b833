/*
 * Builds a list of countries from three string-array resources read by position, then returns it
 * sorted by display name.
 */
package com.calneno.countries;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CountryResource {

    public static List<Country> getCountries(Context context) {

        String[] countryListMachine = context.getResources().getStringArray(R.array.countries_list_machine);
        String[] countryListHuman = context.getResources().getStringArray(R.array.countries_list_human);
        String[] countryListTelephone = context.getResources().getStringArray(R.array.telephone_codes_list);

        List<Country> countryList = new ArrayList<>();

        // The three arrays are parallel: entry i of each describes the same country. The loop
        // length comes from the identifier array, so a shorter name or telephone array throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0, n = countryListMachine.length; i< n ; i++ ) {
            Country country = new Country(countryListMachine[i], countryListHuman[i], countryListTelephone[i]);
            countryList.add(country);
        }

        Collections.sort(countryList, new Comparator<Country>() {
            @Override
            public int compare(Country ct1, Country ct2) {
                // Ordering ignores case, so "albania" sorts before "Brazil".
                return ct1.getName().compareToIgnoreCase(ct2.getName());
            }
        });

        return countryList;
    }
}
