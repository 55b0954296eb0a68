/*
 * Scans the licensed modules and sends one combined alarm when a module is close to its contract
 * limit or close to its licence end date. doTask does nothing unless a flag read from setup equals
 * "1", or when fewer than L_CHECK_INTERVAL milliseconds have passed since lastLCheck. Contract
 * counts, limits and end dates for each module come from the Temp singleton, and an optional
 * comma-separated module list can narrow the scan. Matching modules are gathered into two lazily
 * created builders, which are then joined into one message text, and AlarmSender decides from the
 * key and the current time whether to send it.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.admin.licview.Temp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.common.Utils;

public class LicCheckTask
    extends DefaultAlarmTask
{
    /**
     * Epoch milliseconds compared with now in doTask; because it starts at 0, the interval test
     * passes on the first call.
     */
    private long lastLCheck = 0;
    /**
     * One day in milliseconds: 1000*60*60*24 = 86,400,000, which is below Integer.MAX_VALUE, so
     * the int product does not overflow before widening to long.
     */
    private static final long L_CHECK_INTERVAL = 1000 * 60 * 60 * 24;

    @Override
    public void doTask()
    {
        // Any value other than exactly "1" turns the whole check off, including the default "0"
        // when the key is absent.
        if (!setup.get( Utils.swapWords( "endel.cia.almr" ), "0" ).equals( "1" ))
            return;

        long now = System.currentTimeMillis();
        // Returns when less than a day has passed since lastLCheck.
        if (now - lastLCheck < L_CHECK_INTERVAL)
            return;

        // Stays null when neither section has entries, and a null builder at the end means no
        // alarm is built or sent.
        StringBuilder messageBuilder = null;

        // Both builders are created only when the first module meets their condition, so null
        // means no module qualified.
        StringBuilder contrExpire = null;
        StringBuilder dateExpire = null;

        // максимальное оставшееся количество договоров при котором посылается увдомление
        int contractRemaining = setup.getInt( Utils.swapWords( "il.clara.moctnartcl.miti" ), 10 );

        // максимальное оставшееся количество дней при котором посылается увдомление
        int daysDelta = setup.getInt( Utils.swapWords( "il.clara.madsyl.miti" ), 5 );

        // список модулей по которым выполняется проверка, либо пустой - проверяются все.
        String modules = setup.get( Utils.swapWords( "il.clara.momudels" ), "" );
        // An empty set means no filter. The entries are kept exactly as split, without trimming,
        // so the names must match with no surrounding spaces.
        Set<String> moduleNames = new HashSet<>();
        if (!Utils.isEmptyString( modules ))
        {
            for( String module : modules.split( "," ) )
                moduleNames.add( module );
        }

        // One calendar is shared by the whole loop, so every end date is compared with the same
        // instant.
        GregorianCalendar nowCalendar = new GregorianCalendar();

        Temp temp = Temp.getTemp();
        for( String name : temp.getMName() )
        {
            int cur = temp.getMCurrContract( name );
            int max = temp.getMMaxContract( name );

            // The filter applies only when the set is non-empty.
            if (moduleNames.size() > 0)
            {
                if (!moduleNames.contains( name ))
                    continue;
            }

            // если модуль не ограничен по количеству договоров, то не проверяем.
            if (max != 0) {
                // Example: with max 100 and cur 92, delta is 8, which is within the default
                // threshold of 10, so the module is listed. When cur is above max, delta is
                // negative and the module is still listed.
                int delta = max - cur;
                if (delta <= contractRemaining)
                {
                    if (contrExpire == null)
                        contrExpire = new StringBuilder( 50 );

                    contrExpire.append( "\t * Модуль: " ).append( name ).append( ". Договоров: " ).append( cur ).append( " / " ).append( max ).append( "\n" );
                }
            }

            Calendar exp = temp.getMDateAvail( name );
            // This runs for every module that passes the filter, whatever its contract limit. A
            // module is listed when TimeUtils.daysDelta from now to exp is at most daysDelta
            // (default 5).
            if (TimeUtils.daysDelta( nowCalendar, exp ) <= daysDelta)
            {
                if (dateExpire == null)
                    dateExpire = new StringBuilder( 50 );

                dateExpire.append( "\t * Модуль: " ).append( name ).append( ". Период действия истекает: " ).append( TimeUtils.formatDate( exp ) ).append( "\n" );
            }
        }

        // The contract section is added first and the date section second. Both go into the same
        // builder, so one message can carry both lists.
        if (contrExpire != null)
        {
            if (messageBuilder == null)
                messageBuilder = new StringBuilder( 100 );

            messageBuilder.append( "Внимание! Для некоторых модулей исчерпывается лимит договоров! " );
            messageBuilder.append( "Вам необходимо расширить количество договоров для этих модулей. " );
            messageBuilder.append( "Если Вы не хотите больше получать эти уведомления, то установите " );
            messageBuilder.append( "флаг " ).append( Utils.swapWords( "endel.cia.almr" ) ).append( "=0 в конфигурации сервера.\nСписок модулей:\n" );
            messageBuilder.append( contrExpire.toString() );
        }

        if (dateExpire != null)
        {
            if (messageBuilder == null)
                messageBuilder = new StringBuilder( 100 );

            messageBuilder.append( "Внимание! Для некоторых модулей истекает срок действия лицензии! " );
            messageBuilder.append( "Вам необходимо продлить лицензии для этих модулей. " );
            messageBuilder.append( "Если Вы не хотите больше получать эти уведомления, то установите " );
            messageBuilder.append( "флаг " ).append( Utils.swapWords( "endel.cia.almr" ) ).append( "=0 в конфигурации сервера.\nСписок модулей:\n" );
            messageBuilder.append( dateExpire.toString() );
        }

        if (messageBuilder != null)
        {
            // The same key serves as the throttling key for needAlarmSend and as the key of the
            // sent message.
            String key = Utils.swapWords( "il.cxeiper" );
            if (AlarmSender.needAlarmSend( key, now, L_CHECK_INTERVAL ))
            {
                AlarmErrorMessage alarmMessage = new AlarmErrorMessage( key,
                        "Необходимо продлить лицензию",
                        messageBuilder.toString() );

                // Passes the same now that was used in the throttle check.
                AlarmSender.sendAlarm( alarmMessage, now );
            }
        }
    }
}
