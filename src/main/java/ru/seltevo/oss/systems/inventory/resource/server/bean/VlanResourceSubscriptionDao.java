/*
 * Stores VLAN subscriptions in the inv_vlan_resource_subscription table through the AbstractDao
 * base and maps each row to a VlanResourceSubscription and back. The queries pick the rows of one
 * VLAN resource whose period overlaps a requested period. A null bound on either side counts as
 * open-ended. updateImpl both inserts and updates, and deleteBySubscriberId removes rows by
 * subscriber.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;

public class VlanResourceSubscriptionDao extends AbstractDao<VlanResourceSubscription> {

	private static final Object mutex = new Object();

	public VlanResourceSubscriptionDao(Connection con, int moduleId) {
		super(con, moduleId, "inv_vlan_resource_subscription");
	}

	@Override
	protected VlanResourceSubscription getFromRS(ResultSet rs) throws SQLException, BGException {
		VlanResourceSubscription result = new VlanResourceSubscription();
		result.setId(rs.getInt("id"));
		result.setVlanResourseId(rs.getInt("vlanResId"));
		result.setVlan(rs.getInt("vlan"));
		result.setDateFrom(rs.getDate("dateFrom"));
		result.setDateTo(rs.getDate("dateTo"));
		result.setSubscriberId(rs.getInt("subscriberId"));
		result.setSubscriberTitle(rs.getString("subscriberTitle"));
		return result;
	}

	@Override
	protected void updateImpl(VlanResourceSubscription b) throws BGException, SQLException {
        PreparedStatement ps;
        // A non-positive id means the bean is not stored yet, so it is inserted. Otherwise the row
        // with that id is updated, and the id is bound as parameter 7, after the six shared
        // fields.
        if (b.getId() <= 0 ) {
            ps = con.prepareStatement("INSERT INTO " + tableName + " (vlanResId, vlan, dateFrom, dateTo,  subscriberId, subscriberTitle) VALUES (?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement("UPDATE " + tableName + " SET vlanResId=?, vlan=?, dateFrom=?, dateTo=?,  subscriberId=?, subscriberTitle=? WHERE id=?");
            ps.setInt(7, b.getId());
        }
        ps.setInt(1, b.getVlanResourseId());
        ps.setInt(2, b.getVlan());
        ps.setDate(3, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
        ps.setDate(4, TimeUtils.convertDateToSqlDate(b.getDateTo()));
        ps.setInt(5, b.getSubscriberId());
        ps.setString(6, b.getSubscriberTitle());

        ps.executeUpdate();

        // The bean's id is still non-positive here, so this repeats the insert test and writes the
        // generated key back into the caller's object. A later call then updates that row instead
        // of inserting a duplicate.
        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }

        ps.close();
	}

	public Set<Integer> subscribedVlans(int vlanResourceId, Date dateFrom, Date dateTo) throws BGException {
		try {
			// A set is used, so a VLAN number held by several matching rows is returned once.
			Set<Integer> result = new HashSet<>(128);
            // Two periods overlap when the row's dateFrom is not after the requested dateTo and
            // the row's dateTo is not before the requested dateFrom. For example, a row for days
            // 1–10 matches a request for days 5–20, because 1<=20 and 10>=5.
            PreparedStatement ps = con.prepareStatement(
            		"SELECT vlan FROM " + tableName + " WHERE vlanResId=?"
            		+ " AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)");
            int idx = 1;
            ps.setInt(idx++, vlanResourceId);
            // Each requested bound is bound twice, once for its IS NULL test and once for its
            // comparison. The requested dateTo goes against the row's dateFrom and the requested
            // dateFrom against the row's dateTo, so these four lines must keep this order.
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateTo));
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateTo));
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateFrom));
            ps.setDate(idx++, TimeUtils.convertDateToSqlDate(dateFrom));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
            	result.add(rs.getInt(1));
            }
            rs.close();
            ps.close();
            return result;
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	public List<VlanResourceSubscription> list(int vlanResourceId, Date dateFrom, Date dateTo) throws BGException {
		// Uses the same overlap filter as subscribedVlans, with the parameters bound in the same
		// crossed order.
		return list("vlanResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
				"id", vlanResourceId, dateTo, dateTo, dateFrom, dateFrom);
	}

    public Result<VlanResourceSubscription> list(int vlanResourceId, Date dateFrom, Date dateTo, Page page) throws BGException {
        return list(page, "vlanResId=? AND (dateFrom IS NULL OR ? IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ? IS NULL OR dateTo>=?)",
                "id", vlanResourceId, dateTo, dateTo, dateFrom, dateFrom);
    }

	public int deleteBySubscriberId(int subscriberId) throws BGException {
		// Removes the subscriber's rows across all VLAN resources and periods.
		return delete("subscriberId=?", subscriberId);
	}
}
