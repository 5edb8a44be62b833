/*
 * Runs the second registration step: it shows the user's formatted address, a list of ICE contacts
 * that can be edited or deleted, a free-text comment field, and a finish button. The view tree is
 * inflated once and kept in rootView, and because the instance is retained, later onCreateView
 * calls bind the same views again. onResume refreshes the address and contacts after the user
 * comes back from the address or contact screens, which MainActivity opens. On finish, the comment
 * is stored locally. Unless the user is already registered and neither phone number changed,
 * registration then runs on an io thread, followed by a second-SIM registration when a second
 * number exists.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.part2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.RegistrationService;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.application.notification.GcmService;
import com.calneno.astrid.emergencyapp.domain.Address;
import com.calneno.astrid.emergencyapp.domain.ICEContact;
import com.calneno.astrid.emergencyapp.domain.PhoneNumber;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNextOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.rest.registration.RegistrationAnswer;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.Utils;
import com.calneno.astrid.emergencyapp.presentation.registration.PermissionsCheckFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.schedulers.Schedulers;

public class RegistrationPart2Fragment extends MainActivityFragment {

    /**
     * Inflated only once and reused across onCreateView calls. While it is still null,
     * updateContacts treats the views as not yet existing.
     */
    private View rootView;
    private TextView userAddressView;
    private Button enterAddressButton;
    private Button finishButton;
    private EditText moreInfoField;
    private Button addICEButton;
    private LinearLayout iceListRootLayout;
    /**
     * The three services are taken from BeanProvider in the constructor, so they are ready before
     * any view callback runs.
     */
    private UserService userService;
    private RegistrationService registrationService;
    private GcmService gcmService;

    public RegistrationPart2Fragment() {
        // Keeps this object, including rootView and the service fields, across configuration
        // changes, so onCreateView can hand back the cached view tree.
        setRetainInstance(true);
        userService = BeanProvider.beanProvider().userService();
        registrationService = BeanProvider.beanProvider().registrationService();
        gcmService = BeanProvider.beanProvider().gcmRegistrationService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When rootView already exists, nothing is inflated again. getViews finds the same
        // children, and the listeners are set again on them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_registration_part2, container, false);
        }

        getViews(rootView);
        prepareEnterAddressButton();
        prepareFinishButton();
        prepareAddICEButton();
        updateContacts();
        updateAddICEButtonState();
        // Replaces whatever is in the comment field with the stored comment, so text that was
        // typed but not saved is discarded when the view is rebuilt.
        updateMoreInfoField();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.registration);
        // The address and contacts can change on other screens, so they are reread on every return
        // to this fragment.
        updateUserAddress();
        updateContacts();
        enableUp();
    }

    private void getViews(View rootView) {
        userAddressView = rootView.findViewById(R.id.user_address);
        enterAddressButton = rootView.findViewById(R.id.enter_address_button);
        finishButton = rootView.findViewById(R.id.finish_button);
        moreInfoField = rootView.findViewById(R.id.more_info_edit);
        addICEButton = rootView.findViewById(R.id.add_ice_button);
        iceListRootLayout = rootView.findViewById(R.id.ice_list_root_layout);
    }

    private void prepareEnterAddressButton() {
        enterAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity parent = (MainActivity) getActivity();
                parent.goToAddressRegistration();
            }
        });
    }

    private void prepareFinishButton() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveUserDetails only starts the server registration and does not wait for it, so
                // navigation happens before any answer arrives.
                saveUserDetails();
                goTo(new PermissionsCheckFragment());
            }
        });
    }

    private void saveUserDetails() {
        String moreInfo = Utils.getInputString(moreInfoField);
        userService.setUserComment(moreInfo);
        // Called after setUserComment so that the new comment is among the stored changes.
        userService.storeLocalChanges();
        // The data are new again, so the update reminders start over.
        BeanProvider.beanProvider().userUpdateService().resetNotifications();
        // No server call is needed for a registered user whose numbers are both unchanged. An
        // unregistered user, or a change to either number, falls through to registerUser.
        if (userService.isUserRegistered() && !userService.phoneNumberChanged() && !userService.phoneNumber2Changed()) {
            return;
        }
        // The activity is captured now because the callbacks run later on an io thread. onError
        // checks it for null because getActivity returns null once the fragment is detached.
        final MainActivity activity = (MainActivity) getActivity();
        registrationService.registerUser()
                .subscribeOn(Schedulers.io())
                .subscribe(new JustOnNextOrOnError<RegistrationAnswer>() {
                                @Override
                                public void onError(Throwable throwable) {
                                    if (activity != null) {
                                        activity.displayRegistrationError();
                                    }
                                    registrationService.startRegistrationRetry(activity);
                                }

                                @Override
                                public void onNext(RegistrationAnswer registrationAnswer) {
                                    // Any pending retry is stopped once the first registration
                                    // succeeds. The second SIM is registered only after that
                                    // success, and only when its number is non-empty.
                                    registrationService.stopRegistrationRetry();
                                    PhoneNumber secondPhoneNumber = userService.getUser().getPhoneNumber2();
                                    if (secondPhoneNumber != null && !secondPhoneNumber.getNumber().isEmpty()) {
                                        registrationService.registerUserSim2()
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new JustOnNextOrOnError<RegistrationAnswer>() {
                                                        @Override
                                                        public void onError(Throwable throwable) {
                                                            if (activity != null) {
                                                                activity.displayRegistrationError();
                                                            }
                                                            registrationService.startRegistrationRetry(activity);
                                                        }

                                                        @Override
                                                        public void onNext(RegistrationAnswer registrationAnswer) {
                                                        }
                                                });
                                    }
                                }
                });
    }

    private void updateUserAddress() {
        Address userAddress = userService.getUser().getAddress();
        if (userAddress != null) {
            userAddressView.setText(getShortAddress(userAddress));
            userAddressView.setVisibility(View.VISIBLE);
        } else {
            userAddressView.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the two address lines with a newline and skips an empty line. For example, street
     * "Main", number "5", box "2", postal code "1000", city "Town" and country name "X" give
     * "Main, 5, <box label> 2\n1000, Town, X". An address with no filled parts yields an empty
     * string.
     */
    private String getShortAddress(Address userAddress) {
        List<String> parts = new ArrayList<>();
        String addressLine1 = getAddressFirstLine(userAddress);
        if (!StringUtils.isEmpty(addressLine1)) {
            parts.add(addressLine1);
        }
        String addressLine2 = getAddressSecondLine(userAddress);
        if (!StringUtils.isEmpty(addressLine2)) {
            parts.add(addressLine2);
        }
        return StringUtils.join(parts,"\n");
    }

    /**
     * Empty parts are left out before joining, so the ", " separator never appears doubled or at
     * either end.
     */
    private String getAddressFirstLine(Address userAddress) {
        List<String> parts = new ArrayList<>();
        String street = userAddress.getStreet();
        if (!StringUtils.isEmpty(street)) {
            parts.add(street);
        }
        String number = userAddress.getNumber();
        if (!StringUtils.isEmpty(number)) {
            parts.add(number);
        }
        String box = userAddress.getBox();
        if (!StringUtils.isEmpty(box)) {
            parts.add(getBoxString(box));
        }
        return StringUtils.join(parts,", ");
    }

    private String getBoxString(String box) {
        String s = getString(R.string.box);

        // Puts the lower-cased R.string.box label before the box value.
        return String.format("%1$s %2$s", s.toLowerCase(), box);
    }

    private String getAddressSecondLine(Address userAddress) {
        List<String> parts = new ArrayList<>();
        String zipCode = userAddress.getPostalCode();
        if (!StringUtils.isEmpty(zipCode)) {
            parts.add(zipCode);
        }
        String city = userAddress.getCity();
        if (!StringUtils.isEmpty(city)) {
            parts.add(city);
        }
        // The country name is kept only when it is non-empty, just like the other parts.
        String country = userAddress.getCountry().getName();
        if (!StringUtils.isEmpty(country)) {
            parts.add(country);
        }
        return StringUtils.join(parts, ", ");
    }

    private void prepareAddICEButton() {
        addICEButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity parent = (MainActivity) getActivity();
                parent.goToAddICEFragment();
            }
        });
    }

    /**
     * Does nothing until the view has been inflated. Otherwise it rebuilds the list from scratch,
     * with one row per contact in list order, so each row's position matches its contact's index.
     */
    public void updateContacts() {
        if (rootView != null) {
            iceListRootLayout.removeAllViews();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            List<ICEContact> iceContacts = userService.getUser().getIceContacts();
            for (int index = 0; index < iceContacts.size(); index++) {
                View iceItemView = getICEItemView(inflater, iceContacts.get(index), index);
                iceListRootLayout.addView(iceItemView);
            }
            // Asks for a new measure and layout pass, because the list's children were replaced.
            rootView.requestLayout();
        }
    }

    private void updateAddICEButtonState() {
        int iceContactCount = userService.getUser().getIceContacts().size();
        // The add button is hidden once there are three or more contacts. With two contacts it
        // stays visible, so a third can still be added.
        if (iceContactCount > 2) {
            addICEButton.setVisibility(View.GONE);
        } else {
            addICEButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateMoreInfoField() {
        String userComment = userService.getUser().getUserComment();
        moreInfoField.setText(userComment);
    }

    /**
     * The delete button is tagged with the contact object, and the whole row with its list index.
     * The click listeners read these tags back. The index stays correct only because every change
     * to the list rebuilds all rows.
     */
    private View getICEItemView(LayoutInflater inflater, ICEContact iceContact, int index) {
        View view = inflater.inflate(R.layout.ice_list_item_layout, iceListRootLayout, false);
        ((TextView)view.findViewById(R.id.contact_name)).setText(iceContact.getName());
        ((TextView)view.findViewById(R.id.contact_number)).setText(iceContact.getPhoneNumber().getFormattedNumber());
        ImageButton delete = view.findViewById(R.id.delete_ice_contact);
        delete.setTag(iceContact);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ICEContact iceContact = (ICEContact) v.getTag();
                removeContact(iceContact);
            }
        });

        view.setTag(index);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer index = (Integer) v.getTag();
                editContact(index);
            }
        });
        return view;
    }

    /**
     * Passes the row's index to MainActivity, which opens the editor for that contact.
     */
    private void editContact(int contactIndex) {
        MainActivity parent = (MainActivity) getActivity();
        parent.editICEContact(contactIndex);
    }

    /**
     * After removing the contact, the rows are rebuilt so the remaining indices are renumbered.
     * The add button is checked again so it reappears when the count drops below three.
     */
    public void removeContact(ICEContact iceContact) {
        userService.removeICEContact(iceContact);
        updateContacts();
        updateAddICEButtonState();
    }
}
