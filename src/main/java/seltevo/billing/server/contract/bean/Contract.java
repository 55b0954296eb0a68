/*
 * Holds the data of one contract as a serializable bean: dates, status, balance mode and limit,
 * password, group bits, comment pattern id, and its place in a super/sub hierarchy. The hierarchy
 * is encoded in superId, and the predicates such as isSuper and isDependSub work out the role from
 * superId and subMode. The tariff tree and tariff option getters carry @XmlTransient, so XML
 * binding skips them. equals compares ids only, and getBalanceRest asks BalanceUtils for the
 * balance at a given time and subtracts the limit.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.model.IdTitle;

public class Contract extends IdTitle implements Serializable, Comparable<Contract> {
	/**
	 * The two balance modes. toString prints DEBET only for mode 1 and CREDIT for any other value.
	 */
	public static final int CREDIT_BALANCE_MODE = 0;
	public static final int DEBET_BALANCE_MODE = 1;
	/**
	 * Values of superId: -1 marks a super contract, 0 an independent one, and any positive value a
	 * sub contract.
	 */
	public static final int IS_SUPER = -1;
	public static final int IS_INDEPENDENT = 0;

	//Объект тарифного плана
	private TariffTreeSet tts;
	//Список подключенных опций
	private ContractTariffOptionList tariffOptions;
	private int status;
	private Calendar statusDate;
	//Id super контракта
	private int superId;
	private String dependSubList;
	private int subMode;
	private int balanceMode = CREDIT_BALANCE_MODE;
	//Пароль контракта
	private String pswd = null;
	private BigDecimal limit;
	private long groups = 0;
	private int paramGroup;
	private int fc;
	//Нижняя граница времени действия контракта
	private Date date1;
	//Верхняя граница времени действия контракта
	private Date date2;
	//Комментарий к контракту
	private String comment;
	private int del;
	//Паттерн для комментария
	private int titlePatternId = 0;

	public Contract() {
		// Every new instance has id -1, so equals treats two fresh instances as equal to each
		// other.
		id = -1;
	}

	public int getTitlePatternId() {
		return this.titlePatternId;
	}

	public void setTitlePatternId(int id) {
		this.titlePatternId = id;
	}

	public int getBalanceMode() {
		return balanceMode;
	}

	public void setBalanceMode(int balanceMode) {
		this.balanceMode = balanceMode;
	}

	public BigDecimal getBalanceLimit() {
		return limit;
	}

	public void setBalanceLimit(BigDecimal limit) {
		this.limit = limit;
	}

	@XmlTransient
	public TariffTreeSet getTts() {
		return tts;
	}

	public void setTts(final TariffTreeSet tts) {
		this.tts = tts;
	}

	@XmlTransient
	public ContractTariffOptionList getTariffOptions() {
		return tariffOptions;
	}

	public void setTariffOptions(final ContractTariffOptionList tariffOptions) {
		this.tariffOptions = tariffOptions;
	}

	public long getGroups() {
		return groups;
	}

	public void setGroups(final long groups) {
		this.groups = groups;
	}

	public int getParamGroup() {
		return paramGroup;
	}

	public int getFc() {
		return fc;
	}

	public Date getDateFrom() {
		return date1;
	}

	public Date getDateTo() {
		return date2;
	}

	public int getDel() {
		return del;
	}

	public String getComment() {
		return comment;
	}

	public String getPswd() {
		return pswd;
	}

	public void setParamGroup(final int paramGroup) {
		this.paramGroup = paramGroup;
	}

	public void setFc(final int fc) {
		this.fc = fc;
	}

	public void setDateFrom(final Date date1) {
		this.date1 = date1;
	}

	public void setDateTo(final Date date2) {
		this.date2 = date2;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public void setDel(final int del) {
		this.del = del;
	}

	public void setPswd(final String pswd) {
		this.pswd = pswd;
	}

	public int getSuperId() {
		return superId;
	}

	public void setSuperId(final int superId) {
		this.superId = superId;
	}

	public String getDependSubList() {
		return dependSubList;
	}

	public void setDependSubList(final String subList) {
		this.dependSubList = subList;
	}

	public boolean isIndepend() {
		if (superId == IS_INDEPENDENT) {
			return true;
		}
		return false;
	}

	public boolean isSuper() {
		if (superId == IS_SUPER) {
			return true;
		}
		return false;
	}

	/**
	 * Any positive superId counts as a sub, whatever subMode holds. The two checks below split
	 * subs further by the KernelConst sub modes. A sub whose mode matches neither is a sub but
	 * neither a dependent nor an independent one.
	 */
	public boolean isSub() {
		if (superId > IS_INDEPENDENT) {
			return true;
		}
		return false;
	}

	public boolean isDependSub() {
		if (superId > IS_INDEPENDENT && subMode == KernelConst.SUB_MODE_DEPEND_BALANCE) {
			return true;
		}
		return false;
	}

	public boolean isIndependSub() {
		if (superId > IS_INDEPENDENT && subMode == KernelConst.SUB_MODE_INDEPEND_BALANCE) {
			return true;
		}
		return false;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Calendar getStatusDate() {
		return statusDate;
	}

	public void setStatusDate(final Calendar statusDate) {
		this.statusDate = statusDate;
	}

	public int getSubMode() {
		return subMode;
	}

	public void setSubMode(final int subMode) {
		this.subMode = subMode;
	}

	@Deprecated
	public boolean statusMayBeOpen() {
		// True only for status codes 2 and 3. statusServiceClosed adds code 4, and
		// statusMayByOpenInModule accepts only code 0.
		if (status == 3
				|| status == 2) {
			return true;
		}
		return false;
	}

	@Deprecated
	public boolean statusServiceClosed() {
		if (status == 3
				|| status == 2
				|| status == 4) {
			return true;
		}
		return false;
	}

	@Deprecated
	public boolean statusMayByOpenInModule() {
		if (status == 0) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// For example, title "A-1" with limit 100 and mode 1 gives "Contract: A-1; limit: 100;
		// mode: DEBET". A null limit prints as "null".
		StringBuffer result = new StringBuffer(40);
		result.append("Contract: ");
		result.append(title);
		result.append("; limit: ");
		result.append(limit);
		result.append("; mode: ");
		result.append((balanceMode == DEBET_BALANCE_MODE) ? "DEBET" : "CREDIT");
		return result.toString();
	}

	@Override
	public int compareTo(final Contract contract) {
		return 0;
	}

	@Override
	public boolean equals(final Object obj) {
		// Only ids are compared; title and all other fields are ignored.
		if (obj instanceof Contract && ((Contract) obj).getId() == this.id) {
			return true;
		}
		return false;
	}

	@Deprecated
	public BigDecimal getBalanceRest(final Connection con, final Date time) {
		// For example, a balance of 150 with a limit of 100 gives 50. BigDecimal.subtract throws
		// NullPointerException when no limit is set.
		return new BalanceUtils(con).getBalance(time, getId()).subtract(getBalanceLimit());
	}

}
