/*
 * Array adapter that draws each drawer entry from one row layout, shows the section title, and
 * disables entries whose section reports disabled for the current user. The user service comes
 * from BeanProvider at construction.
 */
package com.calneno.astrid.emergencyapp.presentation.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;

public class SectionAdapter extends ArrayAdapter<Section> {

    private int resource;
    private UserService userService;

    public SectionAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
        this.userService = BeanProvider.beanProvider().userService();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only a new row is inflated, with no parent, so no
        // layout params from the list apply.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null);
        }
        Section section = getItem(position);
        TextView view = convertView.findViewById(R.id.item_text);
        view.setText(section.getTitle(getContext()));

        // Setting the row state here keeps its look in step with isEnabled, which the list also
        // consults to decide whether the row accepts clicks.
        convertView.setEnabled(this.isEnabled(position));

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Completion can change while the app runs, so this is asked per call rather than cached.
        return getItem(position).isEnabled(userService);
    }
}
