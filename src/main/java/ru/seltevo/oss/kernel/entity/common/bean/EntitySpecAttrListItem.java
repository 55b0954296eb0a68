package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.event.EntitySpecAttrListItemModifiedEvent;

/**
 * Значение атрибута со списком значений
 */
@DirectoryItem(eventClass = EntitySpecAttrListItemModifiedEvent.class)
public class EntitySpecAttrListItem extends IdTitle
{
}
