/*
 * Keeps a module's login tables in step with contract events and exports them. serializeContract
 * writes the contract's user_login rows, then, for each returned login id, the radius pair and
 * alias rows keyed by that login. moduleAction handles contract delete, close and rewrap events in
 * two phases: a check phase that only records an error on the event to block it, and an apply
 * phase that changes rows. Object moves detach logins from the object. Subclasses supply the
 * LoginManager used for session checks and rewrapping.
 */
package seltevo.billing.server.call;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.util.MonthForRecalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public abstract class Module extends ModuleBase
{
    /**
     * Order matters here: the login ids returned by the first call drive the per-login option
     * export. onlyCurrent and the date1/date2 column names are passed only for the login table;
     * option tables are requested with onlyCurrent false and no date columns.
     */
    @Override
    public void serializeContract(Connection con, int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent)
            throws SQLException, XMLStreamException
    {
        String cidStr = String.valueOf(cid);
        List<String> lids = ServerUtils.addItemsFromRS(con, tables, "user_login_" + mid, "cid", cidStr, "id", onlyCurrent, "date1", "date2");

        for (String lid: lids)
            addLoginOptions(con, tables, lid, mid);
    }

    /**
     * Exports the four tables tied to one login: radius_pair, radius_pair_set and radius_pair_ip
     * are keyed by id, and user_alias by login_id.
     */
    protected void addLoginOptions(Connection con, XMLStreamWriter tables, String lid, int mid)  throws SQLException, XMLStreamException
    {
        ServerUtils.addItemsFromRS(con, tables, "radius_pair_"+mid, "id", lid, null, false, null, null);
        ServerUtils.addItemsFromRS(con, tables, "radius_pair_set_"+mid,   "id", lid, null, false, null, null);
        ServerUtils.addItemsFromRS(con, tables, "user_alias_"+mid, "login_id", lid, null, false, null, null);
        ServerUtils.addItemsFromRS(con, tables, "radius_pair_ip_"+mid, "id", lid, null, false, null, null);
    }

    @Override
    public void moduleAction(ServerContext ctx, int mid, Event event) throws Exception
    {
        // Base handling runs first, then at most one of the event branches below applies.
        super.moduleAction(ctx, mid, event);

        if (event instanceof ContractDeleteEvent)
        {
            ContractDeleteEvent cdEvent = (ContractDeleteEvent) event;

            Connection con = ctx.getConnection();

            // Check phase: the first login with an active session blocks deletion and ends the
            // scan.
            if (cdEvent.isCheck())
            {
                LoginManager loginManager = getLoginManager(con, mid);

                for (Login login: loginManager.getContractLogins(cdEvent.getContractId()))
                {
                    if (loginManager.hasActiveSessions(login.getId()))
                    {
                        cdEvent.setError("Невозможно удалить договор, логин "+login.getLogin()+" имеет активную сессию.");
                        return;
                    }
                }
            }
            else
            {
                // deleteRowsFromTable returns the id column of the removed logins, and
                // deleteLoginData needs those ids to clear the dependent tables.
                List<String> lids = ServerUtils.deleteRowsFromTable(con, "user_login_" + mid, "cid", String.valueOf(event.getContractId()), "id");

                for (String lid: lids)
                    deleteLoginData(con, lid, mid);
            }
        }
        else if (event instanceof ContractCloseEvent)
        {
            ContractCloseEvent cEvent = (ContractCloseEvent) event;

            Connection con = ctx.getConnection();

            if (cEvent.isCheck())
            {
                // Blocks closing when a login already ends after the close date; LIMIT 1 means
                // only the first such login is named. For a close on the 31st, a login ending on
                // the 15th of the next month blocks it, while a login with no end passes, since
                // the apply phase closes it.
                String query = "SELECT login FROM user_login_"+mid+" WHERE date2 IS NOT NULL AND date2>? AND cid=? LIMIT 1";

                PreparedStatement ps = con.prepareStatement(query);
                ps.setDate(1, TimeUtils.convertDateToSqlDate(cEvent.getDate()));
                ps.setInt(2, cEvent.getContractId());

                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    cEvent.setError("Невозможно закрытие договора, логин "+rs.getString(1)+" закрывается позже даты закрытия." );
                }

                rs.close();
                ps.close();
            }
            else
            {
                // Only open-ended logins get the close date as their end; logins that already have
                // an end date keep it.
                String query = "UPDATE user_login_"+mid+" SET date2=? WHERE cid=? AND date2 IS NULL";

                PreparedStatement ps = con.prepareStatement(query);
                ps.setDate(1, TimeUtils.convertDateToSqlDate(cEvent.getDate()));
                ps.setInt(2, cEvent.getContractId());
                ps.executeUpdate();
                ps.close();
            }
        }
        else if (event instanceof ContractWrapEvent)
        {
            ContractWrapEvent cwEvent = (ContractWrapEvent) event;

            Connection con = ctx.getConnection();

            // Each login must have a start date and no active session; otherwise the rewrap is
            // refused and the first failing login is named.
            if (cwEvent.isCheck())
            {
                LoginManager loginManager = getLoginManager(con, mid);

                for (Login login: loginManager.getContractLogins(cwEvent.getContractId()))
                {
                    if (login.getDate1() == null)
                    {
                        cwEvent.setError("Невозможно переоформить договор, логин "+login.getLogin()+" не имеет даты открытия.");
                        return;
                    }

                    if (loginManager.hasActiveSessions(login.getId()))
                    {
                        cwEvent.setError("Невозможно переоформить договор, логин "+login.getLogin()+" имеет активную сессию.");
                        return;
                    }
                }
            }
            else
            {
                // Collects, for each login, the period from the contract close date to now, or to
                // the login's own end if that is earlier, so affected months can be recalculated
                // once after all logins are moved. A close on the 1st and a login that ended on
                // the 10th of a past month give the period 1st..10th.
                MonthForRecalc recalcMonths = new MonthForRecalc();

                LoginManager loginManager = getLoginManager(con, mid);
                for (Login login: loginManager.getContractLogins(cwEvent.getContractId()))
                {
                    Date dateFrom = cwEvent.getDateClose();
                    Date dateTo = new Date();
                    if (TimeUtils.dateBefore(login.getDate2(), dateTo))
                    {
                        dateTo = login.getDate2();
                    }
                    recalcMonths.addPeriod(dateFrom, dateTo);

                    // Maps the login's object to its counterpart on the new contract; with no
                    // mapping, 0 is passed, the same value the object-move branch uses to detach
                    // logins.
                    Integer objectId = cwEvent.getObjectMap().get(login.getObjectId());
                    if (objectId == null)
                    {
                        objectId = 0;
                    }

                    loginManager.wrapLogin(login, cwEvent.getToContractId(), objectId, cwEvent.getDateClose(), cwEvent.getDateOpen(), 0);
                }

                loginManager.recalcAfterMove(recalcMonths, cwEvent.getContractId(), cwEvent.getToContractId());
            }
        }
        else if (event instanceof ObjectMoveEvent)
        {
            // When an object moves, every login of this module bound to it gets object_id 0.
            Connection con = ctx.getConnection();
            String tableName = "user_login_"+mid;
            String query = "UPDATE "+tableName+" SET object_id=0 WHERE object_id=?";
            PreparedStatement psUpdate = con.prepareStatement(query);
            psUpdate.setInt(1, ((ObjectMoveEvent) event).getObjectId());
            psUpdate.executeUpdate();
            psUpdate.close();
        }
    }

    /**
     * Deletes one login's dependent rows from the same four tables that addLoginOptions exports.
     */
    protected void deleteLoginData(Connection con, String lid, int mid) throws SQLException
    {
        ServerUtils.deleteRowsFromTable(con, "radius_pair_"+mid, "id", lid, null);
        ServerUtils.deleteRowsFromTable(con, "radius_pair_set_"+mid,   "id", lid, null);
        ServerUtils.deleteRowsFromTable(con, "radius_pair_ip_"+mid, "id", lid, null);
        ServerUtils.deleteRowsFromTable(con, "user_alias_"+mid, "login_id", lid, null);
    }

    /**
     * Builds one entry per login bound to the object, with data made of the login and its aliases
     * in brackets: login user1 with aliases a and b gives "user1 [a, b]", and with none "user1
     * []". The alias query is prepared once and re-run per login. On failure the error is printed
     * and the entries built so far are returned.
     */
    @Override
    public List<ModuleEntity> getObjectEntities(Connection con, int mid, int objectId) throws BGException
    {
        List<ModuleEntity> result = new ArrayList<ModuleEntity>(10);

        try
        {
            String query = "SELECT login_alias FROM user_alias_"+mid+" WHERE login_id=?";
            PreparedStatement psSelectAliases = con.prepareStatement(query );

            query = "SELECT id, login, comment, date1, date2 FROM user_login_"+mid+" WHERE object_id=?";
            PreparedStatement ps = con.prepareStatement(query );
            ps.setInt(1, objectId);

            // получение логинов объекта
            StringBuffer aliases = new StringBuffer(200);
            ModuleEntity entity;
            ResultSet rsAliases;
            String login;
            Date date1, date2;
            String period;
            String comment;

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                int id = rs.getInt(1);

                // пополнение алясов пользователя
                aliases.setLength(0);
                psSelectAliases.setInt(1, id);
                rsAliases = psSelectAliases.executeQuery();
                while (rsAliases.next())
                {
                    if (aliases.length() != 0)
                    {
                        aliases.append(", ");
                    }
                    aliases.append(rsAliases.getString(1));
                }
                rsAliases.close();

                // сборка строки
                login = rs.getString(2);
                comment = rs.getString(3);
                date1 = rs.getDate(4);
                date2 = rs.getDate(5);

                period = TimeUtils.formatPeriod(date1, date2);

                entity = new ModuleEntity();
                entity.setName("Логин");
                entity.setData(login + " [" + aliases + "]");
                entity.setComment(comment);
                entity.setPeriod(period);

                result.add(entity);
            }

            rs.close();
            ps.close();
            psSelectAliases.close();
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    protected abstract LoginManager getLoginManager(Connection con, int mid);
}
