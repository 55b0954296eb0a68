/*
 * Queue event reporting that an option was activated on a contract. It carries the contract's
 * option record, the activation mode, the option definition and whether the activation came from a
 * reactivation. The contract id is taken from the contract option rather than passed in, and every
 * field is final.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.SerialUtils;

/**
 * Событие подключения услуги.
 *
 */
@XmlRootElement
public class TariffOptionActivatedEvent extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(TariffOptionActivatedEvent.class);

    private final ContractTariffOption contractOption;
    private final TariffOptionActivateMode mode;
    private final TariffOption option;

    /**
     * The flag is written as an XML attribute of the root element rather than as a nested element.
     */
    @XmlAttribute
    private final boolean reactivated;

    /**
     * Needed for XML binding; it leaves all references null and the reactivated flag false.
     */
    protected TariffOptionActivatedEvent()
    {
        this.contractOption = null;
        this.mode = null;
        this.option = null;
        this.reactivated = false;
    }

    public TariffOptionActivatedEvent(int userId, ContractTariffOption contractOption, TariffOptionActivateMode mode, TariffOption option,
            boolean reactivated)
    {
        // contractOption must not be null, since its contract id is read before any field is set.
        super(0, contractOption.getContractId(), userId);

        this.contractOption = contractOption;
        this.mode = mode;
        this.option = option;
        this.reactivated = reactivated;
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

    /**
     * Флаг того, что услуга подключалась с помощью переподключения.
     */
    public boolean isReactivated()
    {
        return reactivated;
    }
}
