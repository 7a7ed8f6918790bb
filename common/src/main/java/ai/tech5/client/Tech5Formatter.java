/*
 * Renders each log record as one line: the current time, a fixed marker, then the message with its
 * parameters substituted.
 */
package ai.tech5.client;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class Tech5Formatter extends Formatter {

    @Override
    public String format(LogRecord rec) {
        StringBuilder buf = new StringBuilder();

        buf.append(" ").append(new Date()).append("--tech5--");

        buf.append(formatMessage(rec));
        buf.append('\n');

        return buf.toString();
    }

}
