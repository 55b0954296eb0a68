/*
 * Sets or clears a date contract parameter for the contract and parameter ids taken from the
 * request. A before-change event is requested first, and any non-blank error it returns stops the
 * action. A present date is then saved and a missing one deletes the parameter. Either way the
 * contract comment is rebuilt and a change event is queued for after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateParameterType6 extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{
		int cid = getIntParameter( "cid", -1 );
		int pid = getIntParameter( "pid", -1 );
		// May be null when the request carries no usable date, and that null is what selects
		// deletion below.
		Date value = getDateParameter( "value" );

		if( cid != -1 && pid != -1 )
		{
			ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
			checkEvent = EventProcessor.getInstance().request( checkEvent );
			if(Utils.notBlankString( checkEvent.getError() ))
			{
				throw new BGMessageException( checkEvent.getError() );
			}

			ContractParameterManager contractParameterManager = new ContractParameterManager( con );
			if( value != null )
			{
				contractParameterManager.updateDateParam( cid, pid, value, userID );
			}
			else
			{
				contractParameterManager.deleteDateParam( cid, pid, userID );
			}

			new CommentPatternManager( con ).updateContractComment( cid );
			// The event carries the same value, so listeners receive null after a deletion.
			context.publishAfterCommit( new ContractParamChangedEvent( userID, cid, pid, value ) );
		}
		else
		{
			throw new BGMessageException( "Ошибка параметров" );
		}
	}

}
