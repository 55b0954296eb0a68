package seltevo.billing.server.tariff.voice.action.base;

/**
 * Base of the voice zone directory actions (module tariff.voice): the general server action with
 * its connection, module id and parameter helpers.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
