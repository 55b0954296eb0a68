/*
 * Deprecated subclass that keeps the kernel DebtMailSender task under this package's name.
 */
package seltevo.billing.server.contract;

@Deprecated
public class DebtMailSender extends ru.seltevo.bgbilling.kernel.contract.balance.server.task.DebtMailSender
{
}
