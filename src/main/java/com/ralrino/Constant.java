package com.ralrino;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Values shared by the whole program. The addresses of outside services can be set in
 * application.properties or as system properties (evernote.store.url, facebook.graph.url).
 */
public final class Constant {

    private static final Logger LOGGER = Logger.getLogger(Constant.class);

    private static final Properties PROPERTIES = loadProperties();

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /** Date and time of a call, as shown in the library and written into notes. */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");

    /** Time of a chat message within a call. */
    public static final FastDateFormat MESSAGE_DATE_FORMAT = FastDateFormat.getInstance("HH:mm:ss");

    /** Recordings a free licence may make each month. */
    public static final long MAX_RECORDS_PER_MONTH = 30;

    /** Calls shorter than this, in milliseconds, are not registered with the server. */
    public static final long CALL_REGISTRATION_DURATION_THRESHOLD = 10000;

    public static final String EVERNOTE_STORE_URL = getProperty("evernote.store.url", "https://www.evernote.com/edam/user");

    public static final String EVERNOTE_USER_AGENT = "CallRecorder/1.0 (Java)";

    private static final String FACEBOOK_GRAPH_URL = getProperty("facebook.graph.url", "https://graph.facebook.com");

    /** {0} is the access token. */
    public static final String FACEBOOK_USER_URL = FACEBOOK_GRAPH_URL + "/me?fields=name&access_token={0}";

    public static final String FACEBOOK_UPLOAD_VIDEO_URL = FACEBOOK_GRAPH_URL + "/me/videos";

    public static final String FACEBOOK_UPLOAD_PHOTOS_URL = FACEBOOK_GRAPH_URL + "/me/photos";

    private Constant() {
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        try (InputStream in = Constant.class.getResourceAsStream("/application.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return properties;
    }

    /**
     * A system property, else the value in application.properties, else the default.
     */
    private static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, PROPERTIES.getProperty(key, defaultValue));
    }
}
