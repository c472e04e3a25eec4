package com.ralrino.service.account;

import com.ralrino.dao.Call;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.account.exceptions.ConnectException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;

/**
 * The licence: its check against the maker's server, its tier, the recording quota and the
 * maker's web pages.
 */
public interface LicenseService {

    String getRecordRegisterUrl();

    String getDeveloperSiteUrl();

    String getAppSiteUrl();

    String getPremiumRegistrationUrl();

    String getProRegistrationUrl();

    String getVerifyUrl();

    String getProReturnUrl();

    String getGuideUrl();

    String getPayUrl();

    String getUpgradeUrl();

    String getUpgradePayUrl();

    String getServerRegistrationUrl();

    /**
     * Checks the stored e-mail, offline when the server cannot be reached.
     *
     * @return whether the licence is valid
     */
    boolean checkEmailOnly() throws ConnectException, LicenseValidationException;

    boolean checkEmailOnly(boolean useCachedConnection, boolean validateOffline) throws ConnectException,
            LicenseValidationException;

    boolean checkEmailOnlyOnline() throws ConnectException, LicenseValidationException;

    BooleanProperty premiumProperty();

    BooleanProperty proProperty();

    boolean isRecordingAllowed();

    BooleanProperty recordingAllowedProperty();

    long getRemainedNumber();

    LongProperty remainedNumberProperty();

    void register(Call call);

    boolean isPremium();

    boolean isPro();

    LicenseType getLicense();

    void setTemporaryLicenseType(LicenseType lType);

    void clearOfflineLicense();

    boolean isValid();
}
