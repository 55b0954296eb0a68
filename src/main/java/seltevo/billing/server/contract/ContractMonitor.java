/*
 * Scheduled task that walks every contract and moves its list-type status parameter through a
 * dunning cycle based on the current balance. initTask parses the status codes, parameter ids and
 * two periods from the task setup; executeTask then opens statements on a pooled connection, reads
 * each contract with its status and two date parameters, and either restores ON or advances CALL
 * to WAIT to TO_OFF. The prepared-statement fields are shared with changeStatus, changeDateParam
 * and resetDates, so those helpers work only while executeTask holds them open. OFF, TO_OFF and
 * credit-mode contracts are left untouched.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Задача монитора договоров, изменяет статус разрешения сврзи по договорам
 * На основании определенных статусов и периодов времени между ними.
 */
public class ContractMonitor extends TaskBase
{
    /**
     * Status codes from the second half of status.list; for "5;1:2:3:4:6", CALL=1, WAIT=2,
     * TO_OFF=3, OFF=4 and ON=6.
     */
    private int CALL = 0;
    private int WAIT = 0;
    private int TO_OFF = 0;
    private int OFF = 0;
    private int ON = 0;

    /**
     * Parameter ids: the list parameter holding the status and the two date parameters recording
     * when CALL and WAIT began.
     */
    private int statusListID = 0;
    private int callStartDateID = 0;
    private int waitStartDateID = 0;

    /**
     * Periods a contract must spend in CALL and in WAIT before it moves on.
     */
    private IntervalChecker callIch;
    private IntervalChecker waitIch;

    /**
     * Created anew on each executeTask run and closed in its finally block.
     */
    private PreparedStatement psUpdateStatus;
    private PreparedStatement psInsertStatus;
    private PreparedStatement psUpdateDateParameter;
    private PreparedStatement psInsertDateParameter;
    private PreparedStatement psDeleteDateParameter;

    @Override
    public String getDescription()
    {
        StringBuilder description = new StringBuilder( String.valueOf( defaultDescription ) );

        description.append( "Задача мониторинга договоров." );

        return description.toString();
    }

    @Override
    protected boolean initTask()
    {
        // Expected form is "id;call:wait:to_off:off:on"; any malformed part makes initTask return
        // false after logging.
        String statusList = taskSetup.get( "status.list", null );

        if( statusList == null || statusList.length() == 0 )
        {
            log.error( "Wrong param status.list" );
            return false;
        }

        String[] id_values = statusList.split( ";" );

        if( id_values.length != 2 )
        {
            log.error( "Wrong param status.list. Mast be id;call:wait:to_off:off:on" );
            return false;
        }

        // A value that fails to parse becomes -1 and is rejected, while 0 is accepted.
        statusListID = Utils.parseInt( id_values[0].trim(), -1 );

        if( statusListID < 0 )
        {
            log.error( "Wrong status list param id!" );
            return false;
        }

        String[] codes = id_values[1].split( ":" );

        if( codes.length != 5 )
        {
            log.error( "You must define 5 values for status list param!" );
            return false;
        }

        CALL = Utils.parseInt( codes[0].trim(), -1 );
        WAIT = Utils.parseInt( codes[1].trim(), -1 );
        TO_OFF = Utils.parseInt( codes[2].trim(), -1 );
        OFF = Utils.parseInt( codes[3].trim(), -1 );
        ON = Utils.parseInt( codes[4].trim(), -1 );

        // All five codes are checked together, so a single bad code fails the whole setup.
        if( CALL < 0 || WAIT < 0 || TO_OFF < 0 || OFF < 0 || ON < 0 )
        {
            log.error( "List param values must be positive integer!" );
            return false;
        }

        callStartDateID = taskSetup.getInt( "call.start.date", -1 );

        if( callStartDateID < 0 )
        {
            log.error( "Wrong call.start.date!" );
            return false;
        }

        waitStartDateID = taskSetup.getInt( "wait.start.date", -1 );

        if( waitStartDateID < 0 )
        {
            log.error( "Wrong wait.start.date!" );
            return false;
        }

        // Both periods default to three days when not configured.
        String periodCall = taskSetup.get( "period.call", "3d" );

        log.debug( "Create call interval checker for period.call=" + periodCall );

        callIch = new IntervalChecker( periodCall );

        String waitCall = taskSetup.get( "period.wait", "3d" );

        log.debug( "Create wait interval checker for period.wait=" + waitCall );

        waitIch = new IntervalChecker( waitCall );

        return true;
    }

