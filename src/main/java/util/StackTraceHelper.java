/*
 * Builds a log suffix that joins a message with the current local time, formatted down to
 * milliseconds.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StackTraceHelper {
    public static String getCurrLineInfo(String logInfo) {
        StringBuilder infoBuilder = new StringBuilder(1024);

        infoBuilder.append(" : " + logInfo);
        String timeLogInfo = "yyyy-MM-dd HH:mm:ss:SSS";
        // Result looks like " : msg ## yyyy-MM-dd HH:mm:ss:SSS", with a colon before the
        // milliseconds.
        infoBuilder.append(" ## " + new SimpleDateFormat(timeLogInfo).format(new Date(System.currentTimeMillis())));
        return infoBuilder.toString();

    }
}
