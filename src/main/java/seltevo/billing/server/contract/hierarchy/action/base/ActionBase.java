package seltevo.billing.server.contract.hierarchy.action.base;

/**
 * Shared base for the sub-contract hierarchy actions (module contract.hierarchy); it adds nothing
 * to the contract action base.
 */
public abstract class ActionBase extends seltevo.billing.server.contract.action.base.ActionBase
{
}
