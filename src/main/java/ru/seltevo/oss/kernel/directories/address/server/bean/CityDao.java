/*
 * JDBC persistence for cities in address_city, whose parent link is the country_id column; rows
 * map to City beans, and updateImpl inserts or updates depending on the bean id. It mirrors the
 * city-item DAO layout but filters and stores by country rather than by city.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;

public class CityDao extends AbstractIdDao<City> implements Directory<City> {

    public CityDao(Connection con) {
        super(con, 0, "address_city");
    }

    @Override
    protected City getFromRS(ResultSet rs) throws SQLException, BGException {
        City result = new City();

        result.setId(rs.getInt("id"));
        result.setCountryId(rs.getInt("country_id"));
        result.setTitle(rs.getString("title"));

        return result;
    }

    @Override
    protected void updateImpl(City b) throws BGException, SQLException {
        PreparedStatement ps;

        // An id of zero or less inserts a new row and copies the generated key into the bean; a
        // positive id rewrites that row, with the id bound as the third parameter.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(
                    "INSERT INTO " + tableName + " (country_id, title) VALUES (?,?)",
                    Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(
                    "UPDATE " + tableName + " SET country_id=?, title=? WHERE id=?");
            ps.setInt(3, b.getId());
        }

        ps.setInt(1, b.getCountryId());
        ps.setString(2, b.getTitle());

        ps.executeUpdate();
        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    @Override
    public List<City> list() throws BGException {
        return super.list(null, "title");
    }
    
    public List<City> list(final int countryId, final String title) throws BGException {
        // A true boolean disables the filter after it: countryId 0 lists cities of any country and
        // a blank title skips the prefix match, while countryId 2 with title "Mo" matches
        // country_id=2 AND title LIKE 'Mo%'.
        return super.list("(? OR country_id=?) AND (? OR title LIKE ?)", "title",
                countryId <= 0, countryId,
                Utils.isBlankString(title), title + "%");
    }

    @Override
    public City get(String title) throws BGException {
        return super.get("title=?", title);
    }
}
