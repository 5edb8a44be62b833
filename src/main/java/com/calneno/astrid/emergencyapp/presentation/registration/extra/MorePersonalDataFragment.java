/*
 * Lets the user pick a gender and a preferred language from two spinners prefilled from the stored
 * user, and saves both through UserService when OK is pressed. onCreateView finds the views and
 * installs both adapters before loading previous input, because loading needs the adapters to turn
 * stored values into positions. OK reads the selected items, passes both to
 * UserService.setMoreData, and then triggers the activity's back navigation. The services come
 * from the three-argument constructor, and the fragment is retained across configuration changes.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.extra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.infrastructure.GenderService;
import com.calneno.astrid.emergencyapp.infrastructure.LanguageService;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.gender.Gender;
import com.calneno.languages.Language;

public class MorePersonalDataFragment extends MainActivityFragment {

    private UserService userService;
    private LanguageService languageService;
    private GenderService genderService;

    private Spinner genderSpinner;
    private Spinner languageSpinner;
    private Button okButton;

    /**
     * Retaining the instance keeps the injected services across activity recreation.
     */
    public MorePersonalDataFragment(UserService userService, LanguageService languageService, GenderService genderService) {
        this.userService = userService;
        this.languageService = languageService;
        this.genderService = genderService;
        setRetainInstance(true);
    }

    public MorePersonalDataFragment() {
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_personal_data, container, false);

        getViews(view);

        prepareGenderSpinner();

        prepareLanguageSpinner();

        prepareOKButton();

        // Must run after both prepare calls, since it casts each spinner's adapter to find the
        // stored positions.
        loadPreviousInput();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so it is restored when the user returns to this
        // screen.
        setTitle(R.string.personal);
    }

    private void getViews(View view) {
        genderSpinner = view.findViewById(R.id.gender);
        languageSpinner = view.findViewById(R.id.language);
        okButton = view.findViewById(R.id.ok_button);
    }

    private void prepareGenderSpinner() {
        GenderAdapter adapter = new GenderAdapter(getActivity(), R.layout.spinner_item, genderService.getGenders());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
        // GenderAdapter's default is position 0. A stored gender selected in loadPreviousInput
        // replaces it.
        int position = adapter.getDefaultPosition();
        genderSpinner.setSelection(position, true);
    }

    private void prepareLanguageSpinner() {
        LanguageAdapter adapter = new LanguageAdapter(getActivity(), R.layout.spinner_item, languageService.getLanguages());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // No initial selection is set here, so a non-empty spinner shows its first item unless
        // loadPreviousInput finds a stored language.
        languageSpinner.setAdapter(adapter);
    }

    private void prepareOKButton() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserInput();
                // Input is saved before back navigation, so the choice is stored even though this
                // screen closes straight away.
                getActivity().onBackPressed();
            }
        });
    }

    private void saveUserInput() {
        Gender gender = getGender();
        Language language = getLanguage();

        // Gender and language are saved together in one call, so both are overwritten with the
        // current selections.
        userService.setMoreData(gender, language);
    }

    private Gender getGender() {
        int position = genderSpinner.getSelectedItemPosition();
        return (Gender) genderSpinner.getAdapter().getItem(position);
    }

    private Language getLanguage() {
        int position = languageSpinner.getSelectedItemPosition();
        return (Language) languageSpinner.getAdapter().getItem(position);
    }

    private void loadPreviousInput() {
        User user = userService.getUser();

        Gender gender = user.getGender();
        // A null gender leaves the default selection in place. Otherwise the stored gender is
        // matched by identifier, with position 0 when it is absent.
        if(gender != null) {
            int position = ((GenderAdapter) genderSpinner.getAdapter()).getItemPosition(gender);
            genderSpinner.setSelection(position, true);
        }

        Language preferredLanguage = user.getPreferredLanguage();
        if(preferredLanguage != null) {
            // The stored language is looked up by its code, ignoring case. An unknown code falls
            // back to position 0.
            int position = ((LanguageAdapter) languageSpinner.getAdapter()).getPosition(preferredLanguage.getCode());
            languageSpinner.setSelection(position, true);
        }
    }
}
