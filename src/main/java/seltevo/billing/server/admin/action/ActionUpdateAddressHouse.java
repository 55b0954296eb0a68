/*
 * Creates or updates a row in address_house from request parameters. The house number and fraction
 * can arrive either as separate house/frac parameters or as one houseAndFrac string. That string
 * is split first, and its parts serve as the defaults. Before writing, getHouseId looks for a
 * house with the same street, number and fraction, and the save is refused if that row has another
 * id. An id of "new" inserts and returns the generated key in an address element. Any other id
 * updates that row and sends AddressUtils.onUpdateHouse.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.AddressUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionUpdateAddressHouse
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int houseNumber = -1;
        String houseFrac = "";

        // парсер параметров "номер дома + дробь дома"
        String houseAndFrac = getParameter("houseAndFrac", null);

        // Leading digits form the number, and everything from the first non-digit on becomes the
        // fraction. For example, "12/3" gives 12 and "/3", and "5a" gives 5 and "a".
        if (houseAndFrac != null)
        {
            StringBuilder str = new StringBuilder();

            for (int i = 0; i < houseAndFrac.length(); i++)
            {
                char ch = houseAndFrac.charAt(i);

                if (!Character.isDigit(ch))
                {
                    houseFrac = houseAndFrac.substring(i);
                    break;
                }
                str.append(ch);
            }

            houseNumber = Utils.parseInt(str.toString(), 0);
        }

        String id = getParameter("id");
        int streetid = getIntParameter("streetid", -1);
        int areaid = getIntParameter("areaid", -1);
        int quarterid = getIntParameter("quarterid", -1);
        // Explicit house and frac parameters take precedence over the values parsed from
        // houseAndFrac. When neither supplies a number, house stays -1 and the check below rejects
        // the request.
        int house = getIntParameter("house", houseNumber);
        String box_index = getParameter("box_index", "");
        int amount = getIntParameter("amount", 0);
        String frac = getParameter("frac", houseFrac);
        String comment = getParameter("comment", "");
        String pod = getParameter("pod", "");
        Date dt = getDateParameter("dt");

        // ошибка, выводим сообщение
        if (id == null || streetid == -1 || house == -1 || amount == -1)
        {
            // amount defaults to 0, so the amount check fails only when -1 is sent explicitly.
            throw new BGIllegalArgumentException();
        }

        // проверяем, есть ли такой дом
        int houseId = getHouseId(streetid, house, frac);
        // getHouseId returns 0 when nothing matches. An existing row with the same street, number
        // and fraction blocks the save unless its id equals the id being updated.
        if (houseId > 0 && Utils.parseInt(id) != houseId)
        {
            throw new BGMessageException("Дом уже имеется");
        }

        int index = 1;
        StringBuffer query = new StringBuffer();

        // добавляем новый дом
        if ("new".equals(id))
        {
            query.append("INSERT INTO address_house SET areaid=?, quarterid=?, streetid=?, ");
            query.append("house=?, frac=?, box_index=?, amount=?, comment=?, dt=?, pod_diapazon=?");

            // RETURN_GENERATED_KEYS lets getGeneratedKeys return the new house id, which is sent
            // back in the hid attribute.
            PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
            ps.setInt(index++,    areaid);
            ps.setInt(index++,    quarterid);
            ps.setInt(index++,    streetid);
            ps.setInt(index++,    house);
            ps.setString(index++, frac);
            ps.setString(index++, box_index);
            ps.setInt(index++,    amount);
            ps.setString(index++, comment);
            ps.setDate(index++,   TimeUtils.convertDateToSqlDate(dt));
            ps.setString(index++, pod);

            ps.executeUpdate();

            // получаем ID друма
            ResultSet rs = ps.getGeneratedKeys();

            // If no key comes back, no address element is added to the response.
            if (rs.next())
            {
                Element address = createElement(rootNode, "address");
                address.setAttribute("hid", String.valueOf(rs.getInt(1)));
            }

            rs.close();
            ps.close();
        }
        else
        {
            // обновляем дом
            query.append("UPDATE address_house SET areaid=?, quarterid=?, streetid=?, house=?, ");
            query.append("frac=?, box_index=?,amount=?, comment=?, dt=?, pod_diapazon=? WHERE id=?");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(index++,    areaid);
            ps.setInt(index++,    quarterid);
            ps.setInt(index++,    streetid);
            ps.setInt(index++,    house);
            ps.setString(index++, frac);
            ps.setString(index++, box_index);
            ps.setInt(index++,    amount);
            ps.setString(index++, comment);
            ps.setDate(index++,   TimeUtils.convertDateToSqlDate(dt));
            ps.setString(index++, pod);
            // The id is bound as the string received, not as the parsed number.
            ps.setString(index++, id);
            ps.executeUpdate();
            ps.close();

            // оповещение об изменении дома
            AddressUtils.onUpdateHouse(setup, getIntParameter("id", -1));
        }
    }

    /**
     * Ищет ID дома по адресу
     *
     * @param streetid - ID улицы
     * @param house    - № дома
     * @param frac     - дробь дома
     */
    private int getHouseId(int streetid, int house, String frac)
        throws SQLException
    {
        int index = 1;
        int houseId = 0;
        StringBuffer query = new StringBuffer();

        query.append("SELECT id FROM address_house WHERE streetid=? AND house=?");
        // A fraction starting with "/" also matches the same fraction stored without the slash.
        // For example, "/3" searches for frac "/3" or "3", while "a" matches only "a".
        if (frac.startsWith("/"))
        {
            query.append(" AND ( frac=? OR frac=? )");
        }
        else
            query.append(" AND frac=? ");

        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(index++,    streetid);
        ps.setInt(index++,    house);
        ps.setString(index++, frac);

        if (frac.startsWith("/"))
        {
            ps.setString(index++, frac.substring(1));
        }

        ResultSet rs = ps.executeQuery();

        // Only the first matching row is used.
        if (rs.next())
        {
            houseId =  rs.getInt(1);
        }

        rs.close();
        ps.close();

        return houseId;
    }
}
