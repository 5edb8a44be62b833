/*
 * Manages the user profile held in a UserRepository as two copies: a temporary user that the setup
 * and edit steps write to, and a registered user. Each setter reads the temporary user, or a new
 * User in the app language when none is stored, changes it and stores it back as temporary.
 * setAccountID promotes the temporary user to registered, records a time stamp and clears the
 * temporary copy. State checks and phone-number comparisons read one or both copies.
 */
package com.calneno.astrid.emergencyapp.application;

import com.calneno.astrid.emergencyapp.domain.Address;
import com.calneno.astrid.emergencyapp.domain.ICEContact;
import com.calneno.astrid.emergencyapp.domain.PhoneNumber;
import com.calneno.astrid.emergencyapp.domain.User;
import com.calneno.astrid.emergencyapp.domain.UserRepository;
import com.calneno.astrid.emergencyapp.domain.UserState;
import com.calneno.astrid.emergencyapp.infrastructure.LanguageService;
import com.calneno.countries.Country;
import com.calneno.gender.Gender;
import com.calneno.languages.Language;

import org.joda.time.LocalDate;

public class UserService {
    private UserRepository userRepository;
    private LanguageService languageService;

    public UserService(UserRepository userRepository, LanguageService languageService) {
        this.userRepository = userRepository;
        this.languageService = languageService;
    }

    public void setFirstStepDetails(
            String firstName,
            String lastName,
            LocalDate birthDate,
            Country phoneNumberCountry,
            String phoneNumber,
            boolean hasHearingDisabilities,
            Country phoneNumber2Country,
            String phoneNumber2
    ) {
        User user = getUser();
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setBirthDate(birthDate);
        user.setPhoneNumber(new PhoneNumber(phoneNumber, phoneNumberCountry));
        // A null or empty second number clears phoneNumber2 instead of storing an empty number;
        // phoneNumber2Changed and CallService's second-SIM check both test it for null.
        if (phoneNumber2 != null && !phoneNumber2.isEmpty()) {
            user.setPhoneNumber2(new PhoneNumber(phoneNumber2, phoneNumber2Country));
        } else
            user.setPhoneNumber2(null);
        user.setDeafValue(hasHearingDisabilities);
        userRepository.storeTemporaryUser(user);
    }

    public void setAddress(Address address) {
        User user = getUser();
        user.setAddress(address);
        userRepository.storeTemporaryUser(user);
    }

    public void addICEContact(ICEContact iceContact) {
        User user = getUser();
        user.addICEContact(iceContact);
        userRepository.storeTemporaryUser(user);
    }

    public void removeICEContact(ICEContact iceContact) {
        User user = getUser();
        user.removeICEContact(iceContact);
        userRepository.storeTemporaryUser(user);
    }

    public void replaceICEContact(int id, ICEContact iceContact) {
        User user = getUser();
        user.replaceICEContact(id, iceContact);
        userRepository.storeTemporaryUser(user);
    }

    public void setUserComment(String comment) {
        User user = getUser();
        user.setUserComment(comment);
        userRepository.storeTemporaryUser(user);
    }

    public void setMoreData(Gender gender, Language preferredLanguage) {
        User user = getUser();
        user.setGender(gender);
        user.setPreferredLanguage(preferredLanguage);
        userRepository.storeTemporaryUser(user);
    }

    /**
     * Returns the temporary copy, never the registered one, so isUserRegistered and
     * isUserCompleted check the temporary user's state. When no temporary user is stored, a new
     * unsaved User is returned, and changes to it are lost unless a setter stores it.
     */
    public User getUser() {
        return getTemporaryUser();
    }

    public void setUserState(UserState state) {
        User user = getUser();
        user.setState(state);
        userRepository.storeTemporaryUser(user);
    }

    public boolean isUserRegistered() {
        return getUser().getState() == UserState.REGISTERED;
    }

    public boolean isUserCompleted() {
        // Registered also counts as completed, so this holds for both the COMPLETE and REGISTERED
        // states.
        return getUser().getState() == UserState.COMPLETE || isUserRegistered();
    }

