/*
 * Checks the stored contract balances against their payment, charge and account records, and mails
 * the findings to an address from the task setup. initTask reads that address and reports failure
 * when it is blank. executeTask takes a slave connection. It then runs checkSums on the previous
 * month, checkRests on the operating month and checkErrors on both months. Each check only appends
 * text to the shared report buffer. An empty buffer yields an OK mail; otherwise the buffer text
 * is mailed. The checks work through temporary tables tied to that one connection, so each check
 * drops its tables before creating them and again when it finishes.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.task;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Задача валидации (проверки) балансов.
 */
public class Validator extends TaskBase
{
    /**
     * Pooled slave connection used for one executeTask run; the temporary tables exist only on it,
     * so every check must run on this same connection.
     */
    private Connection conSlave;
    private String email;
    /**
     * Collects the text of every problem found. Checks only ever append, so executeTask can
     * compare the buffer length before and after a check to tell whether that check reported
     * anything.
     */
    private StringBuilder report = new StringBuilder(1000);

    /**
     * Upper bound on contract ids listed by checkSums, shared between its two queries rather than
     * applied to each.
     */
    private static final int MAX_SUM_ERRORS = 200;
    /**
     * Temporary tables built by checkSums: per-contract monthly totals of payments, charges and
     * account entries, the same totals rolled up by scid, and a copy of that month's balance rows.
     */
    private static final String PAYMENT_SUM_TABLE = "_validator_payment_sum";
    private static final String PAYMENT_SUB_SUM_TABLE = "_validator_payment_sub_sum";
    private static final String CHARGE_SUM_TABLE = "_validator_charge_sum";
    private static final String CHARGE_SUB_SUM_TABLE = "_validator_charge_sub_sum";
    private static final String ACCOUNT_SUM_TABLE = "_validator_account_sum";
    private static final String ACCOUNT_SUB_SUM_TABLE = "_validator_account_sub_sum";
    private static final String TEMP_BALANCE = "_validator_temp_balance";

    /**
     * Upper bound on contract ids listed by checkRests; enforced by a break in its read loop
     * because its query has no LIMIT.
     */
    private static final int MAX_REST_ERRORS = 200;
    /**
     * Temporary table built by checkRests, holding for each contract the latest balance month
     * before the checked month.
     */
    private static final String BALANCE_DUMP_TABLE = "_validator_balance_dump";

    @Override
    public String getDescription()
    {
        // String.valueOf turns a null defaultDescription into the text "null" instead of throwing.
        return new StringBuilder(String.valueOf(defaultDescription)).append("Задача валидации (проверки) "
                                                                            + "балансов.").toString();
    }

    @Override
    protected boolean initTask()
    {
        // The recipient is required; returning false tells the task base that initialisation
        // failed.
        email = taskSetup.get("email", null);
        if (Utils.isBlankString(email))
        {
            log.error("Param email not defined!");
            return false;
        }
        return true;
    }

