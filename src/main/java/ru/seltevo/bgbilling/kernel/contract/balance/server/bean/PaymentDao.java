/*
 * Reads and writes contract payments through the JDBC connection and table name held by the base
 * DAO. Payments for one contract, widened through ContractUtils by the members argument, or for a
 * list of contracts are fetched in date order within an optional inclusive range, and their sum
 * can be returned through a Holder. Single payments are inserted or updated by updateImpl, and
 * payments are fetched or deleted by a comma-separated id string. The balance-zeroing methods read
 * a contract's balance on a date, save a payment that offsets a negative balance and then have
 * BalanceUtils recalculate it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Period;

public class PaymentDao
    extends AbstractIdDao<Payment>
{
    public PaymentDao(Connection con)
    {
        super(con, -1, "contract_payment");
    }

    /**
     * Получение платежей заданного договора за заданный период.
     * 
     * @param contractId идентификатор договора, платежи которого необходимы.
     * @param period период, за который необходимы платежи.
     * @return список полученных платежей.
     * @throws BGException
     */
    public List<Payment> getPaymentList(int contractId, Period period, int members, Holder<BigDecimal> totalSum) throws BGException
    {
        // ContractUtils returns the contract ids as a comma-separated query string, which is
        // turned back into integers so the list overload can build its own IN clause.
        final List<Integer> cids = Utils.toIntegerList(ContractUtils.getCidsStringForQuery(contractId, members, con));
        return getPaymentList(cids, period, totalSum);
    }

    public List<Payment> getPaymentList(List<Integer> contractIds, Period period, Holder<BigDecimal> holderTotalSum) throws BGException
    {
        List<Payment> result = new ArrayList<>();

        // A null or empty id list returns an empty list without a query, because an empty IN ()
        // would not be valid SQL.
        if (contractIds == null || contractIds.isEmpty())
        {
            return result;
        }

        int index = 1;
        // Contract ids are written straight into the SQL text, while the optional dates are bound
        // as parameters below.
        StringBuilder query = new StringBuilder("SELECT p.id, p.cid, p.comment, p.dt, p.pt, p.summa, p.uid, p.lm ")
            .append(" FROM ").append(tableName).append(" AS p ")
            .append(" WHERE p.cid IN (").append(Utils.toString(contractIds)).append(")");

        // Each bound is added only when present, so a period with one null end leaves that side
        // open and a null period means no date filter.
        if (period != null)
        {

            if (period.getDateFrom() != null)
            {
                query.append(" AND dt>=?");
            }
            if (period.getDateTo() != null)
            {
                query.append(" AND dt<=?");
            }
        }
        query.append(" ORDER BY dt");

        try
        {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                // The dates are bound in the same order and under the same null checks as the
                // conditions were appended, so index always matches the placeholder count: 1 for
                // one bound, 1 and 2 for both.
                if (period != null)
                {
                    if (period.getDateFrom() != null)
                    {
                        ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
                    }
                    if (period.getDateTo() != null)
                    {
                        ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateTo()));
                    }

                }

                ResultSet rs = ps.executeQuery();

                // With a holder the rows are walked by hand so the sum can be built in the same
                // pass; without one the base helper builds the list.
                if (holderTotalSum != null)
                {
                    BigDecimal sumL = BigDecimal.ZERO;
                    result = new ArrayList<>();
                    while (rs.next())
                    {
                        // The sum is added up as a BigDecimal, so it carries no binary rounding;
                        // a null summa counts as zero.
                        BigDecimal summa = rs.getBigDecimal("summa");
                        if (summa != null)
                        {
                            sumL = sumL.add(summa);
                        }
                        result.add(getFromRS(rs));

                    }
                    // Trailing zeros are stripped and the plain string is parsed again, so a sum
                    // of 100.50 + 49.50 = 150.00 becomes 150 and not 1.5E+2; with no rows the sum
                    // is 0.
                    holderTotalSum.value = new BigDecimal(sumL.stripTrailingZeros().toPlainString());
                }
                else
                {
                    result = getListFromRS(rs);
                }

                return result;
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    @Override
    protected void updateImpl(Payment payment) throws BGException, SQLException
    {
        if (payment != null)
        {
            String query = null;
            PreparedStatement ps = null;
            // An id below 1 marks a payment not yet stored: it is inserted and asks for generated
            // keys, otherwise the row with that id is updated.
            if (payment.getId() < 1)
            {
                query = new StringBuilder("INSERT INTO ").append(tableName).append(" SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?").toString();
                ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            }
            else
            {
                query = new StringBuilder("UPDATE ").append(tableName).append(" SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?").toString();
                ps = con.prepareStatement(query);
                // Only the UPDATE has a seventh parameter; parameters 1 to 6 below are the same
                // for both statements.
                ps.setInt(7, payment.getId());
            }
            ps.setDate(1, TimeUtils.convertDateToSqlDate(payment.getDate()));
            ps.setInt(2, payment.getContractId());
            ps.setInt(3, payment.getTypeId());
            ps.setInt(4, payment.getUserId());
            ps.setBigDecimal(5, payment.getSum());
            ps.setString(6, payment.getComment());
            ps.executeUpdate();

            // After an insert the generated key is written back into the payment, so the caller's
            // object carries its new id.
            if (payment.getId() < 1)
            {
                payment.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        }
    }

    /**
     * Операция добавления виртуального платежа для обнуления баланса, если баланс на дату (в период) отрицательный.
     * Виртуальный платеж разварачивает баланс в ноль.
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId) throws BGException
    {
        zeroBalancePayment(date, contractId, paymentTypeId, "Виртуальный платеж для обнуления баланса");
    }

    /**
     * Операция добавления виртуального платежа для обнуления баланса, если баланс на дату (в период) отрицательный.
     * Виртуальный платеж разварачивает баланс в ноль.
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId, String paymentComment)throws BGException
    {
        // A null date does nothing at all, with no balance read and no payment.
        if (date != null)
        {
            BalanceUtils balanceUtil = new BalanceUtils(con);

            // платеж нужен только при отрицательном балансе
            BigDecimal balance = balanceUtil.getBalance(date, contractId);

            // A zero or positive balance needs no payment, so the method returns without writing.
            if (balance.compareTo(BigDecimal.ZERO) >= 0)
            {
                return;
            }

            // The payment offsets the debt exactly: a balance of -250.00 gives a payment of
            // 250.00, which brings the balance on that date to zero.
            BigDecimal delta = balance.abs();

            Payment payment = new Payment();
            payment.setTypeId(paymentTypeId);
            payment.setContractId(contractId);
            payment.setDate(date);
            payment.setSum(delta);
            payment.setComment(paymentComment);
            // User id 0 is stored for this generated payment instead of a real user.
            payment.setUserId(0);

            // сохранение виртуального платежа
            update(payment);

            // The balance is recalculated only after the payment row is saved, so the new payment
            // is counted.
            balanceUtil.updateBalance(date, contractId);
        }
    }

    /**
     * Получение списка платежей по идентификаторам
     * 
     * @param idList - виде списка идентификаторов через запятую
     * @return список платежей
     * @throws BGException
     */
    public List<Payment> getPaymentsById(String idList) throws BGException
    {
        // A null or blank string returns an empty list; a string of only commas also ends here,
        // after parsing gives no ids.
        if (Utils.isBlankString(idList))
        {
            return new ArrayList<Payment>();
        }

        final List<Integer> ids = parseIdList(idList);
        if (ids.isEmpty())
        {
            return new ArrayList<Payment>();
        }

        // One placeholder per parsed id keeps the ids out of the SQL text; for "3, 7,,12" the
        // clause is id IN (?,?,?).
        String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE id IN (")
            .append(placeholders(ids.size())).append(")")
            .toString();

        try
        {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                bindIds(ps, ids);
                try (ResultSet rs = ps.executeQuery()) {
                    return getListFromRS(rs);
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     *
     * @param idList - в виде списка идентификаторов через запятую
     * @throws SQLException
     */
    public void deletePaymentsById(String idList) throws SQLException, BGException
    {
        // Only an empty string returns here; a string of spaces or commas is parsed to no ids and
        // returns at the next check.
        if (Utils.isEmptyString(idList))
        {
            return;
        }
        final List<Integer> ids = parseIdList(idList);
        if (ids.isEmpty())
        {
            return;
        }
        String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE id IN (")
            .append(placeholders(ids.size())).append(")")
            .toString();

        // The statement deletes every row whose id is in the list; ids with no row are ignored by
        // the DELETE.
        PreparedStatement ps = con.prepareStatement(query);
        bindIds(ps, ids);
        ps.executeUpdate();
        ps.close();

    }

    /**
     * Splits on commas, trims each token and skips empty ones, so " 3, 7,,12 " gives [3, 7, 12];
     * duplicates are kept, and any token that is not an integer stops the whole call with a
     * BGException.
     */
    private static List<Integer> parseIdList(String idList) throws BGException
    {
        List<Integer> ids = new ArrayList<>();
        for (String token : idList.split(","))
        {
            String value = token.trim();
            if (value.isEmpty())
            {
                continue;
            }
            try
            {
                ids.add(Integer.parseInt(value));
            }
            catch (NumberFormatException e)
            {
                throw new BGException(e);
            }
        }
        return ids;
    }

    /**
     * Builds count question marks separated by commas, such as "?,?,?" for 3; for 0 it returns an
     * empty string, which callers avoid by checking for no ids first.
     */
    private static String placeholders(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Binds the ids in list order starting at index 1, matching the placeholders built for the
     * same list.
     */
    private static void bindIds(PreparedStatement ps, List<Integer> ids) throws SQLException
    {
        int index = 1;
        for (Integer id : ids)
        {
            ps.setInt(index++, id);
        }
    }

    @Override
    protected Payment getFromRS(ResultSet rs) throws SQLException, BGException
    {
        Payment payment = new Payment();
        // Maps one row by column name; lm is taken as a timestamp and stored as the time of the
        // last change.
        payment.setId(rs.getInt("id"));
        payment.setContractId(rs.getInt("cid"));
        payment.setComment(rs.getString("comment"));
        payment.setDate(rs.getDate("dt"));
        payment.setTypeId(rs.getInt("pt"));
        payment.setSum(rs.getBigDecimal("summa"));
        payment.setUserId(rs.getInt("uid"));
        payment.setTimeChange(rs.getTimestamp("lm"));
        return payment;
    }
}
