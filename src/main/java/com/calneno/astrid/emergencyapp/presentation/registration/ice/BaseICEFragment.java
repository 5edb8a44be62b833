/*
 * Builds the shared form for an emergency contact: first name, last name, a country-code spinner,
 * a phone number and one confirm button. onCreateView inflates the layout, binds the views into
 * protected fields, fills the spinner from the country service and sends button clicks to the
 * abstract processContact. Each subclass decides what a click does. The shipped subclasses first
 * call validateFields, which reports problems as a short toast, and only then getContact, which
 * gathers the entered values into an ICEContact.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.ice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.domain.ICEContact;
import com.calneno.astrid.emergencyapp.domain.PhoneNumber;
import com.calneno.astrid.emergencyapp.infrastructure.CountryService;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.TelephoneCodeAdapter;
import com.calneno.countries.Country;

import java.security.InvalidParameterException;

public abstract class BaseICEFragment extends MainActivityFragment {

    private ICEValidator iceValidator;
    private CountryService countryService;

    protected EditText firstNameField;
    protected EditText lastNameField;
    protected Spinner countryCodeSpinner;
    protected EditText telephoneField;
    protected Button addContactButton;

    public BaseICEFragment() {
        this.setRetainInstance(true);
    }

    /**
     * Retained mode keeps this instance and its service references across configuration changes
     * such as rotation. prepareCountryCodeSelection and validateFields use these services later.
     */
    public BaseICEFragment(CountryService countryService, ICEValidator iceValidator) {
        this.countryService = countryService;
        this.iceValidator = iceValidator;
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new layout is inflated on every call, so getViews must run right after it to point the
        // fields at the new views. The adapter and click listener are then attached to those new
        // views.
        View rootLayout = inflater.inflate(R.layout.fragment_create_ice, container, false);
        getViews(rootLayout);
        prepareCountryCodeSelection();
        prepareOKButton();
        return rootLayout;
    }

    private void getViews(View rootLayout) {

        firstNameField = rootLayout.findViewById(R.id.first_name);
        lastNameField = rootLayout.findViewById(R.id.last_name);
        countryCodeSpinner = rootLayout.findViewById(R.id.telephone_code_spinner);
        telephoneField = rootLayout.findViewById(R.id.phone_number);
        addContactButton = rootLayout.findViewById(R.id.add_ice_button);
    }

    private void prepareCountryCodeSelection() {
        TelephoneCodeAdapter adapter = new TelephoneCodeAdapter(getActivity(), R.layout.spinner_item, countryService.getCountries());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countryCodeSpinner.setAdapter(adapter);
        // The spinner starts on the adapter's default country. EditICEFragment later moves the
        // selection when it prefills a stored contact.
        countryCodeSpinner.setSelection(adapter.getDefaultPosition(), true);
    }

    private void prepareOKButton() {
        this.addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processContact();
            }
        });
    }

    protected abstract void processContact();

    /**
     * Returns false and shows the validator's message as a short toast when a required text field
     * is empty. Subclasses check this before calling getContact.
     */
    protected boolean validateFields() {
        try {
            iceValidator.validateFields(getString(firstNameField), getString(lastNameField), getString(telephoneField));
            return true;
        } catch (InvalidParameterException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    protected ICEContact getContact() {
        String firstName = getString(firstNameField);
        String lastName = getString(lastNameField);
        String telephone = getString(telephoneField);
        // The cast relies on the adapter holding the Country objects returned by
        // countryService.getCountries().
        Country phoneCountry = (Country) countryCodeSpinner.getSelectedItem();
        PhoneNumber phoneNumber = new PhoneNumber(telephone, phoneCountry);
        return new ICEContact(firstName, lastName, phoneNumber);
    }

    private String getString(EditText editText) {
        // Returns the raw text with no trimming, so a field holding only spaces counts as
        // non-empty and passes ICEValidator.
        return editText.getText().toString();
    }
}
