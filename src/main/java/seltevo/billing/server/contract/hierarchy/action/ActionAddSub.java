/*
 * Links one contract as a sub-contract of another from request parameters "super", "sub" and
 * "sub_mode". It first broadcasts an adding event that listeners can veto with an error. It then
 * performs the link and queues modification events for both contracts.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent;
import ru.seltevo.common.Utils;

public class ActionAddSub extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// A missing or unparseable id defaults to 0 and is rejected just below.
		int superId = getIntParameter( "super", 0 );
		int subId = getIntParameter( "sub", 0 );
		int subMode = getIntParameter( "sub_mode", KernelConst.SUB_MODE_DEPEND_BALANCE );

		if( superId <= 0 || subId <= 0 )
			throw new BGIllegalArgumentException();

		if( superId == subId )
			throw new BGMessageException( "Договор не может совпадать с субдоговором!" );

		ContractManager contractManager = new ContractManager( con );

		// Sent before the link is written, so a listener that sets an error stops the operation
		// with nothing changed.
		ContractAddingSubEvent event = new ContractAddingSubEvent( userID, contractManager.getContractById( superId ), contractManager.getContractById( subId ) );
		EventProcessor.getInstance().request( event );

		if( Utils.notBlankString( event.getError() ) )
		{
			throw new BGMessageException( "Ошибка добавления субдоговора: " + event.getError() );
		}

		// addSub reports failure through a non-blank returned message rather than an exception.
		String error = new ContractManager( con ).addSub( superId, subId, subMode );
		if( Utils.notBlankString( error ) )
			throw new BGException( error );

		// Published only after the transaction commits, so a rollback sends no events.
		context.publishAfterCommit( new ContractModifiedEvent( userID, subId ) );
		context.publishAfterCommit( new ContractModifiedEvent( userID, superId ) );
	}
}
