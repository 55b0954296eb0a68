package seltevo.billing.server.service.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao;

/**
 * Legacy facade: every method delegates to ModuleCache, ModuleManager, ServiceDao or
 * ContractModuleManager, or runs one query on the connection. The caller owns the connection, and
 * this class never closes it.
 */
@Deprecated
public class ModuleAndServiceManager
{
    private Connection con;

    /**
     * The connection is kept as given and shared by every helper built in the methods below.
     */
    public ModuleAndServiceManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Возвращает список модулей.
     *
     * @param name имя для выборки модулей
     * @return список модулей
     * @throws BGException
     *
     * @see ru.seltevo.bgbilling.kernel.module.server.ModuleCache#getModulesList(String)
     *
     * @deprecated
     */
    @Deprecated
    public List<BGModule> getModules( String name )
        throws BGException
    {
        return ModuleCache.getInstance().getModulesList( name );
    }

    /**
     * Возвращает список всех модулей.
     *
     * @return список всех модулей
     * @throws BGException
     *
     * @see ru.seltevo.bgbilling.kernel.module.server.ModuleCache#getModulesList()
     *
     * @deprecated
     */
    @Deprecated
    public List<BGModule> getModules()
        throws BGException
    {
        return ModuleCache.getInstance().getModulesList();
    }

    /**
     * Возвращает мап со всеми модулями, где в качестве ключа - id модуля, а значения - объекты модуля.
     *
     * @return мап
     * @throws BGException
     *
     * @deprecated see {@link ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager#getModulesMap()}
     */
    @Deprecated
    public Map<Integer, BGModule> getModulesMap()
        throws BGException
    {
        // A new ModuleManager is built on each call, so no state is kept between calls.
        ModuleManager moduleManager = new ModuleManager( con );
        return moduleManager.getModulesMap();
    }

    /**
     * Возвращает список услуг в рамках данного модуля.
     * @param mid индентификатор модуля.
     * @return список услуг в рамках модуля.
     * @throws BGException
     *
     * @deprecated see {@link ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao#list(int)}
     */
    @Deprecated
    public List<Service> getServices( int mid )
        throws BGException
    {
        return new ServiceDao( con ).list( mid );
    }

    /**
     * Возвращает услугу по идентификатору.
     * @param id идентификатор услуги.
     * @return услуга.
     * @throws BGException
     *
     * @deprecated see {@link ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao#get(int)}
     */
    @Deprecated
    public Service getService( int id )
        throws BGException
    {
        return new ServiceDao( con ).get( id );
    }

    /**
     * Возвращает строку с идентификаторами услуг, соответствующих данному модулю. Идентификаторы перечисленные
     * через запятую.
     * @param mid идентификативтор модуля.
     * @return строку с идентификаторами услуг или пустая строка.
     * @throws BGException
     *
     * @deprecated see {@link ru.seltevo.bgbilling.kernel.module.server.ModuleCache#getModuleServicesString(int)}
     */
    @Deprecated
    public String getSids( int mid )
        throws BGException
    {
        return ModuleCache.getInstance().getModuleServicesString( mid );
    }

    /**
     * Возвращает модуль по id.
     * @param id индентификатор модуля.
     * @return модуль или null.
     * @throws BGException
     *
     * @deprecated see {@link ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager#getModule(int)}
     */
    @Deprecated
    public BGModule getModule( int id )
        throws BGException
    {
        ModuleManager moduleManager = new ModuleManager( con );
        return moduleManager.getModule( id );
    }

    /**
     * Возвращает все модули, подключенные к лицевому счёту 
     * @param cid - id лицевого счёта
     * @return список подключенных модулей к лицевому счёту
     * @throws BGException
     *
     * @deprecated see {@link ContractModuleManager#getContractModules(int)}
     */
    @Deprecated
    public List<BGModule> getContractModules( int cid )
        throws BGException
    {
        return new ContractModuleManager( con ).getContractModules( cid );
    }

