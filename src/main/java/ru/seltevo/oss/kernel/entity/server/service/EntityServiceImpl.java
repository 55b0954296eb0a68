/*
 * Serves the EntityService web endpoint for business-object specifications, their attributes and
 * the list items of list attributes. Each call goes either to a directory taken from the inherited
 * context or, for attribute lists, to an EntitySpecAttrDao. The class keeps no state of its own,
 * and each call fetches its directory or DAO anew. Update methods pass the object to the directory
 * and then return its id.
 */
package ru.seltevo.oss.kernel.entity.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecAttrDao;

/**
 * Реализация сервиса по работе с бизнес-объектами
 */
@WebService(endpointInterface = "ru.seltevo.oss.kernel.entity.common.service.EntityService")
public class EntityServiceImpl extends AbstractService implements EntityService {

	@Override
	public EntitySpec entitySpecGet(int id) throws BGException {
		// Specs come from a directory keyed with parent 0, and entitySpecList and entitySpecUpdate
		// use the same 0, so all three work on one set.
		return context.getDirectory(EntitySpec.class, 0).get(id);
	}

	@Override
	public List<EntitySpec> entitySpecList() throws BGException {
		return context.getDirectory(EntitySpec.class, 0).list();
	}

	@Override
	public int entitySpecUpdate(EntitySpec t) throws BGException {
		context.getDirectory(EntitySpec.class, 0).update(t);
		// The id is read only after update returns, so it is whatever value the directory has left
		// on the object.
		return t.getId();
	}

	@Override
	public EntitySpecAttr entitySpecAttrGet(int id) throws BGException {
		return context.getDirectory(EntitySpecAttr.class, 0, true).get(id);
	}

	@Override
	public List<EntitySpecAttr> entitySpecAttrList() throws BGException {
		// Attribute lists skip the directory and query through a DAO on the connection from
		// getConnection(), unlike the single-attribute get and update.
		return new EntitySpecAttrDao(getConnection()).list();
	}

	@Override
	public List<EntitySpecAttr> entitySpecAttrListByType(int type) throws BGException {
		return new EntitySpecAttrDao(getConnection()).listByType(type);
	}

	@Override
	public int entitySpecAttrUpdate(EntitySpecAttr t) throws BGException {
		context.getDirectory(EntitySpecAttr.class, 0, false).update(t);
		return t.getId();
	}

	@Override
	public List<EntitySpecAttrListItem> entitySpecAttrListItemList(int parentId) throws BGException {
		return context.getDirectory(EntitySpecAttrListItem.class, parentId, true).list();
	}

	@Override
	public int entitySpecAttrListItemUpdate(int parentId, EntitySpecAttrListItem t) throws BGException {
		context.getDirectory(EntitySpecAttrListItem.class, parentId, true).update(t);
		return t.getId();
	}

	@Override
	public void entitySpecAttrListItemDelete(final int parentId, final int id) throws BGException {
		context.getDirectory(EntitySpecAttrListItem.class, parentId, true).delete(id);
	}

}
