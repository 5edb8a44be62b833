/*
 * Push notification check whose isEnabled is fixed to true, so validate always returns a passed
 * result with the enabled description.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

import com.calneno.astrid.emergencyapp.R;

public class PushValidator extends Validator {

    @Override
    public ValidationResult validate() {
        boolean pushEnabled = isEnabled();
        int descriptionID = pushEnabled ? R.string.push_notifications_enabled : R.string.push_notifications_disabled;
        return new ValidationResult(pushEnabled, descriptionID);
    }

    @Override
    protected boolean isEnabled() {
        // Push notifications are always reported as enabled
        return true;
    }
}
