/*
 * Static helpers convert between epoch milliseconds, Date values and strings, mostly in the
 * "yyyy-MM-dd HH:mm:ss" shape; they also read big-endian integers and hex text from byte arrays
 * and sort files by name. Each call builds its own SimpleDateFormat, so no formatter state is
 * shared between threads, and formatting and parsing use the device's default time zone. Several
 * string methods return input shorter than 10 characters unchanged and return null when parsing
 * fails, logging instead of throwing. Display patterns for record and measurement dates come from
 * string resources, so those methods need a Context.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	private final static char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Returns hour and minute on the 24-hour clock, for example "14:05", or null if formatting
	 * throws.
	 */
	public static final String getCurrentTime() {
		final Date date= new Date();
		String dateStr= null;
		try {
			final SimpleDateFormat df= new SimpleDateFormat("HH:mm", Locale.getDefault());
			dateStr= df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getCurrentTimeString(), Exception e:"+e.getMessage());
		}
		return dateStr;
	}
	/**
	 * Milliseconds since the epoch, the same value System.currentTimeMillis gives.
	 */
	public static final long getCurrentTimeMillis() {
		final Date date= new Date();
		return date.getTime();
	}

	/**
	 * Produces the same "yyyy-MM-dd HH:mm:ss" shape that getDateInMillis parses, so the result can
	 * be read back to milliseconds.
	 */
	public static final String getCurrentDateTime() {
		final Date date= new Date();
		String dateStr= null;
		try {
			@SuppressLint("SimpleDateFormat") final SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			dateStr= df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getCurrentDateString(), Exception e:"+e.getMessage());
		}
		return dateStr;
	}

	public static final String getCurrentDate() {
		final Date date= new Date();
		String dateStr= null;
		try {
			final SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			dateStr= df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getCurrentTimeString(), Exception e:"+e.getMessage());
		}
		return dateStr;
	}
	/**
	 * Zero means "now"; any other value is taken as epoch milliseconds. One minute is added and
	 * the seconds field is printed as the literal "00", so 10:30:45 becomes 10:31:00.
	 */
	public static final String getOneMinuteLaterString(long dateTimeInMillis) {
		String dateStr= null;
		if(dateTimeInMillis== 0) {
			final Date date= new Date();
			final Calendar cal= Calendar.getInstance();
			cal.setTime(date);
			try {
				@SuppressLint("SimpleDateFormat") final SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.getDefault());
				cal.add(Calendar.MINUTE, 1);
				dateStr= df.format(cal.getTime());
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("TypeCoercion", "getCurrentDateString(), Exception e:"+e.getMessage());
			}
		} else {
			final SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
			final Calendar cal= Calendar.getInstance();
			cal.setTimeInMillis(dateTimeInMillis);
			cal.add(Calendar.MINUTE, 1);
			dateStr= df.format(cal.getTime());
			
		}
		return dateStr;
	}
	
	/**
	 * Null, empty or unparseable input gives 0. Parsing uses the default time zone, so the same
	 * text maps to different milliseconds on devices in different zones.
	 */
	public static final long getDateInMillis(final String dateTime) {
		if(dateTime==null) {
			return 0;
		}
		if(dateTime.isEmpty()) {
			return 0;
		}
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long millis= 0;
		try {
			@SuppressLint("SimpleDateFormat") Date mDate = sdf.parse(dateTime);
			millis = mDate.getTime();
			Logger.debug("TypeCoercion", "Date in milli :: " + millis);
			return millis;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millis;
	}
	
	/**
	 * Cuts a "yyyy-MM-dd HH:mm:ss" value down to "HH:mm", so "... 09:07:30" gives "09:07". Text
	 * shorter than 10 characters is returned as it is, and a parse failure returns null.
	 */
	public static final String getTimeFromDateTime(final String dateTime) {
		String gatTime = null;
		if(dateTime==null||dateTime.length()<10) {
			return dateTime;
		}
		final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");

		try {
			final Date date = inputFormat.parse(dateTime);
			gatTime = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
            Logger.error("TypeCoercion", "getDateToTime(), ParseException e:"+e.getLocalizedMessage());
		}

		return gatTime;
	}
	
	



    /**
     * Each byte becomes two upper-case hex digits, and masking with 0xFF first turns a negative
     * byte into 0-255, so {0x0A, (byte) 0xFF} gives "0AFF". An empty array gives an empty string.
     */
    public static final String toHexString(final byte[] bytes) {
        final StringBuilder strBuf = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            strBuf.append(String.format("%02X", bytes[i] & 0xFF));
        }   
        return strBuf.toString();
    }

	// reads length bytes starting at index as a big-endian value
	public static final int getBytesToInt(final byte[] array, int index, int length) {
		// -1 flags a null array, a range running past the end, or a length below 1.
		if(array==null) {
			return -1;
		}
		if(array.length<index+length) {
            Logger.error("TypeCoercion", "getBytesToInt() index invalid... [size:"+array.length+"] [offset:"+index+"] [length:"+length+"]");
			return -1;
		}
		if(length<1) {
            Logger.error("TypeCoercion", "getBytesToInt() length invalid... [size:"+array.length+"] [offset:"+index+"] [length:"+length+"]");
			return -1;
		}
		// Each byte is ORed into the low 8 bits and the total is shifted left before the next
		// byte, with no shift after the last one; bytes {0x01, 0x02} with index 0 and length 2
		// give 0x0102 = 258. index is a parameter copy, so advancing it does not affect the
		// caller.
		int value= 0;
		for(int i= 0;i<length;i++) {
    		value |= ((array[index++] & 0xFF));
    		if(i<length-1) {
    			value <<= 8;
    		}
    	}
        return value;
    }

	/**
	 * The Calendar carries GMT, but the "Z" formatter uses the device's default zone, so the
	 * result is that zone's current offset, for example "GMT+0900" on a device nine hours ahead of
	 * UTC.
	 */
	public static String getGMTTimeZone() {
		
		final Calendar cal= Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		String timeZone= null;
		if(cal!=null) {
			Date date= cal.getTime();
			SimpleDateFormat format = new SimpleDateFormat("Z");
			timeZone= "GMT"+format.format(date);
		}
		if(timeZone==null) {
            Logger.error("TypeCoercion", "getGMTTimeZone() timeZone is null >>> default Timezone");
			timeZone= "GMT+0900";
		}
        Log.v("MobiCARE_" + "TypeCoercion", "getGMTTimeZone() [timeZone:" + timeZone + "]");
		
		return timeZone;
	}

	/**
	 * Renders epoch milliseconds in the default zone as "yyyy-MM-dd HH:mm:ss", the reverse of
	 * getDateInMillis for whole-second values.
	 */
	public static String formatDateTime(long dateTimeInMillis) {
		final SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Calendar cal= Calendar.getInstance();
		cal.setTimeInMillis(dateTimeInMillis);
		return df.format(cal.getTime());
	}
	
	/**
	 * Reads a full date-time and re-renders it with the pattern held in the record_list_date_time
	 * resource. Short input or a null Context returns the input unchanged, and a parse failure
	 * returns null.
	 */
	public static final String formatRecordDateTime(Context context, final String dateTime) {
		String gatTime = null;
		if(dateTime==null||dateTime.length()<10) {
			return dateTime;
		}
		if(context==null) {
			return dateTime;
		}
		final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Resources res= context.getResources();
		final String formatMark= res.getString(R.string.record_list_date_time);
		final SimpleDateFormat outputFormat = new SimpleDateFormat(formatMark);

		try {
			final Date date = inputFormat.parse(dateTime);
			gatTime = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
            Logger.error("TypeCoercion", "getDateToTime(), ParseException e:"+e.getLocalizedMessage());
		}

		return gatTime;
	}
	
	/**
	 * Parses only the leading "yyyy-MM-dd", since DateFormat.parse stops once its pattern is
	 * matched, then formats with the same record_list_date_time pattern, so any time fields in
	 * that pattern show midnight.
	 */
	public static final String formatRecordDate(Context context, final String dateTime) {
		String gatTime = null;
		if(dateTime==null||dateTime.length()<10) {
			return dateTime;
		}
		if(context==null) {
			return dateTime;
		}
		final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
		final Resources res= context.getResources();
		final String formatMark= res.getString(R.string.record_list_date_time);
		final SimpleDateFormat outputFormat = new SimpleDateFormat(formatMark);

		try {
			final Date date = inputFormat.parse(dateTime);
			gatTime = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
            Logger.error("TypeCoercion", "getDateToTime(), ParseException e:"+e.getLocalizedMessage());
		}

		return gatTime;
	}

	/**
	 * Follows the same flow as formatRecordDateTime but uses the measurement_start_datetime_format
	 * resource pattern.
	 */
	public static final String formatMeasurementStart(Context context, final String dateTime) {
		if(dateTime==null||dateTime.length()<10) {
			return dateTime;
		}
		if(context==null) {
			return dateTime;
		}
		String gatTime = null;
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String formatMark= context.getResources().getString(R.string.measurement_start_datetime_format);
		final SimpleDateFormat outputFormat = new SimpleDateFormat(formatMark);

		try {
			final Date date = sdf.parse(dateTime);
			gatTime = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
            Logger.error("TypeCoercion", "getDateToTime(), ParseException e:"+e.getLocalizedMessage());
		}

		return gatTime;
	}

	/**
	 * Keeps only the "yyyy-MM-dd" part by parsing the full value and reformatting it, so an
	 * unparseable value returns null instead of a substring.
	 */
	public static final String getDateOnly(final String dateTime) {
		String currentDate = null;
		if(dateTime==null||dateTime.length()<10) {
			return dateTime;
		}
		final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");

		try {
			final Date date = inputFormat.parse(dateTime);
			currentDate = outputFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
            Logger.error("TypeCoercion", "getDateToYearMonthDay(), ParseException e:"+e.getLocalizedMessage());
		}

		return currentDate;
	}

	/**
	 * A string shorter than 10 characters, such as the "10" cut from "10:30", comes back as it is;
	 * a full "yyyy-MM-dd HH:mm:ss" value gives its hour.
	 */
	public static final String getHourOfDateTime(final String dateTime) {
		if(dateTime==null||dateTime.length()<10) {
			return dateTime;
		}

		// The pattern stops at minutes; DateFormat.parse ignores trailing text, so a value with
		// seconds still parses.
		final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final SimpleDateFormat outputFormat = new SimpleDateFormat("HH");

		String retrievedDateT= null;
		try {
			final Date date = inputFormat.parse(dateTime);
			retrievedDateT = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();

			Logger.error("TypeCoercion", "getDateToTime(), ParseException e:"+e.getLocalizedMessage());

		}
        Logger.debug("TypeCoercion", "getDateToTime(), [dateTime:"+dateTime+"] [result:"+ retrievedDateT +"]");
		return retrievedDateT;
	}
	/**
	 * Works like getHourOfDateTime but returns the two-digit minute, so "... 10:05:59" gives "05".
	 * Short input comes back unchanged and a parse failure returns null.
	 */
	public static final String getMinuteOfDateTime(final String dateTime) {
		if(dateTime==null||dateTime.length()<10) {
			return dateTime;
		}

		final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final SimpleDateFormat outputFormat = new SimpleDateFormat("mm");

		String retrievedDateT= null;
		try {
			final Date date = inputFormat.parse(dateTime);
			retrievedDateT = outputFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();

			Logger.error("TypeCoercion", "getDateToTime(), ParseException e:"+e.getLocalizedMessage());

		}
        Logger.debug("TypeCoercion", "getDateToTime(), [dateTime:"+dateTime+"] [result:"+ retrievedDateT +"]");
		return retrievedDateT;
	}

	/**
	 * Compares at minute precision because the pattern ignores trailing seconds, and equal minutes
	 * count as not before, so a begin of 10:30:59 and an end of 10:30:00 return true. Null or
	 * unparseable input returns false.
	 */
	public static final boolean isEndNotBefore(String beginDate, String endDate) {
        if (beginDate == null || endDate== null) {
            return false;
        }
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
            Date dt1 = sdf.parse(beginDate);
            Date dt2 = sdf.parse(endDate);
			if (dt1 == null || dt2 == null) {
				return false;
			}
			long diff = dt2.getTime() - dt1.getTime();
            if(diff>= 0) {
                return true;
            }
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getDateTimeGap(), IllegalArgumentException e :"+e.getLocalizedMessage());
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getDateTimeGap(), NullPointerException e :"+e.getLocalizedMessage());
			return false;
		} catch (ParseException e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getDateTimeGap(), ParseException e :"+e.getLocalizedMessage());
			return false;
		}

		return false;

	}


	/**
	 * Formats the elapsed hours and minutes between two "yyyy-MM-dd HH:mm:ss" values into the
	 * ecg_main_passed_time resource string, passing the two numbers as strings.
	 */
	public static final String getTimeGapText(Context context, String beginDate, String endDate) {
		String timeGapText= null;
		if(beginDate== null || endDate== null) {
			return timeGapText;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			final Date dt1 = sdf.parse(beginDate);
			final Date dt2 = sdf.parse(endDate);
			if(dt1== null || dt2== null) {
				return timeGapText;
			}
			long diff = dt2.getTime() - dt1.getTime();
			// Integer division truncates: from 09:15:00 to 11:45:30 the diff is 9,030,000 ms,
			// which gives hour 2 and leftOver (9,030,000 - 7,200,000) / 60,000 = 30, with the 30
			// seconds dropped.
			int hour= (int)(diff/(60*60*1000));
            int leftOver= (int)((diff- hour*60*60*1000)/(60*1000));
            // An end a minute or more before the start makes hour or leftOver negative and returns
            // null, while a gap of under a minute in either direction gives 0 and 0.
            if(hour< 0 || leftOver> 60 || leftOver< 0) {
                return timeGapText;
            }
			final String values[]= new String[2];
			values[0]= String.valueOf(hour);
			values[1]= String.valueOf(leftOver);

			// The String array is passed as the varargs Object array, so the resource's first and
			// second placeholders receive the hours and the minutes.
			timeGapText= String.format(context.getResources().getString(R.string.ecg_main_passed_time), values);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getDateTimeGap(), IllegalArgumentException e :"+e.getLocalizedMessage());
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getDateTimeGap(), NullPointerException e :"+e.getLocalizedMessage());
		} catch (ParseException e) {
			e.printStackTrace();
			Logger.error("TypeCoercion", "getDateTimeGap(), ParseException e :"+e.getLocalizedMessage());
		}

		return timeGapText;

	}

	// sortFilesByName --------------------------------
	public static final File[] sortFilesByName(File[] list) {
		java.util.Arrays.sort(list, new java.util.Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		return list;
	}

	/**
	 * Orders Integers ascending; Integer.compare avoids the overflow that subtracting far-apart
	 * values would cause.
	 */
	private static final class IntegerComparator implements Comparator<Integer> {
        @Override
        public int compare(final Integer o1, final Integer o2) {
            return Integer.compare(o1, o2);
        }

    }

}
