/*
 * Turns a flag contract parameter on or off. Once a before-change event returns no error, the flag
 * is written, the contract comment is rebuilt and a change event is queued for after commit. A
 * missing cid or pid throws a message exception instead.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateParameterType5 extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{

		int cid = getIntParameter( "cid", -1 );
		int pid = getIntParameter( "pid", -1 );
		// Only the exact string "1" turns the flag on; "true", "0", an empty value and an absent
		// value all give false.
		boolean value = getParameter( "value", "" ).equals( "1" );

		if( cid != -1 && pid != -1 )
		{
			ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
			checkEvent = EventProcessor.getInstance().request( checkEvent );
			if(Utils.notBlankString( checkEvent.getError() ))
			{
				throw new BGMessageException( checkEvent.getError() );
			}

			ContractParameterManager cpu = new ContractParameterManager( con );
			// There is no delete branch here, so false is stored as a value in the same way as
			// true.
			cpu.updateFlagParam( cid, pid, value, userID );

			new CommentPatternManager( con ).updateContractComment( cid );
			context.publishAfterCommit( new ContractParamChangedEvent( userID, cid, pid, value ) );
		}
		else
		{
			throw new BGMessageException( "Ошибка параметров" );
		}
	}

}
