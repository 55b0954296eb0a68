/*
 * Activates, deactivates and reactivates tariff options on a contract, working through DAOs and
 * managers built on one shared connection. Activation checks that the option is available and the
 * mode valid, derives the option's time range from the mode, and checks ties against the
 * contract's stored options. It then lets before-activate handlers veto or replace the charge and
 * option, checks the balance, stores the charge and the option, and publishes events. Both public
 * deactivation entry points converge on deactivateOptionImpl, which computes the closing moment
 * from the mode. The contract manager, the option DAO and the tie utilities are created lazily and
 * cached for the lifetime of the instance.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.ContractTariffOptionChangedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionActivatedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionBeforeActivateEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivatedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.util.Ranger;

public class ContractTariffOptionActivateManager
{
    /**
     * The connection passed to every DAO, manager and balance helper this class creates, so all
     * reads and writes of one call share it.
     */
    private final Connection con;

    public ContractTariffOptionActivateManager(Connection con)
    {
        this.con = con;
    }

    private ContractManager contractManager;

    /**
     * Created on first use and then reused for every later call on this instance.
     */
    private ContractManager getContractManager()
    {
        if (contractManager == null)
            contractManager = new ContractManager(con);

        return contractManager;
    }

    /**
     * Активация опции
     */
    public void activateOption(TariffOptionService tariffOptionService, int userId, int cid, int optionId, int modeId, boolean web)
        throws BGException
    {
        // Passes a null sum, so any charge takes the mode's default charge sum. The returned
        // charge id is dropped.
        activateOptionWhithSum(tariffOptionService, userId, cid, optionId, modeId, null, web);
    }

    /**
     * Активация опции
     *
     * @param userId   ид пользователя
     * @param cid      ид договора
     * @param optionId ид опции
     * @param modeId   ид режима
     * @param sum      сумма платежа, null - будет взята по умолчанию
     */
    public int activateOptionWhithSum(TariffOptionService tariffOptionService, int userId, int cid, int optionId, int modeId,
            BigDecimal sum, boolean web)
            throws BGException
    {
        // All three ids must be positive. The method returns the id of the stored charge, or 0
        // when no charge was made.
        if (cid <= 0 || optionId <= 0 || modeId <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        // The activation moment is truncated by TimeUtils.rountToSeconds. It serves as the charge
        // date, the balance recalculation date and the starting point for the option's time range,
        // while setActivatedTime below takes a fresh, untruncated Date.
        final Date date = new Date(TimeUtils.rountToSeconds(System.currentTimeMillis()));

        ContractTariffOptionDao ctom = new ContractTariffOptionDao(con);
        TariffOptionActivateModeDao amm = new TariffOptionActivateModeDao(con);
        // проверка на наличие установленной и возможной для установки опции
        TariffOption option = null;

        Setup setup = Setup.getSetup();
        // The contract's options at the activation moment are passed to the availability check.
        List<ContractTariffOption> currentOptionList = ctom.list(cid, date);
        // When the setting is true (its default falls back to allow.parallel.option.activate, then
        // false), an empty list replaces them, so options already active do not restrict
        // availability.
        if (setup.getBoolean("tariffOption.dontCheckOnActivateAlreadyActivated", setup.getBoolean("allow.parallel.option.activate", false)))
        {
            currentOptionList = new ArrayList<>();
        }
        List<TariffOption> availableOptions = tariffOptionService.tariffOptionListAvailable(cid, date, currentOptionList, true, web);
        // Only an option returned by the availability service can be activated; it is matched by
        // id.
        for (TariffOption availableOption : availableOptions)
        {
            if (availableOption.getId() == optionId)
            {
                option = availableOption;
                break;
            }
        }

        if (option == null)
        {
            throw new BGMessageException("Активация данной опции невозможна.");
        }

        // Проверка на возможность установки режима
        TariffOptionActivateMode mode = amm.get(modeId);
        // A mode that exists but belongs to a different option is reported the same way as a
        // missing one.
        if (mode == null || mode.getOptionId() != optionId)
        {
            throw new BGMessageException("Не найден режим с кодом " + modeId + '.');
        }

        // The mode itself can only be used while the activation moment lies within its own date
        // range.
        if (!TimeUtils.dateInRange(date, mode.getDateFrom(), mode.getDateTo()))
        {
            throw new BGMessageException("Активация данного режима запрещена!");
        }

        ContractManager cm = getContractManager();
        Contract contract = cm.getContractById(cid);
        if (contract == null)
        {
            throw new BGMessageException("Договор с кодом " + cid + " не найден!");
        }
        //Процесс подключения
        ContractTariffOption contractOption = new ContractTariffOption();
        contractOption.setActivatedTime(new Date());
        contractOption.setActivatedMode(modeId);
        contractOption.setUserId(userId);
        contractOption.setContractId(cid);
        contractOption.setTimeFrom(date);
        contractOption.setOptionId(option.getId());
        Charge charge = null;
        // A charge is prepared when the explicit sum is non-zero or the mode's default sum is
        // non-zero. For example, sum=null with a mode sum of 0 gives no charge, while sum=0 with a
        // mode sum of 100 gives a charge of 100. Its amount is only set further down.
        if ( (sum != null && sum.compareTo(BigDecimal.ZERO) != 0) || mode.getChargeSumma().compareTo(BigDecimal.ZERO) != 0)
        {
            charge = new Charge();
            charge.setContractId(cid);
            charge.setComment("Активация тарифной опции " + option.getTitle());
            charge.setTypeId(mode.getChargeTypeId());
            charge.setDate(date);
            charge.setUserId(userId);
        }

        // определение времени подключения
        final int[] modeValue = TariffOptionActivateMode.mode(mode.getPeriodMode());

        // The mode's period code is decoded into three parts: the calendar unit, the rule for the
        // start and the rule for the end.
        final int modeField = modeValue[0];
        final int modeBegin = modeValue[1];
        final int modeEnd = modeValue[2];
        final int calendarField;

        // Any unrecognised unit is treated as a month.
        switch (modeField)
        {
            case TariffOptionActivateMode.MODE_FIELD_MINUTE:
                calendarField = Calendar.MINUTE;
                break;
            case TariffOptionActivateMode.MODE_FIELD_HOUR:
                calendarField = Calendar.HOUR_OF_DAY;
                break;
            case TariffOptionActivateMode.MODE_FIELD_DAY:
                calendarField = Calendar.DAY_OF_MONTH;
                break;
            case TariffOptionActivateMode.MODE_FIELD_WEEK:
                calendarField = Calendar.WEEK_OF_YEAR;
                break;
            case TariffOptionActivateMode.MODE_FIELD_MONTH:
                calendarField = Calendar.MONTH;
                break;
            default:
                calendarField = Calendar.MONTH;
        }

        Calendar calendar = TimeUtils.convertDateToCalendar(contractOption.getTimeFrom());

        // For CURRENT and NEXT, the start is floored at the chosen unit, and NEXT then adds one
        // unit. Any other begin value, apart from NEXT_HOUR, leaves the start at the activation
        // moment.
        if (modeBegin == TariffOptionActivateMode.MODE_BEGIN_CURRENT || modeBegin == TariffOptionActivateMode.MODE_BEGIN_NEXT)
        {
            TimeUtils.floor(calendar, calendarField);

            if (modeBegin == TariffOptionActivateMode.MODE_BEGIN_NEXT)
            {
                calendar.add(calendarField, 1);
            }
        }
        else if (modeBegin == TariffOptionActivateMode.MODE_BEGIN_NEXT_HOUR)
        {
            // обнуляем минуты, секунды и миллисекунды
            TimeUtils.clear_MIN_MIL_SEC(calendar);
            // добавляем час и время подключения
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        // The same calendar keeps going into the end computation, so the end is counted from the
        // computed start, not from the activation moment.
        contractOption.setTimeFrom(TimeUtils.convertCalendarToDate(calendar));
        // определение времени отключения
        if (mode.getPeriodCol() == 0)
        {
            // периода нет
            contractOption.setTimeTo(null);
        }
        else
        {
            // A rounded end floors the start again before adding the period. This changes the
            // result only when the begin rule left the start unfloored.
            if (modeEnd == TariffOptionActivateMode.MODE_END_ROUNDED)
            {
                // округлим до calendarField
                TimeUtils.floor(calendar, calendarField);
            }

            // Adds periodCol units to the start. For example, a start of 15:00 with the HOUR unit
            // and periodCol 3 gives an end of 18:00.
            calendar.add(calendarField, mode.getPeriodCol());
            contractOption.setTimeTo(TimeUtils.convertCalendarToDate(calendar));
        }

        if (charge != null)
        {
            // A non-zero explicit sum overrides the mode's sum. A zero or null sum falls back to
            // the mode's sum, which matches the condition used to create the charge.
            if (sum != null && sum.compareTo(BigDecimal.ZERO) != 0)
            {
                charge.setSum(sum);
            }
            else
            {
                charge.setSum(mode.getChargeSumma());
            }
        }
        // processTieException turns any dependency or incompatibility violation into a
        // BGMessageException. Activation therefore stops before any charge, option record or event
        // is written.
        try
        {
            // The check runs on every stored option of the contract, open or closed, so
            // dependencies and conflicts are judged against the whole history; Calendar.MILLISECOND
            // is passed through as given.
            getTieUtils().checkAdd(ctom.list(cid, null, false, false), contractOption, Calendar.MILLISECOND);    
        }
        catch (Tied.TieUnresolvedException ex)
        {
            // информация об ошибке совместимости опций
            processTieException(ex);
        }
        
        // вызов перехватчика события перед активации опции
        TariffOptionBeforeActivateEvent beforeActivate = EventProcessor.getInstance().request(
            new TariffOptionBeforeActivateEvent(cid, userId, contract, option, mode, charge, contractOption, true));

        // Handlers can refuse the activation with their own message.
        if (!beforeActivate.isActivate())
        {
            throw new BGMessageException(beforeActivate.getMessage());
        }
        // Handlers may substitute the charge and the option record, so everything after this point
        // uses the returned objects. If the returned charge is null, nothing is charged.
        charge = beforeActivate.getCharge();
        contractOption = beforeActivate.getContractTariffOption();

        if (charge != null)
        {
            BalanceUtils bu = new BalanceUtils(con);
            ChargeDao chm = new ChargeDao(con);

            // The balance at the option's start time, minus the charge, must not drop below the
            // contract's balance limit. For example, a balance of 150, a charge of 100 and a limit
            // of 0 leave 50 and pass, while a charge of 200 leaves -50 and is rejected.
            BigDecimal balance = bu.getBalance(contractOption.getTimeFrom(), cid);
            if (balance.subtract(charge.getSum()).compareTo(contract.getBalanceLimit()) < 0)
            {
                throw new BGMessageException("Недостаточно средств для активации опции!");
            }
            // The charge is stored first so that its id can be linked to the option record.
            chm.update(charge);
            contractOption.setChargeId(charge.getId());
            contractOption.setSumma(charge.getSum());

            // пересчёт баланса договора
            bu.updateBalance(date, cid);

            // These two events are published immediately. The balance event carries the charged
            // sum negated, for example -100 for a charge of 100.
            EventProcessor.getInstance().publish(new ChargeEvent(userId, charge));
            EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(contract.getId(), charge.getSum().negate()));
        }
        // The option record is stored whether or not a charge was made.
        ctom.update(contractOption);
        EventProcessor ep = EventProcessor.getInstance();
        // The option events use publishAfterCommit. The final argument is false here, while
        // reactivateOption passes true.
        ep.publishAfterCommit(new TariffOptionActivatedEvent(userId, contractOption, mode, option, false));
        ep.publishAfterCommit(new ContractTariffOptionChangedEvent(contract.getId(), userId,
            ContractTariffOptionChangedEvent.OPTION_ACTIVATED, contractOption));

        // Returns 0 both when no charge was prepared and when a handler removed it.
        return (charge != null) ? charge.getId() : 0;
    }
    
    /**
     * Builds one line for each option with missing dependencies and one for each incompatibility.
     * It throws in every case, so callers never continue past it.
     */
    protected void processTieException(Tied.TieUnresolvedException ex) throws BGMessageException
    {
        StringBuilder sb = new StringBuilder();
        if (ex.getDependsUnresolved().size() > 0)
        {
            for (Map.Entry<? extends Tied, Set<Object>> e : ex.getDependsUnresolved().entrySet())
            {
                // The choice pattern picks the singular word when exactly one option is listed and
                // the plural form with a colon when more are listed. For example, a set of two
                // options gives the plural form.
                sb.append(MessageFormat.format(
                        "Для подписки на опцию {0} необходима подписка на {2,choice,1#опцию|1<опции:} {1}."
                        , e.getKey(), Utils.toString(e.getValue()), e.getValue().size())).append("\n");
            }
        }
        if (ex.getIncompatibleUnresolved().size() > 0)
        {
            for (Map.Entry<? extends Tied, Set<Object>> e : ex.getIncompatibleUnresolved().entrySet())
            {
                sb.append(MessageFormat.format(
                        "Опция {0} несовместима с {2,choice,1#опцией|1<опциями:} {1}."
                        , e.getKey(), Utils.toString(e.getValue()), e.getValue().size())).append("\n");
            }
        }
        // Removes the newline appended after the last line.
        if (sb.length() > 0)
            // удаляем последний перевод строки
            sb.setLength(sb.length() - 1);
        throw new BGMessageException(sb.toString());
        
    }

    /**
     * <p>Отключение пользователем опции по ее идентификатору
     *
     * @param userId           ид пользователя
     * @param contractOptionId ид опции договора
     * @throws BGException
     */
    public void deactivateOption(int userId, int cid, int contractOptionId)
            throws BGException
    {
        // The strict variant. It throws for a missing or foreign option and for one that already
        // has an end time, and passes checkDeactivated=true through to the implementation.
        if (cid <= 0 || contractOptionId <= 0)
            throw new BGIllegalArgumentException();

        ContractTariffOptionDao ctom = new ContractTariffOptionDao(con);

        final Date now = new Date();

        ContractTariffOption contractOption = ctom.get(contractOptionId);
        if (contractOption == null || contractOption.getContractId() != cid)
            throw new BGMessageException("Не найдена активированная опция с кодом " + contractOptionId + '.');

        if (contractOption.getTimeTo() != null)
            throw new BGMessageException("Деактивация данной опции запрещена!");

        deactivateOptionImpl(userId, cid, contractOptionId, contractOption, ctom, now, true);
    }

    /**
     * Попытка отключения пользователем опции по ее идентификатору
     *
     * @param userId ид пользователя
     * @return была ли отключена, если false - опция осталась в подключенном состоянии
     * @throws BGException
     */
    public boolean tryDeactivateOption(int userId, int cid, int contractOptionId, boolean checkDeactivated)
            throws BGException
    {
        // The lenient variant. It returns false instead of throwing when the option is missing or
        // belongs to another contract.
        if (cid <= 0 || contractOptionId <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        ContractTariffOptionDao ctom = new ContractTariffOptionDao(con);

        final Date now = new Date();

        ContractTariffOption contractOption = ctom.get(contractOptionId);
        if (contractOption == null || contractOption.getContractId() != cid)
        {
            return false;
        }

        // An option with an end time is skipped when checkDeactivated is set. Otherwise it is
        // processed only while that end is still ahead, so an end already scheduled in the future
        // is recomputed from now. For example, an end at tomorrow's midnight, processed today, is
        // moved.
        if (contractOption.getTimeTo() != null)
        {
            if (checkDeactivated)
            {
                return false;
            }
            else
            {
                if (!now.before(contractOption.getTimeTo()))
                {
                    return false;
                }
            }
        }

        deactivateOptionImpl(userId, cid, contractOptionId, contractOption, ctom, now, checkDeactivated);
        return true;
    }

    /**
     * Реализовация отсоединения пользователем опции по ее идентификатору
     *
     * @param userId           идентификатор пользователя
     * @param cid              идентификатор договора
     * @param contractOptionId идентификатор опции договора
     */
    private void deactivateOptionImpl(int userId, int cid, int contractOptionId, ContractTariffOption contractOption,
            ContractTariffOptionDao ctom, Date now, boolean checkDeactivated)
            throws BGException
    {
        // Shared by both deactivation entry points. Once the checks pass, it sets the end and
        // deactivation time, stores the record and publishes the events.
        TariffOptionDao tom = new TariffOptionDao(con);
        TariffOptionActivateModeDao amm = new TariffOptionActivateModeDao(con);

        // проверим наличие опции
        TariffOption option = tom.get(contractOption.getOptionId());
        if (option == null)
            throw new BGMessageException("Не найдена опция с кодом " + contractOption.getOptionId() + '.');

        TariffOptionActivateMode mode = amm.get(contractOption.getActivatedMode());
        if (mode == null || mode.getOptionId() != contractOption.getOptionId())
            throw new BGMessageException("Не найден режим с кодом " + contractOption.getActivatedMode() + '.');

        Calendar calendar = new GregorianCalendar();

        try
        {
            // вычисляем время закрытия
            calendar.setTime(now);
            // Milliseconds are zeroed, and this same value is later stored as the deactivation
            // time.
            calendar.set(Calendar.MILLISECOND, 0); // обнуляем миллисекунды
            now = calendar.getTime();

            Date close = now;
            // An option whose start is still in the future is closed at the current moment and
            // checked as a removal rather than as a closing.
            if (contractOption.getTimeFrom().compareTo(now) > 0)
            {
                // время подключения больше чем фактическое время отключения
                // устанавливаем время отключения равное текущему времени с точностью до секунды.
                close = now;
                contractOption.setTimeTo(close);

                getTieUtils().checkRemove(ctom.list(cid, null, false, false), contractOption, Calendar.MILLISECOND);
            }
            else
            {
                calendar.setTime(now);
                calendar.set(Calendar.MILLISECOND, 0); // обнуляем миллисекунды

                // The deactivation mode selects the closing boundary. HOUR gives the next whole
                // hour, DAY the next midnight, WEEK the first day of the next week (as the default
                // GregorianCalendar defines it), MONTH the first of the next month, and NOW the
                // current second. For example, 10 March 14:20:05 with DAY closes at 11 March
                // 00:00:00. Any other mode throws.
                switch (mode.getDeactivationMode())
                {
                    case TariffOptionActivateMode.DEACTIVATE_MODE_HOUR:
                        TimeUtils.clear_MIN_MIL_SEC(calendar);
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                        break;
                    case TariffOptionActivateMode.DEACTIVATE_MODE_DAY:
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case TariffOptionActivateMode.DEACTIVATE_MODE_WEEK:
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        break;
                    case TariffOptionActivateMode.DEACTIVATE_MODE_MONTH:
                        TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MONTH, 1);
                        break;
                    case TariffOptionActivateMode.DEACTIVATE_MODE_NOW:
                        break;
                    default:
                        throw new BGIllegalArgumentException();
                }

                close = TimeUtils.convertCalendarToDate(calendar);
                contractOption.setTimeTo(close);

                // The closing is checked against every stored option of the contract at the
                // computed closing moment.
                getTieUtils().checkClose(ctom.list(cid, null, false, false), contractOption, close, Calendar.MILLISECOND);
            }
        }
        catch (Tied.TieUnresolvedException ex)
        {
            // информация об ошибке совместимости опций
            processTieException(ex);
        }
        contractOption.setDeactivatedTime(now);
        // The checkDeactivated flag is passed through to the DAO update.
        ctom.update(contractOption, checkDeactivated);
        
        EventProcessor ep = EventProcessor.getInstance();
        // The deactivation events also use publishAfterCommit.
        ep.publishAfterCommit(new TariffOptionDeactivatedEvent(userId, contractOption, mode, option));
        ep.publishAfterCommit(new ContractTariffOptionChangedEvent(contractOption.getContractId(), userId,
            ContractTariffOptionChangedEvent.OPTION_DEACTIVATED, contractOption));
    }

    /**
     * Реактивация опции после отключения пользователем по идентификатору
     *
     * @param userId           идентификатор пользователя
     * @param cid              код договора
     * @param contractOptionId код опции договора
     */
    public void reactivateOption(int userId, int cid, int contractOptionId)
            throws BGException
    {
        // Requires a positive contract id and option id, and the option must belong to the given
        // contract.
        if (cid <= 0 || contractOptionId <= 0)
            throw new BGIllegalArgumentException();

        TariffOptionDao tom = new TariffOptionDao(con);
        ContractTariffOptionDao ctom = new ContractTariffOptionDao(con);
        TariffOptionActivateModeDao amm = new TariffOptionActivateModeDao(con);

        ContractTariffOption contractOption = ctom.get(contractOptionId);
        if (contractOption == null || contractOption.getContractId() != cid)
            throw new BGMessageException("Не найдена активированная опция с кодом " + contractOptionId + '.');

        // проверим наличие опции
        TariffOption option = tom.get(contractOption.getOptionId());
        if (option == null)
            throw new BGMessageException("Не найдена опция с кодом " + contractOption.getOptionId() + '.');

        TariffOptionActivateMode mode = amm.get(contractOption.getActivatedMode());
        if (mode == null || mode.getOptionId() != contractOption.getOptionId())
            throw new BGMessageException("Не найден режим с кодом " + contractOption.getActivatedMode() + '.');

        // проверяем на отложенный возврат опции
        if (mode.getReactivationMode() != TariffOptionActivateMode.REACTIVATE_MODE_ON
                || contractOption.getTimeTo() == null || contractOption.getDeactivatedTime() == null
                || !contractOption.getTimeTo().after(new Date()))
            throw new BGMessageException("Реактивация данной опции не возможна!");
        // Reaching this point requires that the mode allows reactivation, that the option has both
        // an end time and a deactivation time, and that the end is still in the future. Clearing
        // both fields makes the option open-ended again. No charge and no tie check take place
        // here.
        contractOption.setDeactivatedTime(null);
        contractOption.setTimeTo(null);

        ctom.update(contractOption);
        
        EventProcessor ep = EventProcessor.getInstance();
        // Passes true where activation passes false.
        ep.publishAfterCommit(new TariffOptionActivatedEvent(userId, contractOption, mode, option, true));
        ep.publishAfterCommit(new ContractTariffOptionChangedEvent(contractOption.getContractId(), userId,
            ContractTariffOptionChangedEvent.OPTION_REACTIVATED, contractOption));
    }
    
    private TariffOptionDao tariffOptionDao = null;
    
    /**
     * Created on first use. It is only read when getTieUtils builds its map.
     */
    private TariffOptionDao getTariffOptionDao()
    {
        if (tariffOptionDao == null)
            tariffOptionDao = new TariffOptionDao(con);
        return tariffOptionDao;
    }
    
    private Tied.Utils<ContractTariffOption, TariffOption> tiedUtils = null;
    
    /**
     * Built once per instance. All tariff options are loaded into a map keyed by id, so options
     * created later are not seen by this instance's resolver. The resolver maps a contract option
     * to its tariff option through the option id, and the ranger gives each contract option the
     * range from its start time to its end time for the tie checks.
     */
    public Tied.Utils<ContractTariffOption, TariffOption> getTieUtils() throws BGException
    {
        if (tiedUtils != null) 
            return tiedUtils;

        final Map<Integer, TariffOption> map = Id.newMap(getTariffOptionDao().list(null));

        return (tiedUtils = new Tied.Utils<>(new Tied.TieResolver<ContractTariffOption, TariffOption>()
        {
            @Override
            public TariffOption resolve(ContractTariffOption t)
            {
                return map.get(resolveId(t));
            }

            @Override
            public int resolveId(ContractTariffOption t)
            {
                return t.getOptionId();
            }

            @Override
            public TariffOption resolve(Integer id)
            {
                return map.get(id);
            }
        }, new Ranger<ContractTariffOption, Date>()
        {
            @Override
            public Date getMaxValue(ContractTariffOption r)
            {
                // The end time is returned as stored, so an open-ended option yields null here.
                return r.getTimeTo();
            }

            @Override
            public Date getMinValue(ContractTariffOption r)
            {
                return r.getTimeFrom();
            }
        }));
    }
}
