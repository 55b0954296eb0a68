/*
 * Holds a scheduler time as five bit masks (minute, hour, day of month, day of week, month),
 * converts it to and from a comma-separated string, and renders it as Russian text.
 * toHumanReadable builds the text by joining the month, day, weekday and hour-minute sections with
 * "; ". Each section comes from a helper that turns set bits into names, numbers or ranges.
 * Deciding whether a moment matches is handed to TimeUtils.checkMasks. The text getters recompute
 * their fields on every call, so the masks are the only real state, and a nested JUnit class pins
 * the expected wording.
 */
package ru.seltevo.common.model;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;

import org.junit.Assert;
import org.junit.Test;

import ru.seltevo.common.Utils;

/**
 * Класс для задания времени в планировщике
 */
public class ScheduleTime {

    /**
     * Bit i of this mask selects TimeUtils.monthNames[i]; zero means no month restriction and adds
     * no text.
     */
    private int month = 0;
    /**
     * Bit i selects day i+1 of the month, and bits 0 to 30 are read; for example 228 sets bits 2,
     * 5, 6 and 7, meaning days 3, 6, 7 and 8.
     */
    private int day = 0;
    /**
     * Bit n selects hour n, as the tests show: 12292 sets bits 2, 12 and 13 and renders hours 2,
     * 12 and 13.
     */
    private int hour = 0;
    /**
     * Bit i selects TimeUtils.weekDayName[i] for bits 0 to 6; 3 sets bits 0 and 1.
     */
    private int dayOfWeek  = 0;
    /**
     * Kept as a long because minutes need bits up to 59; bit n selects minute n, so 1074790400
     * (bits 20 and 30) renders minutes 20 and 30.
     */
    private long min = 0;
    /**
     * These three strings only hold the last value a getter computed; nothing else reads them.
     */
    private String humanReadable = "";
    private String humanReadableWithoutTime = "";
    private String dayOfWeekAsString = "";

    public ScheduleTime() {
    }
    
    /**
     * Copies only the five masks; the text fields are rebuilt when read.
     */
    public ScheduleTime(ScheduleTime st) {
        this(st.getMonth(),st.getDay(),st.getHour(),st.getDayOfWeek(),st.getMin());
    }
    
    public ScheduleTime(int month, int day, int hour, int dayOfWeek, long min) {
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.dayOfWeek = dayOfWeek;
        this.min = min;       
    }

    /**
     * Writes the masks in the order min, hour, day, dayOfWeek, month, which deserialize reads back
     * by index; a null time gives an empty string.
     */
    public static String serialize(ScheduleTime st) {
        if (st==null)
            return "";
        StringBuilder result = new StringBuilder();
        result.append(st.min);
        result.append(',');
        result.append(st.hour);
        result.append(',');
        result.append(st.day);
        result.append(',');
        result.append(st.dayOfWeek);
        result.append(',');
        result.append(st.month);
        return result.toString();
    }
    
    public static ScheduleTime deserialize(String str) {
        // A blank string maps back to null, matching the empty string serialize writes for null.
        if (Utils.isBlankString(str)) {
            return null;
        }
        
        // Expects the five fields serialize writes: index 0 is the minute mask, 1 hour, 2 day, 3
        // day of week and 4 month; fewer fields make the array access throw.
        String[] parts = str.split(",");
        
        return new ScheduleTime(Utils.parseInt(parts[4]), Utils.parseInt(parts[2]), 
                Utils.parseInt(parts[1]), Utils.parseInt(parts[3]), Utils.parseLong(parts[0]));
    }
    
    public static String toHumanReadable(ScheduleTime time) {
         return ScheduleTime.toHumanReadable(time, true);
    }
    
    /**
     * With hoursAndMins false, both the hour-minute section and the "каждую минуту" fallback are
     * skipped, so an unrestricted time gives an empty string.
     */
    private static String toHumanReadable(ScheduleTime time, boolean hoursAndMins) {
        
        if (time==null)
            return "";

        StringBuilder result = new StringBuilder(100);
        
        result.append(processMonth(time.month));

        String days = processDay(time.day);

        
        // The separator goes in only when text already exists and the next section is non-empty,
        // so unset masks leave no stray "; ".
        if (result.length()>0&&days.length()>0)
            result.append("; ");
        result.append(days);
        
        String daysOfWeek = processDayOfWeek(time.dayOfWeek);
        
        if (result.length()>0&&daysOfWeek.length()>0)
            result.append("; ");
        result.append(daysOfWeek);
        
        if (hoursAndMins) {
            String hourAndMinutes = processHourAndMinute(time.hour,time.min);
            if (result.length()>0&&hourAndMinutes.length()>0)
                result.append("; ");
            result.append(hourAndMinutes);

            // All masks zero means no restriction at all, which reads as every minute.
            if (result.length()==0)
                result.append("каждую минуту");
        }

        return result.toString();
    }
        
