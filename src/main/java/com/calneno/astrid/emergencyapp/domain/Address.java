/*
 * Plain mutable value holder for a postal address, split into street, number, box, postal code,
 * city and country, each with its own getter and setter.
 */
package com.calneno.astrid.emergencyapp.domain;

import com.calneno.countries.Country;

/**
 * The user's home address. Stored with Gson inside User; every field may be null.
 */
public class Address {

    /**
     * Number and box are strings, so values with letters or leading zeros stay exactly as typed.
     */
    private String street;
    private String number;
    private String box;
    private String postalCode;
    private String city;
    private Country country;

    public String getStreet() {
        return street;
    }

    /**
     * Setters store the value unchanged, null included; no trimming or checking happens here.
     */
    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBox() {
        return box;
    }

    public void setBox(String box) {
        this.box = box;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }
}