    @Override
    protected void executeTask()
    {
        // The connection is returned to the pool in finally, whatever happens in the loop.
        Connection con = setup.getDBConnectionFromPool();

        try
        {
            // The parameter id is bound once here; JDBC keeps bound values across executions, so
            // changeStatus only has to set val and cid.
            String q = "UPDATE contract_parameter_type_7 SET val=? WHERE cid=? AND pid=?";
            psUpdateStatus = con.prepareStatement( q );
            psUpdateStatus.setInt( 3, statusListID );

            q = "INSERT INTO contract_parameter_type_7 (val, cid,  pid) VALUES (?, ?, ?)";
            psInsertStatus = con.prepareStatement( q );
            psInsertStatus.setInt( 3, statusListID );

            // Both date statements take val, pid, cid in that order, which lets changeDateParam
            // bind them identically.
            q = "UPDATE contract_parameter_type_6 SET val=? WHERE pid=? AND cid=?";
            psUpdateDateParameter = con.prepareStatement( q );
            q = "INSERT INTO contract_parameter_type_6 ( val, pid, cid) VALUES ( ?, ?, ? )";
            psInsertDateParameter = con.prepareStatement( q );
            q = "DELETE FROM contract_parameter_type_6 WHERE pid=? AND cid=?";
            psDeleteDateParameter = con.prepareStatement( q );

            BalanceUtils cu = new BalanceUtils( con );

            //создаем запрос и получаем результат
            long time = System.currentTimeMillis();

            // Left joins keep every contract even when it lacks the parameters; a missing status
            // then reads as 0 through getInt, and missing dates come back null.
            StringBuffer query = new StringBuffer( 300 );
            query.append( "SELECT t1.id, t1.mode, t1.closesumma, t1.title, t2.val, t3.val, t4.val" );
            query.append( " FROM contract AS t1" );

            query.append( " LEFT OUTER JOIN contract_parameter_type_7 AS t2" );
            query.append( " ON t1.id=t2.cid AND t2.pid=" );
            query.append( statusListID );

            query.append( " LEFT OUTER JOIN contract_parameter_type_6 AS t3" );
            query.append( " ON t1.id=t3.cid AND t3.pid=" );
            query.append( callStartDateID );

            query.append( " LEFT OUTER JOIN contract_parameter_type_6 AS t4" );
            query.append( " ON t1.id=t4.cid AND t4.pid=" );
            query.append( waitStartDateID );

            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();

            log.info( "Query time " + ( System.currentTimeMillis() - time ) );

            int cid = 0;
            int mode = 0;
            int limit = 0;
            int status = 0;
            Calendar callStart = null;
            Calendar waitStart = null;
            float balance = 0;
            String title = null;

            // Captured once, so every contract in this run is judged against the same moment.
            Calendar now = new GregorianCalendar();

            while( rs.next() )
            {
                cid = rs.getInt( 1 );
                mode = rs.getInt( 2 );
                limit = rs.getInt( 3 );
                title = rs.getString( 4 );
                status = rs.getInt( 5 );
                callStart = TimeUtils.convertDateToCalendar( rs.getDate( 6 ) );
                waitStart = TimeUtils.convertDateToCalendar( rs.getDate( 7 ) );

                if( log.isDebugEnabled() )
                {
                    log.debug( "Processing " + title );
                    log.debug( "Status: " + status );
                }

                // Contracts already heading to or in OFF, and credit-mode contracts, are never
                // changed by this task.
                if( status == OFF || status == TO_OFF || mode == Contract.CREDIT_BALANCE_MODE )
                {
                    log.debug( "Contract is OFF or TO_OFF or credit mode." );

                    continue;
                }

                // The balance at the current time is compared with closesumma, which is read as an
                // int limit.
                balance = cu.getBalance( now.getTime(), cid ).floatValue();

                //проверяем баланс

                boolean balanceOk = balance >= limit;

                // With enough money, the date parameters are cleared and any non-empty status
                // other than ON is set back to ON; an empty status stays empty.
                if( balanceOk )
                {
                    log.debug( "Balance is OK." );
                    resetDates( cid );//удаляем даты начала звонков/ожиданий
                    //если статус не ON, то ставим
                    if( status != 0 && status != ON )
                    {
                        log.debug( "Seting status to ON" );
                        changeStatus( cid, ON );
                    }
                    continue;
                }
                else
                {

                    // Without enough money, only one step is taken per run: empty or ON goes to
                    // CALL, CALL goes to WAIT after the call period, and WAIT goes to TO_OFF after
                    // the wait period.
                    log.debug( "Balance is NOT OK." );

                    //на балансе не хватает денег
                    //если статус ON или пустой , то ставим Обзвон и запоминаем дату смены.
                    if( status == 0 || status == ON )
                    {
                        log.debug( "Setting status to CALL" );
                        // The CALL start date is stored right after the status, so the next run
                        // can measure the call period from it.
                        changeStatus( cid, CALL );
                        //запоминаем дату начала обзвона
                        changeDateParam( TimeUtils.convertCalendarToSqlDate( now ), callStartDateID, cid );
                    }
                    //если статус обзвон, то проверяем интервал от даты обзвона до сеголня
                    //если период вышел, то переключаемся в ожидание и заносим дату
                    else if( status == CALL )
                    {
                        log.debug( "Processing in CALL status." );
                        // With no stored start date, the contract stays in CALL on every run.
                        if( callStart != null && callIch.checkInterval( callStart, now ) )
                        {
                            log.debug( "Switch to WAIT" );
                            changeStatus( cid, WAIT );
                            changeDateParam( TimeUtils.convertCalendarToSqlDate( now ), waitStartDateID, cid );
                        }
                    }
                    else if( status == WAIT )
                    {
                        log.debug( "Processing WAIT status." );
                        // TO_OFF is terminal here, because such contracts are skipped at the top
                        // of the loop.
                        if( waitStart != null && waitIch.checkInterval( waitStart, now ) )
                        {
                            log.debug( "Switch TO_OFF" );
                            changeStatus( cid, TO_OFF );
                        }
                    }

                }

            }
            // These closes are skipped if an exception is thrown. Only the connection and the update
            // statements are closed in finally.
            rs.close();
            ps.close();

        }
        catch( Exception ex )
        {
            // Any failure is logged and not rethrown; contracts after the failing one are not
            // processed in this run.
            log.error( ex.getMessage(), ex );
        }
        finally
        {
            // The null check in closeStatement covers statements that were not created because an
            // earlier prepare failed.
            closeStatement( psUpdateStatus );
            closeStatement( psInsertStatus );
            closeStatement( psUpdateDateParameter );
            closeStatement( psInsertDateParameter );
            closeStatement( psDeleteDateParameter );
            ServerUtils.closeConnection( con );
        }
    }

