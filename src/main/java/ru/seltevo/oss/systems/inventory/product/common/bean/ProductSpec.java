/*
 * Holds one product specification as a bean that JAXB maps to XML, with most properties, including
 * the id sets, written as attributes through the annotated getters. Specifications form a tree:
 * each keeps its parent's id and a list of child specifications, and these are exposed through
 * overridden accessors, as are the dependency and incompatibility id sets. Activation modes are
 * written as separate ProductSpecActivationMode elements inside a wrapper. Every setter stores the
 * reference it is given and every getter returns it, so collections and dates are shared with
 * callers, not copied.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Node;
import ru.seltevo.common.model.Tied;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

/**
 * Registered through the annotation as a directory item whose changes are described by
 * ProductSpecModifiedEvent and whose service class is ProductService.
 */
@DirectoryItem(eventClass = ProductSpecModifiedEvent.class, serviceClass=ProductService.class)
public class ProductSpec extends Entity implements Node<ProductSpec>, Tied {
    private int moduleId;

    private String identifier;

    private boolean periodic;

    // идентификаторы тарифных планов досупных для услуги
    private Set<Integer> tariffIds = new HashSet<>();

    // группы договоров
    private long contractGroups;

    // id услуг, без которых активация невозможна
    private Set<Integer> depends;
    // id несовместимых услуг
    private Set<Integer> incompatible;

    /**
     * Null until set; when written, the list is placed inside a wrapper element, with one
     * productSpecActivationMode element per entry.
     */
    private List<ProductSpecActivationMode> activationModeList;

    // дата с которой доступна для активации
    private Date dateFrom;
    // дата до которой можно активировать
    private Date dateTo;

    // скрыть для клиента в ЛК
    private boolean hideForCustomer;
    // скрыть для клиента в ЛК согласно группам договоров
    private long hideForContractGroups;
    private int hideForContractGroupsMode;

    // клиент может активировать через ЛК
    private boolean activationByCustomer;
    // клиент может деактивировать через ЛК
    private boolean deactivationByCustomer;

    // комментарий
    private String comment;
    /**
     * Neither comment nor description carries an XmlAttribute annotation, so they are not written
     * as attributes like the neighbouring properties.
     */
    private String description;

    /**
     * The parent specification's id, returned by the overridden getParentId and written as an XML
     * attribute.
     */
    private int parentId;
    /**
     * Null until setChildren is called, and not marked as an attribute, unlike parentId.
     */
    private List<ProductSpec> children;

    @XmlAttribute
    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    @XmlAttribute
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Returns the live set, which starts as an empty HashSet rather than null; setTariffIds can
     * replace it with any set, null included.
     */
    @XmlAttribute
    public Set<Integer> getTariffIds() {
        return tariffIds;
    }

    public void setTariffIds(Set<Integer> tariffIds) {
        this.tariffIds = tariffIds;
    }

    @XmlAttribute
    public long getContractGroups() {
        return contractGroups;
    }

    public void setContractGroups(long contractGroups) {
        this.contractGroups = contractGroups;
    }

    /**
     * Unlike tariffIds, this set is null until setDepends is called, so readers must handle null.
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
     * Also null until set, the same as depends.
     */
    @Override
    @XmlAttribute
    public Set<Integer> getIncompatible() {
        return incompatible;
    }

    public void setIncompatible(Set<Integer> incompatible) {
        this.incompatible = incompatible;
    }

    @XmlElementWrapper
    @XmlElements( {
        @XmlElement(name = "productSpecActivationMode")
    })
    public List<ProductSpecActivationMode> getActivationModeList() {
        return activationModeList;
    }

    public void setActivationModeList(List<ProductSpecActivationMode> activationModeList) {
        this.activationModeList = activationModeList;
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

    @XmlAttribute
    public boolean isHideForCustomer() {
        return hideForCustomer;
    }

    public void setHideForCustomer(boolean hideForCustomer) {
        this.hideForCustomer = hideForCustomer;
    }

    @XmlAttribute
    public long getHideForContractGroups() {
        return hideForContractGroups;
    }

    public void setHideForContractGroups(long hideForContractGroups) {
        this.hideForContractGroups = hideForContractGroups;
    }

    @XmlAttribute
    public int getHideForContractGroupsMode() {
        return hideForContractGroupsMode;
    }

    public void setHideForContractGroupsMode(int hideForContractGroupsMode) {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
    }

    @XmlAttribute
    public boolean isActivationByCustomer() {
        return activationByCustomer;
    }

    public void setActivationByCustomer(boolean activationByCustomer) {
        this.activationByCustomer = activationByCustomer;
    }

    @XmlAttribute
    public boolean isDeactivationByCustomer() {
        return deactivationByCustomer;
    }

    public void setDeactivationByCustomer(boolean deactivationByCustomer) {
        this.deactivationByCustomer = deactivationByCustomer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes this node's children.
     */
    @Override
    public List<ProductSpec> getChildren() {
        return this.children;
    }

    @Override
    public void setChildren(List<ProductSpec> children) {
        this.children = children;
    }

    @Override
    @XmlAttribute
    public int getParentId() {
        return this.parentId;
    }

    /**
     * Changes only this id; no parent's children list is updated here, so the caller must keep
     * both sides of the tree in step.
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    @XmlAttribute
    public boolean isPeriodic() {
        return periodic;
    }

    public void setPeriodic(boolean periodic) {
        this.periodic = periodic;
    }
}
