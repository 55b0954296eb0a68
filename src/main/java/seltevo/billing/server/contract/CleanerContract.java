/*
 * Empty subclass that adds nothing to the kernel contract cleaner task.
 */
package seltevo.billing.server.contract;

import ru.seltevo.bgbilling.kernel.contract.task.ContractCleaner;

@Deprecated
public class CleanerContract extends ContractCleaner
{
}
