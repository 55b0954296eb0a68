/*
 * Shows a contract's status history as XML and handles the user's Change and Cancel commands.
 * doAction needs a positive contract id. It writes the current status, then the allowed change
 * dates from a synchronous event or the earliest date from the web change rules. Next it runs the
 * chosen command and, even when that fails, writes the status table and a canchange code.
 * ActionContractStatusChangeDoAction builds a start date, checks the transition, the date and the
 * closed period, and stores an open-ended status. ActionContractStatusCancelAction needs at least
 * one future status, all of them changeable, and then stores the current status again from now.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.status.action.base.ActionBase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionContractStatus
        extends ActionBase
{
    /**
     * Values of the canchange attribute: 1 when the date list is empty, 2 when the current status
     * is not changeable, 5 when a future status is not changeable, 3 otherwise.
     */
    private static final int CANCHANGE_DISABLED = 1;
    private static final int CANCHANGE_DISABLED_BADSTATUS = 2;
    private static final int CANCHANGE_DO = 3;
    private static final int CANCHANGE_CANCEL_DENY = 5;

    @Override
    public void doAction()
            throws SQLException, BGException
    {
        // Обрабатывается только случай, когда задан номер договора.
        if (this.cid <= 0)
            throw new BGIllegalArgumentException();
        
        // создание контекстных менеджеров
        ContractStatusManager statusManager = new ContractStatusManager(con);
        ContractManager contractManager = new ContractManager(this.con);

        // текущий статус договора
        Contract contract = contractManager.getContractById(cid);
        // Read before any command runs, so statusstr and statusint show the status as it was when
        // the request arrived.
        int statusint = contract.getStatus();

        rootNode.setAttribute("statusstr", StatusCache.getInstance().getStatusTitle(statusint));
        rootNode.setAttribute("statusint", String.valueOf(statusint));

        // текущая дата
        Date curdate = new Date();

        // правила изменения статусов договоров
        WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();

        // возможные переходы на другой статус
        Set<Integer> changeableStatusSet = changeRules.getChangeableStatusIds();

        // список доступных дат из правил перехода на другой статус
        GetContractStatusChangeDatesEvent dateListEvent =
                new GetContractStatusChangeDatesEvent(userID, cid, statusint, curdate);
        // The returned list may be null. In that case no list restriction applies, and the
        // earliest date from the rules is shown and enforced instead.
        dateListEvent = EventProcessor.getInstance().request(dateListEvent);
        List<Date> changeDateList = dateListEvent.getDateList();

        // минимальная дата смены статуса по правилам
        Calendar changeFrom = TimeUtils.convertDateToCalendar(changeRules.getFromStatusChangeDate(statusint));

        // если есть массив доступных дат, обнуляем в них время
        if (changeDateList != null)
        {
            // Times are cleared so that contains() in the change handler can match the start date,
            // whose time is also cleared.
            List<Date> _changeDateList = new ArrayList<Date>();
            for (Date date : changeDateList)
            {
                _changeDateList.add(TimeUtils.clear_HOUR_MIN_MIL_SEC(date));
            }
            changeDateList = _changeDateList;
        }

        
        // Three cases: a non-empty list gives date_list items, an empty list gives no date element
        // and later canchange 1, and null gives a single date from the rules.
        if (changeDateList != null)
        {
            if (!changeDateList.isEmpty())
            {
                Element dateListEl = createElement(rootNode, "date_list");
                for (Date date : changeDateList)
                {
                    Element item = createElement(dateListEl, "item");
                    item.setAttribute("value", TimeUtils.format(date, "dd.MM.yyyy"));
                }
            }
        }
        else
        {
            // иначе с установленной датой

            Element date = createElement(rootNode, "date");
            if (changeFrom != null)
            {
                date.setAttribute("day", String.valueOf(changeFrom.get(Calendar.DAY_OF_MONTH)));
                // Calendar months count from 0, hence the +1: May is held as 4 and sent as 5.
                date.setAttribute("month", String.valueOf(changeFrom.get(Calendar.MONTH) + 1));
                date.setAttribute("year", String.valueOf(changeFrom.get(Calendar.YEAR)));
            }
        }


        // Commands run inside try so the status table and canchange are still written when a
        // command throws a message.
        try
        {
        	// обработка нажатия Change
            if ("Change".equals(getParameter("command")))
                ActionContractStatusChangeDoAction(contract, changeRules,
                        TimeUtils.convertCalendarToDate(changeFrom), changeDateList);

        	// обработка нажатия Cancel
            if ("Cancel".equals(getParameter("command")))
                ActionContractStatusCancelAction(contract, curdate, changeRules, changeableStatusSet);
        }
        finally
        {
            boolean canCancel = true;

            // вывод всех записей статусов договора
            Element table = createElement(rootNode, "statuses");
            // Read after the command, so a status written by Change or Cancel in this request
            // already appears here.
            for (ContractStatus status : statusManager.getStatusList(cid))
            {
                Element row = createElement(table, "status");
                row.setAttribute("period", TimeUtils.formatPeriod(status.getDateFrom(), status.getDateTo()));
                row.setAttribute("status", StatusCache.getInstance().getStatusTitle(status.getStatus()));
                row.setAttribute("comment", status.getComment());

                // Example: today is 10.05 and a status starts 15.05, so it is marked future; if
                // its status is not changeable, canCancel becomes false.
                if (TimeUtils.dateBefore(curdate, status.getDateFrom()))
                {
                    row.setAttribute("future", "1");
                    canCancel = canCancel && changeableStatusSet.contains(status.getStatus());
                }
            }

            // заключительное определение, через что блокировать изменение статуса договора

            int canchange = CANCHANGE_DO;

            // Checks run in order and the first one that fires decides: an empty date list, then a
            // non-changeable current status, then a non-changeable future status.
            if (changeDateList != null && changeDateList.isEmpty())
                canchange = CANCHANGE_DISABLED;

            if (canchange == CANCHANGE_DO && !changeableStatusSet.contains(statusint))
                canchange = CANCHANGE_DISABLED_BADSTATUS;

            if (canchange == CANCHANGE_DO && !canCancel)
                canchange = CANCHANGE_CANCEL_DENY;

            rootNode.setAttribute("canchange", String.valueOf(canchange));
        }
    }
    
    public void ActionContractStatusChangeDoAction(Contract contract, WebStatusChangeRules changeRules, Date fromDate, List<Date> dateList)
            throws SQLException, BGException
    {
        // A missing status parameter gives -1, which is rejected below.
        int newStatus = getIntParameter("status", -1);
        Date date2 = null;
        String comment = "Изменено пользователем";

        // from_date wins. Day, month and year are used only when it is absent and all three are
        // positive.
        Date date1 = getDateParameter("from_date");
        if (date1 == null)
        {
            int day = getIntParameter("day", 0);
            int month = getIntParameter("month", 0);
            int year = getIntParameter("year", 0);
            if (day > 0 && month > 0 && year > 0)
            {
                // Calendar.getInstance keeps the current time of day, so it is cleared here to let
                // a date built from day, month and year match a list entry.
                Calendar dateCal = Calendar.getInstance();
                dateCal.set(year, month-1, day);
                date1 = TimeUtils.clear_HOUR_MIN_MIL_SEC(dateCal.getTime());
            }
        }

        // date2 is always null here, so the new status has no end date.
        checkPeriod(date1, date2);

        if (this.cid <= 0 || newStatus < 0)
            throw new BGIllegalArgumentException();

        if (date1 == null)
            throw new BGMessageException("Не задана дата.");

        // текущий статус договора
        int currentStatus = contract.getStatus();
        
        // After the transition check, the date must be in the date list when one exists and not
        // earlier than fromDate when that is set. Example: with fromDate 01.05, 30.04 is rejected
        // and 01.05 passes.
        if (!changeRules.isStatusChangeAllow(currentStatus, newStatus))
            throw new BGMessageException("Данный переход запрещён.");

        // проверяем возможность перехода с введенной даты
        if (dateList != null && !dateList.contains(date1) ||
            fromDate != null && !TimeUtils.dateBeforeOrEq(fromDate, date1))
            throw new BGMessageException("Переход с данной даты запрещён.");


        // создание нового статуса, запись его в БД
        ContractStatus status = new ContractStatus();
        status.setContractId(cid);
        status.setStatus(newStatus);
        status.setDateFrom(date1);
        status.setDateTo(date2);
        status.setComment(comment);
        // проверка на закрытость дат
        Calendar closedDate = null;
        // The closed-period check runs only when getClosePeriodDateIfChecking returns a date.
        // checkDatesForUpdate then gets that date and the new period.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatus", mid, userID)) != null) {
            ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, date1, date2);
        }
        ContractStatusManager statusManager = new ContractStatusManager(con);
        statusManager.changeStatus(status.clone(), -1);
    }

    
    public void ActionContractStatusCancelAction(Contract contract, Date curdate, WebStatusChangeRules changeRules, Set<Integer> changeableStatusSet)
            throws SQLException, BGException
    {
        // Becomes true only if some status starts after curdate; any such status outside the
        // changeable set ends the cancel with a message first.
        boolean canCancel = false;

        ContractStatusManager statusManager = new ContractStatusManager(con);

        // поиск запланированных записей
        for (ContractStatus status : statusManager.getStatusList(cid))
        {
            // пропускаем записи, начинающиеся не позже текущей даты
            if (!TimeUtils.dateBefore(curdate, status.getDateFrom()))
                continue;

            // нашли запланированную запись
            if (!changeableStatusSet.contains(status.getStatus()))
                throw new BGMessageException("Запланирована установка неперекрываемого статуса.");

            canCancel = true;
        }

        // если запланированных не нашли - сообщение об ошибке
        if (!canCancel)
            throw new BGMessageException("Нечего отменять.");

        // текущий статус договора - без изменений
        int newStatus = contract.getStatus();
        
        // установка "с текущей даты"
        Date date1 = curdate;
        // The current status is stored again from curdate, which still holds the request's time of
        // day, with no end date.
        Date date2 = null;
        
        String comment = "Изменено пользователем (отмена смены статуса)";

        ContractStatus status = new ContractStatus();
        status.setContractId(cid);
        status.setStatus(newStatus);
        status.setDateFrom(date1);
        status.setDateTo(date2);
        status.setComment(comment);

        // проверка на закрытость дат
        Calendar closedDate = null;
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionContractStatus", mid, userID)) != null) {
            ClosedDateChecker.checkDatesForUpdate(closedDate, null, null, date1, date2);
        }

        statusManager.changeStatus(status.clone(), -1);
    }
}
