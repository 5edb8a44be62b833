/*
 * Runs the first registration screen: name, birth date, two phone numbers with country codes, and
 * a deaf flag. onCreateView binds the views, wires the date picker, the more-fields and next
 * buttons and both spinners, then refills everything from the stored User. A next click passes the
 * inputs to RegistrationPart1Validator and shows any error as a toast. Otherwise it saves them
 * through UserService.setFirstStepDetails and moves on to RegistrationPart2Fragment. The retained
 * instance keeps the root view, the chosen birth date and the dialog across rotation.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.part1;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.PhoneNumber;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.CountryService;
import com.calneno.astrid.emergencyapp.infrastructure.Keyboard;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.Utils;
import com.calneno.astrid.emergencyapp.presentation.registration.TelephoneCodeAdapter;
import com.calneno.astrid.emergencyapp.presentation.registration.part2.RegistrationPart2Fragment;
import com.calneno.astrid.emergencyapp.presentation.widget.FixedHoloDatePickerDialog;
import com.calneno.countries.Country;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.LocalDate;

public class RegistrationPart1Fragment extends MainActivityFragment {

    private View rootView;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText phoneNumberEdit;
    private EditText phoneNumberEdit2;
    private ImageButton birthDateButton;
    private TextView birthDateTextView;
    /**
     * The dialog is built on the first birth-date click and reused after that, so its maximum date
     * and its notion of today come from that first click.
     */
    private FixedHoloDatePickerDialog datePickerDialog;
    /**
     * Holds the picked date between clicks and across rotation. Null means no valid date was
     * chosen, which the validator reports as a missing date of birth.
     */
    private LocalDate userBirthDate;
    private Button moreFieldsButton;
    private Button saveButton;
    private Spinner countryCodeSpinner;
    private Spinner countryCodeSpinner2;
    private CheckBox deafCheckBox;

    private UserService userService;
    private RegistrationPart1Validator registrationPart1Validator;
    private CountryService countryService;

    /**
     * Retained mode keeps this instance across rotation, and the services are taken from the
     * BeanProvider singleton instead of being passed in.
     */
    public RegistrationPart1Fragment() {
        this.setRetainInstance(true);

        this.userService = BeanProvider.beanProvider().userService();
        this.registrationPart1Validator = BeanProvider.beanProvider().registrationPart1Validator();
        this.countryService = BeanProvider.beanProvider().countryService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once and reused on later calls, so the same views come back
        // after rotation. Listeners and adapters are still reattached on each call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_registration_part1, container, false);
        }

        getViews(rootView);
        prepareBirthDaySelection();
        prepareMoreFieldsButton();
        prepareCountryCodeSelection();
        prepareNextButton();

        // This must follow prepareCountryCodeSelection, because loadPreviousInput casts the
        // spinners' adapters to look up stored countries.
        loadPreviousInput();
        setAccessibilityConstraints();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(R.string.registration);
        this.enableDrawer(true);
    }

    private void getViews(View rootView) {
        this.firstNameEdit = rootView.findViewById(R.id.first_name);
        this.lastNameEdit = rootView.findViewById(R.id.last_name);
        this.phoneNumberEdit = rootView.findViewById(R.id.phone_number);
        this.phoneNumberEdit2 = rootView.findViewById(R.id.phone_number2);

        this.birthDateButton = rootView.findViewById(R.id.birth_date);
        this.birthDateTextView = rootView.findViewById(R.id.birth_date_text_view);

        this.moreFieldsButton = rootView.findViewById(R.id.more_fields);
        this.saveButton = rootView.findViewById(R.id.next_button);

        this.countryCodeSpinner = rootView.findViewById(R.id.country_code);
        this.countryCodeSpinner2 = rootView.findViewById(R.id.country_code2);

        this.deafCheckBox = rootView.findViewById(R.id.deaf_check_box);
    }

    /**
     * Returns true only when accessibility is on and touch exploration is also active.
     */
    private boolean isExploreByTouchEnabled() {
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isEnabled = manager.isEnabled();
        boolean isTouchEnabled = manager.isTouchExplorationEnabled();
        return isEnabled && isTouchEnabled;
    }

    private void setAccessibilityConstraints() {
        // With touch exploration on, only the two phone fields lose their hints; the other fields
        // keep theirs.
        if (isExploreByTouchEnabled()) {
            phoneNumberEdit.setHint(null);
            phoneNumberEdit2.setHint(null);
        }
    }

    private void prepareBirthDaySelection() {

        this.birthDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The calendar is taken at click time. It sets the picker's maximum date and is
                // the current moment the date listener compares against.
                final Calendar calendar = Calendar.getInstance();

                // These starting values are used only when no birth date is known yet.
                int year = 2000;
                int month = 1;
                int day = 1;

                if (userBirthDate != null) {
                    year = userBirthDate.getYear();
                    month = userBirthDate.getMonthOfYear();
                    day = userBirthDate.getDayOfMonth();
                }

                // The dialog is created once. A later click only shows it again, with the date
                // last set in it.
                if (datePickerDialog == null) {
                    ContextThemeWrapper context = new ContextThemeWrapper(
                            getContext(), android.R.style.Theme_Holo_Light_Dialog);
                    datePickerDialog = new FixedHoloDatePickerDialog(context,
                            getDateSetListener(calendar),
                            year, month, day);
                    datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                    datePickerDialog.show();
                } else
                    datePickerDialog.show();
            }
        });
    }

    /**
     * The calendar comes from the click that created the dialog, so today is fixed at that moment
     * for as long as the dialog lives.
     */
    private DatePickerDialog.OnDateSetListener getDateSetListener(final Calendar calendar) {
        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                final LocalDate currentDate = new LocalDate(calendar.getTimeInMillis());
                // Picker months count from 0 and Joda months count from 1. For example, picking 15
                // March gives monthOfYear 2, which becomes month 3 here.
                userBirthDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                // Both dates fall at midnight, so today or any later date fails this test. That
                // clears the choice and leaves the validator to report the birth date as missing.
                if (userBirthDate.toDate().before(currentDate.toDate())) {
                    birthDateTextView.setText(getFormattedBirthDay(userBirthDate));
                } else {
                    userBirthDate = null;
                    birthDateTextView.setText("");
                }
            }
        };
    }

    private String getFormattedBirthDay(LocalDate birthDate) {
        // For example, 5 March 1990 becomes "05/03/1990". The pattern is purely numeric, so the
        // layout is the same in every locale.
        return birthDate.toString("dd/MM/yyyy", Locale.getDefault());
    }

    private void prepareMoreFieldsButton() {
        // The cast requires the hosting activity to be MainActivity.
        moreFieldsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).goToMoreFieldsFragment();
            }
        });
    }

    private void prepareCountryCodeSelection() {

        // One adapter instance serves both spinners. Both start on its default country until
        // loadPreviousInput moves them to the stored ones.
        TelephoneCodeAdapter adapter = new TelephoneCodeAdapter(getActivity(), R.layout.spinner_item, countryService.getCountries());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        countryCodeSpinner.setAdapter(adapter);
        countryCodeSpinner.setSelection(adapter.getDefaultPosition(), true);

        countryCodeSpinner2.setAdapter(adapter);
        countryCodeSpinner2.setSelection(adapter.getDefaultPosition(), true);

    }

    private void prepareNextButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A validation failure shows the message and returns before anything is saved, so
                // the user stays on this screen with the inputs intact.
                try {
                    registrationPart1Validator.validateFields(
                            Utils.getInputString(firstNameEdit),
                            Utils.getInputString(lastNameEdit),
                            userBirthDate,
                            Utils.getInputString(phoneNumberEdit),
                            getPhoneCountryCode(),
                            Utils.getInputString(phoneNumberEdit2),
                            getPhoneCountryCode2()
                    );
                } catch (InvalidParameterException e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Saving happens only after validation passes, and the keyboard is hidden before
                // part two is shown.
                saveUserDetails();
                Keyboard.hide(getActivity());
                goTo(new RegistrationPart2Fragment());
            }
        });
    }

    private void saveUserDetails() {

        // The argument order differs from validateFields. Here each country comes before its
        // number, and the deaf flag sits between the first and second phone.
        userService.setFirstStepDetails(
                Utils.getInputString(firstNameEdit),
                Utils.getInputString(lastNameEdit),
                userBirthDate,
                getPhoneCountryCode(),
                Utils.getInputString(phoneNumberEdit),
                getDeafValue(),
                getPhoneCountryCode2(),
                Utils.getInputString(phoneNumberEdit2)
        );
    }

    private boolean getDeafValue(){
        return this.deafCheckBox.isChecked();
    }

    /**
     * The cast relies on the shared adapter holding Country objects from
     * countryService.getCountries(); the same applies to the second spinner.
     */
    private Country getPhoneCountryCode() {
        return (Country) countryCodeSpinner.getSelectedItem();
    }

    private Country getPhoneCountryCode2() {
        return (Country) countryCodeSpinner2.getSelectedItem();
    }

    /**
     * This runs on every view creation, so the names, phone numbers and deaf flag are overwritten
     * with the stored User values each time. Text typed but not yet saved is replaced.
     */
    private void loadPreviousInput() {
        User user = userService.getUser();
        firstNameEdit.setText(user.getFirstName());
        lastNameEdit.setText(user.getLastName());

        // birth date is loaded from instance, to avoid losing progress on screen rotation
        if (userBirthDate == null)
            userBirthDate = user.getBirthDate();

        // The birth text is shown only when there is a date. Otherwise it keeps whatever it held,
        // since the root view is reused.
        if (userBirthDate != null) {
            birthDateTextView.setText(getFormattedBirthDay(userBirthDate));
        }

        PhoneNumber phoneNumber = user.getPhoneNumber();
        // The number is restored even when its country is null; in that case the spinner keeps the
        // default country.
        if (phoneNumber != null) {
            Country country = phoneNumber.getCountry();
            if (country != null) {
                TelephoneCodeAdapter adapter = (TelephoneCodeAdapter) countryCodeSpinner.getAdapter();
                int countrySelectionIndex = adapter.getCountryPosition(country);
                countryCodeSpinner.setSelection(countrySelectionIndex, true);
            }
            phoneNumberEdit.setText(phoneNumber.getNumber());
        }

        PhoneNumber phoneNumber2 = user.getPhoneNumber2();
        // The second phone is restored the same way as the first, through the same shared adapter.
        if (phoneNumber2 != null) {
            Country country2 = phoneNumber2.getCountry();
            if (country2 != null) {
                TelephoneCodeAdapter adapter2 = (TelephoneCodeAdapter) countryCodeSpinner2.getAdapter();
                int countrySelectionIndex2 = adapter2.getCountryPosition(country2);
                countryCodeSpinner2.setSelection(countrySelectionIndex2, true);
            }
            phoneNumberEdit2.setText(phoneNumber2.getNumber());
        }

        boolean deafValue = user.getDeafValue();
        deafCheckBox.setChecked(deafValue);
    }
}
