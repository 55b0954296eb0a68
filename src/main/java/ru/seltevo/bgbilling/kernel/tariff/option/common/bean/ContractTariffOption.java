/*
 * Carries one tariff option activated on a contract: its activation mode, validity period,
 * activation charge and the user who activated it. It is a JAXB-bound bean, and each getter maps
 * its property to an XML attribute. Its own key comes from Id, while contractId and optionId point
 * to the contract and to the TariffOption definition. Values are only stored and returned; no
 * getter or setter checks or converts anything.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.Id;

/**
 * Тарифная опция, активированная на договоре (таблица contract_tariff_option).
 */
@XmlSeeAlso(Id.class)
public class ContractTariffOption extends Id {

    /**
     * Fixed serialization version; while it stays 1, adding fields does not on its own make
     * earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** Код договора (cid). */
    private int contractId;
    /** Код опции (option_id). */
    private int optionId;
    /** Название опции. */
    private String optionTitle;
    /** Код режима активации (activated_mode). */
    private int activatedMode;
    /** Время активации. */
    private Date activatedTime;
    /** Время деактивации. */
    private Date deactivatedTime;
    /** Начало действия опции. */
    private Date timeFrom;
    /** Окончание действия опции, null - бессрочно. */
    private Date timeTo;
    /** Код начисления за активацию. */
    private int chargeId;
    /** Сумма начисления за активацию. */
    private BigDecimal summa;
    /** Код пользователя. */
    private int userId;
    /** Имя пользователя. */
    private String userTitle;

    /**
     * Leaves every int at 0 and every reference null; JAXB needs this no-argument constructor to
     * create the object when unmarshalling.
     */
    public ContractTariffOption() {
    }

    /**
     * With the annotation on the getter, JAXB binds the property through the getter and setter
     * pair, so both must keep matching names.
     */
    @XmlAttribute
    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    @XmlAttribute
    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    @XmlAttribute
    public String getOptionTitle() {
        return optionTitle;
    }

    public void setOptionTitle(String optionTitle) {
        this.optionTitle = optionTitle;
    }

    @XmlAttribute
    public int getActivatedMode() {
        return activatedMode;
    }

    public void setActivatedMode(int activatedMode) {
        this.activatedMode = activatedMode;
    }

    /**
     * JAXB writes a Date attribute as an xsd:dateTime value.
     */
    @XmlAttribute
    public Date getActivatedTime() {
        return activatedTime;
    }

    public void setActivatedTime(Date activatedTime) {
        this.activatedTime = activatedTime;
    }

    @XmlAttribute
    public Date getDeactivatedTime() {
        return deactivatedTime;
    }

    public void setDeactivatedTime(Date deactivatedTime) {
        this.deactivatedTime = deactivatedTime;
    }

    @XmlAttribute
    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    /**
     * When timeTo is null, JAXB leaves the attribute out, and an unmarshalled object gets null
     * back.
     */
    @XmlAttribute
    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }

    @XmlAttribute
    public int getChargeId() {
        return chargeId;
    }

    public void setChargeId(int chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Null until set; a null BigDecimal attribute is omitted from the XML rather than written as
     * zero.
     */
    @XmlAttribute
    public BigDecimal getSumma() {
        return summa;
    }

    public void setSumma(BigDecimal summa) {
        this.summa = summa;
    }

    /**
     * userId and userTitle are set independently, so nothing here keeps the name in step with the
     * code.
     */
    @XmlAttribute
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @XmlAttribute
    public String getUserTitle() {
        return userTitle;
    }

    public void setUserTitle(String userTitle) {
        this.userTitle = userTitle;
    }
}
