package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

/**
 * Модули, подключенные к договору (таблица contract_module: cid, mid). The caller owns the
 * connection; it is never closed here.
 */
public class ContractModuleManager
{
	private Connection con;

	/**
	 * Nothing here commits; changes are made on the caller's connection as the caller has set it
	 * up.
	 */
	public ContractModuleManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Модули договора, установленные в системе, in the title order of ModuleCache. Rows of
	 * contract_module whose module is not installed are left out.
	 */
	public List<BGModule> getContractModules( int cid )
		throws BGException
	{
		return ModuleCache.getInstance().getModulesListWithIds( getContractModuleSet( cid ) );
	}

	/**
	 * Коды модулей договора, as stored in contract_module.
	 */
	public Set<Integer> getContractModuleSet( int cid )
		throws BGException
	{
		// LinkedHashSet keeps the ORDER BY mid order and drops repeated rows.
		Set<Integer> result = new LinkedHashSet<Integer>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT mid FROM contract_module WHERE cid=? ORDER BY mid" );
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Подключает модуль к договору; a module already linked is left as it is.
	 */
	public void addContractModule( int cid, int mid )
		throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM contract_module WHERE cid=? AND mid=?" );
			ps.setInt( 1, cid );
			ps.setInt( 2, mid );
			ResultSet rs = ps.executeQuery();
			boolean exists = rs.next();
			rs.close();
			ps.close();

			// A pair already present is not inserted again, so calling twice leaves one row.
			if( !exists )
			{
				ps = con.prepareStatement( "INSERT INTO contract_module (cid, mid) VALUES (?, ?)" );
				ps.setInt( 1, cid );
				ps.setInt( 2, mid );
				ps.executeUpdate();
				ps.close();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Отключает модуль от договора.
	 */
	public void deleteContractModule( int cid, int mid )
		throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_module WHERE cid=? AND mid=?" );
			ps.setInt( 1, cid );
			ps.setInt( 2, mid );
			// Removing a pair that is not there changes nothing and raises no error.
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
