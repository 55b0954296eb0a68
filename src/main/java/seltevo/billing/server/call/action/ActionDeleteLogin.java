/*
 * Deletes one login of module mid through the LoginManager. The login is loaded first so its start
 * date can go through the closed-period check and the login can be handed to the before-delete
 * event. Only after that request is the row deleted, and a LoginDeleteEvent carrying just the
 * module and login ids is then published. The check and the request come before the delete so that
 * they still see the existing login.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.BeforeLoginDeleteEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionDeleteLogin extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int lid = getIntParameter( "id", -1 );
		int mid = getIntParameter( "mid", -1 );
		if( mid > 0 || lid > 0 )
		{
			LoginManager loginManager = getLoginManager();

			Login login = loginManager.getLoginById( lid );

			Calendar closedDate = null;
			// The closed-period check applies only when ClosedDateChecker returns a date for this
			// action, module and user; the login's date1 is then checked against that date.
			if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( ActionDeleteLogin.class.getSimpleName(), mid, userID ) ) != null )
				ClosedDateChecker.checkDatesForDelete( closedDate, login.getDate1() );

			// Sent through request before the delete, so listeners receive the full login object
			// while it still exists.
			EventProcessor.getInstance().request( new BeforeLoginDeleteEvent( userID.intValue(), mid, login ) );

			loginManager.deleteLogin( lid );

			EventProcessor.getInstance().publish( new LoginDeleteEvent( mid, lid ) );
		}
	}
}
