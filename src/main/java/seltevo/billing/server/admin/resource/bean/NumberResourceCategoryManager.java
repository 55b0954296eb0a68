/*
 * Stores number resource categories in the number_resource_category table using the same save and
 * delete scheme as the IP category manager: an id of zero or less is inserted with its parent and
 * gets the generated id back, and any other id only has title and comment updated.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class NumberResourceCategoryManager
	extends ResourceCategoryManager<NumberResourceCategory>
{

	public NumberResourceCategoryManager(Connection con, int mid)
	{
		super(con, mid);
    }

	@Override
	protected NumberResourceCategory getCategoryFromRs(ResultSet rs)
	{
		NumberResourceCategory res = new NumberResourceCategory();

		try {
            loadStandartCategoryFields(rs, res);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

    public void updateCategory(NumberResourceCategory category) throws BGException {
		String query = null;
		PreparedStatement ps = null;
		try {
			if (category.getId() <= 0) {
				query =
					"INSERT INTO " + tableName
						+ " ( title, comment, parent_id" + " ) VALUES ( ?, ?, ?"
						+ " )";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				// Parameter 3 differs by branch: parent_id on insert and id on update, while title
				// and comment are bound the same way for both.
				ps.setInt(3, category.getParentId());
			} else {
				query =
					"UPDATE " + tableName
						+ " SET title=?, comment=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(3, category.getId());
			}
			
			ps.setString(1, category.getTitle());
			ps.setString(2, category.getComment());

			ps.executeUpdate();

			if (category.getId() <= 0)
				category.setId(ServerUtils.lastInsertId(ps));
		} catch (Exception e) {
			e.printStackTrace();
			throw new BGException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void deleteCategory(int category)
	{
		try {
			String query = "DELETE FROM " + tableName + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, category);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both overrides only delegate to the superclass and add no behaviour of their own.
	 */
	@Override
	public NumberResourceCategory getCategory(int categoryId)
	{
		return super.getCategory(categoryId);
	}

	@Override
	public List<NumberResourceCategory> getCategoryTree()
	{
		return super.getCategoryTree();
	}

	@Override
	protected String getTableName()
	{
		return "number_resource_category";
	}
}
