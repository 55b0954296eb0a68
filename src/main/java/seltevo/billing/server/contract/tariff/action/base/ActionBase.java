/*
 * Common base for contract tariff actions, adding nothing to the contract action base.
 */
package seltevo.billing.server.contract.tariff.action.base;

public abstract class ActionBase extends seltevo.billing.server.contract.action.base.ActionBase
{
}
