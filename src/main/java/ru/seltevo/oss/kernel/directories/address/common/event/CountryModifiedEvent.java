/*
 * Event reporting a modified Country directory item; module id, user id and the old and new
 * Country go straight to the generic modified-event base, and JAXB annotations let it travel as
 * XML.
 */
package ru.seltevo.oss.kernel.directories.address.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

@XmlRootElement
@XmlSeeAlso(Country.class)
public class CountryModifiedEvent extends DirectoryItemModifiedEvent<Country> {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(CountryModifiedEvent.class);

    /**
     * Kept for JAXB unmarshalling.
     */
    protected CountryModifiedEvent() {}

    public CountryModifiedEvent(final int moduleId, final int userId, final Country oldItem, final Country newItem) {
        super(moduleId, userId, oldItem, newItem);
    }
}
