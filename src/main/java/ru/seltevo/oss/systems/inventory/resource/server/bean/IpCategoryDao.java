/*
 * Keeps IP resource categories in a per-module table whose name ends with the given module id.
 * Rows are read into IpCategory by getFromRS and written by updateImpl, which inserts or updates
 * depending on the id. root() builds a synthetic node and passes every listed category to
 * TreeUtils.tree, which assembles the hierarchy under it.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;

public class IpCategoryDao extends AbstractIdDao<IpCategory> {

	public IpCategoryDao( Connection con, int mid) {
		super(con, 0, "inv_ip_category_"+mid);
	}

	@Override
	protected IpCategory getFromRS( ResultSet rs) throws SQLException, BGException {
		IpCategory result = new IpCategory();
		// Columns are read by name, so the table needs id, parentId and title. A NULL parentId
		// comes back as 0 from getInt, which is the same id the synthetic root uses.
		result.setId( rs.getInt("id"));
		result.setParentId( rs.getInt("parentId"));
		result.setTitle( rs.getString("title"));
		return result;
	}
	
	@Override
	protected void updateImpl( IpCategory b) throws BGException, SQLException {
		// A null bean or a blank title is rejected before any SQL is prepared, so no category
		// without a title is ever stored.
		if(b==null || Utils.isBlankString( b.getTitle()) ) {
			throw new BGIllegalArgumentException();
		}
		PreparedStatement ps;
		// An id of zero or less marks a new row. Only the UPDATE has a third placeholder for the
		// id, so parameter 3 is bound only in this branch.
		if( b.getId() <= 0) {
			ps = con.prepareStatement("INSERT INTO "+tableName+ " (parentId, title) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS);
		} else {
			ps = con.prepareStatement("UPDATE "+tableName+ " SET parentId=?, title=? WHERE id=?");
			ps.setInt( 3, b.getId());
		}
		ps.setInt( 1, b.getParentId());
		ps.setString( 2, b.getTitle());
		
		ps.executeUpdate();
		
		// The id is still unset here after an insert, so the generated key is copied back into b
		// and the caller's object carries its new id.
		if( b.getId() <= 0) {
			b.setId( ServerUtils.lastInsertId( ps));
		}
		ps.close();
	}
	
	public IpCategory root() throws BGException {
		IpCategory root = new IpCategory();
		// The root gets id 0 and a fixed title; it is never stored in the table.
		root.setId( 0);
		root.setTitle( "Категории IP ресурсов");
		return TreeUtils.tree( list(null, null), root);
	}

	public List<IpCategory> list() throws BGException {
		return list( null, null);
	}
	
}
