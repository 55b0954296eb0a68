/*
 * Directory item for a country, holding only IdTitle's id and title, with @DirectoryItem naming
 * its modification event and service classes.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.event.CountryModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem(eventClass = CountryModifiedEvent.class, serviceClass = AddressService.class)
public class Country
    extends IdTitle
{
}
