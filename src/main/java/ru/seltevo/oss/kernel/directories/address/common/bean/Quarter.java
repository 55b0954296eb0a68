/*
 * Directory item for a quarter within a city: the id and title from IdTitle plus the owning city's
 * id, written as an XML attribute, with @DirectoryItem naming its modification event and service
 * classes.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem(eventClass = QuarterModifiedEvent.class, serviceClass = AddressService.class)
public class Quarter extends IdTitle
    implements CityItem
{
    private int cityId;

    /**
     * No-argument constructor leaves cityId at 0.
     */
    public Quarter()
    {}

    public Quarter( int cityId, int id, String title )
    {
        super( id, title );

        this.cityId = cityId;
    }

    @XmlAttribute
    public int getCityId()
    {
        return cityId;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }
}
