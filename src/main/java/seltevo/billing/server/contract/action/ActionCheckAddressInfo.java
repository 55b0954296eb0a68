/*
 * Checks whether a flat and room in a house are already used by the address parameter of another
 * contract. The check runs only when house.need_check, or otherwise address.unique.check, is
 * positive, and only when pid, cid, hid and a non-empty flat are given. A match sets status, count
 * and up to three contract titles on the root element. No match leaves the root untouched.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionCheckAddressInfo
    extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        int cid = getIntParameter("cid", -1);
        String flat = getParameter("flat");
        int hid = getIntParameter("hid", -1);
        // Room is trimmed and defaults to empty, so a missing room only matches rows whose stored
        // room is an empty string.
        String room = getParameter("room", "").trim();

        int need_check = setup.getInt( "house.need_check", 0 );

        // address.unique.check is consulted only when house.need_check is zero or negative.
        if( need_check <= 0 )
        {
            need_check = setup.getInt( "address.unique.check", 0 );
        }

        // pid and cid may be 0, but hid must be given.
        if( pid >= 0 && cid >= 0 && hid != -1 )
        {
            // если включен контроль уникальности отдельных полей адреса
            if ( need_check > 0 )
            {
                if( flat != null && flat.length() > 0 )
                {
                    // cp.cid!=? excludes the contract being edited, so its own stored address
                    // never counts as a conflict.
                    String query = "SELECT contract.title FROM contract_parameter_type_2 AS cp LEFT JOIN contract ON cp.cid=contract.id WHERE  cp.cid!=?  AND cp.hid=? AND cp.flat=? AND cp.room=?";
                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setInt(1, cid);
                    ps.setInt(2, hid);
                    ps.setString(3, flat);
                    ps.setString(4, room);

                    ResultSet rs = ps.executeQuery();

                    StringBuilder contract = new StringBuilder();
                    int cnt = 0;
                    while( rs.next() )
                    {
                        // Every row is counted, but titles are collected only for the first three.
                        if( ++cnt < 4 )
                        {
                            if( contract.length() > 0 )
                                contract.append(", ");
                            contract.append(rs.getString(1));
                        }
                    }

                    rs.close();
                    ps.close();

                    // With more than three matches, the titles are dropped and only the count is
                    // reported. For example, 5 matches gives count 5 and an empty contract
                    // attribute.
                    if( cnt > 3 )
                        contract = new StringBuilder();

                    if( cnt > 0 )
                    {
                        rootNode.setAttribute( "status", "error" );
                        rootNode.setAttribute( "count", String.valueOf(cnt) );
                        rootNode.setAttribute( "contract", contract.toString() );
                    }
                }
            }
        }
    }
}
