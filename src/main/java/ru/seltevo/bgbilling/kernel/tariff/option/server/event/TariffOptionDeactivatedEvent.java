/*
 * Queue event reporting that an option was deactivated on a contract. It holds the contract option
 * record, the mode and the option definition, mirroring the activated event without the
 * reactivation flag.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.SerialUtils;

/**
 * Событие отключения услуги.
 *
 */
@XmlRootElement
public class TariffOptionDeactivatedEvent extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(TariffOptionDeactivatedEvent.class);

    private final ContractTariffOption contractOption;
    private final TariffOptionActivateMode mode;
    private final TariffOption option;

    /**
     * Constructor for XML binding that leaves every reference null.
     */
    protected TariffOptionDeactivatedEvent()
    {
        this.contractOption = null;
        this.mode = null;
        this.option = null;
    }

    public TariffOptionDeactivatedEvent(int userId, ContractTariffOption contractOption, TariffOptionActivateMode mode, TariffOption option)
    {
        // The contract id comes from contractOption, so contractOption must be non-null.
        super(0, contractOption.getContractId(), userId);

        this.contractOption = contractOption;
        this.mode = mode;
        this.option = option;
    }

    public ContractTariffOption getContractOption()
    {
        return contractOption;
    }

    public TariffOptionActivateMode getActivateMode()
    {
        return mode;
    }

    public TariffOption getOption()
    {
        return option;
    }
}
