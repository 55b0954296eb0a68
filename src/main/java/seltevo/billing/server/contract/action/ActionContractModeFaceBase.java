/*
 * Builds a paged XML table showing how one contract's value changed over time, read from a log
 * table, for the contract in the "cid" request parameter. It first loads every user id into a map
 * of "login [ name ]" labels. It then reads one page of log rows ordered by date and turns each
 * into a row with a date, a user label and a value caption chosen by the "type" parameter. Last,
 * it counts all log rows of the contract, so the table can carry the page data and the total.
 * Subclasses can add table attributes through setExtraParams and pick the log table through
 * getTableName.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

/**
 * Базовая реализация для списка значений с пользовательской сортировкой.
 *
 */                                                                                                  
public class ActionContractModeFaceBase extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // A missing or negative "cid" ends the action before any element is created, so the
        // response carries no table.
        int cid = getIntParameter("cid", -1);
        if (cid < 0) return;

        Page page = getPage();
        // "view" 1, the default, sorts oldest first; any other value sorts newest first.
        int view = getIntParameter("view", 1);
        String type = getParameter("type");
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        // Runs right after the table element exists and before any query, so subclass attributes
        // are set whatever the queries return.
        setExtraParams(table);

        Map<Integer, String> users = new HashMap<Integer, String>();
        // получим всех пользователей
        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while(rs.next())
            users.put(new Integer(rs.getInt(1)), rs.getString(2));
        rs.close();
        st.close();
        // история значений по договору
        query = new StringBuilder().
                append("SELECT dt, uid, value FROM ").append(getTableName()).
                append(" WHERE cid=? ORDER BY dt ").append(view==1?"ASC ":"DESC ").
                append("LIMIT ?, ?").toString();
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        // The page values fill "LIMIT offset, count": for example, first record 40 and page size
        // 20 return rows 41 to 60 of the ordered history.
        ps.setInt(2, page.getPageFirstRecordNumber());
        ps.setInt(3, page.getPageSize());
        rs = ps.executeQuery();
        while(rs.next()){
            Element element = createElement(data,"row");
            element.setAttribute("date", TimeUtils.formatFullDate(rs.getTimestamp(1)));
            // The label stays as question marks for a positive uid missing from the user map, or
            // for uid 0 (which getInt also returns for SQL NULL); a negative uid is shown as
            // "пользователь".
            String user = "?????";
            if( rs.getInt(2)>0 ){
                Integer key = new Integer(rs.getInt(2));
                if(users.containsKey(key))
                    user = users.get(key);
            } else if( rs.getInt(2)<0 )
                user = "пользователь";
                
            element.setAttribute("user", user);
            // With "type" equal to "mode", value 1 reads "Дебет" and any other value reads
            // "Кредит"; otherwise 0 reads "Физическое" and any other value reads "Юридическое".
            if(type.equals("mode"))
                element.setAttribute("value", rs.getInt(3)==1 ? "Дебет" : "Кредит");
            else
                element.setAttribute("value", rs.getInt(3)==0 ? "Физическое" : "Юридическое");
        }
        rs.close();
        ps.close();

        // кол-во
        query = new StringBuilder().
                append("SELECT COUNT(*) FROM ").
                append(getTableName()).
                append(" WHERE cid=?").toString();
        ps = con.prepareStatement( query );
        ps.setInt( 1, cid );
        rs = ps.executeQuery();
        int records = 0;
        // COUNT(*) returns a single row; records stays 0 if no row comes back.
        while( rs.next() ){
            records = rs.getInt(1);
        }
        rs.close();
        ps.close();
        // The total covers all log rows of the contract, not only the LIMIT window, and is set
        // before setPageAttribute writes the page data.
        page.setRecordCount( records );

        setPageAttribute( table, page );
        table.setAttribute( "allRecord", String.valueOf(records) );
    }

    /**
     * Hook with an empty body; subclasses override it to put extra attributes on the table
     * element.
     */
    protected void setExtraParams(Element table) throws SQLException{}

    /**
     * Subclasses may name the history table here. The value is placed directly into both SELECT
     * statements; by default it follows "type": mode - log_contract_mode (UpdateContractMode),
     * otherwise log_contract_face (SetFcContract).
     */
    protected String getTableName(){
        return "mode".equals(getParameter("type")) ? "log_contract_mode" : "log_contract_face";
    }
}
