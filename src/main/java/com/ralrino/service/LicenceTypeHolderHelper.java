package com.ralrino.service;

import com.ralrino.entities.LicenseType;

import org.springframework.stereotype.Component;

/**
 * Keeps a licence type that overrides the stored one for a while (null when none).
 */
@Component
public class LicenceTypeHolderHelper {

    private volatile LicenseType temporaryLicenseType;

    public LicenseType getTemporaryLicenseType() {
        return temporaryLicenseType;
    }

    public void setTemporaryLicenseType(LicenseType temporaryLicenseType) {
        this.temporaryLicenseType = temporaryLicenseType;
    }
}
