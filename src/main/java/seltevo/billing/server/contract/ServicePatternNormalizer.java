/*
 * Inserts into contract_pattern_modules every pattern/module pair implied by a pattern's services
 * that is not there yet. The constructor runs the fill at once on a connection owned by the
 * caller. main opens a connection from "data.data" and runs it once.
 */
package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс заполняет отсутствующие записи в таблице contract_pattern_modules по текущим услугам шаблонов договоров.
 */
public class ServicePatternNormalizer
{
    /**
     * Supplied by the caller and not closed here.
     */
    private Connection con;

    public ServicePatternNormalizer(Connection con) throws SQLException
    {
        this.con = con;
        fillPatternModule();
    }

    /*
     * Заполняет таблицу contract_pattern_modules
     */
    private void fillPatternModule() throws SQLException
    {
        System.out.println("Filling contract_pattern_modules from contract_pattern_services..");

        String query = null;
        PreparedStatement ps = null;

        // инсёрт
        query = "INSERT INTO contract_pattern_modules (pid, mid) VALUES (?,?)";
        PreparedStatement psInsert = con.prepareStatement(query);

        // Grouping by pattern and module collapses several services of one module into one row.
        // HAVING keeps only pairs whose joined contract_pattern_modules.pid is null. For example,
        // pattern 4 with services 7 and 8 in module 3 and no existing row gives a single insert
        // (4, 3).
        query = "SELECT contract_pattern_services.pid, service.mid, contract_pattern_modules.pid " +
            "FROM contract_pattern_services " +
            "INNER JOIN service ON contract_pattern_services.sid=service.id " +
            "LEFT JOIN contract_pattern_modules ON service.mid=contract_pattern_modules.mid AND contract_pattern_services.pid=contract_pattern_modules.pid " +
            "GROUP BY contract_pattern_services.pid, service.mid " +
            "HAVING contract_pattern_modules.pid IS NULL ";

        ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            // Only the pattern id and module id are used. The third selected column exists only
            // for the HAVING test.
            psInsert.setInt(1, rs.getInt(1));
            psInsert.setInt(2, rs.getInt(2));
            psInsert.executeUpdate();
        }
        ps.close();
        psInsert.close();
    }

    public static void main(String[] args)
    {
        Setup setup = new Setup("data.data");
        try
        {
            new ServicePatternNormalizer(setup.getDBConnection());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
