/*
 * Reads, once at construction, the numbers valid on a given date in the listed categories of the
 * module's number_resource table, then answers membership checks against that in-memory set. A
 * number counts as valid when date1 is on or before the date and date2 is empty or on or after it.
 */
package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Проверяет на доступность номера
 */
public class NumberResourceAuditor
{
	private Set<Long> resourceSet = new HashSet<Long>();
	/**
	 * При создании получает список действующих номеров для указанной даты и заданных категорий.
	 */
	public NumberResourceAuditor(Connection con, int moduleId, Date date , String categoryIds)
	{
		String tableName = "number_resource_"+ moduleId;
		if (Utils.notBlankString(categoryIds) && ServerUtils.tableExists(con, tableName)) {}

		try {
			// в список категорий допускаются только цифры и запятые
			String safeCategoryIds = categoryIds.replaceAll("[^0-9,]", "");
			String selectQuery = "SELECT number FROM "+tableName+" WHERE date1<=? AND (date2 IS NULL OR ?<=date2) AND category_id IN ("+ safeCategoryIds
					+")";
			PreparedStatement selectStmt = con.prepareStatement(selectQuery);
			selectStmt.setDate(1, TimeUtils.convertDateToSqlDate(date));
			selectStmt.setDate(2, TimeUtils.convertDateToSqlDate(date));
			ResultSet selectRS = selectStmt.executeQuery();

			while(selectRS.next()) {
				resourceSet.add(Utils.parseLong(selectRS.getString(1)));
			}

			selectRS.close();
			selectStmt.close();

		}catch(Exception e) {
			// On any exception the set keeps only what was read up to that point, possibly
			// nothing, and later checks simply miss.
			e.printStackTrace();
		}
	}

	public boolean containsNumber(String number) {
		boolean contains = false;
		long numberValue = Utils.parseLong(number, -1);
		// Text that does not parse to a positive number is reported as absent without looking at
		// the set, so "0" is never found.
		if(numberValue >0)
		contains = resourceSet.contains(numberValue);

		return contains;
	}
}
