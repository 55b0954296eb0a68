/*
 * Directory item for an area within a city: the id and title from IdTitle plus the owning city's
 * id, with @DirectoryItem naming its modification event and service classes.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem(eventClass = AreaModifiedEvent.class, serviceClass = AddressService.class)
public class Area extends IdTitle
    implements CityItem
{
    private int cityId;

    /**
     * No-argument constructor leaves cityId at 0.
     */
    public Area()
    {}

    public Area( int cityId, int id, String title )
    {
        super( id, title );

        this.cityId = cityId;
    }

    public int getCityId()
    {
        return cityId;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }
}
