/*
 * Checks that an emergency contact's first name, last name and phone number are all non-empty. If
 * any are empty, it throws InvalidParameterException with a localized message that names every
 * missing field.
 */
package com.calneno.astrid.emergencyapp.presentation.registration.ice;

import android.content.Context;

import com.calneno.astrid.emergencyapp.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ICEValidator {

    private final Context context;

    public ICEValidator(Context context) {
        this.context = context;
    }

    public void validateFields(String firstName, String lastName, String phone) {
        List<String> invalidFields = new ArrayList<>();

        // StringUtils.isEmpty treats null and "" as empty, but not whitespace.
        if (StringUtils.isEmpty(firstName))
            invalidFields.add(context.getString(R.string.first_name));
        if (StringUtils.isEmpty(lastName))
            invalidFields.add(context.getString(R.string.last_name));
        if (StringUtils.isEmpty(phone))
            invalidFields.add(context.getString(R.string.phone_number));

        if (!invalidFields.isEmpty()) {
            String fields = StringUtils.join(invalidFields, ", ");
            String message;
            // One missing field uses the is_required template, and two or three use are_required.
            // For example, an empty last name and phone fill the template with the two labels
            // joined by ", ".
            if (invalidFields.size() == 1)
                message = String.format(context.getString(R.string.is_required), fields);
            else
                message = String.format(context.getString(R.string.are_required), fields);
            throw new InvalidParameterException(message);
        }
    }
}
