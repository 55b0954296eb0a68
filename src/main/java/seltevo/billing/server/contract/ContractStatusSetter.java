package seltevo.billing.server.contract;

/**
 * @deprecated {@link ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter}
 */
@Deprecated
public class ContractStatusSetter
    extends ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter
{
}
