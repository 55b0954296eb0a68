/*
 * Stores IP resource categories in the ip_resource_category table, building them from result rows
 * through the shared field loader and saving them with INSERT or UPDATE depending on the id.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class IPResourceCategoryManager
	extends ResourceCategoryManager<IPResourceCategory>
{

	public IPResourceCategoryManager(Connection con, int moduleId)
	{
		super(con, moduleId);
	}

	@Override
	protected IPResourceCategory getCategoryFromRs(ResultSet rs)
	{
		IPResourceCategory res = new IPResourceCategory();
		try {
            loadStandartCategoryFields(rs, res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public void updateCategory(IPResourceCategory resourceCategory)
		throws BGException
	{
		String query = null;
		PreparedStatement stmt = null;
		try {
			// An id of zero or less marks a new category: it is inserted together with its parent
			// and then receives the generated id, while an existing category only has its title
			// and comment changed, never its parent.
			if (resourceCategory.getId() <= 0) {
				query =
					"INSERT INTO " + tableName + " (title, comment, parent_id) VALUES (?, ?, ?)";
				stmt = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				stmt.setInt(3, resourceCategory.getParentId());
			}
			else {
				query = "UPDATE " + tableName + " SET title=?, comment=? WHERE id=?";
				stmt = con.prepareStatement(query);
				stmt.setInt(3, resourceCategory.getId());
			}
			// Parameters 1 and 2 are the same for both statements; parameter 3 is parent_id for
			// the insert and id for the update.
			stmt.setString(1, resourceCategory.getTitle());
			stmt.setString(2, resourceCategory.getComment());
			stmt.executeUpdate();

			if (resourceCategory.getId() <= 0)
				resourceCategory.setId(ServerUtils.lastInsertId(stmt));
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BGException(e);
		}
	}

	@Override
	public void deleteCategory(int categoryId)
	{
		PreparedStatement stmt = null;
		String query = null;
		try {
			// Failures are only printed and not rethrown, so a caller cannot tell whether the row
			// was removed.
			query = "DELETE FROM " + tableName + " WHERE id=?";
			stmt = con.prepareStatement(query);
			stmt.setInt(1, categoryId);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getTableName()
	{
		return "ip_resource_category";
	}

}
