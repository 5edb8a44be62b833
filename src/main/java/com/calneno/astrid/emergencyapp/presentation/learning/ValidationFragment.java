/*
 * Final pager page that lists which device checks pass or fail and shows the user's stored phone
 * number with buttons to confirm or correct it. On every resume it clears both lists, runs the
 * push, location and internet validators in that order, adds one styled line per result to the
 * matching list, then refreshes the phone number. The confirm button only goes back; the correct
 * button goes back and then opens the first registration step.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.PhoneNumber;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;

public class ValidationFragment extends MainActivityFragment {

    private TextView phoneTextView;
    private UserService userService;

    private Validator pushValidator;
    private Validator locationValidator;
    private Validator internetValidator;

    private LinearLayout passedValidationsLayout;
    private LinearLayout failedValidationsLayout;

    /**
     * Takes the service and validators directly; the public no-argument constructor below fills
     * them from BeanProvider, which the fragment framework needs in order to recreate the
     * fragment.
     */
    ValidationFragment(UserService userService, Validator pushValidator, Validator locationValidator, Validator internetValidator) {
        this.userService = userService;
        this.pushValidator = pushValidator;
        this.locationValidator = locationValidator;
        this.internetValidator = internetValidator;
        this.setRetainInstance(true);
    }

    public ValidationFragment() {
        this(BeanProvider.beanProvider().userService(), BeanProvider.beanProvider().pushValidator(),
                BeanProvider.beanProvider().locationValidator(), BeanProvider.beanProvider().internetValidator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_validation, container, false);

        phoneTextView = view.findViewById(R.id.phone_number_text);
        passedValidationsLayout = view.findViewById(R.id.passed_validations_list);
        failedValidationsLayout = view.findViewById(R.id.failed_validations_list);

        view.findViewById(R.id.yes_phone).setOnClickListener(phoneOKClickListener);
        view.findViewById(R.id.no_phone).setOnClickListener(phoneWrongClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateValidations();
        updatePhoneNumber();
    }

    private void updateValidations() {
        // Both lists are emptied first because onResume runs each time the page returns, and
        // without this every line would be appended again.
        clearPassedValidations();
        clearFailedValidations();

        boolean pushEnabled = validate(pushValidator);
        boolean locationEnabled = validate(locationValidator);
        boolean internetEnabled = validate(internetValidator);

        // When all three checks pass, the failed list gets the single R.string.none line instead
        // of being left empty.
        if (pushEnabled && locationEnabled && internetEnabled) {
            addFailedValidation(getString(R.string.none));
        }
    }

    private void clearPassedValidations() {
        passedValidationsLayout.removeAllViews();
    }

    private void clearFailedValidations() {
        failedValidationsLayout.removeAllViews();
    }

    /**
     * Runs one validator, places its description in the passed or failed list by its outcome, and
     * returns that outcome so updateValidations can tell whether every check passed.
     */
    private boolean validate(Validator validator) {
        ValidationResult validationResult = validator.validate();

        if (validationResult.isValidated()) {
            addPassedValidation(getString(validationResult.getDescriptionID()));
            return true;
        } else {
            addFailedValidation(getString(validationResult.getDescriptionID()));
            return false;
        }
    }

    private void addPassedValidation(String text) {
        TextView textView = buildTextView(text, R.style.passed_validation_style);
        passedValidationsLayout.addView(textView);
    }

    private void addFailedValidation(String text) {
        TextView textView = buildTextView(text, R.style.failed_validation_style);
        failedValidationsLayout.addView(textView);
    }

    /**
     * Builds one centred line; the style argument is the passed or failed text style, which is
     * what tells the two lists apart visually.
     */
    private TextView buildTextView(String text, int style) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextAppearance(getActivity(), style);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private void updatePhoneNumber() {
		// Read on every resume, so a number changed in registration shows up when the user comes
		// back to this page.
		PhoneNumber phoneNumber = userService.getUser().getPhoneNumber();
		phoneTextView.setText(phoneNumber.getFormattedNumber());
	}

	private View.OnClickListener phoneOKClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().onBackPressed();
		}
	};

	private View.OnClickListener phoneWrongClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Goes back first, then goTo opens a new first registration step in its place.
			getActivity().onBackPressed();
			goTo(new RegistrationPart1Fragment());
		}
	};
}
