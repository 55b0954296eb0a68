/*
 * Builds and runs the contract status monitor search against a MySQL database. createBalanceDump
 * rebuilds a helper table that holds, for each contract, the latest month that has a balance row.
 * contractSearch joins that table to the contract, balance and current-status rows, and optionally
 * to charge and account rows. It then filters by many optional criteria and maps each result row
 * through getFromRS. The search reads the helper table, so the dump must exist before any search.
 * Positional "?" parameters are added to the SQL in the same order they are bound later, and the
 * two orders must stay in step.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusMonitorDao extends AbstractDao<MonitorStatusResult>
{
    /**
     * Helper table that createBalanceDump rebuilds and contractSearch joins as last_balance; no
     * search can run until it exists.
     */
    protected static final String BALANCE_DUMP_TABLE = "contract_status_balance_dump";
    private static final Logger log = Logger.getLogger(ContractStatusMonitorDao.class);
    /**
     * Accepts only a comma-separated list of names made of word characters and dots, each
     * optionally followed by asc or desc in any case, for example "contract.title asc, saldo
     * DESC". Anything else is rejected because the sort text goes into the SQL as is.
     */
    private static final Pattern SORT_PATTERN = Pattern.compile("\\s*[\\w.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(?i:asc|desc))?)*\\s*");

    public ContractStatusMonitorDao(Connection con)
    {
        super(con, 0, "contract_status");
    }

    /**
     * Drops and recreates the helper table with one row per contract id, holding the latest (yy,
     * mm) in contract_balance that is not after the current month. Months are packed as
     * yy*12+(mm-1) so that MAX picks the latest one: March 2024 is 24290, then 24290%12+1 gives 3
     * and FLOOR(24290/12) gives 2024. Returns a calendar created after the table is built, which
     * the caller keeps as the dump time.
     */
    public Calendar createBalanceDump() throws BGException 
    {
        String query = null;
        try{
            Statement st = con.createStatement();
            // Dropping first lets CREATE ... SELECT run on every call; UNIQUE(cid) holds because
            // GROUP BY cid yields one row per contract.
            st.executeUpdate("DROP TABLE IF EXISTS "+BALANCE_DUMP_TABLE);
            st.close();
            query = "CREATE TABLE "+BALANCE_DUMP_TABLE+"( UNIQUE(cid) ) "+
                    "SELECT cid, MAX(yy*12+(mm-1))%12 + 1 AS mm,"+
                    "FLOOR(MAX(yy*12+(mm-1)) / 12) AS yy "+
                    "FROM contract_balance "+
                    "WHERE ((yy*12) + mm)<=((?*12) + ?) "+
                    "GROUP BY cid";
            PreparedStatement ps = con.prepareStatement(query);
            Calendar calendar = TimeUtils.convertDateToCalendar(new Date());
            ps.setInt(1, calendar.get(Calendar.YEAR));
            // Calendar months start at 0, so one is added to match the 1-based mm column.
            ps.setInt(2, calendar.get(Calendar.MONTH) + 1);    
            ps.executeUpdate();
            ps.close();
        }catch(SQLException e){
            throw new BGException(e);
        }
        
        return new GregorianCalendar();
    }

    /**
     * Builds one SQL statement from the filters and returns the matching page together with the
     * total row count. Most numeric filters are off at zero or below; mode and
     * serviceAccountMaxValue are off when negative; string filters are off when blank.
     */
    public SearchResult<MonitorStatusResult> contractSearch(int saldoShowMode, int saldoAccountMonths, float serviceAccountMaxValue, String serviceAccountMaxServices, String status, int mode, int subContract,
            int balanceLimit, int balancePrevLimit, int statusPeriod, String statusPeriodUnit, long group, long notGroup, String saldoFrom, String saldoTo, BigDecimal saldoAcconuntsMore, String sort,
            Page page)
        throws BGException
    {
        StringBuilder query = new StringBuilder(200);
        // SQL_CALC_FOUND_ROWS lets ServerUtils.foundRows read the total count regardless of the
        // page limit. The columns id, title, comment, status, date1, saldo and date2 are read by
        // position in getFromRS.
        query.append("SELECT SQL_CALC_FOUND_ROWS contract.id, contract.title, contract.comment, ");
        query.append("contract.status, contract_status.date1, ");
        // In mode 1, saldo is summa1 + summa2 alone when the contract's latest balance month is
        // the current month. Otherwise, and always in mode 2, it is summa1 + summa2 - summa3 -
        // summa4. A contract with no balance row gets 0.
        if(saldoShowMode==1){
            Calendar now = new GregorianCalendar();
            int yy= now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH)+1;
            query.append("IF(");
            query.append("last_balance.yy="+yy+" AND last_balance.mm="+mm+",");
            query.append("IFNULL(balance.summa1 + balance.summa2, 0),");
            query.append("IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)");
            query.append(" ) AS saldo");
        }else if(saldoShowMode==2){
            query.append("IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)");
            query.append(" AS saldo");
        }
        query.append(", contract_status.date2");
        
        // Negated total of summa3 + summa4 over the balance2 rows joined below, or 0 if none
        // match; HAVING compares it with saldo.
        if(saldoAccountMonths>0){
            query.append(", IFNULL(-SUM(balance2.summa3+balance2.summa4),0) as accounts ");
        }
        
        // last_balance comes from the helper table, and balance is the contract_balance row for
        // exactly that month, so each contract joins at most one balance row.
        query.append(" FROM contract LEFT JOIN ").append(BALANCE_DUMP_TABLE).append(" AS last_balance"); 
        query.append(" ON contract.id=last_balance.cid ");
        
        query.append(" LEFT JOIN contract_balance AS balance");
        query.append(" ON contract.id=balance.cid AND balance.yy=last_balance.yy AND balance.mm=last_balance.mm");
        
        // Only a status whose period covers today joins; a contract without one keeps NULL status
        // dates.
        query.append(" LEFT JOIN contract_status ");
        query.append(" ON contract.id=contract_status.cid AND contract_status.date1<=CURDATE()");
        query.append(" AND (contract_status.date2 IS NULL OR contract_status.date2>=CURDATE())");
        // сумма начислений за последние несколько месяцев
        if(saldoAccountMonths>0){
            int months = saldoAccountMonths;
            // The OR chain starts from 1=0 so that each period clause can be added as " OR (...)".
            query.append(" LEFT JOIN contract_balance AS balance2 ON contract.id=balance2.cid AND (1=0");
            // join для определения данных только за указанный период
            {
                // The window of saldoAccountMonths months ends with the previous month. Example:
                // in March 2024 with 15 months, the first clause takes months 1–2 of 2024 and 13
                // remain. That gives one full year (all of 2023) and a rest of 1 (December 2022),
                // 15 months in total.
                Calendar now = new GregorianCalendar();
                now.add(Calendar.MONTH, -1); // предыдущий
                now.set(Calendar.DAY_OF_MONTH, 1);

                int yy = now.get(Calendar.YEAR);
                int mm = now.get(Calendar.MONTH)+1;

                // в пределах такого-то года
                query.append(" OR (balance2.yy=");
                query.append(yy);
                query.append(" AND balance2.mm<=");
                query.append(mm);
                query.append(" AND balance2.mm>");
                // mm-months may be zero or negative, which admits every month of that year up to
                // mm.
                query.append(mm-months);
                query.append(")");

                months -= mm; // остаток месяцев после текущего года

                if(months>0){
                    int years = months/12; // количество полных лет
                    if(years>0){
                        query.append(" OR (balance2.yy<");
                        query.append(yy);
                        query.append(" AND balance2.yy>=");
                        query.append(yy-years);
                        query.append(")");
                    }

                    int monthsRest = months%12;

                    if(monthsRest>0){
                        query.append(" OR (balance2.yy=");
                        // The partial year lies just before the full years, so it is yy-years-1,
                        // and only its last monthsRest months are taken.
                        query.append(yy-years-1);
                        query.append(" AND balance2.mm>");
                        query.append(12-monthsRest);
                        query.append(")");
                    }
                }
            }
            
            query.append(") ");
        }
        
        // Service ids are split only when the cap filter is on; an empty array makes placeholders
        // return NULL, so the IN list matches no service.
        String[] serviceValues = serviceAccountMaxValue>=0 && Utils.notBlankString(serviceAccountMaxServices) ? serviceAccountMaxServices.split(",") : new String[0];
        if(serviceAccountMaxValue>=0){
            query.append(" LEFT JOIN contract_account ON contract.id=contract_account.cid");
            query.append(" AND contract_account.sid IN (").append(placeholders(serviceValues)).append(")");
            query.append(" AND (1=0 "); // false
            {
                // Covers the current month and the one before, walking back across years. Example:
                // in March 2024 one clause takes months above 1 (February and March), then months
                // becomes -1 and the loop ends. In January the whole current year is taken, months
                // becomes 1, and the next pass adds December of the previous year.
                Calendar now = new GregorianCalendar();
                now.set(Calendar.DAY_OF_MONTH, 1);

                int yy = now.get(Calendar.YEAR);
                int mm = now.get(Calendar.MONTH)+1;

                int months = 2;

                while(months>0){
                    // в пределах некоторого периода
                    if(mm>months){
                        query.append(" OR (contract_account.yy=");
                        query.append(yy);
                        query.append(" AND contract_account.mm>");
                        query.append(mm-months).append(") ");
                    }else{
                        query.append(" OR contract_account.yy=");
                        query.append(yy);
                        query.append(" ");
                    }

                    // Any further pass covers an earlier full year counted back from December, so
                    // mm becomes 12.
                    months -= mm; // остаток месяцев после текущего года
                    yy = yy - 1;
                    mm = 12;
                }
            }
            query.append(")");
        }
        
        // A blank status string leaves the IN list as NULL, so no contract matches.
        String[] statusValues = Utils.notBlankString(status) ? status.split(",") : new String[0];
        query.append(" WHERE contract.status IN (").append(placeholders(statusValues)).append(" ) ");
        if(mode>=0)
            query.append(" AND contract.mode=").append(mode);
        // subContract 1 also admits sub-contracts with sub_mode=1; any other value keeps only
        // contracts with scid<=0.
        if(subContract==1)
            query.append(" AND (contract.scid<=0 OR (contract.scid>0 AND contract.sub_mode=1) ) ");
        else
            query.append(" AND contract.scid<=0 ");
            
        query.append(" AND contract.del=0 ");
        
        query.append(" AND (contract.date2 IS NULL OR contract.date2>=CURDATE()) ");
        if(balanceLimit>0){
            query.append("AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma ");
        }
        // For a current-month balance only summa1 is compared with closesumma; for any other
        // latest month the full balance is compared.
        if(balancePrevLimit>0){
            Calendar now = new GregorianCalendar();
            now.set(Calendar.DAY_OF_MONTH, 1);

            int yy = now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH)+1;
            
            query.append("AND ((balance.mm="+mm+" AND balance.yy="+yy);
            query.append(" AND (balance.summa1)<contract.closesumma)");
            query.append(" OR ((balance.mm!="+mm+" OR balance.yy!="+yy);
            query.append(") AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma)) ");
        }
        
        // Keeps contracts whose current status began at least statusPeriod days ago, or months ago
        // for any unit other than "day".
        if(statusPeriod>0){
            query.append(" AND contract_status.date1<=DATE_SUB(CURDATE(), INTERVAL ");
            query.append(statusPeriod);
            if(statusPeriodUnit.equals("day"))
                query.append(" DAY) ");
            else
                query.append(" MONTH) ");
        }
            
        // group is a bit mask that a contract must share at least one bit with; notGroup below
        // requires that no bit is shared.
        if(group>0)
        {
            query.append(" AND contract.gr&");
            query.append(group);
            query.append(">0");
        }
            
        if(notGroup>0)
        {
            query.append(" AND contract.gr&");
            query.append(notGroup);
            query.append("=0");
        }
        
        // The SUM aggregates over balance2 and contract_account rows need one group per contract;
        // without those joins each contract already gives one row.
        if(saldoAccountMonths>0 || serviceAccountMaxValue>=0){
            query.append(" GROUP BY contract.id ");
        }
        
        // HAVING 1>0 starts an AND chain so that conditions on the saldo and accounts aliases can
        // be appended the same way.
        query.append(" HAVING 1>0");
        
        if(Utils.notBlankString(saldoFrom))
        {
            query.append(" AND saldo>=?");
        }
            
        if(Utils.notBlankString(saldoTo))
        {
            query.append(" AND saldo<=?");
        }
        
        if(saldoAccountMonths>0){
            query.append(" AND saldo < accounts - ");
            // The amount is written into the SQL as plain decimal text; a contract stays only if
            // its saldo lies more than this amount below accounts.
            query.append(saldoAcconuntsMore.toPlainString());
        }
        
        if(serviceAccountMaxValue>=0){
            query.append(" AND IFNULL(SUM(contract_account.summa),0)<=? ");
        }
        
        if(Utils.notBlankString(sort))
        {
            if(!SORT_PATTERN.matcher(sort).matches())
            {
                throw new BGException("Недопустимый порядок сортировки: " + sort);
            }
            query.append(" ORDER BY ").append(sort);
        }
        if(page!=null)
            query.append(page.sqlLimit());
        if(log.isDebugEnabled())
            log.debug(query.toString());
        List<MonitorStatusResult> res = null;
        try
        {
            // Binding order must match the order of "?" in the SQL: service ids in the join,
            // statuses in WHERE, then saldoFrom, saldoTo and the service cap in HAVING.
            PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
            int index = 1;
            for(String serviceValue : serviceValues)
            {
                ps.setString(index++, serviceValue.trim());
            }
            for(String statusValue : statusValues)
            {
                ps.setString(index++, statusValue.trim());
            }
            if(Utils.notBlankString(saldoFrom))
            {
                // The saldo bounds are bound as trimmed strings and compared with the numeric
                // saldo by the database.
                ps.setString(index++, saldoFrom.trim());
            }
            if(Utils.notBlankString(saldoTo))
            {
                ps.setString(index++, saldoTo.trim());
            }
            if(serviceAccountMaxValue>=0){
                ps.setFloat(index++, serviceAccountMaxValue);
            }
            ResultSet rs = ps.executeQuery();
            res = getListFromRS(rs);
            rs.close();
            ps.close();
            // Found rows are read on the same connection right after the query, so the count
            // belongs to this search.
            if(page!=null)
                page.setRecordCount(ServerUtils.foundRows(con));
        
            ps.close();
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }
        SearchResult<MonitorStatusResult> result = new SearchResult<MonitorStatusResult>();
        result.setList(res);
        result.setPage(page);
        return result;
    }

    @Override
    protected void updateImpl(MonitorStatusResult b) throws BGException, SQLException
    { 
        
    }

    /**
     * Maps one row by column position. StatusCache turns the status id into its title, the dates
     * are formatted, and a NULL saldo reads as 0 through getDouble.
     */
    @Override
    protected MonitorStatusResult getFromRS(ResultSet rs) throws SQLException, BGException
    {
        MonitorStatusResult result = new MonitorStatusResult();
        result.setCid(rs.getInt(1));
        result.setContractTitile(rs.getString(2));
        result.setContractComment(rs.getString(3));
        result.setStatus(StatusCache.getInstance().getStatusTitle(rs.getInt(4)));
        result.setStatusDate(TimeUtils.formatDate(rs.getDate(5)));
        result.setSaldo(Utils.formatCost(BigDecimal.valueOf(rs.getDouble(6))));
        result.setStatusDateTo(TimeUtils.formatDate(rs.getDate(7)));
        return result;
    }

    /**
     * One "?" per value, comma separated; NULL for none, so an empty list matches nothing.
     */
    private static String placeholders(String[] values)
    {
        // With values {"a","b","c"} this returns "?,?,?"; an empty array returns "NULL".
        StringBuilder sb = new StringBuilder(values.length == 0 ? "NULL" : "");
        for(int i = 0; i < values.length; i++)
        {
            sb.append(i > 0 ? ",?" : "?");
        }
        return sb.toString();
    }

}
