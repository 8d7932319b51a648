/*
 * Formats a date relative to the device clock for display. A time from the start of today up to
 * now gets the localized "today" prefix, and one from the start of yesterday up to the start of
 * today gets the "yesterday" prefix, each followed by HH:mm. Every other date, including one in
 * the future, is shown as dd.MM HH:mm.
 */
package by.talvitia.ineedaflat.utils;

import android.content.res.Resources;

import by.talvitia.ineedaflat.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM HH:mm");

    private DateUtils() {
    }

    /**
     * For example, if date is older than yesterday date would be formatted as
     * 07.02 11:23; if Today formatted as 'Today 18:11'; if Yesterday formatted
     * as 'Yesterday 18:11'. returns null if date is null
     */
    public static String goodLookingFormatDate(Date date, Resources resources) {
        if (date == null) {
            return null;
        }

        // Uses the default time zone. todayDate is the current moment; the calendar is then cut
        // back to midnight and stepped back one day. Example: at 18:11 on day D, startOfToday is D
        // 00:00 and yesterdayDate is D-1 00:00.
        Calendar calendar = Calendar.getInstance();
        Date todayDate = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startOfToday = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date yesterdayDate = calendar.getTime();

        // Both bounds are inclusive, so a date exactly at midnight takes the today branch because
        // that branch is checked first. A date later than now fails this test and also the next
        // one.
        if (!date.after(todayDate) && !date.before(startOfToday)) {
            // date is between the start of today and now
            return resources.getString(R.string.date_formatted_today) + ' '
                    + timeFormat.format(date);
        } else if (!date.after(startOfToday) && !date.before(yesterdayDate)) {
            // date is between the start of yesterday and the start of today
            return resources.getString(R.string.date_formatted_yesterday) + ' '
                    + timeFormat.format(date);
        } else {
            // Reached for dates before the start of yesterday and for dates after the current
            // moment.
            return dateTimeFormat.format(date);
        }
    }
}
