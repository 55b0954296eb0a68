/*
 * Reads billing contracts and their related data through one JDBC connection and turns them into
 * strings or XML. Small helpers return a contract title, or comma-separated contract id lists that
 * can be placed in SQL IN clauses. The main path, addContractXML, writes a contract's attributes
 * and balance, its active tariffs, options and services, its comments, parameters, module and
 * plugin data and objects to a StAX writer. It then recurses one level into sub or super
 * contracts. Parameters are produced in two ways: the DOM variant loads per-type maps and masks
 * values by read permission, while the StAX variant joins each type table against a temporary
 * table of parameter preferences.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Holds one connection and the managers built on it, plus a title cache that lives as long as the
 * instance, so a title read once is not read again through this object.
 */
public class ContractUtils
{
    /**
     * Connection that every query in this class and every helper manager created here runs on; the
     * constructor binds it once.
     */
    private Connection con;
    private ContractManager contractManager;
    private ContractParameterGroupManager contractParameterGroupManager;
    private ContractParameterManager contractParameterManager;
    /**
     * Cache filled only by getContractTitle(int); entries never expire, so a contract renamed
     * after its first lookup keeps the old title for this instance.
     */
    private Map<Integer, String> contractTitleMap;

    /**
     * Builds the contract, parameter-group and parameter managers on the same connection, so all
     * reads made through this instance share it.
     */
    public ContractUtils(Connection con)
    {
        this.con = con;
        this.contractManager = new ContractManager(con);
        this.contractParameterGroupManager = new ContractParameterGroupManager(con);
        this.contractParameterManager = new ContractParameterManager(con);
        this.contractTitleMap = new HashMap<Integer, String>();
    }

    /**
     * Goes through ContractManager and not the title cache; with withComment true, a contract
     * titled X with comment C yields "X (C)". An unknown cid yields the fixed not-found text
     * rather than null.
     */
    public String getContractTitle(int cid, boolean withComment)
    {
        String result = "TITLE_NOT_FOUND";
        Contract contract = this.contractManager.getContractById(cid);
        if ( contract != null )
        {
            result = contract.getTitle();
            if ( withComment )
            {
                result = result + " ("+contract.getComment()+")";
            }
        }
        return result;
    }

