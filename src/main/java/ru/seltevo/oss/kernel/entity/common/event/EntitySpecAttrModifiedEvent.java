/*
 * Event carrying the old and new versions of an entity spec attribute, with the module and user
 * ids. It is passed to the generic directory-item-modified event, and the annotations let JAXB
 * marshal it with EntitySpecAttr.
 */
package ru.seltevo.oss.kernel.entity.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Событие, используется для оповещений об изменении атрибута спецификации сущности.
 */
@XmlRootElement
@XmlSeeAlso( { EntitySpecAttr.class })
public class EntitySpecAttrModifiedEvent extends DirectoryItemModifiedEvent<EntitySpecAttr> {
	// Computed by SerialUtils from the class instead of being written as a fixed literal.
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(EntitySpecAttrModifiedEvent.class);

	// Used for unmarshalling. It puts -1 in both ids and null in both values until the fields are
	// bound.
	protected EntitySpecAttrModifiedEvent() {
		super(-1, -1, null, null);
	}

	public EntitySpecAttrModifiedEvent(int moduleId, int userId, EntitySpecAttr oldValue, EntitySpecAttr newValue) {
		super(moduleId, userId, oldValue, newValue);
	}
}
