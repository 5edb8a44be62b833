package com.calneno.astrid.emergencyapp.domain;

import com.calneno.gender.Gender;
import com.calneno.languages.Language;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The user's profile. UserRepository stores it as JSON with Gson (birth date through
 * DateSerializer), so every field is a plain Gson-serialisable value.
 */
public class User {

    private String firstName;
    private String lastName;
    private LocalDate birthDate;
    private PhoneNumber phoneNumber;
    private PhoneNumber phoneNumber2;
    private boolean deafValue;
    private Address address;
    private List<ICEContact> iceContacts;
    private Gender gender;
    private Language preferredLanguage;
    private String userComment;
    private long lastModified;
    private UserState state;
    private String accountID;
    private String accountIDSim2;

    /**
     * Used by Gson as well, so a stored user without contacts still gets an empty list.
     */
    private User() {
        this.iceContacts = new ArrayList<>();
        this.state = UserState.INCOMPLETE;
    }

    /**
     * A new user is INCOMPLETE, has no ICE contacts and prefers the given language.
     */
    public User(Language preferredLanguage) {
        this();
        this.preferredLanguage = preferredLanguage;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public LocalDate getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Null when the user has no second SIM.
     */
    public PhoneNumber getPhoneNumber2() {
        return phoneNumber2;
    }

    public void setPhoneNumber2(PhoneNumber phoneNumber2) {
        this.phoneNumber2 = phoneNumber2;
    }

    public boolean getDeafValue() {
        return deafValue;
    }

    public void setDeafValue(boolean deafValue) {
        this.deafValue = deafValue;
    }

    /**
     * The deaf flag as sent to the emergency centre: "1" for deaf or hard of hearing, else "0".
     */
    public String getFormattedDeafValue() {
        return deafValue ? "1" : "0";
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public List<ICEContact> getIceContacts() {
        return iceContacts;
    }

    public void addICEContact(ICEContact iceContact) {
        iceContacts.add(iceContact);
    }

    /**
     * Removes the first contact equal by value to the given one.
     */
    public void removeICEContact(ICEContact iceContact) {
        iceContacts.remove(iceContact);
    }

    public void replaceICEContact(int index, ICEContact iceContact) {
        iceContacts.set(index, iceContact);
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Language getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(Language preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public UserState getState() {
        return state;
    }

    public void setState(UserState state) {
        this.state = state;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAccountIDSim2() {
        return accountIDSim2;
    }

    public void setAccountIDSim2(String accountIDSim2) {
        this.accountIDSim2 = accountIDSim2;
    }
}
