/*
 * Adapts a list of Country objects for the address spinner, showing only each country's name in
 * both the closed view and the drop-down rows. A lookup by identifier lets the form select a saved
 * or default country.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calneno.countries.Country;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {

    private int resourceID;
    /**
     * Stays 0 until setDropDownViewResource is called; getDropDownView inflates whatever layout
     * this field holds.
     */
    private int dropDownResourceID;

    public CountryAdapter(Context context, int resource, List<Country> countries){
        super(context, resource);
        resourceID = resource;
        super.addAll(countries);
    }

    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        dropDownResourceID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, resourceID);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, dropDownResourceID);
    }

    /**
     * Reuses convertView when one is given and otherwise inflates the layout with no parent.
     * Either way the layout must have a TextView with id android.R.id.text1.
     */
    private View getCustomView(int position, View convertView, int resourceID) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
            convertView = inflater.inflate(resourceID, null);
        }

        Country country = getItem(position);
        String countryName = country.getName();
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(countryName);

        return convertView;
    }

    public int getDefaultPosition() {
        // Searches for a Country constructed with "belgium" values. When none matches, the lookup
        // returns 0.
        return getCountryPosition(new Country("belgium", "belgium", ""));
    }

    public int getCountryPosition(Country country) {
        String countryIdentifier = country.getIdentifier();
        for(int i = 0; i<getCount(); i++) {
            // Exact identifier match ignoring case, so "Belgium" matches "belgium". The first
            // match in list order wins, and no match gives 0, which selects the first entry.
            if(getItem(i).getIdentifier().equalsIgnoreCase(countryIdentifier))
                return i;
        }
        return 0;
    }
}