    /**
     * Returns a title through the per-instance cache and queries the contract table only on a
     * miss. A query error stores the not-found text. A cid with no row leaves title null and null
     * is stored, so the map cannot tell it from a miss and the query runs again on the next call.
     */
    public String getContractTitle(int cid)
    {
        String title = this.contractTitleMap.get(cid);
        if( title == null )
        {
            try
            {
                // try-with-resources closes the statement and result set even when the query
                // throws.
                try(PreparedStatement ps = con.prepareStatement("SELECT title FROM contract WHERE id=" + cid))
                {
                    try(ResultSet rs = ps.executeQuery())
                    {
                        if ( rs.next() )
                        {
                            title = rs.getString(1);
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                title = "TITLE_NOT_FOUND";
                e.printStackTrace();
            }
            // Stores whatever was found, including the not-found text after an error, so later
            // calls for this cid skip the database.
            this.contractTitleMap.put(cid, title);
        }
        return title;
    }

    /**
     * Returns contract ids matching a group mask as "-1, id, id, ...", a list ready for an IN
     * clause.
     */
    public String getCids(long groups)
    {
        // The -1 seed keeps the list non-empty, so the text still forms a valid IN (...) list when
        // no contract matches.
        StringBuffer result = new StringBuffer("-1");
        try
        {
            // groups is a bit mask bound to both placeholders: a zero mask matches every contract,
            // otherwise a contract matches when its gr shares any bit with the mask. Example: mask
            // 5 matches gr 4 (5 & 4 = 4) but not gr 2 (5 & 2 = 0).
            String query = "SELECT id FROM contract WHERE ?=0 OR ?&gr>0";

            PreparedStatement ps = this.con.prepareStatement(query);

            ps.setLong(1, groups);
            ps.setLong(2, groups);

            ResultSet rs = ps.executeQuery();

            while ( rs.next() )
            {
                result.append(", ");
                result.append(rs.getString(1));
            }
            rs.close();
            ps.close();
        }
        catch ( Exception ex )
        {
            // After a failure the ids appended so far are still returned, and the result always
            // holds at least the -1 seed.
            ex.printStackTrace();
        }

        return result.toString();
    }

    /**
     * cidMembers picks what the list contains: 1 is the contract itself, 2 is the contract plus
     * its sub-contracts and 3 is the sub-contracts alone. Example: id 10 with sub_list "11,12"
     * gives "10" in mode 1, "10,11,12" in mode 2 and "11,12" in mode 3.
     */
    public static String getCidsStringForQuery(int contractId, int cidMembers, Connection con) throws BGException
    {
        // Ids below 1 and modes outside 1..3 return null without touching the database.
        if (contractId < 1 || cidMembers < 1 || cidMembers > 3)
        {
            return null;
        }

        // Modes 1 and 2 start with the contract's own id; mode 3 starts empty because it wants
        // only the sub-contracts.
        StringBuilder cids = new StringBuilder((cidMembers == 1 || cidMembers == 2) ? Integer.toString(contractId) : "");
        if (cidMembers == 2 || cidMembers == 3)
        {
            try (PreparedStatement ps = con.prepareStatement("SELECT sub_list FROM contract WHERE id=" + contractId))
            {
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        if (Utils.notBlankString(rs.getString("sub_list")))
                        {
                            // The leading comma is needed only in mode 2, where the builder
                            // already holds the contract's own id; in mode 3 the stored list
                            // becomes the whole result.
                            cids.append((cidMembers == 2 ? ",": "")+rs.getString("sub_list"));
                        }
                    }
                }
            }
            catch (SQLException e)
            {
                // Database errors are wrapped in BGException, the only checked exception this
                // method declares.
                throw new BGException(e);
            }
        }

        // In mode 3, a contract with a blank sub_list leaves the builder empty, and that becomes
        // null instead of an empty string; in mode 2 the result falls back to the contract's own
        // id.
        return Utils.notBlankString(cids.toString()) ? cids.toString() : null;
    }

    /**
     * Dumps the contract with its sub-contracts expanded but without its super contract.
     */
    public void addContractXML(int cid, XMLStreamWriter rootNode, boolean withParams) throws SQLException, XMLStreamException, BGException
    {
        addContractXML(cid, rootNode, withParams, true, false);
    }

    /**
     * Same dump with sub-contracts expanded, and the caller chooses whether a sub-contract's super
     * contract is expanded too.
     */
    public void addContractXML(int cid, XMLStreamWriter rootNode, boolean withParams, boolean addSuper) throws SQLException, XMLStreamException, BGException
    {
        addContractXML(cid, rootNode, withParams, true, addSuper);
    }

    /**
     * Writes one contract and everything attached to it under the writer's current element, then
     * optionally one level of related contracts. Both recursive calls pass addSub and addSuper as
     * false, so a nested contract never expands anything further and the walk stops after one hop.
     * withParams is forced to true for nested dumps.
     */
    private void addContractXML(int cid, XMLStreamWriter rootNode,
            boolean withParams, boolean addSub, boolean addSuper)
            throws SQLException, XMLStreamException, BGException
    {
        Contract contract = this.contractManager.getContractById(cid);
        this.contractManager.recycle();
        if ( contract == null )
        {
            // A missing contract writes nothing at all; when reached through recursion, the
            // caller's sub_contract or super_contract wrapper is left empty.
            System.err.println("Error taking params of not exist contract cid="+cid);
            return;
        }
        // <contract>
        rootNode.writeStartElement("contract");
        rootNode.writeAttribute("cid", String.valueOf(cid));
        rootNode.writeAttribute("title", contract.getTitle());
        rootNode.writeAttribute("comment", contract.getComment());

        rootNode.writeAttribute("mode", String.valueOf(contract.getBalanceMode()));
        rootNode.writeAttribute("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
        rootNode.writeAttribute("date1", TimeUtils.formatDate(contract.getDateFrom()));
        rootNode.writeAttribute("date2", TimeUtils.formatDate(contract.getDateTo()));
        rootNode.writeAttribute("pswd", contract.getPswd());
        rootNode.writeAttribute("fc", String.valueOf(contract.getFc()));
        // time is the moment the dump was made, not a contract field, so two dumps of the same
        // contract differ here.
        rootNode.writeAttribute("time", TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm"));
        rootNode.writeAttribute("gr", String.valueOf(contract.getGroups()));
        rootNode.writeAttribute("param_group", String.valueOf(contract.getParamGroup()));
        rootNode.writeAttribute("status", String.valueOf(contract.getStatus()));
        rootNode.writeAttribute("status_date", TimeUtils.formatDate(contract.getStatusDate()));

        // The balance is taken as of now, and BigDecimal.toPlainString keeps it out of exponent
        // notation. The helper is closed straight after this single call.
        BalanceUtils cu = new BalanceUtils(con);
        rootNode.writeAttribute("balance_rest", cu.getBalance(new Date(), cid).toPlainString());
        cu.close();


        // taking connected tariff plans
        String query = "SELECT t2.id, t2.title, t1.date1, t1.date2,"
            + " t1.emid, t1.eid"
            + " FROM contract_tariff AS t1, tariff_plan AS t2"
            + " WHERE t1.tpid=t2.id AND t1.cid=? AND ("
            + " t1.date1 IS NULL OR t1.date1<=CURDATE() )"
            + "AND (t1.date2 IS NULL OR t1.date2>=CURDATE())";

        // Only tariff links active on the database's current date are listed; a null date1 or
        // date2 counts as an open end of the range.
        PreparedStatement ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        while ( rs.next() )
        {
            rootNode.writeStartElement("tariff");
            rootNode.writeAttribute("tpid", String.valueOf(rs.getInt(1)));
            rootNode.writeAttribute("tariff_plan", rs.getString(2));
            rootNode.writeAttribute("date1", TimeUtils.formatDate(rs.getDate(3)));
            rootNode.writeAttribute("date2", TimeUtils.formatDate(rs.getDate(4)));
            rootNode.writeAttribute("emid", String.valueOf(rs.getInt(5)));
            rootNode.writeAttribute("eid", String.valueOf(rs.getInt(6)));
            rootNode.writeEndElement();
        }
        rs.close();
        ps.close();

        PersonalTariffManager personalTariffManager = new PersonalTariffManager(con);
        // Personal tariffs are requested for the current moment.
        List<PersonalTariff> personalTariffList = personalTariffManager.getPersonalTariffList(cid, new Date());
        for ( PersonalTariff personalTariff : personalTariffList )
        {
            rootNode.writeStartElement("personal_tariff");
            rootNode.writeAttribute("id", String.valueOf(personalTariff.getId()));
            rootNode.writeAttribute("title", personalTariff.getTitle());
            rootNode.writeAttribute("date1", TimeUtils.formatDate(personalTariff.getDate1()));
            rootNode.writeAttribute("date2", TimeUtils.formatDate(personalTariff.getDate2()));
            rootNode.writeEndElement();
        }

        // Tariff options are also requested for the current moment, through their DAO instead of a
        // manager.
        List<ContractTariffOption> options = new ContractTariffOptionDao(con).list(cid, new Date());
        for ( ContractTariffOption option : options )
        {
            rootNode.writeStartElement("tariff_option");
            rootNode.writeAttribute("id", String.valueOf(option.getId()));
            rootNode.writeAttribute("option_id", String.valueOf(option.getOptionId()));
            rootNode.writeAttribute("option_title", option.getOptionTitle());
            // Option times keep seconds, unlike the day-only dates used for contracts and tariffs.
            rootNode.writeAttribute("time_act", TimeUtils.format(option.getActivatedTime(), "dd.MM.yyyy HH:mm:ss"));
            rootNode.writeAttribute("time_deact", TimeUtils.format(option.getDeactivatedTime(), "dd.MM.yyyy HH:mm:ss"));
            rootNode.writeAttribute("time_from", TimeUtils.format(option.getTimeFrom(), "dd.MM.yyyy HH:mm:ss"));
            rootNode.writeAttribute("time_to", TimeUtils.format(option.getTimeTo(), "dd.MM.yyyy HH:mm:ss"));
            rootNode.writeAttribute("summa", Utils.formatBigDecimalSumm(option.getSumma()));
            rootNode.writeEndElement();
        }

        // </contract>
        rootNode.writeEndElement();

        // The contract element is already closed at this point, so the services, comments,
        // parameters, modules, plugins, objects and related contracts below are its siblings, not
        // its children. Services use the same current-date filter as tariffs.
        query = "SELECT t2.id, t2.mid, t2.title, t1.date1, t1.date2"
             + " FROM contract_service AS t1, service AS t2"
             + " WHERE t1.sid=t2.id AND t1.cid=? AND ( t1.date1 IS NULL OR t1.date1<=CURDATE() )"
             + "AND (t1.date2 IS NULL OR t1.date2>=CURDATE())";
        ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        while ( rs.next() )
        {
            rootNode.writeStartElement("contract_service");
            rootNode.writeAttribute("id", String.valueOf(rs.getInt(1)));
            rootNode.writeAttribute("mid", String.valueOf(rs.getInt(2)));
            rootNode.writeAttribute("title", rs.getString(3));
            rootNode.writeAttribute("date1", TimeUtils.formatDate(rs.getDate(4)));
            rootNode.writeAttribute("date2", TimeUtils.formatDate(rs.getDate(5)));
            rootNode.writeEndElement();
        }
        rs.close();
        ps.close();

        // No date filter is applied here, so every comment of the contract is passed on.
        query = "SELECT uid, subject, comment, dt FROM contract_comment WHERE cid=?";
        ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        ServerUtils.resultSetToXML(rs, rootNode, "contract_comment");
        rs.close();
        ps.close();

        // Uses the StAX parameter variant, which takes no user id and applies no read-permission
        // masking.
        if (withParams)
            addContractParameters(cid, rootNode, "parameters");

        ContractModuleManager msu = new ContractModuleManager(this.con);
        // Module ids linked to the contract are resolved through the module cache, so only modules
        // known to that cache appear.
        List<BGModule> mList = ModuleCache.getInstance().getModulesListWithIds(msu.getContractModuleSet(cid));
        for( BGModule module : mList )
        {
            rootNode.writeStartElement("module");
            rootNode.writeAttribute("id", String.valueOf(module.getId()));
            rootNode.writeAttribute("title", module.getTitle());
            rootNode.writeAttribute("name", module.getName());
            // A module whose name has no registered ApplicationModule still gets its element, only
            // without module-specific content.
            ApplicationModule am = ModuleCache.getInstance().getApplicationModule(module.getName());
            if( am != null )
            {
                am.serializeContract(this.con, cid, module.getId(), rootNode, true);
            }
            rootNode.writeEndElement();
        }

        // Every plugin in the manager's map gets an element, whether or not it adds anything for
        // this contract.
        Map<String, BGPluginServer> pluginMap = BGPluginManagerServer.getManager_2().getPluginsMap();
        for ( BGPluginServer plugin : pluginMap.values() )
        {
            rootNode.writeStartElement("plugin");
            rootNode.writeAttribute("id", String.valueOf(plugin.getPluginUID()));
            rootNode.writeAttribute("title", plugin.getName());
            rootNode.writeAttribute("name", plugin.getId());

            // Plugins without a SerializeContract point leave their element empty.
            SerializeContract p = plugin.getInvokeablePoint(SerializeContract.class);
            if ( p != null )
            {
                p.serializeContract(con, cid, rootNode, true);
            }

            rootNode.writeEndElement();  // plugin
        }

        // objects
        ObjectManager objManager = new ObjectManager(this.con);
        List<ContractObject> objectList = objManager.getObjectList(cid);
        // The objects wrapper and the type lookup are skipped entirely when the contract has no
        // objects.
        if ( objectList.size() > 0 )
        {
            ObjectTypeManager otm = new ObjectTypeManager(this.con);
            // The type map is loaded once and shared by all objects in the loop below.
            Map<Integer, ObjectType> typeMap = otm.getTypeMap();

            rootNode.writeStartElement("objects");

            // objects
            for ( ContractObject object : objectList )
            {
                rootNode.writeStartElement("object");
                rootNode.writeAttribute("id", String.valueOf(object.getId()));
                rootNode.writeAttribute("date1", TimeUtils.formatDate(object.getDate1()));
                rootNode.writeAttribute("date2", TimeUtils.formatDate(object.getDate2()));
                rootNode.writeAttribute("type", String.valueOf(object.getTypeId()));

                ObjectType type = typeMap.get(object.getTypeId());
                if ( type == null )
                {
                    // An object whose type id is missing from the map is still written, flagged
                    // with an error attribute and no parameters.
                    rootNode.writeAttribute("error", "Type not found!");
                }
                else
                {
                    ObjectManager.addObjectParams(this.con, object.getId(), rootNode, type);
                }
                rootNode.writeEndElement();

            }
            rootNode.writeEndElement();
        }


        // A super contract expands its dependent sub-contracts, and a sub-contract expands its
        // super; the two branches exclude each other, and addSub and addSuper let callers and
        // recursion switch each one off.
        if ( contract.getSuperId() == Contract.IS_SUPER && addSub )
        {
            // Each sub id gets a wrapper element carrying its cid, with the full nested dump of
            // that contract inside it.
            for (int subCid : Utils.toIntegerList(contract.getDependSubList()))
            {
                rootNode.writeStartElement("sub_contract");
                rootNode.writeAttribute("cid", String.valueOf(subCid));

                addContractXML(subCid, rootNode, true, false, false);

                rootNode.writeEndElement();
            }

        }
        else if ( contract.isSub() && addSuper )
        {
            // The super contract is wrapped in super_contract and dumped in full, again without
            // further recursion.
            rootNode.writeStartElement("super_contract");
            rootNode.writeAttribute("cid", String.valueOf(contract.getSuperId()));

            addContractXML(contract.getSuperId(), rootNode, true, false, false);

            rootNode.writeEndElement();
        }
    }

    /**
     * Uses user id 0 for the per-parameter permission checks.
     */
    public void addContractParameters(int cid, boolean group, Element parameters, Element rootNode)
            throws DOMException, SQLException, BGException
    {
        addContractParameters(cid, group, parameters, rootNode, 0);
    }

    /**
     * Adds one parameter element per parameter preference to parameters and one condel element
     * under rootNode. Values are first loaded per type into maps keyed by parameter id, and then
     * the preference list drives the output. A parameter without a stored value is therefore still
     * listed, with an empty value. With group false, null is passed in place of the group's
     * parameter set.
     */
    public void addContractParameters(int cid, boolean group, Element parameters, Element rootNode, int userId)
            throws DOMException, SQLException, BGException
    {
        // Titles for type 4 values, keyed by id as a string so they can be matched against val2,
        // which is also read as a string.
        Map<String, String> directory = new HashMap<String, String>();
        String query = "SELECT id, title FROM contract_parameter_type_4_directory";
        PreparedStatement ps = this.con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while ( rs.next() )
        {
            directory.put(rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();

        int pgid = 0;
        // condel is created before the contract row is read, so it exists even for an unknown cid,
        // just without pgid.
        Element condel = XMLUtils.createElement(rootNode, "condel");

        query = "SELECT pgid FROM contract WHERE id=?";
        ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();

        if ( rs.next() )
        {
            pgid = rs.getInt(1);
            condel.setAttribute("pgid", String.valueOf(pgid));
        }
        rs.close();
        ps.close();

        // pgid has already been written to condel, so turning grouping off changes which
        // parameters are listed but not what condel reports.
        if ( !group )
        {
            pgid = 0;
        }

        // Stays null when grouping is off or the contract has no group; that null reaches every
        // per-type loader and the preference list.
        Set<Integer> parameterGroup = null;
        if ( pgid > 0 )
        {
            parameterGroup = this.contractParameterGroupManager.getParameterSetInGroup(pgid);
        }

        // type=1
        Map<Integer, String> dataType1 = this.contractParameterManager.getStringParamMap(cid, parameterGroup);
        // type=2
        Map<Integer, ContractAddressParamValue> dataTypeAddress = this.contractParameterManager.getAddressParamMap(cid, parameterGroup);
        // type=3
        Map<Integer, ContractEmailParamValue> dataTypeEmail = this.contractParameterManager.getEmailParamMap(cid, parameterGroup);
        // type=4
        Hashtable<Integer, Hashtable<String, Integer>> dataType4 = new Hashtable<Integer, Hashtable<String, Integer>>();
        // Type 4 stores one row per chosen directory value, and this query reads every such row
        // without a group filter. The loop counts rows per pid and val2: rows (7,"3"), (7,"3"),
        // (7,"5") give {7: {"3": 2, "5": 1}}.
        query = "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=?";
        ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        while ( rs.next() )
        {
            Integer pid = new Integer(rs.getInt(1));
            String val2 = rs.getString(3);

            Hashtable<String, Integer> val = dataType4.get(pid);
            if ( val == null )
            {
                val = new Hashtable<String, Integer>();
                val.put(val2, new Integer(1));
                dataType4.put(pid, val);
            }
            else
            {
                Integer i = val.get(val2);
                val.put(val2, new Integer(i == null ? 1 : i.intValue() + 1));
            }
        }
        rs.close();
        ps.close();

        // type=5
        Map<Integer, Boolean> dataType5 = this.contractParameterManager.getFlagParamMap(cid, parameterGroup);
        // type=6
        Map<Integer, Date> dataType6 = this.contractParameterManager.getDateParamMap(cid, parameterGroup);
        // type=7
        Map<Integer, ListParamValue> dataType7 = this.contractParameterManager.getListParamValueMap(cid, parameterGroup);
        // type=8
        Hashtable<Integer, String> dataType8 = new Hashtable<Integer, String>();
        // The LEFT JOIN gives a null title when the linked contract has no row; such links and
        // blank titles are dropped, so that parameter later shows an empty value.
        query = "SELECT t1.pid, contract.title"
                + " FROM contract_parameter_type_8 AS t1"
                + " LEFT JOIN contract ON contract.id=t1.val"
                + " WHERE t1.cid=?";
        ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        while ( rs.next() )
        {
            if ( Utils.notBlankString(rs.getString(2)) )
            {
                dataType8.put(new Integer(rs.getInt(1)), rs.getString(2));
            }
        }
        rs.close();
        ps.close();
        // type = 9
        Map<Integer, PhoneParamValue> dataTypePhone = this.contractParameterManager.getPhoneParamMap(cid, parameterGroup);

        ContractParameterPrefManager cpp = new ContractParameterPrefManager(con);
        // The preference list decides which parameters appear; each one gets an element even when
        // the contract has no value for it.
        List<ContractParameterPref> parameterList = cpp.getParameterList(parameterGroup);
        for( ContractParameterPref parameter : parameterList )
        {
            String value = "";
            Element parameterElement = XMLUtils.createElement(parameters, "parameter");
            parameterElement.setAttribute("pid", String.valueOf(parameter.getId()));
            parameterElement.setAttribute("pt", String.valueOf(parameter.getType()));
            parameterElement.setAttribute("title", parameter.getTitle());
            // The history flag only chooses between two fixed marker strings.
            parameterElement.setAttribute("history", parameter.isHistory() ? "loopa" : "loopa_fade");
            switch( parameter.getType() )
            {
                case 1:
                    value = dataType1.get(parameter.getId());
                    break;
                case 2:
                    ContractAddressParamValue addressParamValue = dataTypeAddress.get(parameter.getId());
                    if( addressParamValue != null )
                        value = addressParamValue.getAddress();
                    break;
                case 3:
                    ContractEmailParamValue emailParamValue = dataTypeEmail.get(parameter.getId());
                    if( emailParamValue != null && emailParamValue.getEmail() != null )
                        value = emailParamValue.getEmail().replaceAll("\n", "; ");
                    break;
                case 4:
                    Hashtable<String, Integer> val = dataType4.get(parameter.getId());
                    if( val != null )
                    {
                        StringBuilder buf = new StringBuilder();
                        // Hashtable iteration order is unspecified, so the counts come out
                        // unsorted. If "3" is titled A and "5" is titled B, the example above
                        // renders as "A: 2; B: 1" or "B: 1; A: 2". Values with no directory title
                        // are left out.
                        for( Map.Entry<String, Integer> ent : val.entrySet() )
                        {
                            String title = directory.get(ent.getKey());
                            Integer i = ent.getValue();
                            if( title != null && i != null )
                            {
                                // The separator goes only between entries, so there is no trailing
                                // "; ".
                                if( buf.length() > 0 )
                                    buf.append("; ");
                                buf.append(title);
                                buf.append(": ");
                                buf.append(i.intValue());
                            }
                        }
                        value = buf.toString();
                    }
                    break;
                case 5:
                    Boolean flagParamValue = dataType5.get(parameter.getId());
                    // A set flag becomes "1" or "0", while an unset flag stays empty rather than
                    // "0".
                    if( flagParamValue != null )
                        value = flagParamValue ? "1" : "0";
                    break;
                case 6:
                    Date dateParamValue = dataType6.get(parameter.getId());
                    if( dateParamValue != null )
                        value = TimeUtils.format(dateParamValue, "dd.MM.yyyy");
                    break;
                case 7:
                    ListParamValue listParamValue = dataType7.get(parameter.getId());
                    if(listParamValue != null )
                        value = listParamValue.toString();
                    break;
                case 8:
                    value = dataType8.get(parameter.getId());
                    break;
                case 9:
                    PhoneParamValue phoneParamValue = dataTypePhone.get(parameter.getId());
                    if( phoneParamValue != null )
                        value = phoneParamValue.getPhones();
                    break;
                // Types outside 1..9 keep the empty value.
                default:
                    break;
            }
            // Missing map entries for types 1 and 8 produce null here, which is turned into an
            // empty value.
            if( value == null )
                value = "";
            // Permission is checked for each parameter against userId. A denied parameter keeps
            // its element and title, but its value is replaced with a fixed placeholder, so a
            // hidden value differs from an empty one.
            boolean parameterAllowed = PermissionChecker.checkReadContractParameter(parameter.getId(), userId);
            parameterElement.setAttribute("value", parameterAllowed ? value : "<СКРЫТО>");
        }
    }

    /**
     * Writes a condel element, then a paramsNodeName element holding one parameter element per
     * stored value. Unlike the DOM variant, it always follows the contract's parameter group when
     * there is one. The preference rows to use are staged in a temporary table, and each type
     * table is joined against it.
     */
    public void addContractParameters(int cid, XMLStreamWriter rootNode, String paramsNodeName) throws DOMException, SQLException, XMLStreamException
    {
        // condel is always opened and closed, and it carries pgid, del, fc and pfid only when the
        // contract row exists; pgid stays 0 otherwise, which selects the full preference list
        // below.
        rootNode.writeStartElement("condel");

        int pgid = 0;
        PreparedStatement ps = this.con.prepareStatement("SELECT pgid, del, fc, pfid FROM contract WHERE id=?");
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        if ( rs.next() )
        {
            pgid = rs.getInt(1);
            rootNode.writeAttribute("pgid", rs.getString(1));
            rootNode.writeAttribute("del", rs.getString(2));
            rootNode.writeAttribute("fc", rs.getString(3));
            rootNode.writeAttribute("pfid", rs.getString(4));
        }
        rs.close();
        ps.close();

        rootNode.writeEndElement();

        // A temporary table is private to the connection's session, and dropping any leftover
        // first lets this method run more than once on the same connection.
        ps = this.con.prepareStatement(
                "DROP TEMPORARY TABLE IF EXISTS param_pref_tmp");
        ps.executeUpdate();
        ps.close();

        // Holds the preferences to list: parameter id, type, sort key and title.
        ps = this.con.prepareStatement(
                "CREATE TEMPORARY TABLE param_pref_tmp"
                        + " (pid INT NOT NULL, pt INT NOT NULL, sort INT NOT NULL, title VARCHAR(255))");
        ps.executeUpdate();
        ps.close();

        // The finally block drops the temporary table whether the export succeeds or throws.
        try {
            if (pgid > 0) {
                // With a group, only the group's parameter ids are copied, with their type, sort
                // and title taken from the preference table.
                ps = this.con
                        .prepareStatement("INSERT INTO param_pref_tmp (SELECT param_group.pid, pref.pt, pref.sort, pref.title"
                                + " FROM contract_parameter_group AS param_group"
                                + " LEFT JOIN contract_parameters_pref as pref ON pref.id=param_group.pid"
                                + " WHERE param_group.gid=? ORDER BY sort)");
                ps.setInt(1, pgid);
                ps.executeUpdate();
                ps.close();
            } else {
                // Without a group, every parameter preference is copied.
                ps = this.con
                        .prepareStatement("INSERT INTO param_pref_tmp (SELECT pref.id, pref.pt, pref.sort, pref.title"
                                + " FROM contract_parameters_pref as pref ORDER BY sort)");
                ps.executeUpdate();
                ps.close();
            }

            // Types are written one query at a time in order 1 to 9, not interleaved by sort; sort
            // goes out as an attribute so the reader can order the parameters.
            rootNode.writeStartElement(paramsNodeName);

            // type=1
            ps = this.con.prepareStatement(
                    "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val"
                            + " FROM param_pref_tmp LEFT JOIN contract_parameter_type_1 as param ON param.pid=param_pref_tmp.pid"
                            + " WHERE param_pref_tmp.pt=1 AND param.cid=?");
            // The filter on param.cid makes the LEFT JOIN act as a match on stored values: a
            // parameter with no value for this contract yields no row and is not written, unlike
            // in the DOM variant.
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
            }
            rs.close();
            ps.close();

            // type=2
            ps = this.con.prepareStatement(
                    "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.address, param.comment"
                            + " FROM param_pref_tmp LEFT JOIN contract_parameter_type_2 as param ON param.pid=param_pref_tmp.pid"
                            + " WHERE param_pref_tmp.pt=2 AND param.cid=?");
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                rootNode.writeStartElement("parameter");
                rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
                rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
                rootNode.writeAttribute("title", Utils.maskNull(rs.getString(3)));
                rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
                rootNode.writeAttribute("value", rs.getString(5));
                // The address comment is optional, and its attribute is left out when it is null.
                String comment = rs.getString(6);
                if (comment != null)
                    rootNode.writeAttribute("comment", comment);
                rootNode.writeEndElement();
            }
            rs.close();
            ps.close();

            // type=3
            ps = this.con
                    .prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.email"
                            + " FROM param_pref_tmp LEFT JOIN contract_parameter_type_3 as param ON param.pid=param_pref_tmp.pid"
                            + " WHERE param_pref_tmp.pt=3 AND param.cid=?");
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                // A null email becomes empty, and a multi-line list is flattened into one line
                // with "; " separators.
                String value = rs.getString(5);
                if (value == null) {
                    value = "";
                } else if (!value.isEmpty()) {
                    value = value.replaceAll("\n", "; ");
                }

                writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), value);
            }
            rs.close();
            ps.close();

            // type=4
            ps = this.con
                    .prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val2, dir.title, COUNT(dir.id)"
                            + " FROM param_pref_tmp LEFT JOIN contract_parameter_type_4 as param ON param.pid=param_pref_tmp.pid"
                            + " LEFT JOIN contract_parameter_type_4_directory as dir ON dir.id=param.val2"
                            + " WHERE param_pref_tmp.pt=4 AND param.cid=? GROUP BY param_pref_tmp.pid, param.val2 ORDER BY param.pid, param.val2");
            // Rows are grouped per pid and directory value with a count, and ordered by pid, so
            // all rows for one pid arrive together.
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            // currentPid -1 means nothing is pending yet; each change of pid flushes the value
            // built for the previous one.
            int currentPid = -1;
            int pt = 0;
            String title = null;
            int sort = 0;
            StringBuilder value = new StringBuilder();
            while (rs.next()) {
                int pid = rs.getInt(1);
                pt = rs.getInt(2);
                title = rs.getString(3);
                sort = rs.getInt(4);

                if (pid != currentPid && currentPid != -1) {
                    // Drops the trailing "; " left by the last appended entry before the pending
                    // value is written.
                    value.setLength(value.length() - 2);

                    writeParameter(rootNode, currentPid, pt, title, sort, value.toString());

                    value.setLength(0);
                }

                // Rows (7, A, 2), (7, B, 1), (9, C, 3) build "A: 2; B: 1; " for pid 7. That value
                // is flushed as "A: 2; B: 1" when pid 9 arrives, and "C: 3" is flushed after the
                // loop.
                value.append(rs.getString(6)).append(": ").append(rs.getInt(7));
                value.append("; ");
                currentPid = pid;
            }
            // Flushes the last pid; an empty result leaves the builder empty, so nothing is
            // written.
            if (value.length() > 0) {
                value.setLength(value.length() - 2);

                writeParameter(rootNode, currentPid, pt, title, sort, value.toString());
            }
            rs.close();
            ps.close();

