package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.contract.bean.ContractTariff;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.common.SerialUtils;

/**
 * Событие изменения тарифа по заявке.
 *
 */
@XmlRootElement
public class ChangeTariffByTaskEvent extends LocalEvent {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ChangeTariffByTaskEvent.class);

	/**
	 * Обработалось ли событие
	 */
	private boolean processed;

	/**
	 * Сообщение обработчика
	 */
	private String message;

	/**
	 * Сообщение об ошибке обработки
	 */
	private String error;

	/** Группа тарифов. */
	private TariffGroup tariffGroup;

	/**
	 * Текущий тариф в группе.
	 */
	private ContractTariff fromTariff;

	/**
	 * Тарифный план, на который нужно перейти.
	 */
	private TariffPlan toTariff;

	/**
	 * Дата, с которой нужно перейти на новый тариф.
	 */
	private Date fromDate;

	protected ChangeTariffByTaskEvent() {
	}

	public ChangeTariffByTaskEvent(int userId, int cid,
			TariffGroup tariffGroup,
			ContractTariff fromTariff,
			TariffPlan toTariff,
			Date fromDate) {
		// Module id 0; fromDate is the date the new tariff plan takes effect.
		super(0, cid, userId);
		this.tariffGroup = tariffGroup;
		this.fromTariff = fromTariff;
		this.toTariff = toTariff;
		this.fromDate = fromDate;
	}

	/** Возвращает группу тарифов. */
	public TariffGroup getTariffGroup() {
		return tariffGroup;
	}

	/** Возвращает текущий тариф. */
	public ContractTariff getFromTariff() {
		return fromTariff;
	}

	/** Возвращает тарифный план, на который нужно перейти. */
	public TariffPlan getToTariffPlan() {
		return toTariff;
	}

	/** Возвращает {@code true}, если событие обработалось */
	public boolean isProcessed() {
		return processed;
	}

	/** Устанавливает признак обработки события */
	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Date getFromDate() {
		return fromDate;
	}
}
