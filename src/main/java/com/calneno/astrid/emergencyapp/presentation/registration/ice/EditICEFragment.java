/*
 * Edits an existing emergency contact in the shared form. A caller passes the contact and its list
 * position through setLoadedContact. When the view is created, the fields, spinner and button
 * label are prefilled from that contact. A valid confirm click replaces the entry at that position
 * through UserService and then leaves the screen.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.ice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.ICEContact;
import com.calneno.astrid.emergencyapp.infrastructure.CountryService;
import com.calneno.astrid.emergencyapp.presentation.registration.TelephoneCodeAdapter;

public class EditICEFragment extends BaseICEFragment {

    private UserService userService;
    private ICEContact loadedContact;
    private int contactIndex;

    public EditICEFragment(CountryService countryService, UserService userService, ICEValidator iceValidator) {
        super(countryService, iceValidator);
        this.userService = userService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // With no contact loaded, the form stays blank, as it does on the create screen.
        if (loadedContact != null) {
            loadContactData();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(R.string.edit_ice_contact);
    }

    private void loadContactData() {
        this.firstNameField.setText(loadedContact.getFirstName());
        this.lastNameField.setText(loadedContact.getLastName());
        // This runs after super.onCreateView has set the adapter, so the cast and the country
        // lookup find it.
        TelephoneCodeAdapter adapter = (TelephoneCodeAdapter) countryCodeSpinner.getAdapter();
        int index = adapter.getCountryPosition(loadedContact.getPhoneNumber().getCountry());
        countryCodeSpinner.setSelection(index, true);
        this.telephoneField.setText(loadedContact.getPhoneNumber().getNumber());
        this.addContactButton.setText(R.string.ok);
    }

    /**
     * Call this before the view is created, since the prefill happens only in onCreateView.
     * Retained mode keeps both values across rotation.
     */
    public void setLoadedContact(int position, ICEContact loadedContact) {
        this.contactIndex = position;
        this.loadedContact = loadedContact;
    }

    @Override
    protected void processContact() {
        if (validateFields()) {
            // Replaces the entry at the position recorded by setLoadedContact with a new contact
            // built from the current form values; loadedContact itself is not changed.
            userService.replaceICEContact(contactIndex, getContact());
            getActivity().onBackPressed();
        }
    }
}
