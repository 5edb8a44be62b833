/*
 * Adapts a list of Language objects for a spinner, showing each language's name in the closed view
 * and the drop-down rows. It also finds a language's position from its code.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.extra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calneno.languages.Language;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<Language> {

    private int resourceID;
    /**
     * Stays 0 until setDropDownViewResource is called, and is then used for drop-down rows.
     */
    private int dropDownResourceID;

    public LanguageAdapter(Context context, int resource, List<Language> languages){
        super(context, resource);
        resourceID = resource;
        super.addAll(languages);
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
     * Reuses convertView if one is given and otherwise inflates the requested layout. The layout
     * needs a TextView with id android.R.id.text1.
     */
    public View getCustomView(int position, View convertView, int resourceID) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
            convertView = inflater.inflate(resourceID, null);
        }

        Language language = getItem(position);
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(language.getName());

        return convertView;
    }

    /**
     * Overloads ArrayAdapter's getPosition(Language), which compares objects; this version takes a
     * code string instead. It matches case-insensitively, so "NL" finds an item coded "nl". The
     * first match wins, and an unknown code returns 0.
     */
    public int getPosition(String languageCode) {
        for(int i = 0; i<getCount(); i++) {
            if(getItem(i).getCode().equalsIgnoreCase(languageCode))
                return i;
        }
        return 0;
    }
}
