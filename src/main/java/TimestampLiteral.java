/*
 * Formats one timestamp, captured when the class loads, as a quoted literal: the date as yyyyMMdd
 * digits, a space, then the time part of Timestamp.toString(). Repeated calls return the same text
 * unless currentTime is reassigned.
 */
import java.sql.Timestamp;

class TimestampLiteral
{

	public static Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	public static String getTimestampLiteral()
	{
		String timeStamp;
		
		timeStamp = "";
		// getYear counts from 1900 and getMonth from 0, hence the +1900 here and the month++
		// below; a zero is padded in front of single-digit months and days.
		timeStamp += currentTime.getYear() + 1900;
		
		int month = currentTime.getMonth();
		month++;
		
		if(month < 10)
			timeStamp += "0";
		timeStamp += month;
		
		int date = currentTime.getDate();
		
		if(date < 10)
			timeStamp += "0";
		timeStamp += date;
		
		String timeText = currentTime.toString();
		
		// Timestamp.toString() has the form yyyy-mm-dd hh:mm:ss.fffffffff, so the text from index
		// 11 onward is the time with its fractional seconds.
		timeText = timeText.substring(11, timeText.length());
		
		timeStamp += " " + timeText;
		timeStamp = "'" + timeStamp + "'";
		
		long hours = currentTime.getHours();
		long minutes = currentTime.getMinutes();
		long seconds = currentTime.getSeconds();
			
   	long nanos =  (long)currentTime.getNanos()/(long)1000000;
		
		long totalMillis = (hours * 60 * 60 * 1000) + (minutes * 60 * 1000) + (seconds * 1000) + (nanos);
		
		return timeStamp;
	}
}
