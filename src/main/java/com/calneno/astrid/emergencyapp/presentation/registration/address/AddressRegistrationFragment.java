/*
 * Collects a postal address in a form, prefills it from the user's stored address, and saves it
 * back through UserService when OK is pressed. onCreateView finds the views and installs the
 * country adapter, and only then loads previous input, because loading reads the spinner's adapter
 * to select the stored country. Pressing OK builds a new Address from the text fields and the
 * selected country, hands it to UserService, and then triggers the activity's back navigation. The
 * services come from the two-argument constructor, and the fragment is retained across
 * configuration changes, so the same instance and its fields survive activity recreation.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.address;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.Address;
import com.calneno.astrid.emergencyapp.infrastructure.CountryService;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.Utils;
import com.calneno.countries.Country;

public class AddressRegistrationFragment extends MainActivityFragment {

    private CountryService countryService;
    private UserService userService;

    private EditText streetNameEdit;
    private EditText streetNumberEdit;
    private EditText boxNumberEdit;
    private EditText postalCodeEdit;
    private EditText cityEdit;
    private Spinner countrySpinner;
    private Button okButton;

    /**
     * Both constructors mark the fragment as retained, so the instance and its service fields
     * outlive activity recreation instead of being rebuilt.
     */
    public AddressRegistrationFragment(CountryService countryService, UserService userService) {
        this.countryService = countryService;
        this.userService = userService;
        setRetainInstance(true);
    }

    public AddressRegistrationFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_registration, container, false);

        getViews(view);

        // The adapter must be installed before loadPreviousInput runs, because that method casts
        // the spinner's adapter to CountryAdapter to find the saved country.
        prepareCountrySelection();

        prepareOkButton();

        loadPreviousInput();

        return view;
    }

    private void getViews(View view){
        streetNameEdit = view.findViewById(R.id.address_street_name);
        streetNumberEdit = view.findViewById(R.id.address_street_number);
        boxNumberEdit = view.findViewById(R.id.address_box_number);
        postalCodeEdit = view.findViewById(R.id.address_postal_code);
        cityEdit = view.findViewById(R.id.address_city);
        countrySpinner = view.findViewById(R.id.country);
        okButton = view.findViewById(R.id.ok_button);
    }

    private void prepareCountrySelection(){
        CountryAdapter adapter = new CountryAdapter(getActivity(), R.layout.spinner_item, countryService.getCountries());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // Starts on the default country's position. A stored country selected later in
        // loadPreviousInput overrides it.
        countrySpinner.setSelection(adapter.getDefaultPosition(), true);
    }

    private void prepareOkButton(){

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves before navigating back, so the address is stored before this screen goes
                // away.
                saveUserDetails();
                getActivity().onBackPressed();
            }
        });

    }

    private void saveUserDetails() {
        // A new Address replaces the stored one completely: every field, empty ones included, is
        // taken from the current form.
        Address address = new Address();
        address.setStreet(Utils.getInputString(streetNameEdit));
        address.setNumber(Utils.getInputString(streetNumberEdit));
        address.setBox(Utils.getInputString(boxNumberEdit));
        address.setPostalCode(Utils.getInputString(postalCodeEdit));
        address.setCity(Utils.getInputString(cityEdit));
        address.setCountry(getCountry());
        userService.setAddress(address);
    }

    private Country getCountry() {
        // Returns the adapter's item at the selected position, cast back to Country.
        int position = countrySpinner.getSelectedItemPosition();
        return (Country) countrySpinner.getAdapter().getItem(position);
    }

    private void loadPreviousInput() {
        Address address = userService.getUser().getAddress();
        // With no stored address, the fields keep their layout defaults and the spinner keeps the
        // default country.
        if(address != null) {
            streetNameEdit.setText(address.getStreet());
            streetNumberEdit.setText(address.getNumber());
            boxNumberEdit.setText(address.getBox());
            postalCodeEdit.setText(address.getPostalCode());
            cityEdit.setText(address.getCity());

            Country country = address.getCountry();
            if(country != null) {
                // Maps the stored country to a list position by case-insensitive identifier. An
                // unknown identifier yields 0, the first country.
                int position = ((CountryAdapter) countrySpinner.getAdapter()).getCountryPosition(country);
                countrySpinner.setSelection(position, true);
            }
        }
    }
}