    /**
     * Возвращает набор идентификаторов модулей, подключенных к лицевому счёту.
     * @param contractId идентификатор лицевого счёта.
     * @return набор идентификаторов модулей, подключенных к лицевому счёту.
     * @throws BGException
     *
     * @deprecated see {@link ContractModuleManager#getContractModuleSet(int)}
     */
    @Deprecated
    public Set<Integer> getContractModuleSet( int contractId )
        throws BGException
    {
        ContractModuleManager contractModuleManager = new ContractModuleManager(  con);
        return contractModuleManager.getContractModuleSet( contractId );
    }

    /**
     * Добавляет к лицевому счёту модуль.
     * @param contractId идентификатор лицевого счёта.
     * @param moduleId идентификатор модуля.
     * @throws BGException
     *
     * @deprecated see {@link ContractModuleManager#addContractModule(int, int)}
     */
    @Deprecated
    public void addContractModule( int contractId, int moduleId )
        throws BGException
    {
        ContractModuleManager contractModuleManager = new ContractModuleManager( con );
        contractModuleManager.addContractModule( contractId, moduleId );
    }

    /**
     * Удаляет модуль.
     * @param userId идентификатор пользователя.
     * @param contractId идентификатор лицевого счёта.
     * @param moduleId идентификатор удаляемого модуля.
     * @throws BGException
     *
     * @deprecated see {@link ContractModuleManager#deleteContractModule(int, int)}
     */
    @Deprecated
    public void deleteContractModule( int userId, int contractId, int moduleId )
        throws BGException
    {
        // Only the contract and module ids reach the delegate.
        new ContractModuleManager( con ).deleteContractModule( contractId, moduleId );
    }

    /**
     * Возвращает все услуги данного модуля привязанные к лицевому счету
     * @param cid - id лицевого счёта
     * @param mid - id модуля
     * @return список подключенных услуг лицевого счета
     *
     * @deprecated see {@link #getContractService(int, int, Calendar)}
     */
    @Deprecated
    public List<Service> getContractService( int cid, int mid )
    {
    	// A null date drops the date filter, so services from every linked period are returned.
    	return getContractService( cid, mid, null );
    }

    /**
     * Возвращает все услуги данного модуля привязанные к лицевому счету
     * @param cid - id лицевого счёта
     * @param mid - id модуля
     * @param date - дата
     * @return список подключенных услуг лицевого счета
     *
     * @deprecated
     */
    @Deprecated
    public List<Service> getContractService( int cid, int mid, Calendar date )
    {
    	// Starts empty, so a query with no rows returns an empty list and never null.
    	List<Service> result = new ArrayList<Service>();
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	try
    	{
    		// DISTINCT makes a service linked to the contract over several periods appear once.
    		StringBuffer query = new StringBuffer( "SELECT distinct t1.sid, t2.title" );

    		query.append( " FROM contract_service as t1, service as t2" );
            query.append( " WHERE  t1.cid=? AND t1.sid=t2.id AND t2.mid=?" );
    		if( date != null )
    		{
                // A null start or end counts as open, so an unbounded link matches any date. Both
                // bounds are inclusive.
                query.append( " AND ( t1.date1 IS NULL OR t1.date1<=? )" );
                query.append( " AND ( t1.date2 IS NULL OR t1.date2>=? )" );
    		}

    		query.append( " ORDER BY t2.title" );

            // Placeholders 3 and 4 exist only when a date was given, so the two date bindings
            // below must stay under the same condition.
            ps = con.prepareStatement( query.toString() );
            ps.setInt( 1, cid );
            ps.setInt( 2, mid );
            if( date != null )
            {
                ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
                ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( date ) );
            }

            rs = ps.executeQuery();
            while( rs.next() )
            {
            	Service srv = new Service();
            	srv.setId( rs.getInt( 1 ) );
            	srv.setTitle( rs.getString( 2 ) );
            	// The module id comes from the argument. The query already limits rows to that
            	// module.
            	srv.setModuleId( mid );
            	result.add( srv );
            }
            rs.close();
            ps.close();

    		return result;
    	}
    	catch( Exception e )
    	{
    		throw new RuntimeException( e );
    	}
    	finally
    	{
    		try { if( rs != null ) rs.close(); } catch( SQLException e ) { }
    		try { if( ps != null ) ps.close(); } catch( SQLException e ) { }
    	}
    }
}
