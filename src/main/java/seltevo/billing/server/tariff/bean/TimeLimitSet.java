/*
 * Decides whether a moment falls inside a time type described by a text spec. The spec is split on
 * '#' into periods. Each period is an optional date range followed by '>' and then '%'-separated
 * limits, each limit handled by TimeLimits. checkTime accepts a moment when any period accepts it.
 * A period accepts it when the date is inside its inclusive range and either it has no limits or
 * any one limit matches. An empty set accepts everything.
 */
package seltevo.billing.server.tariff.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.TimeLimits;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public class TimeLimitSet
{
    /**
     * One '#'-separated segment, pairing an optional inclusive date range with alternative time
     * limits.
     */
    private class Period
    {
        /**
         * A null bound is treated as open on that side by checkDate.
         */
        private Date date1 = null;
        private Date date2 = null;

        private List<TimeLimits> limitsList = new ArrayList<TimeLimits>();

        public Period( String data )
        {
            StringTokenizer st = new StringTokenizer( data, ">" );
            // Without a '>', the whole segment is read as limits and both dates stay null, so
            // every date qualifies.
            if( st.countTokens() > 1 )
            {
                String period = st.nextToken();
                // Java's split drops a trailing empty part, so a range written as start followed
                // by '-' alone has length 1 and sets neither bound. Writing "any" keeps the start.
                String[] s = period.split( "-" );
                if( s.length > 1 )
                {
                    // Blank or "any" sides are replaced by null before parsing.
                    if( Utils.isEmptyString( s[0] ) || s[0].equals( "any" ) )
                        s[0] = null;
                    if( Utils.isEmptyString( s[1] ) || s[1].equals( "any" ) )
                        s[1] = null;
                    date1 = TimeUtils.parseDate( s[0], "dd.MM.yyyy" );
                    date2 = TimeUtils.parseDate( s[1], "dd.MM.yyyy" );
                }
            }

            // This takes the token after the range, or the only token. A segment made only of '>'
            // characters has none, so nextToken throws NoSuchElementException.
            loadTimeLimits( st.nextToken() );
        }

        public boolean checkDate( Calendar calendar )
        {
            Date date = calendar.getTime();
            boolean result = false;
            // Both bounds compare with before-or-equal, so the range is inclusive at each end.
            if( date != null && ( date1 == null || TimeUtils.dateBeforeOrEq( date1, date ) ) )
            {
                if( date2 == null || TimeUtils.dateBeforeOrEq( date, date2 ) )
                {
                    // A period with no limits accepts every time on the dates it covers.
                    if( limitsList.size() != 0 )
                    {
                        // The first matching limit decides, and the remaining limits are not
                        // checked.
                        for( TimeLimits tl : limitsList )
                        {
                            result = tl.checkDate( calendar );
                            if( result )
                                break;
                        }
                    }
                    else
                        result = true;
                }
            }

            return result;
        }

        public void loadTimeLimits( String data )
        {
            StringTokenizer st = new StringTokenizer( data, "%" );
            while( st.hasMoreTokens() )
            {
                TimeLimits limits = new TimeLimits( st.nextToken() );
                limitsList.add( limits );
            }
        }
    }

    private List<Period> periodList = new ArrayList<Period>();

    public TimeLimitSet( String data )
    {
        StringTokenizer st = new StringTokenizer( data, "#" );
        while( st.hasMoreTokens() )
        {
            Period period = new Period( st.nextToken() );
            periodList.add( period );
        }
    }

    public boolean checkTime( Calendar time )
    {
        boolean result = false;

        // With no periods at all, every time is accepted.
        if( periodList.size() != 0 )
        {
            for( Period period : periodList )
            {
                result = period.checkDate( time );
                if( result )
                    break;
            }
        }
        else
            result = true;

        return result;
    }
}
