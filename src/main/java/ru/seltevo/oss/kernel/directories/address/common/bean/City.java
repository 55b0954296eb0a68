/*
 * Directory item for a city: an IdTitle that also carries its country's id and a position index,
 * both written as XML attributes, with @DirectoryItem naming its modification event and service
 * classes.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem(eventClass = CityModifiedEvent.class, serviceClass = AddressService.class)
public class City extends IdTitle
{
    /**
     * Only set through the setter, since there is no constructor taking it; it stays 0 until then.
     */
    private int countryId;
    private int positionIndex;

    @XmlAttribute
    public int getCountryId()
    {
        return countryId;
    }

    public void setCountryId( int countryId )
    {
        this.countryId = countryId;
    }

    @XmlAttribute
    public int getPositionIndex()
    {
        return positionIndex;
    }

    public void setPositionIndex( int positionIndex )
    {
        this.positionIndex = positionIndex;
    }
}
