/*
 * Records login outcomes by writing them to the log at info level, with the extension key and
 * whether the login succeeded.
 */
package se.valtatix.android.otg.shared.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics go to an analytics service that is not part of this build (BuildConfig.ANALYZE_APP
 * is false), so the events are logged.
 */
public class StatisticsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(StatisticsHelper.class);

    public static void logLogin(String extensionEntityKey, boolean success) {
        LOG.info("Login of {}, successful: {}", extensionEntityKey, success);
    }
}
