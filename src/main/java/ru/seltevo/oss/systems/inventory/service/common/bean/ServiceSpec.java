/*
 * Describes a service specification as a tree node: parentId links it to its parent, and children
 * holds the nested specs the Node interface asks for. A spec belongs to a module and has a
 * validity period. The DirectoryItem annotation ties it to ServiceSpecModifiedEvent and to
 * ServiceService, whose serviceSpecTree and serviceSpecMove methods work on this tree.
 */
package ru.seltevo.oss.systems.inventory.service.common.bean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.systems.inventory.service.common.event.ServiceSpecModifiedEvent;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;

@DirectoryItem(
               eventClass = ServiceSpecModifiedEvent.class,
               serviceClass = ServiceService.class)
public class ServiceSpec
    extends Entity
    implements Node<ServiceSpec>
{
    /**
     * Id of the parent spec; serviceSpecMove takes a new parentId for a set of spec ids.
     */
    private int parentId;
    /**
     * setChildren stores the caller's list itself, not a copy, so later changes to that list show
     * through this node. The field stays null until it is set.
     */
    private List<ServiceSpec> children;
    private int moduleId;
    private String identifier;
    private Date dateFrom;
    private Date dateTo;
    private String comment;
    private String description;
    
    @Override
    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }
    public void setParentId(int parentId)
    {
        this.parentId = parentId;
    }
    
    /**
     * Serialized as a children wrapper element holding one child element per nested spec, and each
     * child is again a full ServiceSpec.
     */
    @Override
    @XmlElementWrapper(name = "children")
    @XmlElements({
        @XmlElement(name = "child")
    })
    public List<ServiceSpec> getChildren() {
        return children;
    }
    @Override
    public void setChildren(List<ServiceSpec> children)
    {
        this.children = children;
    }
    
    @XmlAttribute
    public int getModuleId()
    {
        return moduleId;
    }
    public void setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
    }
    
    @XmlAttribute
    public String getIdentifier()
    {
        return identifier;
    }
    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }
    
    @XmlAttribute
    public Date getDateFrom()
    {
        return dateFrom;
    }
    public void setDateFrom(Date dateFrom)
    {
        this.dateFrom = dateFrom;
    }
    
    @XmlAttribute
    public Date getDateTo()
    {
        return dateTo;
    }
    public void setDateTo(Date dateTo)
    {
        this.dateTo = dateTo;
    }
    
    /**
     * Unlike the other properties, comment and description carry no XmlAttribute annotation.
     */
    public String getComment()
    {
        return comment;
    }
    public void setComment(String comment)
    {
        this.comment = comment;
    }
    
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
}
