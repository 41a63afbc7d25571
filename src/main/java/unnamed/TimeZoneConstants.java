/*
 * The GMT TimeZone, looked up once when the class is initialized.
 */
package unnamed;

import java.util.TimeZone;

public final class TimeZoneConstants {
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
}
