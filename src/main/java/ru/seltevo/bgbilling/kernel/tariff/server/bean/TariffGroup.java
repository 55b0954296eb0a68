package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.common.model.ListItem;

/**
 * Группа тарифов.
 * Содержит список тарифных планов с датами их действия, режим перехода
 * и смещение в днях.
 */
public class TariffGroup implements ListItem, Serializable {

	/**
	 * Возможные значения режима transferMode.
	 */
	public static final int TRANSFER_DAY   = 1;
	/**
	 * Values 1 to 4 are stored as-is in the tm column by TariffGroupManager, so renumbering them
	 * changes the meaning of rows already saved.
	 */
	public static final int TRANSFER_WEEK  = 2;
	public static final int TRANSFER_MONTH = 3;
	public static final int TRANSFER_DAY_FROM_TOMORROW = 4;

	/**
	 * Идентификатор группы тарифных планов.
	 */
	private int id;

	/**
	 * Наименование группы тарифных планов.
	 */
	private String title = "";

	/**
	 * Режим перехода, по умолчанию - TRANSFER_DAY.
	 */
	private int transferMode = TRANSFER_DAY;

	/**
	 * Число дней, на которое смещается присвоение тарифного плана.
	 */
	private int daysForward = 0;

	/**
	 * Список тарифных планов, относящихся к данной группе тарифных планов.
	 */
	private List<TariffGroupTariff> planList = new ArrayList<>();

	/**
	 * Позиция в списке.
	 */
	private int pos;

	/**
	 * Получение позиции в списке.
	 *
	 * @return - позиция в списке.
	 */
	public int getPos() {
		// Position is persisted in the pos column and read back unchanged; nothing in this class
		// keeps it unique or ordered.
		return pos;
	}

	/**
	 * Установка позиции в списке.
	 *
	 * @param pos - позиция в списке.
	 */
	public void setPos(int pos) {
		this.pos = pos;
	}

	/**
	 * Получение идентификатора группы тарифных планов.
	 *
	 * @return - идентификатор группы тарифных планов.
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Установка идентификатора группы тарифных планов.
	 *
	 * @param id - идентификатор группы тарифных планов.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Получение списка тарифных планов, относящихся к данной группе тарифных планов.
	 *
	 * @return - список тарифных планов, относящихся к данной группе тарифных планов.
	 */
	public List<TariffGroupTariff> getPlanList() {
		// Returns the live list, not a copy, so callers that modify it change what
		// updateGroupTariffList writes on the next save.
		return planList;
	}

	/**
	 * Получение режима перехода.
	 * Возможные значения - константы TRANSFER_*.
	 *
	 * @return - режим перехода.
	 */
	public int getTransferMode() {
		return transferMode;
	}

	/**
	 * Получение наименования группы тарифных планов.
	 *
	 * @return - наименование группы тарифных планов.
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Получение числа дней, на которое смещается присвоение тарифного плана.
	 *
	 * @return - число дней, на которое смещается присвоение тарифного плана.
	 */
	public int getDaysForward() {
		return daysForward;
	}

	/**
	 * Добавление тарифа в список тарифов группы.
	 *
	 * @param tariffId - идентификатор тарифного плана.
	 * @param tariffTitle - наименование тарифного плана.
	 * @param date1 - дата с...
	 * @param date2 - дата по...
	 */
	public void addPlanList(int tariffId, String tariffTitle, Date date1, Date date2) {
		// Appends without checking for duplicates or overlapping date ranges; loadGroupTariffList
		// calls this once per database row, so a group loaded twice into the same object doubles
		// its entries.
		planList.add(new TariffGroupTariff(tariffId, tariffTitle, date1, date2));
	}

	/**
	 * Установка списка тарифных планов, относящихся к данной группе тарифных планов.
	 *
	 * @param list - список тарифных планов, относящихся к данной группе тарифных планов.
	 */
	public void setPlanList(List<TariffGroupTariff> list) {
		// Clears and refills the existing list rather than replacing the reference, so references
		// obtained earlier from getPlanList see the new contents. Passing getPlanList() itself as
		// the argument empties the list before the copy, leaving it empty.
		planList.clear();
		planList.addAll(list);
	}

	/**
	 * Установка режима перехода.
	 * Возможные значения - константы TRANSFER_*.
	 *
	 * @param transferMode - режим перехода.
	 */
	public void setTransferMode(int transferMode) {
		// No range check: any int is accepted and saved, including values outside the TRANSFER_*
		// constants.
		this.transferMode = transferMode;
	}

	/**
	 * Установка наименования группы тарифных планов.
	 *
	 * @param title - наименование группы тарифных планов.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Задание числа дней, на которое смещается присвоение тарифного плана.
	 *
	 * @param daysForward - число дней, на которое смещается присвоение тарифного плана.
	 */
	public void setDaysForward(int daysForward) {
		// Negative values are accepted and saved as they are.
		this.daysForward = daysForward;
	}
}
