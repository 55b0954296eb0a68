/*
 * Deletes one directory item chosen by the mode parameter. For modes other than 3 and 4, getTable
 * maps the mode to a table and the row with the given id is removed; a mode with no table does
 * nothing. Modes 3 and 4 treat id as a contract parameter group, and mode 4 also removes the
 * group's contract_parameter_group rows.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;

/**
 * Удалить элемент справочника
 */
public class ActionDeleteDirectoryItem
	extends ActionDirectoryBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		
		if( id < 0 )
			throw new BGIllegalArgumentException();
		
		int mode = getIntParameter( "mode", -1 );

		if( mode != 3 && mode != 4 )
		{
			// The table name is concatenated because identifiers cannot be bound as parameters. It
			// comes only from getTable's fixed switch.
			String table = getTable( mode );

			if( table != null )
			{
				PreparedStatement ps = con.prepareStatement( "DELETE FROM "+table+" WHERE id=?" );

				ps.setInt( 1, id );
				ps.executeUpdate();
				ps.close();
			}
		}
		else
		{
			ContractManager contractManager = new ContractManager( con );
			Map<Integer, Integer> contractMap = contractManager.getContractParameterGroupCountMap();

			ContractPatternManager contractPatternManager = new ContractPatternManager( con );
			Map<Integer, Integer> patternMap = contractPatternManager.getPatternParameterGroupCountMap();

			// Both maps hold group id to usage count. A missing key or a zero count lets deletion
			// go on. Otherwise the message includes the count, so a group used by 3 contracts
			// reports 3.
			if( contractMap.containsKey( id ) && contractMap.get( id ) > 0 )
				throw new BGMessageException( "Удаление не возможно, группа используется в договорах (" + contractMap.get( id ) + ")" );

			if( patternMap.containsKey( id ) && patternMap.get( id ) > 0 )
				throw new BGMessageException( "Удаление не возможно, группа используется в шаблонах (" + patternMap.get( id ) + ")" );

			// The group name is removed only after both usage checks pass.
			ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao( con );
			contractParameterGroupNameDao.delete( id );
			contractParameterGroupNameDao.recycle();

			if (mode == 4)
			{
				PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_group WHERE gid=?" );
				ps.setInt( 1, id );
				ps.executeUpdate();
				ps.close();
			}
		}
	}
}
