package seltevo.billing.server.service.action.base;

/**
 * Base of the actions of module "service" (modules, their configs and services).
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
