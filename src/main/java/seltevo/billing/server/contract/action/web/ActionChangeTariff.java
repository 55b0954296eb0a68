/*
 * Handles a web request that shows a contract's tariff history, changes a tariff within one of the
 * contract's tariff groups, or cancels a change that has not yet taken effect. doAction loads the
 * contract's tariff groups and all tariff plans into fields, runs the requested command, then
 * reloads the contract and personal tariff lists and calls setData. The output methods read those
 * fields, so doAction must fill them first. A change takes two requests: at step 0 the chosen
 * tariff is only validated and the page asks for confirmation, and the next request with a
 * non-zero step performs it. Both change and cancel fire an event first, and write tariff records
 * themselves only when no handler marked that event processed.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CancelTariffEvent;
import ru.seltevo.bgbilling.kernel.event.events.ChangeTariffByTaskEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetChangeTariffDatesEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanManager;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Sorter;

public class ActionChangeTariff extends ActionBase {

	/**
	 * Created in doAction and reused by setDataForXslt to look up the title of the tariff that a
	 * pending change replaces.
	 */
	private TariffPlanManager tariffManager = null;

	/**
	 * Tariff groups linked to the contract today, keyed by group id, and empty when the contract
	 * has none. changeTariff and findGroup only see groups held here, and getFromTariff compares
	 * instances taken from this map by identity.
	 */
	private Map<Integer, TariffGroup> groupSet = null;
	/**
	 * Every tariff plan, keyed by plan id; used for titles, the used flag and checking the target
	 * tariff.
	 */
	private Map<Integer, TariffPlan> tariffMap = null;
	private List<ContractTariff> contractTariffList = null;
	private List<PersonalTariff> personalTariffList = null;

	/**
	 * 0 while choosing a tariff and 1 while confirming; written to the output so that the next
	 * request sends it back.
	 */
	private int step = 0;
	int groupId = -1;
	int toTariffId = -1;
	String toTariffTitle = null;

	@Override
	public void doAction() throws SQLException, BGException {

		ContractTariffManager contractTariffManager = new ContractTariffManager(con);
		TariffGroupManager tariffGroupManager = new TariffGroupManager(con);
		tariffManager = new TariffPlanManager(con);
		
		//получаем список ТПг, привязанных к договору
		ContractTariffGroupManager ctgm = new ContractTariffGroupManager(con);
		List<Integer> contractGroups = ctgm.getContractTariffGroupIds(cid, new Date());
		
		//формируем мапу тпг (в которых есть тарифы используемые договором)
		groupSet = new HashMap<>();
		// Skipped for an empty id list, so groupSet stays an empty map and every later group
		// lookup returns null.
		if(contractGroups.size() > 0) {
			//получим мапу тпг которые используются 
			groupSet = tariffGroupManager.getTariffGroupMap(Utils.toString(contractGroups));
		}
		
		tariffMap = tariffManager.getTariffPlanMap();

		// Every failure inside, including the validation BGExceptions, is logged and rethrown as
		// BGMessageException. Such a throw leaves doAction before the tariff lists are loaded and
		// before setData runs.
		try{
			groupId = getIntParameter("tariff_group", -1);
			toTariffId = getIntParameter("to_tariff", -1);
			step = getIntParameter("step", 0);

			String command = getParameter("command", "");
			// Step 0 writes nothing: it only checks that a target was sent and keeps its title for
			// the confirmation page. An unknown id leaves the title null but still moves to step
			// 1. Any other step value performs the change and resets the step to 0.
			if("change".equals(command)){		
				if(step==0){
					if(toTariffId==-1){
						dataMap.put("error", "The tariff has not been chosen");
						throw new BGException("Не был выбран тариф");
					}
					TariffPlan plan = tariffMap.get(toTariffId);
					if (plan!=null){
						toTariffTitle = plan.getTitle();
					} 
					step = 1;
				}else{
					changeTariff(contractTariffManager);
					step = 0;
				}
			} else if( "cancel".equals(command) ){
				cancelChangeTariif(contractTariffManager);			
			}
		}catch(Exception e){
			log.error(e.getMessage());
			throw new BGMessageException(e.getMessage());
		}

		// Loaded after the command runs, so records the command wrote are read back for the
		// output.
		contractTariffList = contractTariffManager.getContractTariffList(cid, (Date) null);
		personalTariffList = new PersonalTariffManager(con).getPersonalTariffList(cid);

		setData();
	}

	/**
	 * Метод для отмены смены тарифа
	 * 
	 * @param contractTariffManager
	 * @throws BGException
	 */
	private void cancelChangeTariif(ContractTariffManager contractTariffManager) throws BGException {

		// The checks run in order: the record exists, belongs to this contract, names the record
		// it replaced, and has not started yet. The last check matches canCancel in
		// setDataForXslt, so only rows shown as cancellable pass.
		int contractTariffId = getIntParameter("contractTariffId", -1);

		ContractTariff contractTariff = contractTariffManager.getContractTariffById(contractTariffId);

		if (contractTariff == null) {
			dataMap.put("error", "Не найдена запись о тарифе (contractTariffId=" + contractTariffId + ")");
			throw new BGException("Не найдена запись о тарифе (contractTariffId=" + contractTariffId + ")");
		}

		if (contractTariff.getContractId() != cid) {
			dataMap.put("error", "Это не ваш тариф");
			throw new BGException("Это не ваш тариф");
		}

		if (contractTariff.getReplacedFromContractTariffId() <= 0) {
			dataMap.put("error", "Нет информации на что отменять");
			throw new BGException("Нет информации на что отменять");
		}

		// Only a change that has not yet taken effect may be cancelled, as on the page.
		if (!TimeUtils.dateBefore(new GregorianCalendar(), contractTariff.getDate1())) {
			dataMap.put("error", "Смена тарифа уже вступила в силу");
			throw new BGException("Смена тарифа уже вступила в силу");
		}

		ContractTariff contractTariffPrevious = contractTariffManager.getContractTariffById(contractTariff.getReplacedFromContractTariffId());

		if (contractTariffPrevious == null) {
			dataMap.put("error", "Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")");
			throw new BGException("Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")");
		}

		// Handlers may carry out the cancellation and mark the event processed. An error text
		// aborts the cancellation, and a message is shown to the user. Only an unprocessed event
		// makes this method reopen the previous record by clearing date2 and delete the pending
		// one.
		CancelTariffEvent event = new CancelTariffEvent(userID, cid, contractTariff, contractTariffPrevious);
		event = EventProcessor.getInstance().request(event);

		if (Utils.notBlankString(event.getError())) {
			dataMap.put("error", event.getError());
			throw new BGException(event.getError());
		}
		if (Utils.notBlankString(event.getMessage())) {
			setMsg(event.getMessage());
			dataMap.put("message", event.getMessage());
		}

		// если событие не обработано
		if (!event.isProcessed()) {
			// обновляем предыдущее
			contractTariffPrevious.setDate2(null);
			contractTariffManager.updateContractTariff(contractTariffPrevious);

			// удаляем текущее
			contractTariffManager.deleteContractTariff(contractTariff.getId());
		}

		// Published after commit whether or not a handler processed the event, so listeners learn
		// of the cancellation either way.
		context.publishAfterCommit(new ContractTariffChangedEvent(cid));
		context.publishAfterCommit(new ContractTariffUpdateEvent(userID, cid, contractTariffPrevious, false));
		context.publishAfterCommit(new ContractTariffDeleteEvent(userID, cid, contractTariff.getId()));
	}

	/**
	 * Validates the target tariff, the group and the start date, finds the contract's current
	 * tariff in that group, and decides whether fromDate is an allowed change date before firing
	 * ChangeTariffByTaskEvent. A date that is not allowed only logs an error: nothing is written
	 * and no exception reaches the user.
	 */
	private void changeTariff(ContractTariffManager contractTariffManager) throws BGException{
		Calendar fromDate = TimeUtils.convertDateToCalendar(getDateParameter("from_date"));
		if(toTariffId==-1){
			dataMap.put("error", "The tariff has not been chosen");
			throw new BGException("Не был выбран тариф");
		}
		TariffPlan toTariff = tariffMap.get(toTariffId);
		if(toTariff==null){
			dataMap.put("error", "Not found tariff with id="+toTariffId);
			throw new BGException("Not found tariff with id="+toTariffId);
		}
		if(!toTariff.isUsed()){
			dataMap.put("error", "Tariff not using");
			throw new BGException("Tariff not using");
		}

		// groupSet holds only groups linked to the contract, so a group id from the request that
		// is not one of them is rejected here.
		TariffGroup tariffGroup = groupSet.get(groupId);	
		if(tariffGroup==null){
			dataMap.put("error", "Not found tariff group with id="+groupId);
			throw new BGException("Not found tariff group with id="+groupId);
		}
		if(!tariffGroupGetPlanIdList(tariffGroup).contains(toTariffId)){
			dataMap.put("error", "Tariff not in group");
			throw new BGException("Tariff not in group");
		}
		if(fromDate==null){
			dataMap.put("error", "From date not defined");
			throw new BGException("From date not defined");
		}

		ContractTariff fromContractTariff = getFromTariff(contractTariffManager, fromDate, tariffGroup);

		//событие получения дат смены тарифа
		GetChangeTariffDatesEvent dateListEvent = new GetChangeTariffDatesEvent(userID, cid, tariffGroup, new Date(), fromContractTariff.getTariffPlanId(), toTariffId);
		dateListEvent = EventProcessor.getInstance().request(dateListEvent);

		// Without a handler date list, mode 1 allows any date, mode 4 only dates after today, mode
		// 3 only the 1st of a month and mode 2 only a Monday. Any other mode value allows nothing.
		// For example, mode 3 with fromDate on the 15th is refused.
		int transferMode = tariffGroup.getTransferMode();
		boolean changeAllow = (transferMode == 1 ||
				(transferMode == 4 && TimeUtils.dateBefore(new GregorianCalendar(), fromDate)) ||
				(transferMode == 3 && fromDate.get(Calendar.DAY_OF_MONTH) == 1) ||
				(transferMode == 2 && fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY));

		//on init dateList
		if(dateListEvent.getDateList()!=null){
			// A non-null list from the handlers overrides the mode rules: fromDate must equal one
			// of its dates by TimeUtils.dateEqual, and an empty list refuses every date.
			changeAllow = false;
			for(Iterator<Date> iterator = dateListEvent.getDateList().iterator(); iterator.hasNext();){
				Date date = iterator.next();
				changeAllow = TimeUtils.dateEqual(fromDate, TimeUtils.convertDateToCalendar(date));
				if(changeAllow)
					break;
			}
		}

		if(changeAllow){
			//событие смены тарифа
			ChangeTariffByTaskEvent event = new ChangeTariffByTaskEvent(userID, cid, tariffGroup, fromContractTariff, toTariff, fromDate.getTime());
			event = EventProcessor.getInstance().request(event);

			if(Utils.notBlankString(event.getError())){
				dataMap.put("error", event.getError());
				throw new BGMessageException(event.getError());
			}
			if(Utils.notBlankString(event.getMessage())){
				setMsg(event.getMessage());
				dataMap.put("message", event.getMessage());
			}

			ContractTariff newTariff = null;
			// Skipped when a handler processed the change, or when getFromTariff found no current
			// tariff in the group; in that second case no new record is created either.
			if(!event.isProcessed() && fromContractTariff!=null){
				//закрываем старый тариф днём перед датой смены
				fromContractTariff.setDate2( TimeUtils.getPrevDay(fromDate) );
				// If the old tariff starts on or after fromDate, the day before fromDate comes
				// before its date1, so the record is deleted instead of closed. For example, an
				// old date1 equal to fromDate gives a date2 one day earlier, so that record is
				// deleted.
				if(TimeUtils.dateBefore(fromContractTariff.getDate2(),fromContractTariff.getDate1())){
					contractTariffManager.deleteContractTariff(fromContractTariff.getId());
				}else{
					contractTariffManager.updateContractTariff(fromContractTariff);
				}

				//create new
				newTariff = new ContractTariff();
				newTariff.setContractId(cid);
				newTariff.setDate1(fromDate);
				newTariff.setComment("Смена тарифа через Web");
				newTariff.setPos(tariffGroup.getPos());
				newTariff.setTariffPlanId(toTariffId);
				newTariff.setReplacedFromContractTariffId(fromContractTariff.getId());
				// updateContractTariff also stores this new record, which has no id yet.
				contractTariffManager.updateContractTariff(newTariff);
			}
			context.publishAfterCommit(new ContractTariffChangedEvent(cid));
			if(newTariff!=null){
				context.publishAfterCommit(new ContractTariffUpdateEvent(userID, cid, newTariff, false));
			}
		}else{
			log.error("Change tariff not allow from date "+ TimeUtils.formatDate(fromDate));
		}
	}

	/**
	 * From the tariffs active on fromDate, picks the first whose plan belongs to tariffGroup and
	 * is not already the target. The identity check works because both findGroup and the caller
	 * take their instances from groupSet. A matching record that has an end date throws; null is
	 * returned when nothing matches.
	 */
	private ContractTariff getFromTariff(ContractTariffManager contractTariffManager, Calendar fromDate, TariffGroup tariffGroup) throws BGException {
		ContractTariff fromContractTariff = null;
		List<ContractTariff> onDateTariffList = contractTariffManager.getContractTariffList(cid, fromDate.getTime());
		TariffGroup group;
		for(ContractTariff contractTariff:onDateTariffList){
			group = findGroup(contractTariff.getTariffPlanId());
			if( group==tariffGroup && contractTariff.getTariffPlanId()!=toTariffId){
				if(contractTariff.getDate2()!=null){
					dataMap.put("error", "Contract already have not closed tariff from this group");
					throw new BGException("Contract already have not closed tariff from this group");
				}else{
					fromContractTariff  = contractTariff;
					break;
				}
			}
		}
		return fromContractTariff;
	}

	/**
	 * Returns the first group in groupSet whose plan list holds the plan id, or null. groupSet is
	 * a HashMap, so when a plan is in several groups, the one returned depends on iteration order.
	 */
	private TariffGroup findGroup(int tariffPlanID) {
		TariffGroup group = null;
		for (TariffGroup tg : groupSet.values()) {
			if (tariffGroupGetPlanIdList(tg).contains(tariffPlanID)) {
				group = tg;
				break;
			}
		}
		return group;
	}

	/**
	 * Collects the getId values of the group's TariffGroupTariff links, which the rest of the
	 * class uses as tariff plan ids; a null plan list gives an empty list.
	 */
	private List<Integer> tariffGroupGetPlanIdList(TariffGroup tariffGroup) {
		List<Integer> result = new ArrayList<>();

		List<TariffGroupTariff> listTGT = tariffGroup.getPlanList();
		if (listTGT != null) {
			for (TariffGroupTariff tariffGroupTariff : listTGT) {
				result.add(tariffGroupTariff.getId());
			}
			return result;
		}

		return result;
	}


	/**
	 * Builds the XML history with one row per contract or personal tariff, merged by date1 through
	 * Sorter. A contract tariff that is open and already in effect also gets the tariffs and dates
	 * it can change to.
	 */
	@Override
	protected void setDataForXslt() throws BGException {

		Element history = createElement(rootNode, "history");
		rootNode.setAttribute("step", String.valueOf(step));
		// to_tariff_title stays null unless step 0 of a change has just run with a known tariff.
		rootNode.setAttribute("to_tariff_title", toTariffTitle);
		rootNode.setAttribute("to_tariff", String.valueOf(toTariffId));

		//для plan и personall tariffs
		Sorter<ContractTariff, PersonalTariff, Calendar> sorter = new Sorter<ContractTariff, PersonalTariff, Calendar>(contractTariffList, personalTariffList, true) {

			@Override
			public Calendar getSecondValue(PersonalTariff t) {
				return t.getDate1();
			}

			@Override
			public Calendar getFirstValue(ContractTariff o) {
				return o.getDate1();
			}
		};

		while(sorter.hasNext()){
			Element row = createElement(history, "row");

			Calendar date1=null;
			Calendar date2=null;
			String title=null;
			String type=null;

			// Personal rows get type 1 and their own title. Contract rows get type 0 and a null
			// title here, which is replaced by the plan title further down when the plan is known.
			Object next = sorter.getNext();
			if(next instanceof PersonalTariff){
				date1 = ((PersonalTariff)next).getDate1();
				date2 = ((PersonalTariff)next).getDate2();
				title = ((PersonalTariff)next).getTitle();
				type = "1";
			}else if(next instanceof ContractTariff){
				date1 = ((ContractTariff)next).getDate1();
				date2 = ((ContractTariff)next).getDate2();
				type = "0";
			}
			row.setAttribute("type", type);
			row.setAttribute("tariff", title);
			row.setAttribute("date1", TimeUtils.format(date1, "dd.MM.yyyy"));
			row.setAttribute("date2", TimeUtils.format(date2, "dd.MM.yyyy"));


			//Активен ли тариф
			Calendar now = new GregorianCalendar();
			// A tariff is active when date1 is on or before now and date2 is either absent or on
			// or after now, so an open-ended tariff that has already started counts as active.
			boolean active = 
					TimeUtils.dateBeforeOrEq(date1, now) && 
					(
							date2==null || 
							TimeUtils.dateBeforeOrEq(now, date2)
							);
			row.setAttribute("active", active?"1":"0");

			if(next instanceof PersonalTariff) {
				continue;
			}

			//это уже тариф тарифного плана
			ContractTariff contractPlan = (ContractTariff) next;

			row.setAttribute("comment", contractPlan.getComment());

			//можно ли отменить
			boolean canCancel = 
					contractPlan.getReplacedFromContractTariffId() > 0 &&
					TimeUtils.dateBefore(now, contractPlan.getDate1());

			row.setAttribute("canCancel", canCancel?"1":"0");
			row.setAttribute("contractTariffId", String.valueOf(contractPlan.getId()));
			row.setAttribute("tariffId", String.valueOf(contractPlan.getTariffPlanId()));

			if( canCancel ){

				// If looking up the replaced record or its plan fails, the error is only logged
				// and the row has no previousTariffTitle.
				try{
					ContractTariffManager contractTariffManager = new ContractTariffManager(con);
					ContractTariff ct = contractTariffManager.getContractTariffById( contractPlan.getReplacedFromContractTariffId() );

					TariffPlan previousTariff = tariffManager.getTariffPlan( ct.getTariffPlanId() );

					row.setAttribute("previousTariffTitle", previousTariff.getTitle() );
				}catch(Exception e){
					log.error("error", e);
				}
			}
			
			int tariffPlanID = contractPlan.getTariffPlanId();
			TariffPlan plan = tariffMap.get(tariffPlanID);
			if (plan==null){
				continue;
			}
			
			row.setAttribute("tariff", plan.getTitle());
			// Change options are offered only for the tariff currently in effect; a closed or
			// future record stops here, after its history attributes are set.
			if (
					contractPlan.getDate2()!=null || 
					(contractPlan.getDate1()!=null && TimeUtils.dateBefore(now, contractPlan.getDate1()))
				){
				continue;
			}

			TariffGroup group=findGroup(tariffPlanID);
			if (group==null){
				continue;
			}

			int transferMode = group.getTransferMode();
			
			//Получить доступные тарифы для смены
			List<TariffPlan> changeTariffList = new ArrayList<>();
			List<Date> changeTariffDate = new ArrayList<>();
			
			List<TariffGroupTariff> tariffList = group.getPlanList();
			// Candidates are the group's other used plans whose link to the group is valid today.
			for(TariffGroupTariff tariffGroupTariff : tariffList){
				TariffPlan toPlan = tariffMap.get(tariffGroupTariff.getId());
				if(
						plan.getId() != toPlan.getId() &&
						toPlan.isUsed() &&
						TimeUtils.dateInRange(now.getTime(), tariffGroupTariff.getDate1(), tariffGroupTariff.getDate2())
					){					
					changeTariffList.add(toPlan);
				}
			}
			
			if(changeTariffList.size()==0){
				continue;
			}

			// Dates are computed only when confirming (step 1) and when the current and target
			// plans share this group. Otherwise the row still lists tariffs but has an empty
			// date_list.
			if( step==1 &&
					tariffGroupGetPlanIdList(group).contains(contractPlan.getTariffPlanId()) &&
					tariffGroupGetPlanIdList(group).contains(toTariffId)
					){

				rootNode.setAttribute("from_tariff", String.valueOf(contractPlan.getTariffPlanId()));

				//event get change tariff dates list
				GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent(userID, cid, group, new Date(), contractPlan.getTariffPlanId(), toTariffId);
				event = EventProcessor.getInstance().request(event);

				//if date list not initialized 
				if(event.getDateList()==null){
					// Without handler dates, the first date is today for mode 1, tomorrow for mode
					// 4, a Monday a week on for mode 2, and the 1st of next month otherwise. Dates
					// then repeat by day, week or month while they fall before the start plus
					// daysForward. For example, mode 2 with daysForward 14 gives the start Monday
					// and the Monday after; start plus 14 is not before the limit.
					if(transferMode!=1){
						if(transferMode==4){
							now.add(Calendar.DAY_OF_YEAR, 1);
						}else if(transferMode==2){
							now.add(Calendar.WEEK_OF_YEAR, 1);
							now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
						}else{
							now.add(Calendar.MONTH, 1);
							now.set(Calendar.DAY_OF_MONTH,1);
						}
					}

					// now is moved in place, which is harmless because each row creates its own
					// now before computing active.
					Calendar limitDate = (Calendar)now.clone();
					limitDate.add(Calendar.DAY_OF_YEAR, group.getDaysForward());

					while(now.before(limitDate)){
						changeTariffDate.add(now.getTime());
						if(transferMode==1 || transferMode==4){
							now.add(Calendar.DAY_OF_YEAR, 1);
						}else if(transferMode==2){
							now.add(Calendar.WEEK_OF_YEAR, 1);
						}else{
							now.add(Calendar.MONTH, 1);
						}
					}
				}else{
					changeTariffDate = event.getDateList();
				}
				// An empty date list skips the group, tariff_list and date_list for this row,
				// leaving only the history attributes.
				if(changeTariffDate.size()==0){
					continue;
				}
			}

			row.setAttribute("group", String.valueOf(group.getId()));

			//set tariffs
			Element tariffListEl = createElement(row, "tariff_list");
			for(TariffPlan tariff : changeTariffList){
				Element item = createElement(tariffListEl, "item");
				item.setAttribute("id", String.valueOf(tariff.getId()));
				item.setAttribute("title", tariff.getTitle());
			}

			//set dates
			Element dateListEl = createElement(row, "date_list");
			for(Date date : changeTariffDate){
				Element item = createElement(dateListEl, "item");
				item.setAttribute("value", TimeUtils.format(date, "dd.MM.yyyy"));
			}
		}
	}


	/**
	 * Fills one map per contract tariff (personal tariffs are not included) with the same active
	 * and change-option rules as setDataForXslt, with two differences: candidates come from
	 * tariffManager without the check on link dates, and dates are computed at every step, not
	 * only at step 1.
	 */
	@Override
	protected void setDataToRequest() throws BGException {
		List<Map<String, Object>> list = new ArrayList<>();
		for(ContractTariff contractPlan : contractTariffList){
			Map<String, Object> tarifPlanMap = new HashMap<>();
			// The map is added to the list before it is filled, so a row skipped by continue stays
			// in the list with only the fields set so far.
			list.add(tarifPlanMap);

			tarifPlanMap.put("date1", TimeUtils.format(contractPlan.getDate1(),"dd.MM.yyyy"));
			tarifPlanMap.put("date2", TimeUtils.format(contractPlan.getDate2(),"dd.MM.yyyy"));

			//is tariff active
			Calendar now = new GregorianCalendar();
			boolean active = 
					TimeUtils.dateBeforeOrEq(contractPlan.getDate1(), now) && 
					(
							contractPlan.getDate2()==null || 
							TimeUtils.dateBeforeOrEq(now, contractPlan.getDate2())
					);
			tarifPlanMap.put("active", active?"1":"0");
			tarifPlanMap.put("comment", contractPlan.getComment());
			int tariffPlanID = contractPlan.getTariffPlanId();
			TariffPlan plan = tariffMap.get(tariffPlanID);
			if (plan==null){
				continue;
			}
						
			tarifPlanMap.put("tariff", plan.getTitle());
			if (
					contractPlan.getDate2()!=null || 
					(contractPlan.getDate1()!=null && TimeUtils.dateBefore(now, contractPlan.getDate1()))
				){
				continue;
			}

			TariffGroup group=findGroup(tariffPlanID);
			if (group==null){
				continue;
			}

			int transferMode = group.getTransferMode();

			//Получить доступные тарифы для смены
			List<TariffPlan> changeTariffList = new ArrayList<>();
			List<Date> changeTariffDate = new ArrayList<>();
			List<TariffPlan> tariffList = tariffManager.getTariffPlanList(tariffGroupGetPlanIdList(group));

			for(TariffPlan toPlan : tariffList ){
				if(plan.getId() != toPlan.getId() && toPlan.isUsed()){
					
					changeTariffList.add(toPlan);
				}
			}
			if(changeTariffList.size()==0){
				continue;
			}			
						

			//event get change tariff dates list
			GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent(userID, cid, group, new Date(), contractPlan.getTariffPlanId(), toTariffId);
			event = EventProcessor.getInstance().request(event);
			//if date list not initialized 

			if(event.getDateList()==null){
				if(transferMode!=1){
					if(transferMode==4){
						now.add(Calendar.DAY_OF_YEAR, 1);
					}else if(transferMode==2){
						now.add(Calendar.WEEK_OF_YEAR, 1);
						now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					}else{
						now.add(Calendar.MONTH, 1);
						now.set(Calendar.DAY_OF_MONTH,1);
					}
				}

				Calendar limitDate = (Calendar)now.clone();
				limitDate.add(Calendar.DAY_OF_YEAR, group.getDaysForward());

				while(now.before(limitDate)){
					changeTariffDate.add(now.getTime());
					if(transferMode==1 || transferMode==4){
						now.add(Calendar.DAY_OF_YEAR, 1);
					}else if(transferMode==2){
						now.add(Calendar.WEEK_OF_YEAR, 1);
					}else{
						now.add(Calendar.MONTH, 1);
					}
				}
			}else{
				changeTariffDate = event.getDateList();
			}
			if(changeTariffDate.size()==0){
				continue;
			}

			tarifPlanMap.put("group", String.valueOf(group.getId()));

			//set tariffs						
			tarifPlanMap.put("tariff_list", changeTariffList);

			//set dates						
			tarifPlanMap.put("date_list", changeTariffDate);
		}
		// Stored under tariffList in the same dataMap that holds any error or message set while
		// the command ran.
		dataMap.put("tariffList", list);
	}

}
