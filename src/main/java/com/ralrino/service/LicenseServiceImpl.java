/*
 * Builds the server, guide, purchase and upgrade URLs and decides whether the user's license is
 * valid. Validation goes online when the server answers and falls back to an offline key check
 * against stored settings when it does not. The online check posts an encrypted request, matches
 * the echoed time field and copies the returned trial, pay, name, key and record settings into
 * SettingService. License type comes from the stored pay and trial dates unless a temporary type
 * is set. Lazily created JavaFX properties expose premium, pro, remaining records and whether
 * recording is allowed, so UI bindings follow later checks.
 */
package com.ralrino.service;

import com.ralrino.Constant;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.CryptUtil;
import com.ralrino.tools.NetUtil;
import com.license4j.HardwareID;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The class provides ability to get info about current is valid or not
 */
@Component
public class LicenseServiceImpl implements LicenseService {

    /**
     * JSON key for the request's time value; the server must echo the same number back or the
     * online check counts as invalid.
     */
    private static final String RANDOM_FIELD = "time";
    /**
     * Keys 57 to 73 are the field names used in the JSON bodies exchanged with the server.
     */
    private static final String VALID = "valid";
    private static final String TRIAL = "trial";
    private static final String BUILD_VERSION = "buildVersion";
    private static final String PAY = "pay";
    private static final String HARDWARE_ID = "hardwareId";
    private static final String RECORDS_NUMBER = "recordsNumber";
    private static final String EMAIL = "email";
    private static final String LANGUAGE = "language";
    private static final String VERSION = "version";
    private static final String ERROR = "error";
    private static final String OS = "os";
    private static final String LICENSE_TYPE = "licenseType";
    private static final String TYPE = "type";
    private static final String RECORD_NAMES = "recordNames";
    private static final String NAMES = "names";
    private static final String CLASSES = "classes";
    private static final String PROCESSES = "processes";
    private static final Logger LOGGER = Logger.getLogger(LicenseServiceImpl.class);
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;
    @Autowired
    private LicenceTypeHolderHelper licenceTypeHolder;
    @Autowired
    private StatusService statusService;
    @Autowired
    private VersionService versionService;
    /**
     * Base payment address; getPayUrl appends a timestamp query and getUpgradeUrl adds the rest of
     * the parameters after it.
     */
    @Value("${pay.url}")
    private String payUrl;
    @Value("${pay.seller}")
    private String paySeller;
    /**
     * MessageFormat patterns filled as {0} protocol, {1} host, {2} app name by getPremiumUrl and
     * getProUrl.
     */
    @Value("${server.premium.url}")
    private String premiumUrl;
    @Value("${server.pro.url}")
    private String proUrl;
    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;
    @Value("${server.protocol}")
    private String serverProtocol;
    @Value("${server.app.site}")
    private String serverAppSite;
    @Value("${server.developer.site}")
    private String serverDeveloperSite;
    /**
     * Trial length and unit, inserted as the {2} and {3} parameters of the upgrade URL.
     */
    @Value("${pay.trial.time}")
    private String payTrialTime;
    @Value("${pay.trial.unit}")
    private String payTrialUnit;
    /**
     * Two public keys: isValid tries this one first and uses the old key only when the first check
     * fails.
     */
    @Value("${license4j.public}")
    private String license4jPublic;
    @Value("${license4j.public.old}")
    private String license4jPublicOld;
    @Value("${upgrade.pay.url}")
    private String upgradePayUrl;
    @Value("${server.registration.url}")
    private String serverRegistrationUrl;

    /**
     * Keep cached hardware id
     */
    private String hardwareId;
    /**
     * Keep number of remained records for this month
     */
    private LongProperty remainedNumberProperty;
    /**
     * Keeps information about is recording allowed or not.
     * It is used by main application buttons for managing access to actions
     * like start/stop etc.
     */
    private BooleanProperty recordingAllowedProperty;
    /**
     * Property for exposing value whether user's license type is premium or not
     */
    private BooleanProperty premiumProperty = null;
    /**
     * Property for exposing value whether user's license type is pro or not
     */
    private BooleanProperty proProperty = null;
    /**
     * is used for keeping information about is valid or not (used in online check).
     */
    private boolean isValid;

