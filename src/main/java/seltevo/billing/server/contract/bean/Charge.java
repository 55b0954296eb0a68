/*
 * Deprecated alias of the kernel balance Charge bean that adds nothing.
 */
package seltevo.billing.server.contract.bean;

@Deprecated
public class Charge extends ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge
{
}