    private void closeStatement( PreparedStatement st )
    {
        if( st != null )
        {
            try
            {
                st.close();
            }
            catch( SQLException ex )
            {
                log.error( ex.getMessage(), ex );
            }
        }
    }

    /**
     * Upsert: the row is updated first, and inserted only when no row matched the pid and cid
     * pair.
     */
    private void changeDateParam( Date value, int pid, int cid )
        throws SQLException
    {
        psUpdateDateParameter.setDate( 1, value );
        psUpdateDateParameter.setInt( 2, pid );
        psUpdateDateParameter.setInt( 3, cid );

        int result = psUpdateDateParameter.executeUpdate();

        if( result == 0 )
        {
            psInsertDateParameter.setDate( 1, value );
            psInsertDateParameter.setInt( 2, pid );
            psInsertDateParameter.setInt( 3, cid );
            psInsertDateParameter.executeUpdate();
        }
    }

    /**
     * Same update-then-insert pattern for the status list parameter.
     */
    private void changeStatus( int cid, int status )
        throws SQLException
    {
        psUpdateStatus.setInt( 1, status );
        psUpdateStatus.setInt( 2, cid );

        //пытаемся изменить параметр

        int result = psUpdateStatus.executeUpdate();

        if( result == 0 )
        {
            psInsertStatus.setInt( 1, status );
            psInsertStatus.setInt( 2, cid );
            psInsertStatus.executeUpdate();
        }

        // Moving to ON always clears both dates, so a later debt starts a fresh CALL period.
        if( status == ON )
        {
            resetDates( cid );
        }
    }

