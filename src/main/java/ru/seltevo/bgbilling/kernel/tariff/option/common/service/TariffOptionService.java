/*
 * Declares the JAX-WS service for tariff options. It maintains the option catalogue with its
 * activation modes and lists the options a contract may take or see in the self-service cabinet.
 * It also activates, deactivates and reactivates a contract's options and returns their history.
 * Each parameter carries a WebParam name, and those names form the SOAP contract, so renaming one
 * changes the wire format for clients. Every operation declares BGException for business errors.
 * tariffOptionListAvailable can take the contract's current options from the caller, or loads them
 * itself when given null.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

/**
 * Сервис тарифных опций: справочник опций и режимов активации, опции договора.
 */
@WebService
public interface TariffOptionService
{
    /**
     * Опция с её режимами активации.
     */
    @WebMethod
    public TariffOption tariffOptionGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Список всех опций.
     */
    @WebMethod
    public List<TariffOption> tariffOptionList()
        throws BGException;

    /**
     * Список опций для договора на дату (без уже активированных на договоре).
     *
     * @param currentContractOptionList активированные на договоре опции, null - загрузить
     * @param onlyAvailable только доступные для активации
     * @param web для личного кабинета
     */
    @WebMethod
    public List<TariffOption> tariffOptionListAvailable( @WebParam(name = "contractId") int contractId,
                                                         @WebParam(name = "date") Date date,
                                                         @WebParam(name = "currentContractOptionList") List<ContractTariffOption> currentContractOptionList,
                                                         @WebParam(name = "onlyAvailable") boolean onlyAvailable,
                                                         @WebParam(name = "web") boolean web )
        throws BGException;

    /**
     * Опции, видимые договору в личном кабинете.
     */
    @WebMethod
    public List<TariffOption> tariffOptionWebList( @WebParam(name = "contractId") int contractId,
                                                   @WebParam(name = "date") Date date,
                                                   @WebParam(name = "fullOptionList") List<TariffOption> fullOptionList )
        throws BGException;

    /**
     * Создание/изменение опции вместе с режимами активации.
     */
    @WebMethod
    public void tariffOptionUpdate( @WebParam(name = "option") TariffOption option )
        throws BGException;

    /**
     * Удаление опции и её режимов активации.
     */
    @WebMethod
    public void tariffOptionDelete( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Activation modes of option optionId for the given date. tariffOptionGet returns the modes as
     * well, inside the option's activateModeList.
     */
    @WebMethod
    public List<TariffOptionActivateMode> tariffOptionActivateModeList( @WebParam(name = "optionId") int optionId,
                                                                        @WebParam(name = "date") Date date )
        throws BGException;

    /**
     * A mode is requested together with its option: both optionId and modeId are passed, not the
     * mode code alone.
     */
    @WebMethod
    public TariffOptionActivateMode tariffOptionActivateModeGet( @WebParam(name = "optionId") int optionId,
                                                                 @WebParam(name = "modeId") int modeId )
        throws BGException;

    /**
     * Опции договора, действующие на дату.
     */
    @WebMethod
    public List<ContractTariffOption> contractTariffOptionList( @WebParam(name = "contractId") int contractId,
                                                                @WebParam(name = "date") Date date )
        throws BGException;

    /**
     * Опции договора, видимые в личном кабинете.
     */
    @WebMethod
    public List<ContractTariffOption> contractTariffOptionListWeb( @WebParam(name = "contractId") int contractId,
                                                                   @WebParam(name = "date") Date date,
                                                                   @WebParam(name = "list") List<ContractTariffOption> list )
        throws BGException;

    /**
     * Activates optionId on contractId in mode modeId, with web marking a request from the
     * self-service cabinet. Unlike contractTariffOptionActivateWhithSum, it returns nothing, so
     * the caller gets no charge code back.
     */
    @WebMethod
    public void contractTariffOptionActivate( @WebParam(name = "contractId") int contractId,
                                              @WebParam(name = "optionId") int optionId,
                                              @WebParam(name = "modeId") int modeId,
                                              @WebParam(name = "web") boolean web )
        throws BGException;

    /**
     * Активация опции с указанной суммой начисления.
     *
     * @return код начисления, 0 - без начисления
     */
    @WebMethod
    public int contractTariffOptionActivateWhithSum( @WebParam(name = "contractId") int contractId,
                                                     @WebParam(name = "optionId") int optionId,
                                                     @WebParam(name = "modeId") int modeId,
                                                     @WebParam(name = "chargeSum") BigDecimal chargeSum,
                                                     @WebParam(name = "web") boolean web )
        throws BGException;

    /**
     * contractOptionId is the code of a ContractTariffOption entry, that is, the activation, not
     * the option code from the catalogue.
     */
    @WebMethod
    public void contractTariffOptionDeactivate( @WebParam(name = "contractId") int contractId,
                                                @WebParam(name = "contractOptionId") int contractOptionId )
        throws BGException;

    /**
     * Takes the same pair as deactivation: the contract and the code of the contract's option
     * entry being restored.
     */
    @WebMethod
    public void contractTariffOptionReactivate( @WebParam(name = "contractId") int contractId,
                                                @WebParam(name = "contractOptionId") int contractOptionId )
        throws BGException;

    /**
     * История опций договора (закрытые до даты).
     */
    @WebMethod
    public List<ContractTariffOption> contractTariffOptionHistory( @WebParam(name = "contractId") int contractId,
                                                                   @WebParam(name = "date") Date date,
                                                                   @WebParam(name = "web") boolean web )
        throws BGException;
}
