package seltevo.billing.server.admin.action.base;

/**
 * Base of the administration actions (module "admin" and its sub-modules).
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