            // type=5
            ps = this.con
                    .prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val"
                            + " FROM param_pref_tmp LEFT JOIN contract_parameter_type_5 as param ON param.pid=param_pref_tmp.pid"
                            + " WHERE param_pref_tmp.pt=5 AND param.cid=?");
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
            }
            rs.close();
            ps.close();

            // type=6
            ps = this.con
                    .prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val"
                            + " FROM param_pref_tmp LEFT JOIN contract_parameter_type_6 as param ON param.pid=param_pref_tmp.pid"
                            + " WHERE param_pref_tmp.pt=6 AND param.cid=?");
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Dates are written as day.month.year without a time.
                String value1 = TimeUtils.format(rs.getDate(5), "dd.MM.yyyy");
                writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), value1);
            }
            rs.close();
            ps.close();

            // type=7
            ps = this.con
                    .prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort,"
                            + " IF(param.val > 0,list_values.title,param.custom_value), param.val"
                            + " FROM param_pref_tmp"
                            + " LEFT JOIN contract_parameter_type_7 AS param ON param.pid=param_pref_tmp.pid"
                            + " LEFT JOIN contract_parameter_type_7_values AS list_values ON list_values.id=param.val"
                            + " WHERE param_pref_tmp.pt=7 AND param.cid=?");
            // The value is the list entry's title when val points to an entry (val > 0), otherwise
            // the free-text custom value; valueId carries the raw val in both cases.
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                rootNode.writeStartElement("parameter");
                rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
                rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
                rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
                rootNode.writeAttribute("title", rs.getString(3));
                rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
                rootNode.writeAttribute("valueId", String.valueOf(rs.getInt(6)));
                rootNode.writeEndElement();
            }
            rs.close();
            ps.close();

            // type=8
            ps = this.con
                    .prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort,"
                            + " contract.title, param.val"
                            + " FROM param_pref_tmp"
                            + " LEFT JOIN contract_parameter_type_8 as param ON param.pid=param_pref_tmp.pid"
                            + " LEFT JOIN contract ON contract.id=param.val"
                            + " WHERE param_pref_tmp.pt=8 AND param.cid=?");
            // Type 8 shows the linked contract's title as value and that contract's id as cid.
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                rootNode.writeStartElement("parameter");
                rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
                rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
                rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
                rootNode.writeAttribute("title", rs.getString(3));
                rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
                rootNode.writeAttribute("cid", String.valueOf(rs.getInt(6)));
                rootNode.writeEndElement();
            }
            rs.close();
            ps.close();

            // type=9
            ps = this.con
                    .prepareStatement("SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.value"
                            + " FROM param_pref_tmp LEFT JOIN contract_parameter_type_phone AS param ON param.pid=param_pref_tmp.pid"
                            + " WHERE param_pref_tmp.pt=9 AND param.cid=?");
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next()) {
                writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
            }
            rs.close();
            ps.close();

            rootNode.writeEndElement();
        } finally {
            // No IF EXISTS is needed here, because the table was created before the try began.
            ps = this.con.prepareStatement("DROP TEMPORARY TABLE param_pref_tmp");
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Writes one parameter element with pid, type, sort, title and value, the shape shared by the
     * per-type queries above; value is written exactly as the caller prepared it.
     */
    private void writeParameter(XMLStreamWriter rootNode, int pid, int pt, String title, int sort, String value)
            throws XMLStreamException
    {
        rootNode.writeStartElement("parameter");
        rootNode.writeAttribute("pid", String.valueOf(pid));
        rootNode.writeAttribute("pt", String.valueOf(pt));
        rootNode.writeAttribute("sort", String.valueOf(sort));
        rootNode.writeAttribute("title", Utils.maskNull(title));
        rootNode.writeAttribute("value", value);
        rootNode.writeEndElement();
    }
}