    @Override
    protected void executeTask()
    {
        // Closed in the finally block on every path, including when a check throws.
        conSlave = setup.getDBSlaveConnectionFromPool();
        try
        {
            Calendar date = getOperatingTime();
            Calendar month = (Calendar) date.clone();
            Calendar prevMonth = (Calendar) date.clone();
            // Calendar.add rolls the year as needed, so a January operating time gives December of
            // the year before.
            prevMonth.add(Calendar.MONTH, -1);

            // Length snapshot: the advice text below is appended only if checkSums added something
            // to the report.
            int size = report.length();
            checkSums(prevMonth, conSlave);
            if (report.length() != size)
            {
                report.append("\n\nЕдиничные ошибки расхождения сумм можно решить занесением и"
                              + " удалением фиктивного платежа в месяц с несхождением.");
                report.append("При многократных появлениях подобных ошибок обратитесь к разработчикам.");
            }

            size = report.length();
            checkRests(month, conSlave);
            if (report.length() != size)
            {
                report.append("\n\nЕдиничные ошибки переноса остатка можно решить занесением и"
                              + " удалением фиктивного платежа в месяц, с которого был неверно перенесен остаток.");
                report.append("При многократных появлениях подобных ошибок обратитесь к разработчикам.");
            }

            size = report.length();
            // Both the previous and the operating month are searched for logged processing errors.
            checkErrors(prevMonth, conSlave);
            checkErrors(month, conSlave);

            MailMsg msg = new MailMsg(setup);
            // A zero length means none of the checks added anything.
            if (report.length() == 0)
            {
                log.info("Validation => OK");
                msg.sendMessage(email, "Валидация => ОК", "Ошибок не обнаружено");
            }
            else
            {
                log.info("Validation => Errors");
                msg.sendMessage(email, "Валидация => Ошибки", report.toString());
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged. Sending happens inside the try, so a failing check means
            // no mail at all, not a partial report.
            log.error(e.getMessage(), e);
        }
        finally
        {
            ServerUtils.closeConnection(conSlave);
        }
    }

    private void checkSums(Calendar month, Connection conSlave) throws SQLException
    {
        // First and last day of the month. Payments and charges are filtered with >= and <=, so
        // both boundary days are included.
        Date dateFrom = TimeUtils.convertCalendarToSqlDate(TimeUtils.getStartMonth(month));
        Date dateTo = TimeUtils.convertCalendarToSqlDate(TimeUtils.getEndMonth(month));
        int yy = month.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding one gives the 1..12 form stored in the mm
        // columns.
        int mm = month.get(Calendar.MONTH) + 1;

        String query = null;
        PreparedStatement ps = null;

        // Dropping first keeps CREATE from failing when a pooled connection still holds these
        // tables from an earlier run.
        query = "DROP TEMPORARY TABLE IF EXISTS " + PAYMENT_SUM_TABLE +
                "," + CHARGE_SUM_TABLE +
                "," + ACCOUNT_SUM_TABLE +
                "," + PAYMENT_SUB_SUM_TABLE +
                "," + CHARGE_SUB_SUM_TABLE +
                "," + ACCOUNT_SUB_SUM_TABLE +
                "," + TEMP_BALANCE;
        conSlave.createStatement().executeUpdate(query);

        // The copied balance columns are compared later as summa2 against payments, summa3 against
        // account entries and summa4 against charges. UNIQUE(cid) means two balance rows for one
        // contract in the month make this CREATE fail.
        query = "CREATE TEMPORARY TABLE " + TEMP_BALANCE +
                " ( UNIQUE(cid) ) SELECT cid, summa2, summa3, summa4 FROM " +
                "contract_balance" + " WHERE mm=? AND yy=?";
        ps = conSlave.prepareStatement(query);
        ps.setInt(1, mm);
        ps.setInt(2, yy);
        ps.executeUpdate();
        ps.close();

        query = "CREATE TEMPORARY TABLE " + PAYMENT_SUM_TABLE +
                " ( UNIQUE(cid) ) SELECT cid, SUM(summa) AS summa FROM " +
                "contract_payment" + " WHERE dt>=? AND dt<=? GROUP BY cid";
        ps = conSlave.prepareStatement(query);
        ps.setDate(1, dateFrom);
        ps.setDate(2, dateTo);
        ps.executeUpdate();
        ps.close();

        // Payments of contracts with scid > 0 and sub_mode 0 are summed under their scid, so each
        // row's cid is the parent contract. The WHERE on contract columns drops unmatched rows, so
        // the LEFT JOIN behaves like an inner join.
        query = "CREATE TEMPORARY TABLE " + PAYMENT_SUB_SUM_TABLE + 
                " ( UNIQUE(cid) ) SELECT contract.scid as cid, " +
                "SUM(cp.summa) AS summa FROM " +
                "contract_payment" + " AS cp LEFT JOIN " +
                "contract" + " ON contract.id=cp.cid WHERE cp.dt>=? AND cp.dt<=? AND contract.scid > 0 AND contract.sub_mode=0 " +
                "GROUP BY contract.scid";
        ps = conSlave.prepareStatement(query);
        ps.setDate(1, dateFrom);
        ps.setDate(2, dateTo);
        ps.executeUpdate();
        ps.close();

        query = "CREATE TEMPORARY TABLE " + CHARGE_SUM_TABLE +
                " ( UNIQUE(cid) ) SELECT cid, SUM(summa) AS summa FROM " +
                "contract_charge" + " WHERE dt>=? AND dt<=? GROUP BY cid";
        ps = conSlave.prepareStatement(query);
        ps.setDate(1, dateFrom);
        ps.setDate(2, dateTo);
        ps.executeUpdate();
        ps.close();

        query = "CREATE TEMPORARY TABLE " + CHARGE_SUB_SUM_TABLE +
                " ( UNIQUE(cid) ) SELECT contract.scid as cid, " +
                "SUM(cc.summa) AS summa FROM " +
                "contract_charge" + " AS cc LEFT JOIN " +
                "contract" + " ON contract.id=cc.cid WHERE cc.dt>=? AND cc.dt<=? AND contract.scid > 0 AND contract.sub_mode=0 " +
                "GROUP BY contract.scid";
        ps = conSlave.prepareStatement(query);
        ps.setDate(1, dateFrom);
        ps.setDate(2, dateTo);
        ps.executeUpdate();
        ps.close();

        // Each account entry is rounded to two decimals before summing, so the total has the same
        // precision as the stored balance figure.
        query = "CREATE TEMPORARY TABLE " + ACCOUNT_SUM_TABLE +
                " ( UNIQUE(cid) ) SELECT cid, SUM( ROUND(summa,2) ) AS summa FROM " +
                "contract_account" + " WHERE yy=? AND mm=? GROUP BY cid";
        ps = conSlave.prepareStatement(query);
        ps.setInt(1, yy);
        ps.setInt(2, mm);
        ps.executeUpdate();
        ps.close();

        query = "CREATE TEMPORARY TABLE " + ACCOUNT_SUB_SUM_TABLE +
                " ( UNIQUE(cid) ) SELECT contract.scid as cid, " +
                "SUM( ROUND(summa,2) ) AS summa FROM " +
                "contract_account" + " as ca LEFT JOIN " +
                "contract" + " ON contract.id=ca.cid WHERE ca.yy=? AND ca.mm=? AND contract.scid > 0 AND contract.sub_mode=0 GROUP BY contract.scid";
        ps = conSlave.prepareStatement(query);
        ps.setInt(1, yy);
        ps.setInt(2, mm);
        ps.executeUpdate();
        ps.close();

        // IF(x, x, 0) turns the NULL from a missing joined row into 0, so a contract with no
        // balance row and no activity compares as 0 against 0. Example: summa2 100 with payments
        // totalling 90 lists the contract. Contracts with scid -1 are left to the second query.
        query = "SELECT contract.id, IF(balance.summa2, balance.summa2, 0) as summa2, " +
                "IF(balance.summa3, balance.summa3, 0) as summa3, " +
                "IF(balance.summa4, balance.summa4, 0) as summa4, " +
                "IF(payment.summa, payment.summa, 0) AS payment_summa, " +
                "IF(account.summa, account.summa, 0) AS account_summa, " +
                "IF(charge.summa, charge.summa, 0) AS charge_summa " +
                "FROM " + "contract" + " LEFT JOIN " + TEMP_BALANCE + " AS balance ON contract.id=balance.cid " +
                "LEFT JOIN " + PAYMENT_SUM_TABLE + " AS payment ON contract.id=payment.cid " +
                "LEFT JOIN " + ACCOUNT_SUM_TABLE + " AS account ON contract.id=account.cid " +
                "LEFT JOIN " + CHARGE_SUM_TABLE + " AS charge ON contract.id=charge.cid " +
                "WHERE contract.scid >= 0 " +
                "HAVING (summa2!=payment_summa) OR (summa3!=account_summa) OR (summa4!=charge_summa) LIMIT ?";
        ps = conSlave.prepareStatement(query);
        ps.setInt(1, MAX_SUM_ERRORS);
        int cnt = 0;
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            if (log.isDebugEnabled())
            {
                log.debug(new StringBuilder("Check sums alarm ").append(rs.getString(1)).append(" ").append(rs.getString(2)).
                        append(" ").append(rs.getString(3)).append(" ").append(rs.getString(4)).append(" ").
                        append(rs.getString(5)).append(" ").append(rs.getString(6)).append(" ").append(rs.getString(7)).toString());
            }
            // The header is written only before the first id. cnt keeps counting in the second
            // query, so the header never appears twice.
            if (cnt++ == 0)
            {
                report.append("\n\nОбнаружены расхождения суммы платежей/расходов/наработки за месяц ");
                report.append(TimeUtils.format(month, "yyyy.MM"));
                report.append(" для следующих кодов договоров:");
            }
            report.append("\n");
            report.append(rs.getString(1));
            // The LIMIT stops the rows at the cap, so this truncation note is written at most
            // once.
            if (cnt == MAX_SUM_ERRORS)
            {
                report.append("\nПеречень кодов договоров усечен до " + MAX_SUM_ERRORS);
            }
        }
        ps.close();

        // if errors < MAX_SUM_ERRORS then check subaccounts
        if (cnt < MAX_SUM_ERRORS)
        {
            // For contracts with scid -1, each total adds the rolled-up totals of their
            // sub-contracts to the contract's own. LIMIT gets the remaining quota: for example,
            // 150 ids from the first query allow at most 50 more here.
            query = "SELECT contract.id, IF(balance.summa2, balance.summa2, 0) as summa2, " +
                    "IF(balance.summa3, balance.summa3, 0) as summa3, " +
                    "IF(balance.summa4, balance.summa4, 0) as summa4, " +
                    "IF(payment.summa, payment.summa, 0) + IF(payment_sub.summa, payment_sub.summa, 0) AS payment_summa, " +
                    "IF(account.summa, account.summa, 0) + IF(account_sub.summa, account_sub.summa, 0) AS account_summa, " +
                    "IF(charge.summa, charge.summa, 0) + IF(charge_sub.summa, charge_sub.summa, 0) AS charge_summa " +
                    "FROM " + "contract" + " LEFT JOIN " + TEMP_BALANCE + " AS balance ON contract.id=balance.cid " +
                    "LEFT JOIN " + PAYMENT_SUM_TABLE + " AS payment ON contract.id=payment.cid " +
                    "LEFT JOIN " + ACCOUNT_SUM_TABLE + " AS account ON contract.id=account.cid " +
                    "LEFT JOIN " + CHARGE_SUM_TABLE + " AS charge ON contract.id=charge.cid " +
                    "LEFT JOIN " + PAYMENT_SUB_SUM_TABLE + " AS payment_sub ON contract.id=payment_sub.cid " +
                    "LEFT JOIN " + ACCOUNT_SUB_SUM_TABLE + " AS account_sub ON contract.id=account_sub.cid " +
                    "LEFT JOIN " + CHARGE_SUB_SUM_TABLE + " AS charge_sub ON contract.id=charge_sub.cid " +
                    "WHERE contract.scid = -1 " +
                    "HAVING (summa2!=payment_summa) OR (summa3!=account_summa) OR (summa4!=charge_summa) LIMIT ?";
            ps = conSlave.prepareStatement(query);
            ps.setInt(1, MAX_SUM_ERRORS - cnt);
            rs = ps.executeQuery();
            while (rs.next())
            {
                if (log.isDebugEnabled())
                {
                    log.debug(new StringBuilder("Check sums alarm ").append(rs.getString(1)).append(" ").append(rs.getString(2)).
                            append(" ").append(rs.getString(3)).append(" ").append(rs.getString(4)).append(" ").
                            append(rs.getString(5)).append(" ").append(rs.getString(6)).append(" ").append(rs.getString(7)).toString());
                }
                if (cnt++ == 0)
                {
                    report.append("\n\nОбнаружены расхождения суммы платежей/расходов/наработки за месяц ");
                    report.append(TimeUtils.format(month, "yyyy.MM"));
                    report.append(" для следующих кодов договоров:");
                }
                report.append("\n");
                report.append(rs.getString(1));
                if (cnt == MAX_SUM_ERRORS)
                {
                    report.append("\nПеречень кодов договоров усечен до " + MAX_SUM_ERRORS);
                }
            }
            ps.close();
        }

        // End-of-check cleanup. If a query above throws, the drop is skipped, which is why the
        // start of the method drops these tables as well.
        query = "DROP TEMPORARY TABLE IF EXISTS " + PAYMENT_SUM_TABLE +
                "," + CHARGE_SUM_TABLE +
                "," + ACCOUNT_SUM_TABLE +
                "," + PAYMENT_SUB_SUM_TABLE +
                "," + CHARGE_SUB_SUM_TABLE +
                "," + ACCOUNT_SUB_SUM_TABLE +
                "," + TEMP_BALANCE;
        conSlave.createStatement().executeUpdate(query);
    }

