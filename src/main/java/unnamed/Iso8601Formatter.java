/*
 * Formats a Date in the default time zone as eight date digits, a 'T', then hours, minutes and
 * seconds separated by colons; each number is written with twoDigit.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class Iso8601Formatter {
    /**
     * Writes n as two ASCII digits and assumes 0 to 99; for example, 7 gives "07".
     */
    private static void twoDigit(StringBuffer sb, int n) {
        sb.append((char)(0x30 + (n / 10)));
        sb.append((char)(0x30 + (n % 10)));
    }

    public static String format(Date date, int precision) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(date);

        StringBuffer sb = new StringBuffer(17);

        int year = cal.get(Calendar.YEAR);
        // The year is written in two halves, so year 305 becomes "03" then "05", giving "0305".
        twoDigit(sb, year / 100);
        twoDigit(sb, year % 100);
        twoDigit(sb, cal.get(Calendar.MONTH) + 1); //FROM ZERO-BASED-INDEX
        twoDigit(sb, cal.get(Calendar.DAY_OF_MONTH));

        sb.append("T");
        twoDigit(sb, cal.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        twoDigit(sb, cal.get(Calendar.MINUTE));
        sb.append(':');
        twoDigit(sb, cal.get(Calendar.SECOND));

        return sb.toString();
    }
}
