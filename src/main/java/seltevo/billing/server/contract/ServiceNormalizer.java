/*
 * Fills gaps left by contract_service. First it inserts each missing contract/module pair into
 * contract_module. Then, for every module named npay, it makes sure each of that module's contract
 * services has a row in npay_service_object_<mid> with the service set. The constructor runs both
 * steps, in this order, on a connection supplied by the caller and does not close it.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Класс заполняет отсутствующие записи в таблицах contract_module и npay_service_object_<mid> по текущим услугам договоров.
 */
public class ServiceNormalizer
{
    private Connection con;

    public ServiceNormalizer(Connection con) throws SQLException
    {
        this.con = con;
        fillContractModule();
        fillNpayServiceObject();
    }

    /*
     * Заполняет таблицу contract_module.
     */
    private void fillContractModule() throws SQLException
    {
        System.out.println("Filling contract_module from contract_service..");

        String query = null;
        PreparedStatement ps = null;

        // инсёрт
        query = "INSERT INTO contract_module (cid, mid) VALUES (?,?)";
        PreparedStatement psInsert = con.prepareStatement(query);

        // The LEFT JOIN followed by the null check keeps only pairs that have no contract_module
        // row. DISTINCT merges several services of one module, so contract 10 with services 3 and
        // 4 in module 2 gives a single insert (10, 2).
        query = "SELECT DISTINCT contract_service.cid, service.mid "
            + "FROM contract_service "
            + "INNER JOIN service ON contract_service.sid=service.id "
            + "LEFT JOIN contract_module ON service.mid=contract_module.mid AND contract_service.cid=contract_module.cid "
            + "WHERE contract_module.cid is null ";

        ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            psInsert.setInt(1, rs.getInt(1));
            psInsert.setInt(2, rs.getInt(2));
            psInsert.executeUpdate();
        }
        ps.close();
        psInsert.close();
    }

    /*
     * Заполняет таблицы npay_service_object_<mid>
     */
    private void fillNpayServiceObject() throws SQLException
    {
        System.out.println("Filling npay_service_object_<mid> from contract_service..");

        String query = null;
        PreparedStatement ps = null;

        // получаем все услуги модуля npay
        Map<Integer, Set<Integer>> npayServices = new HashMap<Integer, Set<Integer>>();

        // Rows arrive sorted by mid, so each module's services form one unbroken run. A new set is
        // created only when mid changes.
        int lastMid = 0;
        Set<Integer> lastSet = null;
        query = "SELECT service.mid, service.id FROM service INNER JOIN module ON service.mid=module.id AND module.name='npay' ORDER BY mid";
        ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            int mid = rs.getInt(1);
            int sid = rs.getInt(2);
            if (mid != lastMid)
            {
                // новый модуль
                lastSet = new HashSet<Integer>();
                npayServices.put(mid, lastSet);
                lastMid = mid;

                System.out.println("mid=" + mid);
            }

            lastSet.add(sid);
        }
        ps.close();

        for (Map.Entry<Integer, Set<Integer>> me : npayServices.entrySet())
        {
            int mid = me.getKey();

            // список услуг модуля
            String services = Utils.toString(me.getValue());

            if (Utils.notBlankString(services))
            {
                // sql для update-а и insert-а
                String tableName = "npay_service_object_" + mid;

                // New rows always get col 1, and csid points back to the contract_service row they
                // were made from.
                query = "INSERT INTO " + tableName + " (cid, sid, date1, date2, col, emid, eid, comment, csid) VALUES " + " (?, ?, ?, ?, 1, ?, ?, ?, ?)";
                PreparedStatement psInsert = con.prepareStatement(query);

                // The update leaves col and csid as they are. Its last parameter is the id of the
                // existing row.
                query = "UPDATE " + tableName + " SET cid=?, sid=?, date1=?, date2=?, emid=?, eid=?, " + "comment=? WHERE id=?";
                PreparedStatement psUpdate = con.prepareStatement(query);

                // перебираем записи contract_service, соответствующие услугам
                query = "SELECT cs.cid, " + "cs.sid, cs.date1, cs.date2, cs.comment, nso.sid, nso.col, cs.emid, cs.eid, nso.id, cs.id "
                    + "FROM contract_service AS cs " + "LEFT JOIN " + tableName + " AS nso "
                    + "ON cs.id=nso.csid " + "WHERE cs.sid IN (" + services + ")";

                ps = con.prepareStatement(query);
                rs = ps.executeQuery();
                while (rs.next())
                {
                    int cid = rs.getInt(1);
                    int sid = rs.getInt(2);
                    Date date1 = rs.getDate(3);
                    Date date2 = rs.getDate(4);
                    String comment = rs.getString(5);
                    int nsoSid = rs.getInt(6);
                    // null, если в npay_service_object нет записи с этим csid
                    Integer nsoCol = (Integer) rs.getObject(7);
                    int emid = rs.getInt(8);
                    int eid = rs.getInt(9);
                    int nsoId = rs.getInt(10);
                    int csId = rs.getInt(11);

                    PreparedStatement psCorrect = null;
                    // Three cases. With no linked row, a new one is inserted carrying csid. A
                    // linked row whose sid reads as 0 is updated by its id. Any other row is left
                    // alone. For example, cs.id 55 with no object row is inserted with csid 55.
                    if (nsoCol == null)
                    {
                        // записи в npso нет
                        psCorrect = psInsert;

                        // передадим csid
                        psCorrect.setInt(8, csId);
                    }
                    else if (nsoSid == 0)
                    {
                        // нашли запись в npso, но у неё не задана услуга
                        psCorrect = psUpdate;

                        // передадим id записи в npso
                        psCorrect.setInt(8, nsoId);
                    }

                    // The insert and the update share the order of parameters 1 to 7, so one set
                    // of setters serves both. Only parameter 8, csid or id, was set above.
                    if (psCorrect != null)
                    {
                        psCorrect.setInt(1, cid);
                        psCorrect.setInt(2, sid);
                        psCorrect.setDate(3, TimeUtils.convertDateToSqlDate(date1));
                        psCorrect.setDate(4, TimeUtils.convertDateToSqlDate(date2));
                        psCorrect.setInt(5, emid);
                        psCorrect.setInt(6, eid);
                        psCorrect.setString(7, comment);
                        psCorrect.executeUpdate();
                    }
                }
                ps.close();

                psInsert.close();
                psUpdate.close();
            }
        }
    }

    /**
     * Opens its own connection from "data.data" and runs both steps once. Any failure is printed.
     */
    public static void main(String[] args)
    {
        Setup setup = new Setup("data.data");
        try
        {
            new ServiceNormalizer(setup.getDBConnection());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