    private static String processHourAndMinute(int hour, long min)
    {
        // Utils.maskToEnum yields the set bit numbers joined by commas. The tests show a zero mask
        // yielding a blank element, which the loop below handles.
        String[] hours = Utils.maskToEnum(hour).split(",");
        String[] minutes = Utils.maskToEnum(min).split(",");

        String appender = " минут каждого часа";
        boolean needAppender = false;
        
        StringBuilder result = new StringBuilder();
        result.append("в ");
        
        // Emits every hour:minute pair, so hours 2, 12 and 13 with minutes 20 and 30 give six
        // entries.
        for(String hh : hours)
        {
            boolean hhBlank = Utils.isBlankString(hh);
            // With no hour restriction, only the minutes are listed and the phrase about every
            // hour is added at the end.
            if (hhBlank)
                needAppender = true;
                
            for(String mm : minutes) {

                boolean mmBlank = Utils.isBlankString(mm);
                
                // Both masks empty means there is nothing to say about the time of day.
                if (mmBlank&&hhBlank)
                    return "";
                
                if (!hhBlank) {
                    result.append(hh);
                    result.append(":");
                }

                // A zero minute mask prints 00, as in "в 2:00, 12:00, 13:00".
                result.append(mmBlank?"00":mm);

                result.append(", ");
            }
        }
        
        if (needAppender) {
            // Drops the trailing ", " before the phrase is appended.
            result.setLength(result.length()-2);
            result.append(appender);
            return result.toString();
        } else
            return (result.length()>0?result.substring(0, result.length()-2):"");
    }
    
    private static String processDayOfWeek(int dayOfWeek) {
        switch (dayOfWeek) {
            case 0b000000000:
                return "";
            default:
                return processNames(dayOfWeek,7,"по ",TimeUtils.weekDayName);
        }
    }
    
    private static String processDay(int day) {
        switch (day) {
            case 0:
                return "";
            default:
                return processNumbers(day,1,31,"по "," числам");
        }
    }
    
    private static String processMonth(int month) {
        switch (month) {
            case 0:
                return "";
            default:
                return processNames(month,12,"каждый ",TimeUtils.monthNames);
        }
    }

    /**
     * Walks the low maximum bits and appends values[i] for each set bit, with the prefix only
     * before the first name; the final ", " is cut off. values needs an entry for every set bit
     * below maximum.
     */
    private static String processNames(int value, int maximum, String prefix, String[] values) {

        StringBuilder sresult = new StringBuilder();

        for(int i = 0; i<maximum; i++) {
            if ((value>>i&0b1)>0) {
                if (sresult.length()==0)
                    sresult.append(prefix);
                sresult.append(values[i]+", ");
            }
        }

        String result = "";
                
        if (sresult.length()>0)
            result = sresult.substring(0, sresult.length()-2);
        
        return result;
    }
    
    /**
     * Turns set bits into numbers i+add and collapses consecutive runs: three or more become
     * first-last, two stay as "a, b", and each finished run is followed by ", ". The pass at i ==
     * maximum has no bit of its own and only flushes the open run. Example 228: bit 2 writes "3"
     * and is closed at bit 5; bits 5 to 7 write "6", and at i = 31 the run flushes "-8", giving
     * "по 3, 6-8 числам".
     */
    private static String processNumbers(int value, int add, int maximum, String prefix, String suffix) {
            
        int first = -1, last = -1;

        StringBuilder semiResult = new StringBuilder();

        for(int i = 0; i<=maximum; i++) {
            if (i==maximum||(value>>i&0b1)>0) {
                // A run ends at a set bit that is not adjacent to the previous one, or at the
                // closing pass; first == last means the single number is already written.
                if (first!=-1&&(last+1!=i||i==maximum)) {
                    if (first!=last) {
                        if (first!=last-1)
                            semiResult.append("-");
                        else
                            semiResult.append(", ");
                        semiResult.append(last+add);
                    }
                    semiResult.append(", ");
                    // Resetting first lets the current bit open a new run just below.
                    first = -1;
                    last = i;
                }
                if (i!=maximum&&first==-1) {
                    first = i;
                    semiResult.append(first+add);
                }
                last = i;
            }
        }

        String result = "";
        
        if (semiResult.length()>0)
            result = prefix+semiResult.substring(0, semiResult.length()-2)+suffix;
        
        return result;
    }
   
