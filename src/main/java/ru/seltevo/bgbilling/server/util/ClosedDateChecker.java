package ru.seltevo.bgbilling.server.util;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bgsecure.bean.UserGroupManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Класс работы с датой закрытого периода.
 */
public class ClosedDateChecker
{
    /**
     * Экзепляр данного класса (Singleton).
     */
    private static ClosedDateChecker instance = new ClosedDateChecker();

    /**
     * Возвращает экзепляр данного класса (Singleton).
     * @return экзепляр данного класса
     */
    public static ClosedDateChecker getInstance()
    {
        return instance;
    }

    /**
     * Возвращает дату закрытого периода для заданного типа.
     * @param typeId ид типа закрываемого периода
     * @return дата закрытого периода для заданного типа
     */
    public Calendar getClosePeriodDate( int typeId )
    {
        Calendar dt = null;
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        // The date is stored as a setup value named "closed_date_<typeId>", e.g. "closed_date_1"
        // for type 1; setClosePeriodDate writes the same name.
        dt = TimeUtils.convertStringToCalendar( ServerUtils.getSetupValue(con, "closed_date_" + typeId) );
        ServerUtils.closeConnection(con);
        return dt;
    }

    /**
     * Возвращает значение типа закрытынх периодов для заданного ключа.
     * Значение типа закрытного периода ключом считается значение параметра "closed.date.type.".
     * @param key ключ
     * @param mid ид модуля
     * @return значение типа закрытынх периодов для заданного ключа
     */
    private int getClosePeriodType( String key, int mid )
    {
        Setup setup = Setup.getSetup();
        // A positive module id reads the setting from that module's configuration; zero or
        // negative ids fall back to the global setup.
        if (mid > 0)
        {
            return setup.getModuleSetup( mid ).getInt( "closed.date.type." + key, 1 );
        }
        return setup.getInt( "closed.date.type." + key, 1 );
    }

    /**
     * Устанавливает дату закрытого периода для заданного типа.
     * @param typeId ид значения типа закрытынх периодов
     * @param dt дата закрытого периода для заданного типа
     */
    public void setClosePeriodDate( int typeId, Date dt )
    {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        ServerUtils.setSetupValue( con, "closed_date_" + typeId, TimeUtils.formatDate(dt) );
        ServerUtils.closeConnection(con);
    }

    /**
     * Возвращает дату закрытого периода, если проверка включена
     * для заданного ключа, модуля и пользователя, иначе null.
     *
     * @param key ключ
     * @param mid ид модуля
     * @param userId ид пользователя
     * @return дата закрытого периода или null, если проверка не выполняется
     */
    public static Calendar getClosePeriodDateIfChecking(String key, int mid, int userId)
    {
        // Delegates to the shared singleton, so every static caller sees the same instance and
        // configuration lookups.
        return getInstance().getClosePeriodDateIfCheckingNoStatic(key, mid, userId);
    }

    /**
     * Возвращает дату закрытого периода, если проверка включена
     * для заданного ключа, модуля и пользователя, иначе null.
     *
     * @param key ключ
     * @param mid ид модуля
     * @param userId ид пользователя
     * @return дата закрытого периода или null, если проверка не выполняется
     */
    private Calendar getClosePeriodDateIfCheckingNoStatic( String key, int mid, int userId )
    {
        // Checking is decided first; when it is off the stored date is never read, so a missing
        // closed_date value does not matter in that case.
        if (!isDateCheckingEnabled(key, mid, userId))
            return null;
        // The period type comes from "closed.date.type.<key>" and defaults to 1, so keys without
        // their own setting share the closed date of type 1.
        return getClosePeriodDate(getClosePeriodType(key, mid));
    }

    /**
     * Возвращает признак необходимости проверки заданного ключа и модуля на пренадлежность их закрытому периоду или нет.
     * @param key ключ
     * @param mid ид модуля
     * @param userId ид пользователя
     */
    private boolean isDateCheckingEnabled( String key, int mid, Integer userId )
    {
        // The global switch "closed.date.enabled" defaults to 0, so checking is off unless it is
        // configured to a non-zero value.
        if( Setup.getSetup().getInt("closed.date.enabled", 0) == 0 )
            return false; // проверка выключена

        Connection con = Setup.getSetup().getDBConnectionFromPool();
        // Groups are read through a pooled connection that is released right after, before any
        // further configuration lookups.
        List<Integer> userGroups = new UserGroupManager(con).getUserGroups( userId );
        ServerUtils.closeConnection(con);
        List<Integer> exemptGroups = Setup.getSetup().getIntegerList("closed.date.groups.id", null);
        // Any one shared group between the user and "closed.date.groups.id" exempts the user; if
        // either list is null, nobody is exempt.
        if (userGroups != null && exemptGroups != null)
            for (Integer i : exemptGroups)
                if (userGroups.contains(i))
                    return false; // пользователь входит в группу, для которой проверка не выполняется

        // A null key cannot be disabled per key, so with checking on and no exempt group it always
        // yields true.
        if( key == null )
            return true; // ключ не задан

        // Module-level disabling applies only for positive module ids, read from the module setup.
        if (mid > 0 &&
            Setup.getSetup().getModuleSetup( Integer.valueOf( mid ) ).getInt( "closed.date.disabled." + key, 0) != 0 )
            return false; // закрытие периода для заданного ключа и модуля отключено

        // The global per-key disable is read for zero or negative module ids, which use the global
        // setup.
        if( mid <= 0 &&
            Setup.getSetup().getInt( "closed.date.disabled." + key, 0) != 0 )
            return false; // закрытие периода для заданного ключа отключено

        return true;
    }

