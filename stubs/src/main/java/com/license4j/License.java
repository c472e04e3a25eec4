// Stands in for the license4j runtime library (com.license4j): the result of a key validation.
package com.license4j;

public class License {

    private final ValidationStatus validationStatus;

    License(ValidationStatus validationStatus) {
        this.validationStatus = validationStatus;
    }

    public ValidationStatus getValidationStatus() {
        return validationStatus;
    }
}
