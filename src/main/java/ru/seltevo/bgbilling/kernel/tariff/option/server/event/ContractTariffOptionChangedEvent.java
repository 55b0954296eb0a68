/*
 * Carries a contract option together with its new state, one of the activated, deactivated or
 * reactivated constants, as an event tied to a contract and a user. Both fields are final, so an
 * instance is fixed once built.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения состояния услуги договора.
 */
@XmlRootElement
public class ContractTariffOptionChangedEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffOptionChangedEvent.class );

    /** Опция подключена */
    public static final int OPTION_ACTIVATED = 1;

    /** Опция отключена */
    public static final int OPTION_DEACTIVATED = 2;

    /** Опция переподключена */
    public static final int OPTION_REACTIVATED = 3;

    /** Текущее состояние опции */
    private final int state;

    /** Измененная услуга */
    private final ContractTariffOption contractTariffOption;

    /**
     * No-argument constructor for XML binding. Here -1 marks an unset state, outside the positive
     * values the other constructor expects.
     */
    protected ContractTariffOptionChangedEvent()
    {
        this.state = -1;
        this.contractTariffOption = null;
    }

    public ContractTariffOptionChangedEvent( int contractId, int userId, int state, ContractTariffOption contractTariffOption )
    {
        super( 0, contractId, userId );

        // Checked only when assertions are enabled. The option itself is not checked and may be
        // null.
        assert contractId > 0 && state > 0;

        this.state = state;
        this.contractTariffOption = contractTariffOption;
    }

    public int getState()
    {
        return state;
    }

    public ContractTariffOption getContractTariffOption()
    {
        return contractTariffOption;
    }
}
