/*
 * Adapts a list of Country objects for a spinner and shows each one as its name followed by
 * "(+code)" with its telephone code. The closed view and the drop-down rows share one rendering
 * path that differs only in the layout it inflates. A position lookup lets callers preselect a
 * country by identifier.
 */
package com.calneno.astrid.emergencyapp.presentation.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calneno.countries.Country;

import java.util.List;

public class TelephoneCodeAdapter extends ArrayAdapter<Country> {

    /**
     * Layout ids for the closed view and the drop-down rows. The drop-down id stays 0 until
     * setDropDownViewResource is called.
     */
    private int resourceID;
    private int dropDownResourceID;

    public TelephoneCodeAdapter(Context context, int resource, List<Country> countries){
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
     * Inflates the given layout only when there is no view to recycle. That layout must contain a
     * TextView with id android.R.id.text1.
     */
    public View getCustomView(int position, View convertView, int resourceID) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
            convertView = inflater.inflate(resourceID, null);
        }

        Country country = getItem(position);
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(getFormattedText(country));

        return convertView;
    }

    private String getFormattedText(Country country) {
        return country.getName() + " (+" + country.getTelephoneCode() + ")";
    }


    public int getDefaultPosition() {
        // Looks up a Country constructed with "belgium". If no item matches, the lookup returns
        // position 0.
        return getCountryPosition(new Country("belgium", "", ""));
    }

    public int getCountryPosition(Country country) {
        String countryIdentifier = country.getIdentifier();
        for(int i = 0; i<getCount(); i++) {
            // Matches by substring: an item qualifies when its identifier contains the searched
            // identifier, and the first such item in list order wins. With no match the result is
            // 0.
            if(getItem(i).getIdentifier().contains(countryIdentifier))
                return i;
        }
        return 0;
    }
}
