/*
 * Deprecated subclass that keeps the kernel LimitRestorer task under this package's name.
 */
package seltevo.billing.server.contract;

@Deprecated
public class LimitRestorer extends ru.seltevo.bgbilling.kernel.contract.balance.server.task.LimitRestorer
{
}
