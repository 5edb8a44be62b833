package com.calneno.astrid.emergencyapp.domain;

import com.calneno.countries.Country;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A number as the user typed it (without country code) and the country it belongs to. Equality is
 * by value on both.
 */
public class PhoneNumber {

    private String number;
    private Country country;

    public PhoneNumber(String number, Country country) {
        this.number = number;
        this.country = country;
    }

    public String getNumber() {
        return number;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * International form in digits only: "00", the country's calling code and the national
     * number, e.g. "0475 12 34 56" in Belgium (32) gives "0032475123456". No "+" is used, since
     * callers use the result as a regular expression. A number the library cannot parse is
     * returned as typed.
     */
    public String getFormattedNumber() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            String regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(country.getTelephoneCode()));
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(number, regionCode);
            return "00" + parsedNumber.getCountryCode() + phoneUtil.getNationalSignificantNumber(parsedNumber);
        } catch (NumberParseException | RuntimeException e) {
            return number;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneNumber that = (PhoneNumber) o;

        if (number != null ? !number.equals(that.number) : that.number != null) return false;
        return country != null ? country.equals(that.country) : that.country == null;
    }

    @Override
    public int hashCode() {
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + (country != null ? country.hashCode() : 0);
        return result;
    }
}
