/*
 * Parses a setting of from:to:when triples into rules for which status changes the web side may
 * make. It then answers whether a change is allowed, which statuses can be left, and from which
 * date. With the default "0:4:tomorrow;4:0:curdate", status 0 may become 4 starting the next day,
 * and 4 may become 0 starting today.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import seltevo.billing.common.TimeUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class WebStatusChangeRules
{
    private final static int FROM_CURDATE = 1;
    private final static int FROM_NEXTDAY = 2;

    /**
     * StatusChange keeps Object's identity equality, so repeated triples become separate entries.
     */
    private final Set<StatusChange> changeSet = new HashSet<>();

    private static class StatusChange
    {
        public final int from;
        public final int to;
        public final int changeTime;

        public StatusChange( int from, int to, String changeTime )
        {
            this.from = from;
            this.to = to;

            // Any time word other than "curdate", including a misspelling, means the next day.
            if( "curdate".equals( changeTime ) ) {
                this.changeTime = FROM_CURDATE;
            } else if( "tomorrow".equals( changeTime ) ) {
                this.changeTime = FROM_NEXTDAY;
            } else {
                this.changeTime = FROM_NEXTDAY;
            }
        }
    }

    public WebStatusChangeRules( Preferences setup )
    {
        final String changes = setup.get( "web.allow.status.change", "0:4:tomorrow;4:0:curdate" );

        StringTokenizer tokens = new StringTokenizer( changes, ";" );
        while( tokens.hasMoreTokens() ) {
            final String token = tokens.nextToken();
            final String[] pair = token.split( "\\:" );
            // Tokens that do not split into exactly three parts are ignored without notice.
            if( pair.length == 3 ) {
                changeSet.add( new StatusChange( Utils.parseInt( pair[0] ), Utils.parseInt( pair[1] ), pair[2] ) );
            }
        }
    }

    public Set<Integer> getChangeableStatusIds()
    {
        Set<Integer> result = new HashSet<>();
        for( StatusChange change : changeSet ) {
            result.add( change.from );
        }
        return result;
    }

    public boolean isStatusChangeAllow( int fromStatus, int toStatus )
    {
        for( StatusChange change : changeSet ) {
            if( change.from == fromStatus && change.to == toStatus ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Возвращает дату, начиная с которой действует возможность перехода из статуса fromStatus.
     *
     */
    public Date getFromStatusChangeDate( int fromStatus )
    {
        // The first rule found with this source status decides the date. If several such rules
        // have different times, the choice follows HashSet iteration order. Null means no rule
        // starts from this status.
        for( StatusChange change : changeSet ) {
            if( change.from == fromStatus ) {
                if( change.changeTime == FROM_CURDATE ) {
                    return new Date();
                }
                return TimeUtils.getNextDay( new Date() );
            }
        }
        return null;
    }
}
