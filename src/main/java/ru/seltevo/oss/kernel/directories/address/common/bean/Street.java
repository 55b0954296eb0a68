/*
 * Directory item for a street within a city: the id and title from IdTitle plus the owning city's
 * id and title, both written as XML attributes, with @DirectoryItem naming its modification event
 * and service classes.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem(eventClass = StreetModifiedEvent.class, serviceClass = AddressService.class)
public class Street extends IdTitle
    implements CityItem
{
    private int cityId;
    /**
     * Not set by either constructor; it stays null until setCityTitle is called.
     */
    private String cityTitle;

    public Street()
    {}

    /**
     * Sets the city id, id and title only; cityTitle must be set separately if it is needed in the
     * XML.
     */
    public Street( int cityId, int id, String title )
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

    @XmlAttribute
    public String getCityTitle()
    {
        return cityTitle;
    }

    public void setCityTitle( String cityTitle )
    {
        this.cityTitle = cityTitle;
    }

}
