/*
 * Builds the XML summary of one contract for the contract card. It resolves the contract id from
 * the cid parameter, falling back to id, and writes a contract element with the contract's fields,
 * hierarchy role, and object and comment counts. It then writes an info element holding groups,
 * tariffs, balance, modules, scripts and plugin tree nodes. The tariff, balance and script
 * sections are each emitted only when a permission check passes; that check is skipped when
 * bgsecure.check is 0, when no matching action is registered, or for user 1. The group mask read
 * from the contract feeds both the group list and the out-saldo test, and the month bounds
 * computed at the start drive the payback sum.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.plugin.PluginTreeNodeInterface;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class ActionContractInfo extends ActionBase {
    // настройки модуля
    private static final class Conf extends Config {
        /**
         * Bit mask of contract groups whose outgoing saldo is shown. It is 0 when the server
         * setting is blank or absent, so the mask test in doAction fails for every contract.
         */
        public final long groups;
        
        /**
         * Only the server setup key contract.balance.showOutSaldoGroups is read here;
         * Utils.enumToMask turns its text into the mask, and mid and moduleSetup go to Config
         * unchanged.
         */
        public Conf(final int mid, final ParameterMap moduleSetup, final Setup serverSetup)
        {
            super(mid, moduleSetup, serverSetup);
            final String groups = serverSetup.get("contract.balance.showOutSaldoGroups", null);
            if(Utils.notBlankString(groups))
                this.groups = Utils.enumToMask(groups); // битовая маска групп договоров, для которых будет показываться исходящее сальдо
            else
                this.groups = 0;
        }
    }
    
    /**
     * Returns without output when neither cid nor id is a non-negative integer. With a valid id
     * the contract element is always added, even when no contract is found. In that case only the
     * object and comment counts are set on it, and gr stays 0, so the out-saldo test (conf.groups
     * & 0) can never pass.
     */
    @Override
    public void doAction() throws SQLException, BGException {
        // One map is reused for all four permission lookups and is cleared before each one, so
        // keys from one lookup do not leak into the next.
        Map<String, String> mapRequest = new HashMap<String, String>();
        int cid = getIntParameter("cid", -1);
        if (cid < 0) {
            cid = getIntParameter("id", -1);
        }
        if (cid < 0) {
            return;
        }
        long gr = 0;
        // calFrom is the start of the current month from TimeUtils.getStartMonth, and calTo is
        // calFrom plus one month minus one millisecond. For example, if calFrom is 1 March
        // 00:00:00.000, calTo becomes 31 March 23:59:59.999.
        Calendar now = new GregorianCalendar();
        Calendar calFrom = TimeUtils.getStartMonth(now);
        // The clone is needed because Calendar.add changes the object in place; without it,
        // calFrom would move along with calTo.
        Calendar calTo = (Calendar) calFrom.clone();
        calTo.add(Calendar.MONTH, 1);
        calTo.add(Calendar.MILLISECOND, -1);

        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractById(cid);
        Element contractElement = createElement(rootNode, "contract");
        if (contract != null) {
            gr = contract.getGroups();
            contractElement.setAttribute("gr", String.valueOf(contract.getGroups())); // группы договора
            contractElement.setAttribute("title", contract.getTitle());
            contractElement.setAttribute("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
            contractElement.setAttribute("mode", String.valueOf(contract.getBalanceMode()));
            contractElement.setAttribute("comment", contract.getComment());
            contractElement.setAttribute("date1", TimeUtils.formatDate(contract.getDateFrom()));
            contractElement.setAttribute("date2", TimeUtils.formatDate(contract.getDateTo()));
            contractElement.setAttribute("fc", String.valueOf(contract.getFc()));
            contractElement.setAttribute("del", String.valueOf(contract.getDel()));
            // The numeric status is turned into its display title through the shared StatusCache.
            contractElement.setAttribute("status", StatusCache.getInstance().getStatusTitle(contract.getStatus()));

            // The super id is compared with two sentinel constants. Any other value means the
            // contract is a sub-contract, and its sub mode then decides the hierarchy label.
            if (contract.getSuperId() == Contract.IS_INDEPENDENT) {
                contractElement.setAttribute("hierarchy", "independent"); // независимый договор
            } else if (contract.getSuperId() == Contract.IS_SUPER) {
                contractElement.setAttribute("hierarchy", "super"); // главный договор

                // Counts the sub-contracts whose scid points at this super contract. Those in
                // dependent-balance mode go to dep and every other mode goes to indep; for
                // example, modes dependent, dependent, independent give hierarchyDep=2 and
                // hierarchyIndep=1.
                String query = "SELECT sub_mode FROM contract WHERE scid=?";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ResultSet rs = ps.executeQuery();
                int dep = 0;
                int indep = 0;
                while (rs.next()) {
                    int mode = rs.getInt(1);
                    if (mode == KernelConst.SUB_MODE_DEPEND_BALANCE) {
                        dep++;
                    } else {
                        indep++;
                    }
                }
                rs.close();
                ps.close();

                contractElement.setAttribute("hierarchyDep", String.valueOf(dep));
                contractElement.setAttribute("hierarchyIndep", String.valueOf(indep));
            } else {
                // A sub-contract whose sub mode matches neither constant gets no hierarchy
                // attribute at all.
                if (contract.getSubMode() == KernelConst.SUB_MODE_DEPEND_BALANCE) {
                    contractElement.setAttribute("hierarchy", "depend_sub"); // зависимый суббординатный
                } else if (contract.getSubMode() == KernelConst.SUB_MODE_INDEPEND_BALANCE) {
                    contractElement.setAttribute("hierarchy", "independ_sub"); // независимый суббординатный
                }
            }
        }

        int objectCountAll = 0;
        int objectCountActive = 0;
        // The SQL expression is true when the object's period covers the database's current time,
        // with a NULL date1 or date2 treated as an open end. Objects outside that period count
        // only toward the total.
        PreparedStatement ps = con.prepareStatement(
                "SELECT ( isNUll(date1) OR not date1>now() ) AND ( isNull(date2) OR not date2<now() ) FROM object WHERE cid=?");
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            if (rs.getBoolean(1)) {
                objectCountActive++;
            }
            objectCountAll++;
        }
        // Written as active/total; for example, 2 active objects out of 3 give "2/3".
        contractElement.setAttribute("objects", new StringBuilder(String.valueOf(objectCountActive)).append("/").append(objectCountAll)
                .toString());
        rs.close();
        ps.close();

        // count(*) always returns one row, so the loop sets the comments attribute exactly once.
        ps = con.prepareStatement("SELECT count( * ) FROM contract_comment WHERE cid=?");
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        while (rs.next()) {
            contractElement.setAttribute("comments", rs.getString(1));
        }
        rs.close();
        ps.close();

        // info is a second child of rootNode, a sibling of contract rather than nested inside it.
        Element info = createElement(rootNode, "info");

        Element groups = createElement(info, "groups");
        ContractGroupManager contractGroupManager = new ContractGroupManager(con);
        // The group list is selected by the contract's group mask gr, which is 0 when no contract
        // was found.
        for (ContractGroup contractGroup : contractGroupManager.getGroupList(gr)) {
            addListItem(groups, contractGroup.getId(), contractGroup.getTitle());
        }

        Element tariff = createElement(info, "tariff");
        // PERSONAL TARIFF TABLE
        mapRequest.clear();
        mapRequest.put("action", "PersonalTariffTable");
        mapRequest.put("module", "contract.tariff");
        // findAction looks up the registered action for the module and action pair in mapRequest.
        // The section below runs when bgsecure.check is 0 (the default of 1 keeps checks on), when
        // no action is found, when the user id is 1, or when checkActionAllow returns null for
        // this user and contract.
        ModuleAction action = PermissionChecker.getInstance().findAction(new String[] {"0"}, mapRequest);
        if (Setup.getSetup().getInt("bgsecure.check", 1) == 0
                || action == null
                || userID == 1
                || PermissionChecker.getInstance().checkActionAllow(mapRequest, con, "0", action, userID, cid) == null) {
            PersonalTariffManager personalTariffManager = new PersonalTariffManager(con);
            for (PersonalTariff personalTariff : personalTariffManager
                    .getPersonalTariffList(cid, new Date())) {
                addListItem(tariff, personalTariff.getId(), "ПТ: " + personalTariff.getTitle());
            }
        }

        // CONTRACT TARIFF PLANS
        mapRequest.clear();
        mapRequest.put("action", "ContractTariffPlans");
        mapRequest.put("module", "contract");
        action = PermissionChecker.getInstance().findAction(new String[] {"0"}, mapRequest);
        if (Setup.getSetup().getInt("bgsecure.check", 1) == 0
                || action == null
                || userID == 1
                || PermissionChecker.getInstance().checkActionAllow(mapRequest, con, "0", action, userID, cid) == null) {
            // Selects tariff plans attached directly to the contract (emid and eid both 0) whose
            // date range covers today, treating NULL dates as open. They are appended to the same
            // tariff element after the personal tariffs, under their own permission check.
            String query = "SELECT t2.id, title FROM " +
                    "contract_tariff AS t1, tariff_plan AS t2 " +
                    "WHERE " +
                    " cid=? AND tpid=t2.id AND emid=0 AND eid=0 AND ( isNull( date1 ) OR date1<=CURDATE() ) AND ( isNull( date2 ) OR date2>=CURDATE() )";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                addListItem(tariff, rs.getInt(1), rs.getString(2));
            }
            rs.close();
            ps.close();
        }

        // BALANCE
        mapRequest.clear();
        mapRequest.put("action", "ContractBalanceGeneral");
        mapRequest.put("module", "contract");
        action = PermissionChecker.getInstance().findAction(new String[] {"0"}, mapRequest);
        if (Setup.getSetup().getInt("bgsecure.check", 1) == 0
                || action == null
                || userID == 1
                || PermissionChecker.getInstance().checkActionAllow(mapRequest, con, "0", action, userID, cid) == null) {

            int yy = now.get(Calendar.YEAR);
            // Calendar months are zero-based, so 1 is added; for example, March gives 2, and mm
            // becomes 3.
            int mm = now.get(Calendar.MONTH) + 1;
            // Conf is loaded with module id 0; the null check further down covers the case where
            // no config is returned.
            Conf conf = setup.getConfig(0, Conf.class);

            Element balance = createElement(info, "balance");
            ContractBalance contractBalance = new BalanceDao(con).getContractBalance(cid, yy, mm);
            // The payback sum covers calFrom to calTo. It is subtracted from charges for summa4
            // and also shown alone as summa7; for example, charges of 500 and payback of 50 give
            // summa4 = 450 and summa7 = 50.
            BigDecimal payback = new ChargeDao(con).getSum(cid, calFrom.getTime(), calTo.getTime(), 0, 1, true);
            balance.setAttribute("summa1", Utils.formatBigDecimalSumm(contractBalance.getIncomingSaldo()));
            balance.setAttribute("summa2", Utils.formatBigDecimalSumm(contractBalance.getPayments()));
            balance.setAttribute("summa3", Utils.formatBigDecimalSumm(contractBalance.getAccounts()));
            balance.setAttribute("summa4", Utils.formatBigDecimalSumm(contractBalance.getCharges().subtract(payback)));
            balance.setAttribute("summa5", Utils.formatBigDecimalSumm(contractBalance.toBalanceWithoutReserves()));
            balance.setAttribute("summa6", Utils.formatBigDecimalSumm(contractBalance.toBalance()));
            balance.setAttribute("summa7", Utils.formatBigDecimalSumm(payback));
            // Year and month come from the balance object returned by BalanceDao, not from the
            // requested yy and mm.
            balance.setAttribute("yy", String.valueOf(contractBalance.getYear()));
            balance.setAttribute("mm", String.valueOf(contractBalance.getMonth()));
            // Outgoing saldo is shown only when the contract shares a group bit with the
            // configured mask; for example, mask 0b101 and contract groups 0b100 give 0b100, which
            // is above 0.
            if (conf != null && (conf.groups & gr) > 0) {
                balance.setAttribute("outSaldo", Utils.formatCost(contractBalance.toSaldo())); // исходящее сальдо
            }
        }

        // The module list has no permission check and is written for every request with a valid
        // id.
        Element modules = createElement(info, "modules");
        ContractModuleManager moduleManager = new ContractModuleManager(con);
        for (BGModule module : moduleManager.getContractModules(cid)) {
            Element item = createElement(modules, "item");
            item.setAttribute("id", String.valueOf(module.getId()));
            item.setAttribute("title", module.getTitle());
            item.setAttribute("package", module.getInstalledModule().getPackageClient());

            // The server-side class name is the module's server package plus ".Module", created
            // through Utils.newInstance. When that returns null, the item keeps its id, title and
            // package but gets no status.
            String className = new StringBuilder(String.valueOf(module.getInstalledModule().getPackageServer()))
                    .append(".Module")
                    .toString();
            ApplicationModule moduleClass = Utils.newInstance(className, ApplicationModule.class);
            if (moduleClass != null) {
                item.setAttribute("status", moduleClass.getStatus(con, module.getId(), cid));
            }
        }

        // SCRIPTS
        mapRequest.clear();
        mapRequest.put("action", "ContractScriptTable");
        mapRequest.put("module", "contract");
        action = PermissionChecker.getInstance().findAction(new String[] {"0"}, mapRequest);
        if (Setup.getSetup().getInt("bgsecure.check", 1) == 0
                || action == null
                || userID == 1
                || PermissionChecker.getInstance().checkActionAllow(mapRequest, con, "0", action, userID, cid) == null) {
            // The script element is created only inside the permission branch, so a user without
            // access gets no script element at all.
            Element script = createElement(info, "script");
            // The LEFT JOIN keeps a contract_script row even when its script is missing; the date
            // range must cover today, with NULL dates treated as open.
            String query = "SELECT s.id, s.title FROM contract_script cs LEFT JOIN script s ON cs.script_id=s.id " +
                    "WHERE " +
                    "cid=? AND ( isNull( date1 ) OR date1<=CURDATE() ) AND ( isNull( date2 ) OR date2>=CURDATE() )";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                addListItem(script, rs.getInt(1), rs.getString(2));
            }
            ps.close();
            rs.close();
        }

        /*
        * xml:
        * <plugins>
        *    <item key="" title="" value=""/>
        *    ...
        * </plugins>
        *
        * где key - заголовок в списке правее информации о договоре
        *     title - заголовок узла дерева плагина
        *     value - значение узла дерева плагина
        */
        Element plugins = createElement(info, "plugins");
        // показать плагины, расширяющие этот класс элементами treeNode
        // (key - заголовок, class - класс расширения для узла)
        // само расширение должно реализовывать интерфейс PluginTreeNodeInterface
        for (BGPlugInElement extension : BGPluginManagerServer.getManager_2().getExtensions(getClass().getCanonicalName(), true)) {
            // The extension's plugin is cast to BGPluginServer so its resource strings can resolve
            // the key attribute.
            Element extensionElement = extension.getElement();
            BGPluginServer plugin = (BGPluginServer) extension.getPlugin();

            // Each treeNode element in the extension's XML becomes one item under plugins.
            NodeList list = extensionElement.getElementsByTagName("treeNode");
            for (int i = 0; i < list.getLength(); i++) {
                Element treeNode = (Element) list.item(i);

                // A failure for one tree node is printed and skipped, so the other nodes and
                // extensions still render. The item is created only after instantiation succeeds,
                // so an exception from getTitle or getValue leaves an item carrying just its key.
                try {
                    String key = plugin.getResourceString(treeNode.getAttribute("key"));
                    String className = treeNode.getAttribute("class");

                    // The named class needs an accessible no-argument constructor and must
                    // implement PluginTreeNodeInterface; otherwise instantiation or the cast
                    // throws and is caught below.
                    PluginTreeNodeInterface node = (PluginTreeNodeInterface) Class.forName(className).newInstance();
                    Element item = createElement(plugins, "item");
                    item.setAttribute("key", key);
                    item.setAttribute("title", node.getTitle(context, cid));
                    item.setAttribute("value", node.getValue(context, cid));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }
}
