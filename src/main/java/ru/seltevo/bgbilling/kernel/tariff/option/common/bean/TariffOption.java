/*
 * Describes a tariff option that contracts may take: which tariff plans and contract groups it
 * applies to, when it can be activated, which options it needs or excludes, how it is hidden in
 * the self-service cabinet, and its activation modes. It implements Tied through getDepends and
 * getIncompatible. Those getters return the live sets, so a caller that changes a returned set
 * changes the option. The enable flag is not part of the definition but a result filled in per
 * query. toString gives the title, so an option can be placed straight into messages.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Tied;

/**
 * Тарифная опция (таблица tariff_option). Равенство - по коду (см. {@link Id#equals(Object)}).
 */
@XmlSeeAlso(Id.class)
public class TariffOption extends IdTitle implements Tied {

    /**
     * Тарифные планы, на которых доступна опция.
     */
    private Set<Integer> tariffIdSet = new HashSet<Integer>();

    /**
     * Маска групп договоров, для которых доступна опция, 0 - без ограничения.
     */
    private long contractGroups;

    /**
     * Free-text fields, stored as given; nothing here limits their length or content.
     */
    private String comment;
    private String description;

    /**
     * Период, в который опция доступна для активации; null - без ограничения.
     */
    private Date dateFrom;
    /**
     * Upper bound of the activation period described on dateFrom; null leaves that end open.
     */
    private Date dateTo;

    /**
     * Опции, без которых активация невозможна.
     */
    private Set<Integer> depends = new HashSet<Integer>();

    /**
     * Несовместимые опции.
     */
    private Set<Integer> incompatible = new HashSet<Integer>();

    /**
     * Скрыть в личном кабинете.
     */
    private boolean hideForWeb;

    /**
     * Маска групп договоров для скрытия в личном кабинете.
     */
    private long hideForContractGroups;

    /**
     * Режим скрытия по группам: 0 - хотя бы одна группа, иначе - все группы.
     */
    private int hideForContractGroupsMode;

    /**
     * Режимы активации опции.
     */
    private List<TariffOptionActivateMode> activateModeList;

    /**
     * Доступна ли опция для активации на договоре (заполняется при выборке доступных опций).
     */
    private boolean enable;

    /**
     * The id sets start empty, never null, while activateModeList stays null until set.
     */
    public TariffOption() {
    }

    public TariffOption(int id, String title) {
        super(id, title);
    }

    @XmlAttribute
    public Set<Integer> getTariffIdSet() {
        return tariffIdSet;
    }

    /**
     * Accepts any set, including null; afterwards the getter returns exactly what was passed.
     */
    public void setTariffIdSet(Set<Integer> tariffIdSet) {
        this.tariffIdSet = tariffIdSet;
    }

    /**
     * Returns the raw 64-bit mask; no group check happens in this class.
     */
    @XmlAttribute
    public long getContractGroups() {
        return contractGroups;
    }

    public void setContractGroups(long contractGroups) {
        this.contractGroups = contractGroups;
    }

    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    /**
     * Implements Tied; callers resolving dependencies get the live set, so adding to it changes
     * this option.
     */
    @Override
    @XmlAttribute
    public Set<Integer> getDepends() {
        return depends;
    }

    public void setDepends(Set<Integer> depends) {
        this.depends = depends;
    }

    /**
     * Also part of Tied; the set is mutable in the same way as depends.
     */
    @Override
    @XmlAttribute
    public Set<Integer> getIncompatible() {
        return incompatible;
    }

    public void setIncompatible(Set<Integer> incompatible) {
        this.incompatible = incompatible;
    }

    @XmlAttribute
    public boolean isHideForWeb() {
        return hideForWeb;
    }

    public void setHideForWeb(boolean hideForWeb) {
        this.hideForWeb = hideForWeb;
    }

    @XmlAttribute
    public long getHideForContractGroups() {
        return hideForContractGroups;
    }

    public void setHideForContractGroups(long hideForContractGroups) {
        this.hideForContractGroups = hideForContractGroups;
    }

    /**
     * Only 0 selects the any-group rule noted on the field; every other value, including
     * negatives, means all groups.
     */
    @XmlAttribute
    public int getHideForContractGroupsMode() {
        return hideForContractGroupsMode;
    }

    public void setHideForContractGroupsMode(int hideForContractGroupsMode) {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
    }

    /**
     * The wrapper puts the list inside an element named after the property, with each mode as an
     * activateMode child. A null list leaves out the whole wrapper.
     */
    @XmlElementWrapper
    @XmlElement(name = "activateMode")
    public List<TariffOptionActivateMode> getActivateModeList() {
        return activateModeList;
    }

    public void setActivateModeList(List<TariffOptionActivateMode> activateModeList) {
        this.activateModeList = activateModeList;
    }

    @XmlAttribute
    public boolean isEnable() {
        return enable;
    }

    /**
     * Set by the code that builds per-contract lists; an option loaded straight from the catalogue
     * keeps false.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Название опции (используется в сообщениях о несовместимости опций).
     */
    @Override
    public String toString() {
        // Returns the inherited title field, which is null if no title was set; string
        // concatenation then prints null.
        return title;
    }
}
