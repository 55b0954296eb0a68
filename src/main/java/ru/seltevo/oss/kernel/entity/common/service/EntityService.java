/*
 * Web service contract for entity specifications, their attributes and each attribute's list
 * items. Each of these has list, get-by-id and int-returning update calls, and list items also
 * have a delete. List-item calls take the owning attribute id as a separate argument, and every
 * method may throw BGException.
 */
package ru.seltevo.oss.kernel.entity.common.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;

@WebService
public interface EntityService {
	List<EntitySpec> entitySpecList() throws BGException;

	EntitySpec entitySpecGet(int id) throws BGException;

	int entitySpecUpdate(EntitySpec entitySpec) throws BGException;

	List<EntitySpecAttr> entitySpecAttrList() throws BGException;

	/**
	 * Returns the attributes of one attribute type, selected by type.
	 */
	List<EntitySpecAttr> entitySpecAttrListByType(int type) throws BGException;

	EntitySpecAttr entitySpecAttrGet(int id) throws BGException;

	int entitySpecAttrUpdate(EntitySpecAttr item) throws BGException;

	List<EntitySpecAttrListItem> entitySpecAttrListItemList(int entitySpecAttrId) throws BGException;

	/**
	 * Takes the owning attribute id apart from the item, so the item is written within that
	 * attribute.
	 */
	int entitySpecAttrListItemUpdate(int entitySpecAttrId, EntitySpecAttrListItem item) throws BGException;

	void entitySpecAttrListItemDelete(int entitySpecAttrId, int id) throws BGException;
}