    /**
     * Fills the configured premium pattern with protocol, host and app name; the result is the
     * base of the buy and verify dialog URLs.
     */
    private String getPremiumUrl() {
        return MessageFormat.format(premiumUrl, serverProtocol, serverHost, serverAppName);
    }

    private String getProUrl() {
        return MessageFormat.format(proUrl, serverProtocol, serverHost, serverAppName);
    }

    @Override
    public String getRecordRegisterUrl() {
        return MessageFormat.format("{0}://{1}/{2}/records/register", serverProtocol, serverHost, serverAppName);
    }

    @Override
    public String getDeveloperSiteUrl() {
        return serverProtocol + "://" + serverDeveloperSite;
    }

    @Override
    public String getAppSiteUrl() {
        return serverProtocol + "://" + serverAppSite;
    }

    @Override
    public String getPremiumRegistrationUrl() {
        // Opens the buy dialog on the premium page and passes version, cached hardware id and
        // current language; the pro variant below differs only in its base URL.
        return MessageFormat.format("{0}?dialog=buy&version={1}&hardware={2}&download=false&language={3}",
                getPremiumUrl(), versionService.getVersion(), getHardwareId(), messageSource.getLanguage());
    }

    @Override
    public String getProRegistrationUrl() {
        return MessageFormat.format("{0}?dialog=buy&version={1}&hardware={2}&download=false&language={3}",
                getProUrl(), versionService.getVersion(), getHardwareId(), messageSource.getLanguage());
    }

    @Override
    public String getVerifyUrl() {
        // Same query shape as the premium buy URL, but it asks for the verify dialog.
        return MessageFormat.format("{0}?dialog=verify&version={1}&hardware={2}&download=false&language={3}",
                getPremiumUrl(), versionService.getVersion(), getHardwareId(), messageSource.getLanguage());
    }

    @Override
    public String getProReturnUrl() {
        // Congratulation page for the stored email; getUpgradeUrl URL-encodes it and sends it as
        // the return address.
        return MessageFormat.format("{0}?dialog=congratulation&download=false&email={1}&language={2}",
                getProUrl(), settingService.getEmail(), messageSource.getLanguage());
    }

    /**
     * Return URL to user guide
     *
     * @return
     */
    @Override
    public String getGuideUrl() {
        return MessageFormat
            .format("{0}://{1}/{2}/guide?version={3}&language={4}", serverProtocol, serverHost, serverAppName,
                    versionService.getVersion(), messageSource.getLanguage());
    }

    /**
     * Returns URL to server running application for checking whether server
     * is accessible or not
     *
     * @return
     */
    private String getCheckUrl() {
        // Used only by isAccessible, which treats an HTTP 200 from this endpoint as the server
        // being reachable.
        return MessageFormat.format("{0}://{1}/{2}/version", serverProtocol, serverHost, serverAppName);
    }

    @Override
    public String getPayUrl() {
        // Adds the current epoch milliseconds as "t", so each call gives a different URL; the
        // result already holds a "?", so getUpgradeUrl appends its parameters with "&".
        return payUrl + "?t=" + new Date().getTime();
    }

