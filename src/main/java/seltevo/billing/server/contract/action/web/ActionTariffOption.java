/*
 * Exposes the kernel tariff option web action in this package unchanged.
 */
package seltevo.billing.server.contract.action.web;

public class ActionTariffOption extends ru.seltevo.bgbilling.kernel.tariff.option.server.action.web.ActionTariffOption
{
}
