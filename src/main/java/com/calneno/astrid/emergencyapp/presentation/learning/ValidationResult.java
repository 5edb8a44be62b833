/*
 * Immutable pair of a check's outcome and the string resource ID describing it, built by each
 * validator and read by the validation page.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

public class ValidationResult {
    private boolean validated;
    private int descriptionID;

    public ValidationResult(boolean validated, int descriptionID) {
        this.validated = validated;
        this.descriptionID = descriptionID;
    }

    public boolean isValidated() {
        return validated;
    }

    public int getDescriptionID() {
        return descriptionID;
    }
}
