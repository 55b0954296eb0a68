/*
 * Describes a subscription type together with the rules deciding which contracts may take it.
 * SubscriptionServiceImpl.isFit tests tariffIdSet, contractGroups, depends and incompatible
 * against a contract. subscriptionTypeListAvailable stores that result in enable before choosing
 * what to return. The sets, mask, dates and flags are written as XML attributes; comment and
 * description are not annotated.
 */
package ru.seltevo.oss.systems.inventory.subscription.common.bean;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип подписки (хранится в таблице опций тарифа): доступен на тарифах tariffIdSet и группам
 * договоров contractGroups, зависит от depends и несовместим с incompatible.
 */
public class SubscriptionType
    extends IdTitle
{
    /**
     * A null or empty set means any tariff fits. Otherwise one shared id with the contract's
     * tariffs is enough; for example {3, 7} fits a contract on tariff 7.
     */
    private Set<Integer> tariffIdSet;
    /**
     * Маска групп договоров, 0 - без ограничения.
     */
    private long contractGroups;
    private String comment;
    private String description;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Every id here must already be among the contract's subscribed types; for example {2, 5}
     * fails when only type 2 is subscribed. A null set skips the check.
     */
    private Set<Integer> depends;
    /**
     * If any id here is among the contract's subscribed types, this type is not offered; a null
     * set skips the check.
     */
    private Set<Integer> incompatible;
    private boolean hideForCustomer;
    private boolean hideActivationForCustomer;
    /**
     * Доступен ли тип для подписки договора (заполняется при выборке доступных).
     */
    private boolean enable;

    @XmlAttribute
    public Set<Integer> getTariffIdSet()
    {
        return tariffIdSet;
    }

    public void setTariffIdSet( Set<Integer> tariffIdSet )
    {
        this.tariffIdSet = tariffIdSet;
    }

    /**
     * Tested against the contract's group mask by bitwise AND. A type mask of 4 (binary 100) and a
     * contract mask of 6 (binary 110) share a bit, so the type fits; a contract mask of 3 shares
     * none and does not fit.
     */
    @XmlAttribute
    public long getContractGroups()
    {
        return contractGroups;
    }

    public void setContractGroups( long contractGroups )
    {
        this.contractGroups = contractGroups;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    @XmlAttribute
    public Set<Integer> getDepends()
    {
        return depends;
    }

    public void setDepends( Set<Integer> depends )
    {
        this.depends = depends;
    }

    @XmlAttribute
    public Set<Integer> getIncompatible()
    {
        return incompatible;
    }

    public void setIncompatible( Set<Integer> incompatible )
    {
        this.incompatible = incompatible;
    }

    @XmlAttribute
    public boolean isHideForCustomer()
    {
        return hideForCustomer;
    }

    public void setHideForCustomer( boolean hideForCustomer )
    {
        this.hideForCustomer = hideForCustomer;
    }

    @XmlAttribute
    public boolean isHideActivationForCustomer()
    {
        return hideActivationForCustomer;
    }

    public void setHideActivationForCustomer( boolean hideActivationForCustomer )
    {
        this.hideActivationForCustomer = hideActivationForCustomer;
    }

    @XmlAttribute
    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable( boolean enable )
    {
        this.enable = enable;
    }
}
