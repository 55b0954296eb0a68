package seltevo.billing.server.admin.integration.action.base;

import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPatternManager;

import java.util.List;

/**
 * Base of the register actions (module "admin.integration"). The load patterns are those of the
 * register type given by the parameter regtype: 1 - charges (charge.load.pattern.N), other -
 * payments (payment.load.pattern.N).
 */
public abstract class ActionBase
	extends seltevo.billing.server.admin.action.base.ActionBase
{
	protected List<RegisterLoadPattern> getLoadPatterns()
	{
		// Without regtype the parameter defaults to 0, which selects the payment patterns.
		return new RegisterLoadPatternManager( setup ).getLoadPatterns( getIntParameter( "regtype", 0 ) );
	}

	protected RegisterLoadPattern getPaymentLoadPatternById( int id )
	{
		// The id is looked up only among the patterns of the request's regtype.
		return new RegisterLoadPatternManager( setup ).getLoadPatternById( id, getIntParameter( "regtype", 0 ) );
	}
}