    /**
     * Passes all five masks to TimeUtils.checkMasks, which decides whether the given moment
     * matches.
     */
    public boolean isTimeTick(Calendar time) {
        return TimeUtils.checkMasks(time, this.hour, this.dayOfWeek, this.month, this.day, this.min);
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    /**
     * Recomputed on every call from the current masks, so the text follows any setter change.
     */
    public String getHumanReadable() {
        this.humanReadable = toHumanReadable(this);
        return this.humanReadable;
    }

    /**
     * Ignores its argument; the text is always derived from the masks.
     */
    public void setHumanReadable(String someThing) {}
    
    public String getHumanReadableWithoutTime() {
        this.humanReadableWithoutTime = toHumanReadable(this,false);
        return this.humanReadableWithoutTime;
    }

    public void setHumanReadableWithoutTime(String someThing) {}

    /**
     * Built by Utils.unpackValues from the weekday mask each time it is read.
     */
    public String getDayOfWeekAsString() {
        this.dayOfWeekAsString = Utils.unpackValues(this.dayOfWeek,1);
        return this.dayOfWeekAsString;
    }

    public void setDayOfWeekAsString(String someThing) {}
    
    /**
     * Nested inside the class so the tests can call the private static helpers directly; extending
     * Assert gives unqualified assertEquals.
     */
    public static class ScheduleTimeTestUnit extends Assert {
        
        @Test
        public void testDays228() {
            int input = 228;
            String output = "по 3, 6-8 числам";
            String result = ScheduleTime.processDay(input);
            assertEquals(output,result);
       }

        @Test
        public void testDays8935() {
            int input = 8935;
            String output = "по 1-3, 6-8, 10, 14 числам";
            String result = ScheduleTime.processDay(input);
            assertEquals(output,result);
         }

        @Test
        public void testDays0() {
            int input = 0;
            String output = "";
            String result = ScheduleTime.processDay(input);
            assertEquals(output,result);
        }

        @Test
        public void testMonth6() {
            int input = 6;
            String output = "каждый февраль, март";
            String result = ScheduleTime.processMonth(input);
            assertEquals(output,result);
       }

        @Test
        public void testMonth0() {
            int input = 0;
            String output = "";
            String result = ScheduleTime.processMonth(input);
            assertEquals(output,result);
        }

        @Test
        public void testHM1() {
            int hours = 12292;
            long minutes = 1074790400L;
            String output = "в 2:20, 2:30, 12:20, 12:30, 13:20, 13:30";
            String result = ScheduleTime.processHourAndMinute(hours,minutes);
            assertEquals(output,result);
        }

        @Test
        public void testHM2() {
            int hours = 0b0;
            long minutes = 1074790400L;
            String output = "в 20, 30 минут каждого часа";
            String result = ScheduleTime.processHourAndMinute(hours,minutes);
            assertEquals(output,result);
        }

        @Test
        public void testHM3() {
            int hours = 12292;
            long minutes = 0b0;
            String output = "в 2:00, 12:00, 13:00";
            String result = ScheduleTime.processHourAndMinute(hours,minutes);
            assertEquals(output,result);
        }

        @Test
        public void testHM0() {
            int hours = 0b0;
            int minutes = 0b0;
            String output = "";
            String result = ScheduleTime.processHourAndMinute(hours,minutes);
            assertEquals(output,result);
        }

        @Test
        public void testFull1() {
            ScheduleTime time = new ScheduleTime();
            String output = "каждую минуту";
            String result = ScheduleTime.toHumanReadable(time);
            assertEquals(output,result);        
        }

        @Test
        public void testFull2() {
            // Month 1, day 128 (bit 7, day 8), weekday 3 and hours 96 (bits 5 and 6) produce the
            // four sections in fixed order.
            ScheduleTime time = new ScheduleTime(1,128,96,3,1074790400L);
            String output = "каждый январь; по 8 числам; по Пн., Вт.; в 5:20, 5:30, 6:20, 6:30";
            String result = ScheduleTime.toHumanReadable(time);
            assertEquals(output,result);        
        }

        @Test
        public void testNull() {
            String output = "";
            String result = ScheduleTime.toHumanReadable(null);
            assertEquals(output,result);
        }

    }
    
}
