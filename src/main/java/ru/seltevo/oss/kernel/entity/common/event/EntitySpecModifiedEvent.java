/*
 * Event carrying the old and new versions of an entity specification, with the module and user
 * ids. It is passed to the generic directory-item-modified event, and the annotations let JAXB
 * marshal it with EntitySpec.
 */
package ru.seltevo.oss.kernel.entity.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Событие, используется для оповещений об изменении спецификации сущности.
 */
@XmlRootElement
@XmlSeeAlso( { EntitySpec.class })
public class EntitySpecModifiedEvent extends DirectoryItemModifiedEvent<EntitySpec> {
	// Derived by SerialUtils from the class rather than fixed as a literal.
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(EntitySpecModifiedEvent.class);

	// No-argument constructor for unmarshalling, with -1 ids and null values.
	protected EntitySpecModifiedEvent() {
		super(-1, -1, null, null);
	}

	public EntitySpecModifiedEvent(int moduleId, int userId, EntitySpec oldValue, EntitySpec newValue) {
		super(moduleId, userId, oldValue, newValue);
	}
}
