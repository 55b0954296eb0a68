package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Класс для работы с таблицами, которые связаны с Поступлениями.
 */
public class PaymentManager {

    private static final String  TABLE_CONTRACT_PYAMENT       = "contract_payment";

    // список числовых ID, перечисленных через запятую
    private static final String  ID_LIST_PATTERN              = "\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*";

    private Connection           con;

    public PaymentManager(Connection con) {

        this.con = con;
    }

    /**
     * получить список поступлений
     * 
     * @param contractId
     * @return
     * @throws SQLException
     */
    public List<Payment> getPaymentList(int contractId) throws SQLException {

        return getPaymentList(contractId, null);
    }

    /**
     * получить список поступлений
     * 
     * @param contractId
     * @param period период, может быть null
     * @return
     * @throws SQLException
     */
    public List<Payment> getPaymentList(int contractId, Period period) throws SQLException {

        List<Payment> result = new ArrayList<Payment>();

        {
            // This is the next placeholder number. Parameters are bound in the same order the
            // optional clauses are appended below, so both condition chains must stay in step.
            int index = 1;

            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(TABLE_CONTRACT_PYAMENT);
            query.append(" WHERE cid=?");
            // A null period, or a null bound inside it, leaves that side of the range open.
            if (period != null) {
                if (period.getDateFrom() != null) {
                    query.append(" AND dt>=?");
                }
                if (period.getDateTo() != null) {
                    query.append(" AND dt<?");
                }
            }
            // Rows come back in ascending payment date.
            query.append(" ORDER BY dt");

            PreparedStatement ps = con.prepareStatement(query.toString());
            // contract id
            ps.setInt(index++, contractId);
            if (period != null && period.getDateFrom() != null) {
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
            }
            if (period != null && period.getDateTo() != null) {
                // The upper bound is the day after dateTo, with a strict "<". This includes all of
                // dateTo: dateTo = 10th gives dt < 11th.
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(TimeUtils.getNextDay(period.getDateTo())));
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getPaymentFromRs(rs));
            }

