// Stands in for the license4j runtime library (com.license4j), which is not served here: only the
// key validation the program calls. It never finds a key valid.
package com.license4j;

public class LicenseValidator {

    public static License validate(String licenseKey, String publicKey, String internalString,
            String nameForValidation, String companyForValidation, int hardwareIdValidation) {
        return new License(ValidationStatus.LICENSE_INVALID);
    }
}
