/*
 * Event reporting a modified City directory item, passing module id, user id and the old and new
 * City straight to the generic base.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * XmlSeeAlso puts City into the JAXB context, which the base's erased type parameter cannot do.
 */
@XmlRootElement
@XmlSeeAlso(City.class)
public class CityModifiedEvent extends DirectoryItemModifiedEvent<City> {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(CityModifiedEvent.class);

    protected CityModifiedEvent() {}

    public CityModifiedEvent(final int moduleId, final int userId, final City oldItem, final City newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
