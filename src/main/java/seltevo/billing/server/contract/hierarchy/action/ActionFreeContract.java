/*
 * Detaches contract cid from its parent contract and queues modification events for both the
 * contract and its former parent.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.common.Utils;

public class ActionFreeContract extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		if( cid <= 0 )
			throw new BGIllegalArgumentException();

		ContractManager contractManager = new ContractManager( con );
		// Loaded before freeing so the former parent id is still known for the second event.
		Contract contract = contractManager.getContractById( cid );

		// A non-blank returned message signals failure and aborts before any event is queued.
		String error = new ContractManager( con ).freeContract( cid );
		if( Utils.notBlankString( error ) )
			throw new BGException( error );

		context.publishAfterCommit( new ContractModifiedEvent( userID, cid ) );
		context.publishAfterCommit( new ContractModifiedEvent( userID, contract.getSuperId() ) );
	}
}