    /**
     * Checks that each contract's incoming balance summa1 for the month equals the closing balance
     * of its latest earlier balance month.
     */
    private void checkRests(Calendar month, Connection conSlave) throws SQLException
    {
        int yy = month.get(Calendar.YEAR);
        int mm = month.get(Calendar.MONTH) + 1;

        String query = null;
        PreparedStatement ps = null;

        query = "DROP TEMPORARY TABLE IF EXISTS " + BALANCE_DUMP_TABLE;
        conSlave.createStatement().executeUpdate(query);

        // latest balance month before the checked one, per contract
        query = "CREATE TEMPORARY TABLE " + BALANCE_DUMP_TABLE +
                "( UNIQUE(cid) ) SELECT cid, MAX(yy*12+(mm-1))%12 + 1 AS mm," +
                "FLOOR(MAX(yy*12+(mm-1)) / 12) AS yy" +
                " FROM " + "contract_balance" +
                " WHERE (yy*12 + mm)<(?*12 + ?)" +
                " GROUP BY cid";
        // Months are encoded as yy*12+(mm-1), so MAX finds the latest one. Example: year Y month
        // 12 encodes to Y*12+11, which decodes to month 11%12+1 = 12 and year FLOOR((Y*12+11)/12)
        // = Y. The WHERE compares yy*12+mm on both sides, so only strictly earlier months count.
        // Gap months are skipped, not treated as zero.
        ps = conSlave.prepareStatement(query);
        ps.setInt(1, yy);
        ps.setInt(2, mm);
        ps.executeUpdate();
        ps.close();

        // The expected opening is the prior closing: summa1 + summa2 - summa3 - summa4. The inner
        // joins skip contracts that have no row for this month or no earlier row. Only contracts
        // with scid <= 0 or sub_mode 1 are checked.
        query = "SELECT cb.cid, cb.summa1, (cbp.summa1 + cbp.summa2 - cbp.summa3 - cbp.summa4) AS summa_prev " +
                "FROM " + "contract_balance" + " AS cb " +
                "INNER JOIN " + BALANCE_DUMP_TABLE + " AS dump ON cb.cid=dump.cid " +
                "INNER JOIN " + "contract_balance" + " AS cbp ON " +
                "cb.cid=cbp.cid AND cbp.yy=dump.yy AND cbp.mm=dump.mm " +
                "INNER JOIN " + "contract" + " on cb.cid=contract.id " +
                "WHERE cb.yy=? AND cb.mm=? AND (contract.scid <= 0 OR contract.sub_mode = 1) HAVING cb.summa1!=summa_prev";
        ps = conSlave.prepareStatement(query);
        ps.setInt(1, yy);
        ps.setInt(2, mm);
        int cnt = 0;
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            if (cnt++ == 0)
            {
                report.append("\n\nОбнаружен некорректный входящий остаток на месяц ");
                report.append(TimeUtils.format(month, "yyyy.MM"));
                report.append(" для следующих кодов договоров:");
            }
            report.append("\n");
            report.append(rs.getString(1));
            if (cnt == MAX_REST_ERRORS)
            {
                report.append("\nПеречень кодов договоров усечен до " + MAX_REST_ERRORS);
                // Leaves the loop at the cap; the remaining rows of the result are not read.
                break;
            }
        }

