/*
 * Turns a raw HTTP request into a DSECommand by finding its first line that starts with GET and
 * taking the path after the first slash. It also maps an optional numeric index to a rolling log
 * file name.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.utility.LogUtil;

import org.apache.logging.log4j.core.appender.RollingFileAppender;

final class DSECommandUtil {

    private static final SecureLogger LOGGER = SecureLogger.getLogger(DSECommandUtil.class);

    private DSECommandUtil() {
        throw new UnsupportedOperationException("Cannot create instance of static class.");
    }

    static DSECommand getCommand(byte[] bytes) throws InvalidDSECommandException {
        // Decodes using the platform default charset.
        String requestStr = new String(bytes);
        String[] headers = requestStr.split("\\r\\n");
        for (String header : headers) {
            // The match ignores case, so a line starting with get or Get also counts; lines after
            // the first match are never examined.
            if (header.toUpperCase().startsWith("GET")) {
                int idx = header.indexOf(" HTTP");
                if (idx >= 0) {
                    header = header.substring(0, idx);
                }
                // For example, "GET /dselogs/2 HTTP/1.1" is cut to "GET /dselogs/2", which splits
                // into "GET" and "dselogs/2".
                String[] components = header.split(" +/");
                // The root path, or an absolute URI as a proxy receives it, names no command.
                if (components.length < 2) {
                    return null;
                }
                String[] pathParts = components[1].split("/", 2); // split the path into the command and an optional parameter
                return DSECommand.getDSECommand(pathParts);
            }
        }
        // Reached when no line starts with GET, as in an empty request or a POST.
        throw new InvalidDSECommandException("Failed to parse header");
    }

    /**
     * With no number it returns the current log file name; "3" gives that name plus ".3", and text
     * that is not an integer yields null instead of an exception.
     */
    static String getLogFileName(String theNumber) {
        RollingFileAppender fileAppender = LogUtil.getRollingFileAppender();
        String fileName = fileAppender.getFileName();

        if (theNumber == null) {
            return fileName;
        }
        else {
            try {
                // Parsing normalizes the value, so "03" also produces the ".3" suffix.
                int theNumberInt = Integer.parseInt(theNumber);
                return fileName + "." + theNumberInt;
            }
            catch (Exception e) {
                LOGGER.debug("Was unable to parse {} to an integer.", theNumber);
                return null;
            }
        }
    }
}
