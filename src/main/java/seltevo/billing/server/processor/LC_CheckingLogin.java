/*
 * Holds the access state of one account: its id, active status, session cap, current session
 * count, and the access conditions loaded from the database at construction. canLoginComeIn checks
 * these in a fixed order (status, then the session cap, then the conditions) and returns an error
 * object, or null to allow access. hasConditions and getRests only read the loaded conditions. The
 * session count defaults to 1 and is replaced through setConnectionsCount before a check.
 */
package seltevo.billing.server.processor;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class LC_CheckingLogin
{
    /**
     * лицевой счет
     */
    private int lid = 0;
    /**
     * число активных соединений по лицевому счету
     */
    private volatile int connections_count = 1;
    /**
     * условия доступа
     */
    protected List<LC_LoginServiceCondition> login_conditions = new ArrayList<LC_LoginServiceCondition>();
    /**
     * максимально разрешённое количество сессий
     */
    protected int max_sessions = 0;
    /**
     * статус доступа
     */
    protected boolean status;
    /**
     * настройки модуля
     */
    protected RadiusSetup setup;

    /**
     * The constructor queries the database through loadConditions, so con must be open when the
     * object is built. This class loads the conditions only here.
     */
    public LC_CheckingLogin(Login login, RadiusSetup setup, Connection con)
    {
        lid = login.getId();
        this.setup = setup;
        this.status = login.getStatus();
        // Zero means no limit, because canLoginComeIn skips the session check for it.
        max_sessions = login.getMaxSession();

        // This must follow the assignment of setup, because the query's table name is built from
        // setup.getModuleId().
        loadConditions(con);
    }

    /**
     * Возвращает true при наличии условий типа 3 или 4.
     *
     * @see seltevo.billing.server.processor.LC_LoginServiceCondition
     * @return boolean
     */
    public boolean hasConditions()
    {
        boolean result = false;
        for( int i = 0; i < login_conditions.size(); i++ )
        {
            LC_LoginServiceCondition condition = login_conditions.get( i );
            // Only service-amount and money-amount conditions count, and the loop stops at the
            // first one found.
            if( condition.getConditionType() == LC_LoginServiceCondition.SERVICE_AMOUNT_CONDITION || condition.getConditionType() == LC_LoginServiceCondition.MONEY_AMOUNT_CONDITION )
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Возвращает объект Hashtable с остатками по услуге.
     *
     * @param params объект Hashtable с параметрами времени
     * @param sid идентификатор услуги
     * @param subst признак выполнения вычитания затрат для остатков
     * @return объект Hashtable
     */
    public Hashtable<String, Object> getRests(Hashtable<String, Object> params, int sid, boolean subst)
    {
        Hashtable<String, Object> rests = null;
        for( int i = 0; i < login_conditions.size(); i++ )
        {
            LC_LoginServiceCondition condition = login_conditions.get( i );
            // The loop does not stop at a match. getRests is called on every working condition for
            // this service with the same subst flag, and the last one in list order supplies the
            // returned table; null means no condition matched.
            if( condition.isConditionWorking(params) && condition.workForServiceId( sid ) )
            {
                rests = condition.getRests( params, subst );
            }
        }
        return rests;
    }

    /**
     * Загружает условия доступа в объект List.
     *
     * @param con объект Connection
     * @see seltevo.billing.server.processor.LC_LoginServiceCondition
     */
    private void loadConditions(Connection con)
    {
        try
        {
            // Reads this account's rows from the module's own table whose date range includes the
            // database's now(). Ordering by type_con keeps conditions of one type together, which
            // canLoginComeIn relies on.
            PreparedStatement ps = con.prepareStatement( 
                    "SELECT * FROM user_login_limit_" + setup.getModuleId() + " WHERE lid=? "+
                    "AND ( isNull( date1 ) or date1 <= now() ) "+
                    "AND ( isNull( date2 ) OR date2 >= now() ) "+
                    "ORDER BY type_con, num" );
            ps.setInt( 1, getLid() );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                // Each condition is created from its row id with the same setup and connection.
                LC_LoginServiceCondition condition = new LC_LoginServiceCondition( rs.getInt( "id" ), setup, con );
                login_conditions.add( condition );
            }
            ps.close();
        }
        catch( Exception ex )
        {
            // On failure, the list keeps the conditions that were added before the error.
            ex.printStackTrace();
        }
    }

    /**
     * Проверяет возможность лицевого счёта к началу работы.
     * <br><br> При возможности подключения возвращает null, иначе LoginError.
     *
     * @param con объект Connection
     * @param params объект Hashtable
     * @see seltevo.billing.server.processor.LoginError
     * @return объект LoginError
     */
    public LoginError canLoginComeIn(Connection con, Hashtable<String, Object> params)
    {
        LoginError result = null;

        //проверка на активность статуса лицевого счета
        if( !status )
        {
            // An inactive account is refused with code 26 before the session count or any
            // condition is looked at.
            result = new LC_LimitCheckerError( 26 );
        }
        //проверка на количество одновременных сессий
        else if( max_sessions != 0 && max_sessions <= connections_count )
        {
            result = new LC_LimitCheckerError( 21 );
        }
        else
        {
            //проверка условий модуля по лимитам в деньгах и объеме услуг
            if( login_conditions.size() != 0 )
            {
                // params must hold a Calendar under the key "time".
                Calendar time = (Calendar)params.get( "time" );

                time = TimeUtils.clear_MIN_MIL_SEC( time );

                boolean access = true;
                boolean accessPrev;
                int condition_type = 0;

                // access is carried from one condition to the next and passed into canComeIn, so
                // each condition decides with the outcome of those before it.
                for( int i = 0; i < login_conditions.size(); i++ )
                {
                    LC_LoginServiceCondition condition = login_conditions.get( i );

                    // Conditions that are not working for these params change neither access nor
                    // the remembered type.
                    if( condition.isConditionWorking( params ) )
                    {
                        // When the type changes while access is denied, the error of the previous
                        // type group is returned at once. For example, a phone condition that
                        // denies yields code 22, and a following time condition is never checked.
                        if( condition.getConditionType() != condition_type && !access )
                        {
                            return result;
                        }

                        accessPrev = access;
                        access = condition.canComeIn( params, access );

                        if( access )
                        {
                            // A later allowing condition in the same group clears an earlier
                            // error.
                            result = null;
                        }
                        else if( !access && accessPrev )
                        {
                            // An error is created only on the change from allowed to denied, so
                            // the first denying condition of a run sets the code. A denying
                            // condition whose type is not listed here leaves result unchanged.
                            switch( condition.getConditionType() )
                            {
                                case LC_LoginServiceCondition.PHONE_CONDITION:
                                    result = new LC_LimitCheckerError( 22 );
                                    break;
                                case LC_LoginServiceCondition.TIME_CONDITION:
                                    result = new LC_LimitCheckerError( 23 );
                                    break;
                                case LC_LoginServiceCondition.SERVICE_AMOUNT_CONDITION:
                                    result = new LC_LimitCheckerError( 24 );
                                    break;
                                case LC_LoginServiceCondition.MONEY_AMOUNT_CONDITION:
                                    result = new LC_LimitCheckerError( 25 );
                                    break;
                                case LC_LoginServiceCondition.FROM_PHONE_CONDITION:
                                    result = new LC_LimitCheckerError( 27 );
                                    break;
                            }
                        }

                        // The type is remembered so the next working condition can tell whether a
                        // new type group starts.
                        condition_type = condition.getConditionType();
                    }
                }
            }
            else
            {
                // With no conditions, an active account under its session cap is let in.
                result = null;
            }
        }

        return result;
    }

    public int getLid()
    {
        return lid;
    }

    public void setConnectionsCount(int value)
    {
        // The field is volatile, so a count written here by one thread is seen by a check on
        // another. canLoginComeIn compares it against max_sessions.
        connections_count = value;
    }
}