    /**
     * The account ID and REGISTERED state are set on the temporary user first. Then the time stamp
     * is recorded, the user is stored as registered and the temporary copy is cleared. After that,
     * getUser falls back to a new User until a temporary user is stored again.
     */
    public void setAccountID(String accountID) {
        User temporaryUser = getUser();
        temporaryUser.setAccountID(accountID);
        temporaryUser.setState(UserState.REGISTERED);
        userRepository.setTimeStamp();
        userRepository.storeRegisteredUser(temporaryUser);
        userRepository.clearTemporaryUser();
    }

    /**
     * Unlike setAccountID, this changes neither the state nor the time stamp; it stores the
     * temporary user as registered and clears the temporary copy.
     */
    public void setAccountIDSim2(String accountID) {
        User temporaryUser = getUser();
        temporaryUser.setAccountIDSim2(accountID);
        userRepository.storeRegisteredUser(temporaryUser);
        userRepository.clearTemporaryUser();
    }

    public long getRegistrationTimeStamp() {
        return userRepository.getTimeStamp();
    }

    /**
     * The registered phone numbers are copied onto the edited temporary user before it is saved as
     * registered, so local edits never replace the registered numbers. The temporary copy is kept,
     * and the time stamp is refreshed only when the temporary user's state is REGISTERED.
     */
    public void storeLocalChanges() {
        User temporaryUser = getTemporaryUser();
        User registeredUser = getRegisteredUser();
        PhoneNumber phoneNumber = registeredUser.getPhoneNumber();
        PhoneNumber phoneNumber2 = registeredUser.getPhoneNumber2();
        temporaryUser.setPhoneNumber(phoneNumber);
        temporaryUser.setPhoneNumber2(phoneNumber2);
        userRepository.storeRegisteredUser(temporaryUser);

        if (isUserRegistered()) userRepository.setTimeStamp();
    }

    public User getRegisteredUser() {
        User registeredUser = userRepository.getRegisteredUser();

        // Callers get a new User instead of null; this fallback is not stored.
        return registeredUser == null ? new User(languageService.getAppLanguage()) : registeredUser;
    }

    private User getTemporaryUser() {
        User temporaryUser = userRepository.getTemporaryUser();

        return temporaryUser == null ? new User(languageService.getAppLanguage()) : temporaryUser;
    }

    public boolean phoneNumberChanged() {
        // Reads the repository's temporary user without the fallback. Because of the short-circuit
        // &&, it is dereferenced only when the repository reports a registered user, and in that
        // case a temporary user with a phone number must be stored.
        User user = userRepository.getTemporaryUser();
        User registeredUser = getRegisteredUser();

        return userRepository.isUserRegistered() &&
                !user.getPhoneNumber().equals(registeredUser.getPhoneNumber());
    }

    public boolean phoneNumber2Changed() {
        User user = userRepository.getTemporaryUser();
        User registeredUser = getRegisteredUser();
        // user is dereferenced unconditionally here, so a temporary user must be stored before
        // this is called.
        PhoneNumber phoneNumber2 = user.getPhoneNumber2();
        PhoneNumber registeredUserPhoneNumber2 = registeredUser.getPhoneNumber2();
        // Example: a temporary number set with no registered number gives true whether or not the
        // user is registered; both null gives false; both set are compared only when the
        // repository reports a registered user.
        if ((phoneNumber2 == null && registeredUserPhoneNumber2 != null) ||
                (phoneNumber2 != null && registeredUserPhoneNumber2 == null)) {
            return true;
        } else if (phoneNumber2 == null && registeredUserPhoneNumber2 == null) {
            return false;
        } else {
            return userRepository.isUserRegistered() &&
                    !user.getPhoneNumber2().equals(registeredUser.getPhoneNumber2());
        }
    }

    public boolean hasShownTermsAndConditions() {
        return userRepository.hasShownTermsAndConditions();
    }

    public void setAcceptedTermsAndConditions() {
        userRepository.setAcceptedTermsAndConditions(true);
    }
}