    @Override
    public String getUpgradeUrl() {
        // Placeholders: {0} pay URL, {1} seller, {2} and {3} trial time and unit, {4} stored email
        // as the custom field, {5} encoded return URL; the amount, period and currency are fixed
        // in the pattern.
        String url =
                "{0}&business={1}&cmd=_xclick-subscriptions" + "&lc=US&item_name=Callnote&no_note=1&no_shipping=1&rm=1&a1=0.00&p1={2}&t1={3}" +
                        "&src=1" + "&a3=9.95&p3=1&t3=Y&currency_code=USD&bn=PP-SubscriptionsBF:btn_subscribe_SM.gif:NonHosted&custom={4}&return={5}";
        String returnUrl = getProReturnUrl();
        try {
            // Encoding keeps the "?" and "&" of the return URL from being read as parameters of
            // the outer URL; if encoding fails, the raw URL is inserted and the error is only
            // logged.
            returnUrl = URLEncoder.encode(returnUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return MessageFormat.format(url, getPayUrl(), paySeller, payTrialTime, payTrialUnit,
                settingService.getEmail(), returnUrl);
    }

    @Override
    public boolean checkEmailOnly() throws ConnectException, LicenseValidationException {
        // Default: connectivity is checked afresh rather than from cache, and offline validation
        // may be used as a fallback.
        return checkEmailOnly(false, true);
    }

    @Override
    public boolean checkEmailOnly(boolean useCachedConnection, boolean validateOffline) throws ConnectException,
            LicenseValidationException {
        // The server is probed only when a connection exists, so offline machines skip the HTTP
        // request.
        boolean hasConnection = NetUtil.hasInternetConnection(useCachedConnection);
        boolean isAccessible = hasConnection && isAccessible();
        boolean validForOfflineCheck = false;
        // Offline eligibility is computed only here, so validForOfflineCheck can be true only when
        // the server could not be reached.
        if (!hasConnection || !isAccessible) {
            // try offline verification if possible
            validForOfflineCheck = isValidForOfflineCheck();
            // Throws when stored offline data is incomplete or the caller disallowed offline
            // checks; the message is "no.internet.connection" when the connection is missing and
            // "error.license.validate" when only the server is unreachable.
            if (!validForOfflineCheck || !validateOffline) {
                String message = messageSource.getMessage(!hasConnection ?
                        "no.internet.connection" : "error.license.validate");
                LOGGER.error("Validation offline data verification error");
                throw new ConnectException(message);
            }
        }
        if (validForOfflineCheck) {
            // offline activation used
            setIsValid(isValidOffline());
            // Records which path produced the current result so other code can tell an offline
            // verification from an online one.
            settingService.setSetting("offline-verification-used", true);
        } else {
            // NO offline activation used
            settingService.setSetting("offline-verification-used", false);
            setIsValid(checkEmailOnlyOnline());
        }
        // The result is also kept in the isValid field, so isValid() returns it until the next
        // check.
        return isValid();
    }

    /**
     * Checks whether the server is accessible
     *
     * @return
     */
    private boolean isAccessible() {
        // Any failure, thrown or not, and any status other than 200 leaves the result false.
        boolean isAccessible = false;
        try {
            CloseableHttpClient client = HttpClientBuilder.create().build();
            HttpGet get = new HttpGet(getCheckUrl());
            HttpResponse response = client.execute(get);
            isAccessible = response.getStatusLine().getStatusCode() == 200;
            client.close();
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
        return isAccessible;
    }

    @Override
    public boolean checkEmailOnlyOnline() throws ConnectException, LicenseValidationException {
        // A blank email ends the check without a network call; the premium and pro properties are
        // not refreshed on this path.
        if (StringUtils.isBlank(settingService.getEmail())) {
            // no need to send request since we don't have email
            setIsValid(false);
            return isValid();
        }
        // mark offline verification as not used
        settingService.setSetting("offline-verification-used", "0");
        try {
            CloseableHttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(MessageFormat
                    .format("{0}://{1}/{2}/check-with-email-only", serverProtocol, serverHost, serverAppName));
            JSONObject requestBody = new JSONObject();
            // Current milliseconds serve as a nonce; the response must return it unchanged under
            // the same key.
            long randomValue = System.currentTimeMillis();
            requestBody.put(RANDOM_FIELD, randomValue).put(EMAIL, settingService.getEmail())
                    .put(HARDWARE_ID, getHardwareId()).put(LANGUAGE, messageSource.getLanguage())
                    .put(VERSION, versionService.getVersion()).put(OS, SystemOS.getOs());
            LOGGER.info("Checking email " + settingService.getEmail() + " with hardware id " + getHardwareId() +
                    " with language " + messageSource.getLanguage());
            // The JSON body is encrypted as a whole with CryptUtil, and the response is expected
            // to be encrypted the same way.
            post.setEntity(new StringEntity(CryptUtil.encrypt(requestBody.toString())));
            HttpResponse response = client.execute(post);
            // Any non-200 status becomes a ConnectException before the body is read.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Got wrong status line: " + response.getStatusLine());
                throw new ConnectException(messageSource.getMessage("error.license.validate"));
            }
            String data = IOUtils.toString(response.getEntity().getContent());
            if (data != null) {
                JSONObject responseBody;
                try {
                    // A decryption or JSON parse failure is reported as an invalid license check,
                    // not as a connection error.
                    responseBody = new JSONObject(CryptUtil.decrypt(data));
                } catch (Exception e) {
                    throw new ConnectException(messageSource.getMessage("status.license.checking.invalid"));
                }
                // Valid only when the nonce matches and the server's valid flag is true; this is
                // set before the error check, so a thrown LicenseValidationException still leaves
                // the field updated.
                setIsValid(responseBody.getLong(RANDOM_FIELD) == randomValue &&
                        responseBody.getBoolean(VALID));

                // An error field makes the call throw, so nothing after this point is stored.
                if (responseBody.has(ERROR)) {
                    throw new LicenseValidationException(responseBody.getString(ERROR));
                }
                // Problems in the record settings are logged and do not affect the validation
                // result.
                if (responseBody.has(RECORD_NAMES)) {
                    try {
                        saveRecordSettings(responseBody.getJSONArray(RECORD_NAMES));
                    } catch (Throwable e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                if (responseBody.has(BUILD_VERSION) && responseBody.has("build")) {
                    versionService.setLatest(responseBody.getString(BUILD_VERSION),
                            responseBody.getString("build"));
                }
                // Only a valid response updates stored data; each optional field that is missing
                // is deleted, so a response without "trial", for example, removes a trial date
                // saved earlier.
                if (isValid()) {
                    // optLong yields 0 when the field is absent, which resets the stored record
                    // count.
                    Long numberOfRecords = responseBody.optLong(RECORDS_NUMBER);
                    settingService.setRecordsNumber(numberOfRecords);
                    if (responseBody.has(TRIAL)) {
                        settingService.setSetting("trial", responseBody.getLong(TRIAL));
                    } else {
                        settingService.delete("trial");
                    }
                    if (responseBody.has(PAY)) {
                        settingService.setSetting("pay", responseBody.getLong(PAY));
                    } else {
                        settingService.delete("pay");
                    }
                    if (responseBody.has("first-name")) {
                        settingService.setSetting("first-name", responseBody.getString("first-name"));
                    } else {
                        settingService.delete("first-name");
                    }
                    if (responseBody.has("last-name")) {
                        settingService.setSetting("last-name", responseBody.getString("last-name"));
                    } else {
                        settingService.delete("last-name");
                    }

                    if (responseBody.has("key")) {
                        settingService.setSetting("key", responseBody.getString("key"));
                    } else {
                        settingService.delete("key");
                    }
                }
            }
            client.close();
        } catch (IOException | SQLException e) {
            LOGGER.error("Validation error", e);
            throw new ConnectException(messageSource.getMessage("error.license.validate"));
        }

        // Clearing the temporary type makes the license depend on the dates just stored; that call
        // already refreshes both properties, and the next two lines set them again.
        setTemporaryLicenseType(null); // make sure to not to check by using temporary license
        premiumProperty().setValue(getLicense() == LicenseType.PREMIUM);
        proProperty().setValue(getLicense() == LicenseType.PRO);
        return isValid();
    }

    /**
     * Parses and saves settings from specified array
     *
     * @param array
     */
    private void saveRecordSettings(JSONArray array) {
        // Each element needs a "type" equal to a ConversationType constant name; otherwise valueOf
        // throws, the caller logs it, and later entries are skipped while earlier ones stay saved.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ConversationType type = ConversationType.valueOf(object.getString(TYPE));
            if (object.has(NAMES)) {
                // Each list is stored only when present, so a missing list leaves the earlier
                // setting for that type unchanged.
                settingService.setRecordWindowNames(type, getValues(object.getJSONArray(NAMES), type, NAMES));
            }
            if (object.has(CLASSES)) {
                settingService.setRecordWindowClasses(type, getValues(object.getJSONArray(CLASSES), type, CLASSES));
            }
            if (object.has(PROCESSES)) {
                settingService.setConversationProcesses(type, getValues(object.getJSONArray(PROCESSES), type, PROCESSES));
            }
        }
    }

    /**
     * Receives set of values for specified conversation type and field name
     *
     * @param array
     * @param type
     * @param key
     * @return
     */
    private List<String> getValues(JSONArray array, ConversationType type, String key) {
        // getString throws on elements that are not strings, and the whole record settings update
        // is abandoned.
        List<String> values = new ArrayList<>();
        for (int j = 0; j < array.length(); j++) {
            values.add(array.getString(j));
        }
        LOGGER.info("Got type " + type + " with " + key + " " + StringUtils.join(values, "; "));
        return values;
    }

    @Override
    public BooleanProperty premiumProperty() {
        // Created on first use with the current license; after that, only explicit setValue calls
        // change it.
        if (premiumProperty == null) {
            premiumProperty = new SimpleBooleanProperty(getLicense() == LicenseType.PREMIUM);
        }
        return premiumProperty;
    }

    @Override
    public BooleanProperty proProperty() {
        if (proProperty == null) {
            proProperty = new SimpleBooleanProperty(getLicense() == LicenseType.PRO);
        }
        return proProperty;
    }

    @Override
    public boolean isRecordingAllowed() {
        return recordingAllowedProperty().getValue();
    }


    @Override
    public BooleanProperty recordingAllowedProperty() {
        // The binding is built once; later changes to the remaining count, pro status or email
        // update it automatically.
        if (recordingAllowedProperty == null) {
            // is recording allowed depends on if remained records (max records per month - recorded records)
            // OR user has pro version of the product;
            BooleanBinding limitBinding = remainedNumberProperty().greaterThan(0).or(proProperty());
            // also user to be able to do recording should fill email that is used to link license. No email - no license :(
            BooleanBinding authBinding = settingService.getPropertyString("email").isNotEmpty();
            recordingAllowedProperty = new SimpleBooleanProperty();
            recordingAllowedProperty.bind(limitBinding.and(authBinding));
        }
        return recordingAllowedProperty;
    }

    @Override
    public long getRemainedNumber() {
        return remainedNumberProperty().getValue();
    }

    @Override
    public LongProperty remainedNumberProperty() {
        if (remainedNumberProperty == null) {
            // Initial value is the monthly maximum minus the stored count, never below 0, so
            // exceeding the limit gives 0 rather than a negative number.
            remainedNumberProperty =
                    new SimpleLongProperty(
                            Math.max((Constant.MAX_RECORDS_PER_MONTH - settingService.getRecordsNumber()), 0));
            // The listener keeps the value in step with the stored setting; a value that is not
            // numeric is ignored and the last value stays.
            settingService.getPropertyString("records-number-this-month")
                    .addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                        if (NumberUtils.isNumber(newValue)) {
                            remainedNumberProperty.setValue(
                                    Math.max((Constant.MAX_RECORDS_PER_MONTH - NumberUtils.toLong(newValue)), 0));
                        }
                    });
        }
        return remainedNumberProperty;
    }

    @Override
    public void register(Call call) {
        // Null calls and calls shorter than the threshold are neither counted nor sent.
        if (call == null || call.getLengthInMillis() < Constant.CALL_REGISTRATION_DURATION_THRESHOLD) {
            LOGGER.info("No need to register " + call);
            return;
        }
        // The local counter goes up before the connection check, so calls are counted even when
        // the server cannot be told.
        settingService.setRecordsNumber(settingService.getRecordsNumber() + 1);
        if (!NetUtil.hasInternetConnection()) {
            statusService.appendMessage(messageSource.getMessage("no.internet.connection"),
                    StatusService.Status.FAILED);
            return;
        }
        CloseableHttpClient client = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(getRecordRegisterUrl());
        JSONObject requestBody = new JSONObject();
        long randomValue = System.currentTimeMillis();
        try {
            // This body uses the key "random", sends the license type and is not encrypted; the
            // response is decrypted only to be logged, and any failure is logged and ignored.
            requestBody.put("random", randomValue).put(TYPE, call.getType())
                    .put(LICENSE_TYPE, getLicense()).put(OS, SystemOS.getOs())
                    .put(EMAIL, settingService.getEmail());
            post.setEntity(new StringEntity(requestBody.toString()));
            LOGGER
                .debug("Response: " + CryptUtil.decrypt(IOUtils.toString(client.execute(post).getEntity().getContent())));
            client.close();
            LOGGER.info("Registered call");
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Determine if offline verification can be used or not
     *
     * @return
     */
    private boolean isValidForOfflineCheck() {
        // All four values must be non-empty; the key and both names are only stored by a
        // successful online check.
        return !StringUtils.isEmpty(settingService.getEmail()) &&
                !StringUtils.isEmpty(settingService.getKey()) &&
                !StringUtils.isEmpty(settingService.getSettingValue("first-name")) &&
                !StringUtils.isEmpty(settingService.getSettingValue("last-name"));
    }

    /**
     * Validates user data in offline mode
     *
     * @return
     */
    private boolean isValidOffline() {

        return isValid(settingService.getKey(), settingService.getEmail(), settingService.getSettingValue("first-name"), settingService.getSettingValue("last-name"));
    }

    /**
     * The name is joined as "first last", so a null first name gives "null Smith"; a key that is
     * valid under either the current or the old public key counts as valid.
     */
    public boolean isValid(String licenseKey, String email, String firstName, String lastName) {
        String fullName = firstName + " " + lastName;
        boolean isValid =
                LicenseValidator
                        .validate(licenseKey, license4jPublic, email, fullName, "RalriNo", 0)
                        .getValidationStatus() == ValidationStatus.LICENSE_VALID;
        if (!isValid) {
            isValid = LicenseValidator
                    .validate(licenseKey, license4jPublicOld, email, fullName, "RalriNo", 0)
                    .getValidationStatus() == ValidationStatus.LICENSE_VALID;
        }
        return isValid;
    }

    /**
     * Cached method to obtain unique hardware id for this computer.
     *
     * @return
     */
    public String getHardwareId() {
        // Computed on first use and cached; a blank result is computed again on the next call.
        if (StringUtils.isBlank(hardwareId)) {
            hardwareId = HardwareID.getHardwareIDFromVolumeSerialNumber();
            LOGGER.info("Generated hardware id: " + hardwareId);
        }
        return hardwareId;
    }

    @Override
    public boolean isPremium() {
        // A temporary license type overrides the stored dates.
        if (licenceTypeHolder.getTemporaryLicenseType() != null) {
            return licenceTypeHolder.getTemporaryLicenseType().equals(LicenseType.PREMIUM);
        }
        // A missing date counts as 0, which is never after the current time.
        long pay = settingService.getPayDate() != null ? settingService.getPayDate().getTime() : 0;
        long trial = settingService.getTrialDate() != null ? settingService.getTrialDate().getTime() : 0;
        long now = new Date().getTime();
        // True when neither date lies in the future; without a temporary type this is exactly the
        // opposite of isPro.
        return (pay <= now && trial <= now);
    }

    @Override
    public boolean isPro() {
        if (licenceTypeHolder.getTemporaryLicenseType() != null) {
            return licenceTypeHolder.getTemporaryLicenseType().equals(LicenseType.PRO);
        }
        long pay = settingService.getPayDate() != null ? settingService.getPayDate().getTime() : 0;
        long trial = settingService.getTrialDate() != null ? settingService.getTrialDate().getTime() : 0;
        long now = new Date().getTime();
        // A pay or trial date that is still ahead makes the user pro; for example, a trial ending
        // tomorrow returns true.
        return (pay > now || trial > now);
    }

    @Override
    public LicenseType getLicense() {
        // Pro is checked first; REGULAR is returned only when the temporary type is neither PRO
        // nor PREMIUM, because without a temporary type one of the two checks is true.
        if (isPro()) {
            return LicenseType.PRO;
        } else if (isPremium()) {
            return LicenseType.PREMIUM;
        }
        return LicenseType.REGULAR;
    }

    @Override
    public void setTemporaryLicenseType(LicenseType lType) {
        // The properties are updated after the holder, so bound UI sees the new type; null returns
        // the license to the date-based check.
        licenceTypeHolder.setTemporaryLicenseType(lType);
        premiumProperty().setValue(getLicense() == LicenseType.PREMIUM);
        proProperty().setValue(getLicense() == LicenseType.PRO);
    }

    @Override
    public void clearOfflineLicense() {
        try {
            // Removes the email, key, record count, dates and names, so a later
            // isValidForOfflineCheck returns false; an SQLException is logged and the method
            // returns normally.
            settingService.delete("email", "key", "records-number-this-month",
                    "trial", "pay", "first-name", "last-name");
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    /**
     * Modifies isValid field
     *
     * @param isValid
     */
    private void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public String getUpgradePayUrl() {
        String url = "{0}/?upgrade={1}&email={2}";
        // Any system that is not Mac is reported as "win".
        String osStr = "win";
        if (SystemOS.isMac()) {
            osStr = "mac";
        }
        return MessageFormat.format(url, upgradePayUrl, osStr, settingService.getEmail());
    }

    @Override
    public String getServerRegistrationUrl() {
        String url = "{0}";
        // The pattern has only {0}, so this returns the configured registration URL as it is.
        return MessageFormat.format(url, serverRegistrationUrl);
    }
}
