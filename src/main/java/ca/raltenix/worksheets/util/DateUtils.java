package ca.raltenix.worksheets.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
  private static final String LOG                 = "DateUtils";

  private static final TimeZone TIMEZONE = TimeZone.getTimeZone("UTC");

  public static String formatDateAsISO(Long value)
  {
    if (value == null)
    {
      return null;
    }

    // A new formatter per call, since SimpleDateFormat is not thread-safe. Output is always UTC
    // with a literal Z, for example 0 becomes 1970-01-01T00:00:00Z.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    dateFormat.setTimeZone(TIMEZONE);

    return dateFormat.format(new Date(value));
  }

  /**
   * This method can be used to obtain a date from a string that is truncated
   * with "HH24:MI" format. It will be the *nearest* date from today, in the
   * correct year, month and day, but (and) it may be truncated in the end/start
   * of the (next)month Any seconds will be truncated
   * 
   * @param fromTime
   *          the time to parse
   * @return a {@link Date} from the current date to {@code this} time
   */
  public static Date parseTimeForToday(String fromTime, TimeZone fromTimeZone)
  {
    Date theDate = null;
    // Today's date comes from the default time zone, while parsing uses fromTimeZone.
    String dateTime = getTodaysDate() + " " + fromTime;
    // Create a date format, sets the pattern
    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
    GregorianCalendar calendar = new GregorianCalendar(fromTimeZone);
    df.setCalendar(calendar);
    GregorianCalendar now = new GregorianCalendar(fromTimeZone);

    try
    {
      // unwrap the string
      theDate = df.parse(dateTime);
      // reset the year, month and day
      GregorianCalendar cal = new GregorianCalendar(fromTimeZone);
      cal.setTime(theDate);
      cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      theDate = cal.getTime();

      // If the date is the end/start of the month today, we need to correct
      // the month as well
      if (cal.get(Calendar.DATE) < now.get(Calendar.DATE))
      {
        // it is truncated at the end of the month
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
      }
      else if (cal.get(Calendar.DATE) > now.get(Calendar.DATE))
      {
        // it is truncated at the start of the month
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 1);
      }
    }
    catch (ParseException e)
    {
      // On a parse failure the error is logged and null is returned.
      Log.e(LOG, "Unparseable time: " + dateTime, e);
    }
    return theDate;
  }

  public static final int normalizeCalendarDayOfWeekToJoda(int calendarDay)
  {
    // Calendar runs Sunday=1 to Saturday=7. Subtracting one maps Monday to 1. Sunday becomes 0 and
    // is replaced by Calendar.SATURDAY, which is 7.
    --calendarDay;
    if (0 >= calendarDay)
    {
      calendarDay = Calendar.SATURDAY;
    }
    return calendarDay;
  }

  private static final String getTodaysDate()
  {
    GregorianCalendar cal = new GregorianCalendar();
    // The month is zero-based in Calendar, hence the +1. The result is M/d/yyyy without padding,
    // which the MM/dd parse pattern accepts.
    StringBuilder todaysDate = new StringBuilder("" + (cal.get(Calendar.MONTH) + 1));
    todaysDate.append("/").append(cal.get(Calendar.DATE)).append("/").append(cal.get(Calendar.YEAR));
    return todaysDate.toString();
  }

}
