package ru.seltevo.bgbilling.kernel.script.server.action;

/**
 * Shared base for the script library actions; it adds nothing to the general server action base.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