            rs.close();
            ps.close();
        }

        return result;
    }

    /**
     * создать, либо отредактировать платеж
     * 
     * @param payment платеж; id < 0 = создать платеж
     */
    public void updatePayment(Payment payment) throws BGException {

        try {
            // обновить запись о платеже
            if (payment != null) {

                String query = null;
                PreparedStatement ps = null;
                // Only a negative id inserts. Zero or a positive id runs an UPDATE on that id,
                // which changes no row if the id is absent.
                if (payment.getId() < 0) {
                    query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT
                            + " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
                    ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                } else {
                    query = "UPDATE " + TABLE_CONTRACT_PYAMENT
                            + " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
                    ps = con.prepareStatement(query);
                    // Placeholders are bound by index, so setting parameter 7 before 1–6 is fine.
                    ps.setInt(7, payment.getId());
                }
                ps.setDate(1, TimeUtils.convertDateToSqlDate(payment.getDate()));
                ps.setInt(2, payment.getContractId());
                ps.setInt(3, payment.getTypeId());
                ps.setInt(4, payment.getUserId());
                ps.setBigDecimal(5, payment.getSum());
                ps.setString(6, payment.getComment());
                ps.executeUpdate();

                // The generated key is written back, so after the call the caller's object holds
                // the new row id.
                if (payment.getId() < 0) {
                    payment.setId(ServerUtils.lastInsertId(ps));
                }

                ps.close();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * получить платеж по его id
     * 
     * @param id - значение ID платежа
     * @return
     * @throws BGException
     */
    public Payment getPaymentById(int id) throws BGException {

        try {
            Payment result = null;

            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(TABLE_CONTRACT_PYAMENT);
            query.append(" WHERE id=?");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            // Returns null when no row has this id.
            if (rs.next()) {
                result = getPaymentFromRs(rs);
            }
            ps.close();

            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Удалить платеж по ID платежа
     * 
     * @param id - ID платежа
     * @return
     * @throws BGException
     */
    public boolean deletePayment(int id) throws BGException {

        try {
            boolean result = false;

            String query = "DELETE FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);

            // True only if at least one row was deleted.
            result = ps.executeUpdate() > 0;
            ps.close();

            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Создает платеж на сумму для обнуления баланса, если баланс на дату < 0
     * 
     * @param date - время обнуления
     * @param contractId - id договора
     * @param paymentTypeId - id типа платежа
     * @throws BGException
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId) throws BGException {

        zeroBalancePayment(date, contractId, paymentTypeId, "Виртуальный платеж для обнуления баланса");
    }

    /**
     * Создает платеж на сумму для обнуления баланса, если баланс на дату < 0
     * 
     * @param date - время обнуления
     * @param contractId - id договора
     * @param paymentTypeId - id типа платежа
     * @param paymentComment - комментарий платежа
     * @throws BGException
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId, String paymentComment) throws BGException {

        // A null date creates nothing.
        if (date != null) {
            BalanceUtils balanceUtil = new BalanceUtils(con);

            // считаем баланс
            BigDecimal balance = balanceUtil.getBalance(date, contractId);

            // A zero or positive balance needs no correction, so no payment is written.
            if (balance.compareTo(BigDecimal.ZERO) >= 0) {
                return;
            }

            // сумма для обнуления
            BigDecimal delta = balance.abs();

            // запись платежа
            Payment payment = new Payment();
            payment.setTypeId(paymentTypeId);
            payment.setContractId(contractId);
            payment.setDate(date);
            payment.setSum(delta);
            payment.setComment(paymentComment);
            payment.setUserId(0);

            // создаем платеж
            updatePayment(payment);

            // пересчитываем баланс
            balanceUtil.updateBalance(date, contractId);
        }

    }

    /**
     * Возвращает объект платеж из результат запроса к БД
     * 
     * @param rs - результат запроса к БД
     * @return - созданный объект
     * @throws SQLException
     */
    private Payment getPaymentFromRs(ResultSet rs) throws SQLException {

        Payment payment = new Payment();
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

    /**
     * Позвращает список поступлений по списку ID этих поступлений.
     * 
     * @param idList ID платежей, перечисленные через запятую.
     * @return
     * @throws SQLException
     */
    public List<Payment> getPaymentsById(String idList) throws SQLException {
        List<Payment> result = new ArrayList<Payment>();
        // A blank or malformed list returns an empty result without touching the database.
        if (Utils.isBlankString(idList) || !idList.matches(ID_LIST_PATTERN)) {
            return result;
        }

        String query = new StringBuilder("SELECT * FROM ").append(TABLE_CONTRACT_PYAMENT).append(" WHERE id IN (")
                .append(idList).append(")").toString();

        PreparedStatement ps = con.prepareStatement(query);

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getPaymentFromRs(rs));
        }
        ps.close();
        return result;
    }

    /**
     * Удалить платежи по ID
     * 
     * @param idList ID платежей, перечисленные через запятую.
     * @throws SQLException
     */
    public void deletePaymentsById(String idList) throws SQLException {
        // A whitespace-only string also fails the pattern, so nothing is deleted for it.
        if (Utils.isEmptyString(idList) || !idList.matches(ID_LIST_PATTERN)) {
            return;
        }
        String query = new StringBuilder("DELETE FROM ").append(TABLE_CONTRACT_PYAMENT).append(" WHERE id IN (")
                .append(idList).append(")").toString();

        PreparedStatement ps = con.prepareStatement(query);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * @deprecated use {@link #zeroBalancePayment(Date, int, int)}
     */
    @Deprecated
    public void zeroBalancePayment(Calendar date, int contractId, int paymentTypeId) throws BGException {

        if (date != null) {
            zeroBalancePayment(date.getTime(), contractId, paymentTypeId);
        }
    }

    /**
     * @deprecated use {@link #getPaymentList(int, Period)}
     */
    @Deprecated
    public List<Payment> getPaymentList(int contractId, Calendar date1, Calendar date2) throws SQLException {

        Period period = new Period();
        period.setDateFrom(TimeUtils.convertCalendarToDate(date1));
        period.setDateTo(TimeUtils.convertCalendarToDate(date2));

        return getPaymentList(contractId, period);
    }

    /**
     * создать, либо отредактировать платеж
     * 
     * @param id parse to >0 if payment already exists, ID of payment
     * @param payment
     */
    @Deprecated
    public void updatePayment(String id, Payment payment) throws BGException {

        if (payment != null) {
            // An id that cannot be parsed becomes -1, which makes updatePayment insert a new row.
            payment.setId(Utils.parseInt(id, -1));
            updatePayment(payment);
        }
    }

    /**
     * @deprecated use {@link #getPaymentById(int)}
     */
    @Deprecated
    public Payment getPaymentByID(int id) throws BGException {

        return getPaymentById(id);
    }
}
