/*
 * Base DAO for tables whose rows link, through an entityId column, to a shared entity row holding
 * the spec id and a title, with attribute values kept in the entity_attr_* tables. update writes
 * the entity row and the subclass row in an order that depends on whether the record is new, and
 * removes the entity row again if the subclass insert fails. Reads join the entity table to add
 * entitySpecId and entityTitle, and can also load attributes. Prepared statements are cached in
 * fields until recycle closes them, and subclasses supply the row mapping and the subclass-table
 * write.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

public abstract class AbstractEntityDao<E extends Entity> extends AbstractEntityAttrDao<E> {
	private static final Logger logger = Logger.getLogger(AbstractEntityDao.class);

	/**
	 * Hands the parent fixed names for the attribute tables and their key and value columns, so
	 * only the subclass table name varies.
	 */
	public AbstractEntityDao(Connection con, int mid, int userId, String tableName) {
		super(con, mid, userId, tableName, "entityId", "entityId", "value", "entitySpecAttrId", "entity_attr_text", "entity_attr_int", "entity_attr_list", "entity_attr_date", "entity_attr_house", "entity_attr_address", "houseId", "value");
	}

	/**
	 * Создает в таблице связку entityId<->entitySpecId, значения title и т.д.
	 */
	protected PreparedStatement insertEntityPS = null;

	/**
	 * Cached like insertEntityPS. Both are prepared lazily on first use and closed by recycle.
	 */
	protected PreparedStatement updateEntityPS = null;

	/**
	 * Inserts a new entity row and stores the generated key as entityId when getId is 0 or
	 * negative; otherwise it rewrites the title of the entity row found by getEntityId. The branch
	 * depends on the subclass row id, not on the entity id.
	 */
	protected void linkEntity(Entity entity) throws SQLException {
		/*
		 * При добавлении в связке необходимо поставить значение атрибута entityId в объект E, указывающее на эту связку, получаемое через ServerUtils.lastInsertId
		 */
		if (entity.getId() <= 0) {
			PreparedStatement ps = insertEntityPS;
			if (ps == null) {
				// RETURN_GENERATED_KEYS is needed so that lastInsertId can read the new key from
				// this statement.
				ps = insertEntityPS = con.prepareStatement("INSERT INTO entity (entitySpecId, title) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
			}
			ps.setInt(1, entity.getEntitySpecId());
			ps.setString(2, entity.getEntityTitle());
			ps.executeUpdate();
			entity.setEntityId(ServerUtils.lastInsertId(ps));
		} else {
			PreparedStatement ps = updateEntityPS;
			if (ps == null) {
				ps = updateEntityPS = con.prepareStatement("UPDATE entity SET title=? WHERE id=?");
			}
			ps.setString(1, entity.getEntityTitle());
			ps.setInt(2, entity.getEntityId());
			ps.executeUpdate();
		}
	}

	/**
	 * Undoes linkEntity when the subclass insert fails. Unlike the cached statements, it prepares
	 * a new statement on each call and closes it here.
	 */
	protected void unlinkEntity(int entityId) throws SQLException {
		PreparedStatement ps = con.prepareStatement("DELETE FROM entity WHERE entity.id=?");
		ps.setInt(1, entityId);
		ps.executeUpdate();
		ps.close();
	}

	@Override
	protected int deleteImpl(int id) throws BGException {
		int result = 0;

		try {
			PreparedStatement ps = con.prepareStatement(
					new StringBuilder("DELETE FROM e, entity, entity_attr_text, entity_attr_int, entity_attr_list, entity_attr_date, entity_attr_house, entity_attr_address USING ").append(tableName).append(" as e")
							.append(" LEFT JOIN entity ON entity.id=e.entityId").append(" LEFT JOIN entity_attr_text ON entity_attr_text.entityId=e.entityId").append(" LEFT JOIN entity_attr_int ON entity_attr_int.entityId=e.entityId")
							.append(" LEFT JOIN entity_attr_list ON entity_attr_list.entityId=e.entityId").append(" LEFT JOIN entity_attr_date ON entity_attr_date.entityId=e.entityId")
							.append(" LEFT JOIN entity_attr_house ON entity_attr_house.entityId=e.entityId").append(" LEFT JOIN entity_attr_address ON entity_attr_address.entityId=e.entityId").append(" WHERE e.id=?").toString());
			ps.setInt(1, id);
			result = ps.executeUpdate();
			ps.close();
			return result;
		}

		catch (SQLException e) {
			throw new BGException(e);
		}

	}

	@Override
	public void update(E b) throws BGException {
		try {
			if (b.getEntitySpecId() > 0) {
				Directory<? extends EntitySpec> entitySpecDirectory = getEntitySpecDirectory();
				EntitySpec entitySpec = entitySpecDirectory.get(b.getEntitySpecId());
				if (entitySpec != null) {
					String entityTitle = entitySpec.createEntityTitle(b);
					b.setEntityTitle(entityTitle);
				} else {
					b.setEntityTitle(b.getTitle());
				}
			} else {
				b.setEntityTitle(b.getTitle());
			}

			// A record counts as new when getId is 0 or negative. The entity row must exist before
			// updateImpl so that the subclass row can carry its key.
			if (b.getId() <= 0) {
				/*
				 * Сначала записать entity, вставить в entity выбрать id вставленного и занести. Если entitySpecId != 0 необходимо записать значения атрибутов справочника по ключу entityId.
				 */
				linkEntity(b);

				// On either failure the just-inserted entity row is deleted and the exception is
				// rethrown, so attributes are written only after updateImpl succeeds.
				try {
					updateImpl(b);
				} catch (SQLException e) {
					unlinkEntity(b.getEntityId());
					throw e;
				} catch (BGException e) {
					unlinkEntity(b.getEntityId());
					throw e;
				}
				// после updateImpl заносятся данные в таблицу БД, ключ id к которой имеет значение у @entityId - получаем его
				updateEntityAttributes(b.getEntityId(), b.getEntityAttributes());
			} else {
				/*
				 * При редактировании сначала обновляется запись, затем значения атрибутов по ключу entityId, затем значения в entity, ключ id которого равен значению @entityId
				 */
				updateImpl(b);
				// For existing records linkEntity runs last and always takes its UPDATE branch,
				// because getId is positive here, so it rewrites the title on the entityId already
				// held by the bean.
				updateEntityAttributes(b.getEntityId(), b.getEntityAttributes());
				linkEntity(b);
			}
		} catch (SQLException e) {
			// SQLExceptions from any step, including the rollback delete, are passed to the
			// parent's processException.
			processException(e);
		}
	}

	@Override
	protected List<E> list(boolean loadAttributes, Page page, String what, String join, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params)
			throws BGException {
		try {
			int pageSize, pageIndex;
			if (page != null) {
				// Если в погинации запрошено показать все записи
				pageSize = page.getPageSize();
				pageIndex = page.getPageIndex();

				if (pageIndex <= 0) {
					pageSize = 0;
				}
			} else {
				pageSize = 0;
				pageIndex = 0;

			}

			// The SQL_CALC_FOUND_ROWS prefix lets foundRows report the total without LIMIT.
			// entitySpecId and entityTitle are appended because getFromRS may read them. For
			// example, what "t.id" becomes "SQL_CALC_FOUND_ROWS t.id, entity.entitySpecId,
			// entity.title as entityTitle".
			if (what == null) {
				what = new StringBuilder("SQL_CALC_FOUND_ROWS ").append(tableName).append(".*, entity.entitySpecId, entity.title as entityTitle").toString();
			} else {
				what = new StringBuilder("SQL_CALC_FOUND_ROWS ").append(what).append(", entity.entitySpecId, entity.title as entityTitle").toString();
			}

			List<E> result = listImpl(loadAttributes,
					pageSize, pageIndex,
					what,
					new StringBuilder("LEFT JOIN entity ON entity.id=").append(tableName).append(".entityId").toString(),
					join,
					entityFilter,
					filter,
					groupBy, // GroupBy
					orderBy,
					params);

			// foundRows reads the total from the SQL_CALC_FOUND_ROWS query run on con.
			if (page != null)
				page.setRecordCount(ServerUtils.foundRows(con));

			return result;
		} catch (SQLException e) {
			// The empty list is returned only if processException does not throw.
			processException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Подготовленное выражения для выборки записи ядра справочника.
	 */
	protected PreparedStatement getImplPS = null;

	static {
		// When the class loads, this block creates an anonymous AddressItemModifiedEventListener.
		// Its newDao builds an AbstractEntityDao with a null table name, a row mapping that
		// returns null and an updateImpl that does nothing, so only inherited code does work. Any
		// Throwable is logged and swallowed, so class loading still succeeds.
		try {

			new AddressItemModifiedEventListener() {

				@Override
				protected AbstractEntityAttrDao<?> newDao(ServerContext context) {
					return new AbstractEntityDao<Entity>(context.getConnection(), context.getModuleId(), context.getUserId(), null) {

						@Override
						protected Entity getFromRSImpl(ResultSet rs) throws SQLException, BGException {
							return null;
						}

						@Override
						protected void updateImpl(Entity b) throws BGException, SQLException {

						}
					};
				}
			};

		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}

	}

	@Override
	protected E getImpl(int id) throws BGException, SQLException {
		PreparedStatement ps = getImplPS;
		if (ps == null) {
			ps = getImplPS = con.prepareStatement(
					new StringBuilder("SELECT ").append(tableName).append(".*, entity.entitySpecId, entity.title as entityTitle FROM ").append(tableName).append(" LEFT JOIN entity ON entity.id=")
							.append(tableName).append(".entityId WHERE ").append(tableName).append(".id=?").toString()
					);
		}

		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();

		E result;
		if (rs.next()) {
			result = getFromRS(rs, true, true);
		} else {
			result = null;
		}
		rs.close();

		return result;
	}

	@Override
	protected E getFromRS(ResultSet rs, boolean loadAttributes, boolean loadEntityTitle) throws SQLException, BGException {
		E result = getFromRSImpl(rs);
		if (loadAttributes) {
			if (result.getEntitySpecId() == 0)
				result.setEntitySpecId(rs.getInt("entitySpecId"));
			result.setEntityAttributes(getEntityAttributes(result.getEntitySpecId(), result.getEntityId()));
		}

		if (loadEntityTitle)
			result.setEntityTitle(rs.getString("entityTitle"));

		return result;
	}

	/**
	 * Анализирует {@link ResultSet} и строит объект типа E.<br>
	 * Вызов #next() и закрытие {@link ResultSet} находятся вне зоны ответственности данного метода.
	 */
	protected abstract E getFromRSImpl(ResultSet rs) throws SQLException, BGException;

	@Override
	public void recycle() throws BGException {
		try {
			if (insertEntityPS != null) {
				insertEntityPS.close();
				insertEntityPS = null;
			}

			if (updateEntityPS != null) {
				updateEntityPS.close();
				updateEntityPS = null;
			}

			if (getImplPS != null) {
				getImplPS.close();
				getImplPS = null;
			}

		} catch (SQLException e) {
			throw new BGException(e);
		} finally {
			super.recycle();
		}
	}

	@Override
	protected Result<E> list(Page page, String filter, String orderBy, Object... params) throws BGException {
		try {
			int pageSize, pageIndex;
			if (page != null) {
				// Если в погинации запрошено показать все записи
				pageSize = page.getPageSize();
				pageIndex = page.getPageIndex();

				if (pageIndex <= 0) {
					pageSize = 0;
				}
			} else {
				pageSize = 0;
				pageIndex = 0;
			}

			List<E> result = listImpl(true,
					pageSize, pageIndex,
					new StringBuilder("SQL_CALC_FOUND_ROWS ").append(tableName).append(".*, entity.entitySpecId, entity.title as entityTitle").toString(),
					new StringBuilder("LEFT JOIN entity ON entity.id=").append(tableName).append(".entityId").toString(),
					null,
					null,
					filter,
					null,
					orderBy,
					params);

			if (page != null)
				page.setRecordCount(ServerUtils.foundRows(con));

			return new Result<>(result, page);
		} catch (SQLException e) {
			processException(e);
			return new Result<>(Collections.<E> emptyList());
		}
	}

	@Override
	protected List<E> listImpl(int pageSize, int pageIndex, String filter, String orderBy, Object... params) throws BGException, SQLException {
		List<E> result = listImpl(true,
				pageSize, pageIndex,
				new StringBuilder(String.valueOf(tableName)).append(".*, entity.entitySpecId, entity.title as entityTitle").toString(),
				new StringBuilder("LEFT JOIN entity ON entity.id=").append(tableName).append(".entityId").toString(),
				null,
				null,
				filter,
				null,
				orderBy,
				params);

		return result;
	}

}
