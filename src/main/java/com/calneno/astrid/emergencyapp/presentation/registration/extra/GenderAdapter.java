/*
 * Adapts a list of Gender objects for a spinner, showing each gender's name in both the closed
 * view and the drop-down rows through one shared rendering method. It also maps a Gender back to
 * its list position by identifier, so a stored choice can be selected again.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.extra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calneno.gender.Gender;

import java.util.List;

public class GenderAdapter extends ArrayAdapter<Gender> {

    private int resourceID;
    /**
     * Stays 0 until setDropDownViewResource runs; it is the layout used for drop-down rows.
     */
    private int dropDownResourceID;

    public GenderAdapter(Context context, int resource, List<Gender> genders){
        super(context, resource);
        resourceID = resource;
        super.addAll(genders);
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
     * Reuses convertView when available. The inflated layout must provide a TextView with id
     * android.R.id.text1.
     */
    private View getCustomView(int position, View convertView, int resourceID) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
            convertView = inflater.inflate(resourceID, null);
        }

        Gender gender = getItem(position);
        String genderName = gender.getName();
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(genderName);

        return convertView;
    }

    /**
     * Compares identifiers ignoring case, so the match works even when the stored Gender is a
     * different instance from the list item. No match returns 0.
     */
    public int getItemPosition(Gender gender) {
        for(int i=0; i<getCount(); i++) {
            if(getItem(i).getIdentifier().equalsIgnoreCase(gender.getIdentifier()))
                return i;
        }
        return 0;
    }

    /**
     * The first list item is the default selection.
     */
    public int getDefaultPosition() {
        return 0;
    }
}