        query = "DROP TEMPORARY TABLE IF EXISTS " + BALANCE_DUMP_TABLE;
        conSlave.createStatement().executeUpdate(query);
    }

    private void checkErrors(Calendar month, Connection conSlave) throws SQLException
    {
        // Count of periodic-process errors logged for the month containing this date; any positive
        // count adds a paragraph.
        int periodicProcessErrors = new PeriodicErrorManager(conSlave).getErrorCount(month.getTime());
        if (periodicProcessErrors > 0)
        {
            report.append("\n\nВ журнале ошибок периодических процессов за месяц ");
            report.append(TimeUtils.format(month, "yyyy.MM"));
            report.append(" есть ");
            report.append(periodicProcessErrors);
            report.append(" ошибок. Необходимо проанализировать их и устранить причину либо удалить ошибки, если причина уже исправлена.");
        }

        // One log-error table per month, named from the year and two-digit month. When no such
        // table exists the month adds nothing to the report.
        String dataLogErrorTable = new StringBuilder("data_log_").append(TimeUtils.format(month, "yyyyMM")).toString();
        if (ServerUtils.tableExists(conSlave, dataLogErrorTable))
        {
            String query = new StringBuilder("SELECT COUNT(*) FROM ").append(dataLogErrorTable).toString();

            PreparedStatement ps = conSlave.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) returns one row, and a zero count adds nothing to the report.
            if (rs.next())
            {
                int count = rs.getInt(1);
                if (count > 0)
                {
                    report.append("\n\nВ журнале ошибок обработки логов за месяц ");
                    report.append(TimeUtils.format(month, "yyyy.MM"));
                    report.append(" есть ");
                    report.append(count);
                    report.append(" ошибок. Необходимо проанализировать их, устранить причину и переобработать логи.");
                }
            }

            ps.close();
        }
    }
}
