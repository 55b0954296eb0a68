/*
 * Links a contract to another contract through a reference parameter, or removes the link. The
 * value is parsed as an integer id: a present id is stored and a missing one deletes the link. The
 * contract comment is then rebuilt, and both a parameter change event and a modules change event
 * are queued for after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

public class ActionUpdateParameterType8 extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{

		int cid = getIntParameter( "cid", -1 );
		int pid = getIntParameter( "pid", -1 );
		String valueString = getParameter( "value", null );

		if( cid != -1 && pid != -1 )
		{

			Integer value = null;
			try
			{
				// Any parse failure, including an absent value, is swallowed and leaves value
				// null, so text such as "abc" removes the link instead of raising an error.
				value = new Integer( valueString );
			}
			catch( Exception e )
			{}

			ContractParameterManager contractParameterManager = new ContractParameterManager( con );
			if( value != null )
			{
				contractParameterManager.setContractRefParam( cid, pid, value, userID );
			}
			else
			{
				contractParameterManager.deleteContractRefParam( cid, pid, userID );
			}

			new CommentPatternManager( con ).updateContractComment( cid );
			context.publishAfterCommit( new ContractParamChangedEvent( userID, cid, pid, value ) );
			// Published for every change made here, in addition to the parameter event.
			context.publishAfterCommit( new ModulesChangedEvent( context.getUserId() ) );
		}
		else
		{
            throw new BGIllegalArgumentException();
		}
	}

}
