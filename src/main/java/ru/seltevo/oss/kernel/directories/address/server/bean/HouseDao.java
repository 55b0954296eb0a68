/*
 * Reads and writes houses in the address_house table as House beans. getFromRS maps only the
 * house's own columns, and get(id) and list add a city id plus city, area, street and quarter
 * titles from LEFT JOINs. updateImpl first validates the bean. It then uses the private get lookup
 * to refuse a second house with the same street, number and fraction, and inserts or updates by
 * id. list uses one fixed query in which each filter pairs an on/off flag with a value, so unused
 * filters are switched off by binding rather than by changing the SQL.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Доступ к информации о домах.
 */
@SuppressWarnings("SpellCheckingInspection")
public class HouseDao
        extends AbstractIdDao<House> {

    public HouseDao(Connection con) {
        // The table name handed to the base class becomes tableName, which get and list put into
        // their FROM clause.
        super(con, 0, "address_house");
    }

    @Override
    protected House getFromRS(ResultSet rs) throws SQLException, BGException {
        House result = new House();
        result.setId(rs.getInt("id"));
        result.setAreaId(rs.getInt("areaid"));
        result.setQuarterId(rs.getInt("quarterid"));
        result.setStreetId(rs.getInt("streetid"));
        result.setHouse(rs.getInt("house"));
        result.setFrac(rs.getString("frac"));
        result.setPostIndex(rs.getString("box_index"));
        result.setAmount(rs.getInt("amount"));
        result.setComment(rs.getString("comment"));
        result.setDate(TimeUtils.convertSqlDateToDate(rs.getDate("dt")));
        result.setPod(rs.getString("pod_diapazon"));
        return result;
    }

    @Override
    protected void updateImpl(House b) throws BGException, SQLException {
        // A street id of 0 passes this check. A negative street, a house number of 0 or less, or
        // an amount of exactly -1 is refused.
        if (b.getStreetId() < 0 || b.getHouse() <= 0 || b.getAmount() == -1) {
            throw new BGIllegalArgumentException();
        }
        // проверим что уже есть такой адрес
        int id = get(b.getStreetId(), b.getHouse(), b.getFrac());
        if (id > 0 && b.getId() != id) {
            throw new BGMessageException("Дом уже имеется");
        }

        PreparedStatement ps;
        // An id of 0 or less marks a new row, and generated keys are requested so lastInsertId can
        // read the new id.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(
                    "INSERT INTO address_house SET areaid=?, quarterid=?, streetid=?, house=?, frac=?, " +
                            "box_index=?, amount=?, comment=?, dt=?, pod_diapazon=?",
                    Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement("UPDATE address_house SET areaid=?, quarterid=?, streetid=?, house=?, frac=?, " +
                    "box_index=?,amount=?, comment=?, dt=?, pod_diapazon=? WHERE id=?");
            // The id goes to the eleventh placeholder, after the ten columns both statements
            // share, so the bindings below serve insert and update alike.
            ps.setInt(11, b.getId());
        }
        ps.setInt(1, b.getAreaId());
        ps.setInt(2, b.getQuarterId());
        ps.setInt(3, b.getStreetId());
        ps.setInt(4, b.getHouse());
        ps.setString(5, b.getFrac());
        ps.setString(6, b.getPostIndex());
        ps.setInt(7, b.getAmount());
        ps.setString(8, b.getComment());
        ps.setDate(9, TimeUtils.convertDateToSqlDate(b.getDate()));
        // Only pod is passed through Utils.maskNull; frac and comment are bound as they are.
        ps.setString(10, Utils.maskNull(b.getPod()));

        ps.executeUpdate();
        if (b.getId() <= 0) {
            // Writing the key back lets the caller use the saved bean's id at once.
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }


    @Override
    public House get(int id) throws BGException {
        try {
            StringBuilder sb = new StringBuilder(500)
                    .append("SELECT SQL_CALC_FOUND_ROWS house.*, city.id, city.title, area.title, street.title, quarter.title FROM ")
                    .append(tableName).append(" as house");
            sb.append(" LEFT JOIN address_street as street ON street.id=house.streetid");
            sb.append(" LEFT JOIN address_city AS city ON city.id=street.cityid");
            sb.append(" LEFT JOIN address_area as area ON area.id=house.areaid");
            sb.append(" LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid");
            sb.append(" WHERE house.id=?");
            // Qualified labels such as city.id pick the joined table's column rather than house.id
            // from house.*. A house with no matching street, city, area or quarter rows still
            // loads, with null titles and a city id of 0 from getInt.
            PreparedStatement ps = con.prepareStatement(sb.toString());
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            House result;
            if (rs.next()) {
                result = getFromRS(rs);
                result.setCityId(rs.getInt("city.id"));
                result.setCityTitle(rs.getString("city.title"));
                result.setAreaTitle(rs.getString("area.title"));
                result.setStreetTitle(rs.getString("street.title"));
                result.setQuarterTitle(rs.getString("quarter.title"));
            } else {
                // An unknown id gives null, not an exception.
                result = null;
            }
            rs.close();
            ps.close();
            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Returns the id of the first matching house, or 0 if none. A fraction starting with a slash
     * also matches the same text without it, so "/2" finds rows stored as "/2" or "2". index keeps
     * the bindings in step with that optional placeholder.
     */
    private int get(int streetid, int house, String frac) throws SQLException {
        int index = 1, id = 0;

        StringBuffer query = new StringBuffer();
        query.append("SELECT id FROM address_house WHERE streetid=? AND house=?");
        if (frac.startsWith("/")) {
            query.append(" AND ( frac=? OR frac=? )");
        } else {
            query.append(" AND frac=? ");
        }

        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(index++, streetid);
        ps.setInt(index++, house);
        ps.setString(index++, frac);
        if (frac.startsWith("/")) {
            ps.setString(index++, frac.substring(1));
        }
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            id = rs.getInt(1);
        }
        rs.close();
        ps.close();
        return id;
    }

    /**
     * An id or house number of 0 or less, or a blank frac, leaves that filter off. When page is
     * given, it limits the rows and receives the total count.
     */
    public List<House> list(int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page) throws BGException {
        try {
            List<House> result = new ArrayList<>();
            StringBuilder sb = new StringBuilder(500)
                    .append("SELECT SQL_CALC_FOUND_ROWS house.*, city.id, city.title, area.title, street.title, quarter.title FROM ")
                    .append(tableName).append(" as house");
            sb.append(" LEFT JOIN address_street as street ON street.id=house.streetid");
            sb.append(" LEFT JOIN address_city AS city ON city.id=street.cityid");
            sb.append(" LEFT JOIN address_area as area ON area.id=house.areaid");
            sb.append(" LEFT JOIN address_quarter as quarter ON quarter.id=house.quarterid");
            // Each pair reads as (off OR column = value). For example, a streetId of 0 binds true
            // to the first placeholder, so the street test never narrows the result.
            sb.append(
                    " WHERE (? OR house.streetid=?) AND (? OR street.cityid=?) AND (? OR house.areaid=?)  AND (? OR house.quarterid=?)");
            sb.append(" AND (? OR house.house=?) AND (? OR house.frac=? OR house.frac=?)");
            sb.append(" ORDER BY city.title, area.title, quarter.title, street.title, house.house, house.frac");
            if (page != null) {
                sb.append(" LIMIT ?,?");
            }
            PreparedStatement ps = con.prepareStatement(sb.toString());
            ps.setBoolean(1, streetId <= 0);
            ps.setInt(2, streetId);
            ps.setBoolean(3, cityId <= 0);
            ps.setInt(4, cityId);
            ps.setBoolean(5, areaId <= 0);
            ps.setInt(6, areaId);
            ps.setBoolean(7, quarterId <= 0);
            ps.setInt(8, quarterId);
            ps.setBoolean(9, house <= 0);
            ps.setInt(10, house);
            ps.setBoolean(11, Utils.isBlankString(frac));
            ps.setString(12, frac);
            // For a frac like "/12" the second comparison uses "12"; any other text is compared
            // twice as given.
            if (frac.matches("^/[0-9]+$")) {
                ps.setString(13, frac.substring(1));
            } else {
                ps.setString(13, frac);
            }

            if (page != null) {
                // The LIMIT placeholders exist only when page is set, so parameters 14 and 15
                // follow the thirteen filter parameters.
                ps.setInt(14, page.getPageFirstRecordNumber());
                ps.setInt(15, page.getPageSize());
            }
            ResultSet rs = ps.executeQuery();
            if (page != null) {
                // The found-rows count is read right after the query, so it gives the total number
                // of matching rows regardless of LIMIT, as SQL_CALC_FOUND_ROWS requests.
                page.setRecordCount(ServerUtils.foundRows(con));
            }
            while (rs.next()) {
                House b = getFromRS(rs);
                b.setCityId(rs.getInt("city.id"));
                b.setCityTitle(rs.getString("city.title"));
                b.setAreaTitle(rs.getString("area.title"));
                b.setStreetTitle(rs.getString("street.title"));
                b.setQuarterTitle(rs.getString("quarter.title"));
                result.add(b);
            }
            rs.close();
            ps.close();
            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

}
