/*
 * Adds a new emergency contact. On a confirm click it validates the shared form, builds the
 * contact, hands it to UserService.addICEContact and then triggers the activity's back action to
 * leave the screen.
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

public class CreateICEFragment extends BaseICEFragment {

    private UserService userService;

    public CreateICEFragment(CountryService countryService, UserService userService, ICEValidator iceValidator) {
        super(countryService, iceValidator);
        this.userService = userService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set in onResume, so it is applied again whenever this screen comes back
        // into view.
        this.setTitle(R.string.add_ice_contact);
    }

    @Override
    protected void processContact() {
        if (validateFields()) {
            ICEContact contact = getContact();
            this.userService.addICEContact(contact);
            // This runs only after a successful add. When validation fails, the form stays open
            // with the toast shown and the typed values kept.
            getActivity().onBackPressed();
        }
    }
}
