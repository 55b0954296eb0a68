/*
 * Stores service specifications in the inv_service_spec table through the shared entity DAO base,
 * and also serves them as a Directory. updateImpl inserts or updates a row depending on the id,
 * and getFromRSImpl maps each result row back to a bean. The filtered list builds a WHERE clause
 * in which every condition can be switched off by a boolean parameter. move loads the whole list,
 * checks that no spec would be placed under its own descendant, and then reparents the set in one
 * statement.
 */
package ru.seltevo.oss.systems.inventory.service.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

public class ServiceSpecDao extends AbstractEntityDao<ServiceSpec>
	implements Directory<ServiceSpec>
{
	public ServiceSpecDao(Connection con)
	{
		this(con, 0, 0);
	}

	public ServiceSpecDao(Connection con, int moduleId)
	{
		this(con, moduleId, 0);
	}

	public ServiceSpecDao(Connection con, int moduleId, int userId)
	{
		super(con, moduleId, userId, "inv_service_spec");
	}

	@Override
	protected void updateImpl(ServiceSpec b)
	throws BGException, SQLException
	{
		// An id of zero or below marks a new spec, so it is inserted; a positive id updates the
		// existing row.
		if (b.getId() <= 0)
		{
			PreparedStatement ps = con.prepareStatement( "INSERT INTO " +
				tableName + " (parentId, title, moduleId, identifier, dateFrom, dateTo, comment, description) VALUES (?,?,?,?,?,?,?,?)",
				 Statement.RETURN_GENERATED_KEYS);

			try
			{
				ps.setInt( 1, b.getParentId() );
				ps.setString( 2, b.getTitle() );
				ps.setInt( 3, b.getModuleId() );
				ps.setString( 4, b.getIdentifier() );
				ps.setDate( 5, TimeUtils.convertDateToSqlDate(b.getDateFrom()) );
				ps.setDate( 6, TimeUtils.convertDateToSqlDate(b.getDateTo()) );
				ps.setString( 7, b.getComment() );
				ps.setString( 8, b.getDescription() );
				ps.executeUpdate();
				// установка ID
				b.setId(ServerUtils.lastInsertId(ps));
			}
			finally
			{
				ps.close();
			}
		}
		else
		{
			// parentId is left out of this statement, so an update keeps the spec's place in the
			// tree; reparenting goes through move.
			PreparedStatement ps = con.prepareStatement( "UPDATE " +
				tableName + " SET title=?, moduleId=?, identifier=?, dateFrom=?, dateTo=?, comment=?, description=? WHERE id=?");

			try
			{
				ps.setString( 1, b.getTitle() );
				ps.setInt( 2, b.getModuleId() );
				ps.setString( 3, b.getIdentifier() );
				ps.setDate( 4, TimeUtils.convertDateToSqlDate(b.getDateFrom()) );
				ps.setDate( 5, TimeUtils.convertDateToSqlDate(b.getDateTo()) );
				ps.setString( 6, b.getComment() );
				ps.setString( 7, b.getDescription() );
				ps.setInt( 8, b.getId() );
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Keeps the specs whose validity period overlaps the given dateFrom..dateTo range, treating a
	 * null stored date as open-ended on that side.
	 */
	public List<ServiceSpec> list(int moduleId, Date dateFrom, Date dateTo, String title,
		List<FilterEntityAttr> entityFilter) throws BGException
	{
		java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
		java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);
		// Each condition starts with a boolean placeholder that disables it when true: a negative
		// moduleId, a null date or a blank title switches that filter off. For example, moduleId
		// -1, null dates and title "vpn" bind true for the module flag and both date flags, and
		// false with "%vpn%" for the title, so only the LIKE test applies.
		return super.list(true, null, null,
			null, entityFilter,
			"(? OR moduleId=?)"
			+ " AND (? OR dateFrom IS NULL OR dateFrom<=?)"
			+ " AND (? OR dateTo IS NULL OR ?<=dateTo)"
			+ " AND (? OR " + tableName + ".title LIKE ?)",
			tableName + ".id", null, new Object[]{
			moduleId < 0,
			moduleId,
			sqlDateTo == null,
			sqlDateTo,
			sqlDateFrom == null,
			sqlDateFrom,
			Utils.isBlankString(title),
			"%" + title + "%"
		});
	}

	@Override
	public List<ServiceSpec> list()
	throws BGException
	{
		// Module -1 together with null dates and a null title disables every filter, so all specs
		// are returned.
		return list(-1, null, null, null, null);
	}

	@Override
	protected ServiceSpec getFromRSImpl(ResultSet rs)
		throws SQLException, BGException
	{
		ServiceSpec result = new ServiceSpec();

		result.setId(rs.getInt("id"));
		result.setTitle(rs.getString("title"));
		result.setParentId(rs.getInt("parentId"));
		result.setModuleId(rs.getInt("moduleId"));
		result.setIdentifier(rs.getString("identifier"));
		result.setDateFrom(rs.getDate("dateFrom"));
		result.setDateTo(rs.getDate("dateTo"));
		result.setComment(rs.getString("comment"));
		result.setDescription(rs.getString("description"));

		return result;
	}

	@Override
	public ServiceSpec get(String title)
	throws BGException
	{
		throw new UnsupportedOperationException();
	}

	public void move(int newParentId, Set<Integer> children)
		throws BGException
	{
		// A negative parent id or a null or empty set is rejected before anything is read; a
		// parent id of zero is accepted.
		if (newParentId < 0 || children == null || children.size() == 0)
		{
			throw new BGIllegalArgumentException();
		}

		// For each child, this builds the subtree rooted at it from the full list. If the new
		// parent lies inside that subtree, the move would create a cycle, so the whole move is
		// refused before any row changes. For example, moving spec 5 under spec 9 is refused when
		// 9 is a child of 5.
		final List<ServiceSpec> serviceList = list();
		for (final Integer child : children)
		{
			ServiceSpec tree = TreeUtils.tree(serviceList, child.intValue());
			if (null != TreeUtils.find(tree, newParentId))
			{
				throw new BGMessageException("Невозможно переместить родительский объект в дочерний.");
			}
		}

		try
		{
			// The ids are joined into the IN list text, while the parent id is bound as a
			// parameter; all listed rows change in one statement.
			PreparedStatement ps = con.prepareStatement("UPDATE "
				+ tableName + " SET parentId=? WHERE id IN ("
				+ Utils.toString(children) + ")");

			try
			{
				ps.setInt(1, newParentId);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			// SQL failures surface as BGException, the method's declared exception.
			throw new BGException(e);
		}
	}
}
