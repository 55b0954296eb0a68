package seltevo.billing.server.load.action.base;

/**
 * Base of the loader source actions (module=load): the general server action base as it is.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
