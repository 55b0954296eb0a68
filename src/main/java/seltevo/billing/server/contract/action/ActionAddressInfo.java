/*
 * Builds the address view for one address parameter of a contract. One joined query reads the
 * stored address together with its house, street, city, area and quarter. That row fills the
 * attributes of an address element, the extra house parameters named in setup, and an
 * AddressStruct. The struct and the stored format key then go to getFormatAddressTable to build
 * the formatted variants, followed by the house-creation flag and the address lists.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionAddressInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException
    {
        // This local cid comes from the request and shadows the inherited field, so the action
        // works on the contract named in the parameters.
        int cid = getIntParameter("cid", -1);
        int pid = getIntParameter("pid", -1);

        Element address = createElement(rootNode, "address");

        // Without both ids, only the create flag and the address lists are produced.
        if(cid > -1 && pid > -1)
        {
            // When no row matches, this stays empty and the struct stays blank, and both still go
            // to getFormatAddressTable.
            String selectedKey = "";

            AddressStruct addressStruct = new AddressStruct();

            // создание запроса и извлечение данных об адресе из БД
            StringBuffer query = new StringBuffer();
            query.append("SELECT param.hid, street.cityid AS cityid, city.title AS city, area.title AS area, quarter.title AS quarter, ");
            query.append("house.streetid AS streetid, street.title AS street, house.frac, house.box_index, ");
            query.append("house.id, house.house, param.pod, param.floor, param.flat, param.room, param.comment, param.format_key, param.address ");
            query.append("FROM contract_parameter_type_2 AS param ");
            // LEFT JOINs keep the parameter row even when the house, street, city, area or quarter
            // record is missing; those columns then read as null.
            query.append("LEFT JOIN address_house AS house ON param.hid=house.id ");
            query.append("LEFT JOIN address_street AS street ON house.streetid=street.id ");
            query.append("LEFT JOIN address_city AS city ON street.cityid=city.id ");
            query.append("LEFT JOIN address_area AS area ON house.areaid=area.id ");
            query.append("LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id ");
            query.append("WHERE param.cid=? AND param.pid=?");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ResultSet rs = ps.executeQuery();

            // заполнение информации о адресе
            if(rs.next())
            {
                address.setAttribute("hid", rs.getString("hid"));
                address.setAttribute("index", rs.getString("box_index"));
                address.setAttribute("cityid", rs.getString("cityid"));
                address.setAttribute("city", rs.getString("city"));

                // The column is read by its table-qualified label and later used to look up this
                // house's extra parameters.
                int houseid = rs.getInt("house.id");

                String temp = rs.getString("area");
                // areaValue carries the raw column, while area carries display text with a
                // placeholder when no area is linked; quarter below follows the same pattern.
                address.setAttribute("areaValue", temp);
                if(temp == null)
                {
                    temp = "Не указано";
                }
                address.setAttribute("area", temp);

                address.setAttribute("streetid", rs.getString("streetid"));
                temp = rs.getString("quarter");
                address.setAttribute("quarterValue", temp);
                if(temp == null)
                {
                    temp = "Не указано";
                }
                address.setAttribute("quarter", temp);
                address.setAttribute("street", rs.getString("street"));

                address.setAttribute("comment", rs.getString("comment"));
                // A house number of 0 shows as empty, leaving only the fraction. For example,
                // house 12 with frac "A" gives "12A".
                address.setAttribute("house", (rs.getInt("house") == 0 ? "" : rs.getString("house")) + rs.getString("frac"));

                address.setAttribute("flat", rs.getString("flat"));
                address.setAttribute("room", rs.getString("room"));
                // An entrance or floor of zero shows as empty, so 0 means not set.
                address.setAttribute("pod", rs.getInt("pod") == 0 ? "" : rs.getString("pod"));
                address.setAttribute("floor", rs.getInt("floor") == 0 ? "" : rs.getString("floor"));
                address.setAttribute("address", rs.getString("address"));

                // формирование дополнительных полей
                String paramString = "address.house";
                // Setup key address.house lists house parameter ids. Each id that has a value for
                // this house becomes a param element, titled from address.house.<id>.title.
                List<String> paramList = Utils.toList(setup.get(paramString, null));
                AddressManager addressManager = new AddressManager(con, setup);
                Map<String, String> paramMap = addressManager.getAddressParams("address_house", houseid);
                Element extraParams = createElement(rootNode, "extraParams");
                for (String str : paramList) {
                    // Ids listed in setup that have no value for this house are skipped.
                    if(paramMap.get(str) != null) {
                        Element param = createElement(extraParams, "param");
                        param.setAttribute("param_title", setup.get(paramString + "." + str + ".title", null));
                        param.setAttribute("param_value", paramMap.get(str));
                        param.setAttribute("param_id", str);
                    }
                }

                // формирование массива данных по адресу
                selectedKey=rs.getString("format_key");

                // Reads the same current row again into the struct, so it must run before rs is
                // closed.
                addressStruct = getAddressStruct(rs);
            }

            rs.close();
            ps.close();

            // создание таблицы адресов (для подставки в форму)
            Element isObject = createElement(rootNode, "object");
            isObject.setAttribute("isObject", "0");
            getFormatAddressTable(addressStruct, pid, selectedKey, false);
        }

        // создание возможности создавать дом
        Element canCreate = createElement(address, "create");
        // Added whether or not the ids were valid, and defaults to "no" when setup lacks
        // address.create.
        canCreate.setAttribute("value", setup.get("address.create", "no"));

        // создание списка адресов
        buildAddressesLists();
    }

    /**
     * Получение структуры адреса
     */
    private AddressStruct getAddressStruct(ResultSet rs) {
        // заполнение полей о адресе
        AddressStruct result = new AddressStruct();

        // Copies the current row into a new struct. A SQL error is printed, and the partly filled
        // struct is returned rather than thrown.
        try
        {
            result.setIndex(rs.getString("box_index"));
            result.setCity(rs.getString("city"));

            String area = rs.getString("area");
            result.setArea(area != null ? area : null);

            String quarter = rs.getString("quarter");
            result.setQuarter(quarter != null ? quarter : null);

            result.setStreet(rs.getString("street"));

            // Unlike the house attribute above, house 0 becomes "0" here, and the fraction is
            // stored separately.
            result.setHouse(String.valueOf(rs.getInt("house")));
            result.setFrac(rs.getString("frac"));

            result.setFlat(rs.getString("flat"));
            result.setRoom(rs.getString("room"));

            result.setPod(rs.getInt("pod") == 0 ? "" : rs.getString("pod"));
            result.setFloor(rs.getInt("floor") == 0 ? "" : rs.getString("floor"));
            result.setComment(rs.getString("comment"));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