    /**
     * Выкидывает исключение если интервал дат попадает в закрытый период.
     * @param date дата
     */
    public static void checkDatesForDelete( Calendar closedDate, Date date )
        throws BGMessageException
    {
        checkDatesForDelete(closedDate, TimeUtils.convertDateToCalendar(date));
    }

    /**
     * Выкидывает исключение если интервал дат попадает в закрытый период.
     * @param dateFrom дата слева интервала
     */
    public static void checkDatesForDelete( Calendar closedDate, Calendar dateFrom )
        throws BGMessageException
    {
        // A null date passes; only a date strictly before the closed date, as dateBefore decides,
        // blocks deletion.
        boolean leftBeforeClosed = dateFrom != null && TimeUtils.dateBefore( dateFrom, closedDate );
        if( leftBeforeClosed )
            throw new BGMessageException( "Дата пересекает закрытый период - удаление невозможно!" );
    }

    /**
     * Выкидывает исключение если интервал дат попадает в закрытый период.
     * @param date дата
     * @param newDate дата
     */
    public static void checkDatesForUpdate( Calendar closedDate, Date date, Date newDate )
        throws BGMessageException
    {
        checkDatesForUpdate( closedDate, TimeUtils.convertDateToCalendar(date), TimeUtils.convertDateToCalendar(newDate) );
    }

    /**
     * Выкидывает исключение если интервал дат попадает в закрытый период.
     * @param date дата
     * @param newDate дата
     */
    public static void checkDatesForUpdate( Calendar closedDate, Calendar date, Calendar newDate )
        throws BGMessageException
    {
        // Both the current and the new date are checked, so a record can neither be moved out of
        // nor into the closed period.
        if( date != null      && TimeUtils.dateBefore( date,    closedDate ) )
            throw new BGMessageException( "Дата лежит в закрытом периоде - изменение невозможно!" );
        if( newDate != null   && TimeUtils.dateBefore( newDate, closedDate ) )
            throw new BGMessageException( "Новая дата лежит в закрытом периоде - изменение невозможно!" );
    }

    /**
     * Выкидывает исключение если интервал дат попадает в закрытый период.
     * @param dateFrom дата слева интервала
     * @param dateTo дата справа интервала
     * @param newDateFrom новое значение даты слева интервала
     * @param newDateTo новое значение даты справа интервала
     */
    public static void checkDatesForUpdate( Calendar closedDate, Date dateFrom, Date dateTo, Date newDateFrom, Date newDateTo )
        throws BGMessageException
    {
        checkDatesForUpdate( closedDate,
                             TimeUtils.convertDateToCalendar(dateFrom), TimeUtils.convertDateToCalendar(dateTo),
                             TimeUtils.convertDateToCalendar(newDateFrom), TimeUtils.convertDateToCalendar(newDateTo) );
    }

    /**
     * Выкидывает исключение если интервал дат попадает в закрытый период.
     * @param dateFrom дата слева интервала
     * @param dateTo дата справа интервала
     * @param newDateFrom новое значение даты слева интервала
     * @param newDateTo новое значение даты справа интервала
     */
    public static void checkDatesForUpdate( Calendar closedDate, Calendar dateFrom, Calendar dateTo, Calendar newDateFrom, Calendar newDateTo )
        throws BGMessageException
    {
        // If the right edge is before the closed date, the whole interval is closed and any change
        // is refused, even one that would leave the dates equal.
        boolean rightBeforeClosed = dateTo != null && TimeUtils.dateBefore( dateTo, closedDate );
        if( rightBeforeClosed )
            throw new BGMessageException( "Период полностью лежит в закрытом периоде - изменение невозможно!" );

        boolean leftBeforeClosed = dateFrom != null && TimeUtils.dateBefore( dateFrom, closedDate );
        // dateEqual compares the old and new left edges; only a changed left edge that already
        // lies in the closed period is refused.
        boolean leftChanged = !TimeUtils.dateEqual( dateFrom, newDateFrom );
        if( leftBeforeClosed && leftChanged )
            throw new BGMessageException( "Левая граница периода лежит в закрытом периоде - ее изменение невозможно!" );

        // A right edge may be changed while the left lies in the closed period, as long as its new
        // value is not before the closed date.
        boolean rightChanged = !TimeUtils.dateEqual( dateTo, newDateTo );
        boolean newRightBeforeClosed = newDateTo != null && TimeUtils.dateBefore( newDateTo, closedDate );
        if( rightChanged && newRightBeforeClosed )
            throw new BGMessageException( "Новое значение правой границы периода попадает в закрытый период - изменение невозможно!" );

        // Moving the left edge into the closed period is refused even if it was open before.
        boolean newLeftBeforeClosed = newDateFrom != null && TimeUtils.dateBefore( newDateFrom, closedDate );
        if( leftChanged && newLeftBeforeClosed )
            throw new BGMessageException( "Новое значение левой границы периода попадает в закрытый период - изменение невозможно!" );
    }
}