    /**
     * Errors are logged and swallowed, so a failed delete does not stop the status change that
     * follows it in the loop.
     */
    private void resetDates( int cid )
    {
        log.debug( "Reset dates.." );
        try
        {

            psDeleteDateParameter.setInt( 1, callStartDateID );
            psDeleteDateParameter.setInt( 2, cid );
            psDeleteDateParameter.executeUpdate();
            psDeleteDateParameter.setInt( 1, waitStartDateID );
            psDeleteDateParameter.setInt( 2, cid );
            psDeleteDateParameter.executeUpdate();
        }
        catch( Exception ex )
        {
            log.error( ex.getMessage() );
            ex.printStackTrace();
        }
    }

    /**
     * Parses a period such as "3d" or "2m" and tells whether enough days or months have passed
     * between two calendars.
     */
    class IntervalChecker
    {
        private static final int DAYS = 1;
        private static final int MONTHS = 2;

        private int col = 0;
        private int type = 0;

        /**
         * Digits and non-digits are collected separately from anywhere in the string, so "3d"
         * gives col 3 with type DAYS, and "10m" gives col 10 with type MONTHS.
         */
        public IntervalChecker( String reference )
        {
            int size = reference.length();

            StringBuffer numberPart = new StringBuffer();
            StringBuffer charPart = new StringBuffer();

            for( int i = 0; i < size; i++ )
            {
                char ch = reference.charAt( i );

                if( Character.isDigit( ch ) )
                {
                    numberPart.append( ch );
                }
                else
                {
                    charPart.append( ch );
                }
            }

            // Without digits, col stays 0.
            col = Utils.parseInt( numberPart.toString(), 0 );

            String typeDef = charPart.toString().trim();

            if( typeDef.equals( "d" ) )
            {
                type = DAYS;
            }
            else if( typeDef.equals( "m" ) )
            {
                type = MONTHS;
            }
            else
            {
                // On an unknown unit, type stays 0.
                log.error( "Incorrect interval type: " + typeDef + " must be d or m " );
            }
        }

        /**
         * Returns true once the TimeUtils day or month delta reaches col; a start date three days
         * back with "3d" passes if daysDelta reports 3.
         */
        public boolean checkInterval( Calendar fromTime, Calendar toTime )
        {
            int delta = 0;

            switch( type )
            {
                case DAYS:
                    delta = TimeUtils.daysDelta( fromTime, toTime );
                    break;
                case MONTHS:
                    delta = TimeUtils.monthsDelta( fromTime, toTime );
                    break;
                // With no valid type, delta stays 0, so the check passes only when col is 0.
                default:
                    break;
            }

            if( delta >= col )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
}
