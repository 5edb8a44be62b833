/*
 * Base for device checks; subclasses turn isEnabled into a described ValidationResult.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

public abstract class Validator {
    public abstract ValidationResult validate();

    protected abstract boolean isEnabled();
}
