/*
 * Validates the first registration step. Required text fields and the birth date are checked first
 * and reported together. Next, the main phone number is checked against its country with
 * libphonenumber's PhoneNumberUtil. The optional second number gets the same checks only when it
 * is non-empty. Each failure throws InvalidParameterException with a localized message, and the
 * first failure stops the remaining checks.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.part1;

import android.content.Context;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.countries.Country;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class RegistrationPart1Validator {

    private final Context context;

    public RegistrationPart1Validator(Context context) {
        this.context = context;
    }

    /**
     * Expects country, and also country2 whenever phoneNumber2 is non-empty, to have a telephone
     * code made only of decimal digits, since that code goes straight into Integer.parseInt.
     */
    public void validateFields(String firstName, String lastName, LocalDate birthDate, String phoneNumber, Country country, String phoneNumber2, Country country2) {

        List<String> invalidFields = new ArrayList<>();

        if (StringUtils.isEmpty(firstName))
            invalidFields.add(context.getString(R.string.first_name));
        if (StringUtils.isEmpty(lastName))
            invalidFields.add(context.getString(R.string.last_name));
        if (birthDate == null)
            invalidFields.add(context.getString(R.string.date_of_birth));
        if (StringUtils.isEmpty(phoneNumber))
            invalidFields.add(context.getString(R.string.phone_number));

        if (!invalidFields.isEmpty()) {
            String fields = StringUtils.join(invalidFields, ", ");
            String message;
            if (invalidFields.size() == 1)
                message = String.format(context.getString(R.string.is_required), fields);
            else
                message = String.format(context.getString(R.string.are_required), fields);
            throw new InvalidParameterException(message);
        }

        // This is reached only when all required fields are present, so phoneNumber is non-empty
        // here.
        int telephoneCode = Integer.parseInt(country.getTelephoneCode());
        // With telephone code 32, a number of 10 or 15 characters is accepted even when the
        // library rejects it.
        if (!isPhoneNumberValid(phoneNumber, telephoneCode)){
            if (!(telephoneCode == 32 && (phoneNumber.length()==10 || phoneNumber.length()==15))) {
                String message = context.getString(R.string.invalid_phone_number1);
                throw new InvalidParameterException(message);
            }
        } else if (isPhoneNumberContainingCountryCode(phoneNumber, telephoneCode)){
            String message = context.getString(R.string.invalid_phone_number_countrycode);
            throw new InvalidParameterException(message);
        }

        // A null or empty second number skips every check below, so country2 is not read.
        if (phoneNumber2 != null && phoneNumber2.length()>0) {
            int telephoneCode2 = Integer.parseInt(country2.getTelephoneCode());
            if (!isPhoneNumberValid(phoneNumber2, telephoneCode2)) {
                // Returning here accepts the second number under the same code-32 length exception
                // as the first, and ends validation, since no checks follow.
                if (telephoneCode2 == 32 && (phoneNumber2.length()==10 || phoneNumber2.length()==15)) return;
                String message = context.getString(R.string.invalid_phone_number2);
                throw new InvalidParameterException(message);
            } else if (isPhoneNumberContainingCountryCode(phoneNumber2, telephoneCode2)){
                String message = context.getString(R.string.invalid_phone_number_countrycode);
                throw new InvalidParameterException(message);
            }
        }
    }

    /**
     * Parsing only screens out text libphonenumber cannot read; the answer then comes from the raw
     * prefix. With code 32, text starting "+32" or "0032" returns true, and text that fails to
     * parse returns false.
     */
    public boolean isPhoneNumberContainingCountryCode(String phoneNumber, int telephoneCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            phoneUtil.parse(phoneNumber, phoneUtil.getRegionCodeForCountryCode(telephoneCode));
            String countryCode = "00"+telephoneCode;
            String countryCode2= "+"+telephoneCode;
            return (phoneNumber.startsWith(countryCode)||phoneNumber.startsWith(countryCode2));
        } catch (NumberParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when parsing fails, or when the input is exactly the country code digits
     * followed by the national number with no prefix. Otherwise it returns the library's
     * isValidNumber result. For example, if the parse yields code 32 and national number
     * 123456789, the input "32123456789" is rejected.
     */
    public  boolean isPhoneNumberValid(String number, int telephoneCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phNbr = null;
        try {
            phNbr = phoneUtil.parse(number, phoneUtil.getRegionCodeForCountryCode(telephoneCode));
            String countryCodeAndNationalNumber =""+phNbr.getCountryCode()+phNbr.getNationalNumber();
            if (number.equals(countryCodeAndNationalNumber)) return false;
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        boolean isValidNumber;
        if (phNbr==null) isValidNumber =false;
        else isValidNumber= phoneUtil.isValidNumber(phNbr);
        Utilities.LogError("isvalid","maybe "+ isValidNumber);
        return isValidNumber;
    }
}
