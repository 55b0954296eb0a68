/*
 * Event carrying the old and new versions of an entity spec attribute list item. Both versions go,
 * together with the module and user ids, to the generic directory-item-modified event.
 * @XmlRootElement and @XmlSeeAlso let JAXB marshal the event together with its item type.
 */
package ru.seltevo.oss.kernel.entity.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

/**
 * Событие, используется для оповещений об изменении элемента списка атрибута спецификации сущности.
 */
@XmlRootElement
@XmlSeeAlso( { EntitySpecAttrListItem.class })
public class EntitySpecAttrListItemModifiedEvent extends DirectoryItemModifiedEvent<EntitySpecAttrListItem> {
	// The serial version id is computed from the class by SerialUtils rather than written as a
	// literal.
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(EntitySpecAttrListItemModifiedEvent.class);

	// No-argument constructor for unmarshalling. It fills the module and user ids with -1 and both
	// values with null until the fields are bound.
	protected EntitySpecAttrListItemModifiedEvent() {
		super(-1, -1, null, null);
	}

	public EntitySpecAttrListItemModifiedEvent(int moduleId, int userId, EntitySpecAttrListItem oldValue, EntitySpecAttrListItem newValue) {
		super(moduleId, userId, oldValue, newValue);
	}
}
