/*
 * Deletes one value of a list-type contract parameter. It refuses with a message when
 * ContractParameterManager reports that contracts still use the value.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Удаление значения списка
 */
public class ActionDeleteListValue
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );

		ContractParameterManager man = new ContractParameterManager(con);
		// The usage check runs before the id range check. Only positive ids reach the delete.
		if(man.isListValueUsed(id))
			throw new BGMessageException("Значение списка используется в договорах");

		if( id > 0 )
		{
			String query = "DELETE FROM contract_parameter_type_7_values WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
	}
}
