/*
 * Event naming an IP resource and its category after a change. It is built with
 * Event.CONTRACT_GLOBAL as its second base argument, and both ids are written as XML attributes.
 */
package ru.seltevo.oss.systems.inventory.resource.common.event;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;

@XmlRootElement
public class IpResourceModifiedEvent extends Event
{

    public IpResourceModifiedEvent( int moduleId, int userId, int ipResourceCategoryId, int ipResourceId)
    {
        super( moduleId, Event.CONTRACT_GLOBAL, userId);

        this.ipResourceCategoryId = ipResourceCategoryId;
        this.ipResourceId = ipResourceId;
    }

    public int getIpResourceId()
    {
        return ipResourceId;
    }
    
    public int getIpResourceCategoryId()
    {
        return ipResourceCategoryId;
    }
    
    @XmlAttribute
    private final int ipResourceCategoryId;
    
    @XmlAttribute
    private final int ipResourceId;
    
    /**
     * No-argument constructor for XML binding. Java requires final fields to be assigned in every
     * constructor, so both ids are set to -1.
     */
    protected IpResourceModifiedEvent()
    {
        this.ipResourceCategoryId = -1;
        this.ipResourceId = -1;
    }
}
