/*
 * Local event raised before an option is activated, letting listeners inspect the contract, option
 * and mode and adjust the outcome. The contract, option and mode are final. The charge, the
 * contract option, the activate flag and a message have setters, so whatever a listener stores
 * there is what the event holds afterwards. Unlike the queue events, it has no XML root annotation
 * or serial version id.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import seltevo.billing.server.contract.bean.Contract;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

public class TariffOptionBeforeActivateEvent extends LocalEvent
{
    private final Contract contract;
    private final TariffOption tariffOption;
    private final TariffOptionActivateMode activateMode;
    private Charge charge;
    private ContractTariffOption contractTariffOption;
    /**
     * Starts from the constructor argument, and a listener can flip it with setActivate.
     */
    private boolean activate;
    /**
     * Left null by the constructor; only setMessage fills it.
     */
    private String message;

    public TariffOptionBeforeActivateEvent( int contractId, int userId, Contract contract, TariffOption tariffOption, TariffOptionActivateMode activateMode,
            Charge charge, ContractTariffOption contractOption, boolean activate )
    {
        // The contract id is passed separately and is not read from the contract object, so the
        // two are never checked against each other.
        super( 0, contractId, userId );
        this.contract = contract;
        this.tariffOption = tariffOption;
        this.activateMode = activateMode;
        this.charge = charge;
        this.contractTariffOption = contractOption;
        this.activate = activate;
    }

    public TariffOption getTariffOption()
    {
        return tariffOption;
    }
    
    public TariffOptionActivateMode getActivateMode()
    {
        return activateMode;
    }

    public boolean isActivate()
    {
        return activate;
    }

    public void setActivate( boolean activate )
    {
        this.activate = activate;
    }
    
    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public Charge getCharge()
    {
        return charge;
    }

    public void setCharge( Charge charge )
    {
        this.charge = charge;
    }

    public ContractTariffOption getContractTariffOption()
    {
        return contractTariffOption;
    }

    public void setContractTariffOption( ContractTariffOption contractOption )
    {
        this.contractTariffOption = contractOption;
    }
    
    public Contract getContract(){
    	return contract;
    }
}
