/*
 * Builds the XML reply for editing an address parameter. When object and param are given, one
 * joined query reads the stored address, with its house, street, city, area and quarter titles,
 * into attributes of an "address" element and into an AddressStruct. The inherited helpers then
 * add the format table for that struct and the selected format key, the "create" flag from setup,
 * and the address lists. With no stored row the struct stays empty and the key stays null, and the
 * same helpers still run.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionAddressParamValueGet extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // Created before the lookup so that the element exists, with no attributes, when the ids
        // are missing or no row matches.
        Element address = createElement(rootNode, "address");

        AddressStruct addressStruct = new AddressStruct();
        String selectedKey = null;

        final int object = getIntParameter("object", -1);
        final int param = getIntParameter("param", -1);
        // Zero passes this check, unlike the update actions, which require positive ids; -1 means
        // the parameter was absent.
        if(object > -1 && param > -1)
        {
            // The LEFT JOINs keep the address row even when the house, or its area, quarter,
            // street or city, is absent; those columns then come back null.
            String query =
                " SELECT "+
                    " address.hid, "+
                    " street.cityid as cityid, "+
                    " city.title as city, "+
                    " area.title as area, "+
                    " quarter.title as quarter, "+
                    " house.streetid as streetid, "+
                    " street.title as street, "+
                    " house.frac, "+
                    " house.box_index, house.house, "+
                    " address.pod, "+
                    " address.floor, "+
                    " address.flat, "+
                    " address.room, "+
                    " address.comment, "+
                    " address.format_key, "+
                    " address.address "+
                " FROM object_param_value_address AS address "+
                    " LEFT JOIN address_house as house on address.hid=house.id "+
                    " LEFT JOIN address_area as area ON house.areaid=area.id "+
                    " LEFT JOIN address_quarter as quarter ON house.quarterid=quarter.id "+
                    " LEFT JOIN address_street as street ON house.streetid=street.id "+
                    " LEFT JOIN address_city as city ON street.cityid=city.id "+
                " WHERE address.object_id=? AND address.param_id=? ";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, object);
            ps.setInt(2, param);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read.
            if(rs.next())
            {
                address.setAttribute("hid", rs.getString("hid"));
                address.setAttribute("index", rs.getString("box_index"));
                address.setAttribute("cityid", rs.getString("cityid"));
                address.setAttribute("city", rs.getString("city"));
                address.setAttribute("area", rs.getString("area"));
                address.setAttribute("streetid", rs.getString("streetid"));
                address.setAttribute("quarter", rs.getString("quarter"));
                address.setAttribute("street", rs.getString("street"));
                address.setAttribute("comment", rs.getString("comment"));
                address.setAttribute("frac", rs.getString("frac"));
                // getInt returns 0 for SQL NULL, so a missing or zero house, pod or floor becomes
                // an empty string: house 0 gives "", and house 12 gives "12".
                address.setAttribute("house", (rs.getInt("house") == 0) ? "" : rs.getString("house"));
                address.setAttribute("flat", rs.getString("flat"));
                address.setAttribute("room", rs.getString("room"));
                address.setAttribute("pod", (rs.getInt("pod") == 0) ? "" : rs.getString("pod"));
                address.setAttribute("floor", (rs.getInt("floor") == 0) ? "" : rs.getString("floor"));
                address.setAttribute("address", rs.getString("address"));
                // Passed to getFormatAddressTable below to mark the format the stored address was
                // built with.
                selectedKey = rs.getString("format_key");
                addressStruct = getAddressStruct(rs);
            }
            rs.close();
            ps.close();
        }

        // different address for objects
        Element isObject = createElement(rootNode, "object");
        // Sets isObject to "1" on a separate "object" element under the root.
        isObject.setAttribute("isObject", "1");
        getFormatAddressTable(addressStruct, param, selectedKey, true);
        // isCreate ?
        Element canCreate = createElement(address, "create");
        // Copies the setup value address.create into the create element, using "no" when it is
        // unset.
        canCreate.setAttribute("value", setup.get("address.create", "no"));
        buildAddressesLists();
    }

    /**
     * Copies the current row into a new AddressStruct for format rendering. An SQLException is
     * printed, and the fields filled up to that point are returned.
     */
    private AddressStruct getAddressStruct(ResultSet rs)
    {
        AddressStruct result = new AddressStruct();

        try
        {
            result.setIndex(rs.getString("box_index"));
            result.setCity(rs.getString("city"));
            String area = rs.getString("area");
            // A null area or quarter stays null in the struct.
            result.setArea((area != null ) ? area : null);
            String quarter = rs.getString("quarter");
            result.setQuarter((quarter != null) ? quarter : null );
            result.setStreet(rs.getString("street"));
            // Unlike the "house" attribute, a zero house is kept here as "0", because
            // String.valueOf is applied to the int. Pod and floor, in contrast, map 0 to "".
            result.setHouse(String.valueOf(rs.getInt("house")));
            result.setFrac(rs.getString("frac"));
            result.setFlat(rs.getString("flat"));
            result.setRoom(rs.getString("room"));
            result.setPod((rs.getInt("pod") == 0) ? "" : rs.getString("pod"));
            result.setFloor((rs.getInt("floor") == 0) ? "" : rs.getString("floor"));
            result.setComment(rs.getString("comment"));
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
