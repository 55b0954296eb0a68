package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Доступ к информации об улицах.
 */
public class StreetDao
        extends AbstractCityItemDao<Street> {

    /**
     * Создание DAO с указанием таблицы.
     *
     * @param con  соединение с БД.
     */
    public StreetDao(Connection con) {
        super(con, "address_street");
    }

    @Override
    protected Street newBean() {
        return new Street();
    }

    /**
     * Return postcode by street ID
     * @param streetId - ID of street
     * @return - postcode
     * @throws BGException
     */
    public String getPostIndex(int streetId) throws  BGException {
        // Returns null when the street id is not found.
        String index = null;
        try {
            PreparedStatement ps = con.prepareStatement(new StringBuilder("SELECT p_index FROM ")
                    .append(tableName).append(" WHERE id=?").toString());
            ps.setInt(1, streetId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                index = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return index;
    }

    public List<Street> search(int cityId, String title, String cityTitle, Page page) throws BGException {
        // With both titles blank, the call falls back to list(cityId, title). page is used only on
        // the search below.
        if(Utils.isBlankString(title) && Utils.isBlankString(cityTitle)) {
            return list(cityId, title);
        }
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT street.*, city.title as cityTitle, CONCAT(city.title, ', ', street.title) as tt FROM address_street as street");
            sb.append(" LEFT JOIN address_city as city ON city.id=street.cityid");

            sb.append(" WHERE (? OR street.cityid=?) AND (? OR city.title LIKE ?)");

            // args is taken from title before the blank check below; a null title gives no words.
            String args[] = title != null ? title.split("\\s+") : new String[0];
            int n=0, nl=0;

            if(Utils.notBlankString(title)) {
                // The broad LIKE on city or street title uses only the longest word. Each
                // non-empty word must also occur in the combined "city, street" text.
                sb.append(" AND (city.title LIKE ? OR street.title LIKE ?) HAVING");
                for(int i=0; i<args.length; i++)
                    if(args[i].length()>0) {
                        if(args[i].length()>nl) {
                            n=i;
                            nl=args[i].length();
                        }
                        sb.append(" tt LIKE ? AND");
                    }
                // Removes the trailing " AND" left after the last HAVING condition.
                sb.setLength(sb.length() - 4);
            }
            sb.append(" ORDER BY street.title");

            int pageSize = 0, pageIndex = 0;
            if (page != null) {
                pageSize = page.getPageSize();
                pageIndex = page.getPageIndex();
                // Page index is 1-based. An index of 0 or below turns off paging entirely.
                if (pageIndex <= 0) {
                    pageSize = 0;
                }
            }
            if (pageSize > 0 && pageIndex > 0) {
                sb.append(" LIMIT ?, ?");
            }

            PreparedStatement ps = con.prepareStatement(sb.toString());
            int idx = 0;

            // Binding order must follow the SQL: city id switch and id, city switch and pattern, then
            // the longest word twice, then one pattern per non-empty word, then the limits.
            ps.setBoolean(++idx, cityId <= 0);
            ps.setInt(++idx, cityId);
            ps.setBoolean(++idx, Utils.isBlankString(cityTitle));
            ps.setString(++idx, "%" + cityTitle + "%");
            if(Utils.notBlankString(title)) {
                ps.setString(++idx, "%" + args[n] + "%");
                ps.setString(++idx, "%" + args[n] + "%");
                for(int i=0; i<args.length; i++)
                    if(args[i].length()>0)
                        ps.setString(++idx, "%" + args[i] + "%");
            }

            if (pageSize > 0) {
                // The offset is (index-1)*size. For example, page 3 of 20 gives offset 40.
                ps.setInt(++idx, (pageIndex - 1) * pageSize);
                ps.setInt(++idx, pageSize);
            }

            List<Street> result = new ArrayList<Street>();

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Street street = getFromRS(rs);
                street.setCityTitle(rs.getString("cityTitle"));
                result.add(street);
            }
            rs.close();
            ps.close();
            return result;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
}
