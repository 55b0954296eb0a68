/*
 * Re-issues a contract as a new contract from a given date. The old contract, and in the top-level
 * case its open sub-contracts, are validated through check events. The contract row is then copied
 * under a new title, and the old one is closed on the previous day. Modules, parameters, dated
 * service/tariff/status rows, personal tariff trees, objects and script rows are carried over to
 * the new contract. doAction drives the flow and contractCopy does the per-contract copying
 * through TableCopier and the private helpers. One ContractWrapEvent per copied contract carries
 * both ids and both dates, and collects the old-to-new object id map that listeners receive when
 * it is dispatched. The new contract id is returned as the id attribute of a contract element
 * under rootNode.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.contract.bean.ContractPatternManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.OnContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.common.Utils;

/**
 * cid, con, userID and rootNode are not declared here and come from the inherited ActionBase
 * hierarchy.
 */
public class ActionWrapContract
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Date dateOpen = getDateParameter("date");
        // A missing pattern_id defaults to -1, which fails the check below and ends in
        // BGIllegalArgumentException; 0 is accepted and means no pattern title is used.
        int patternId = getIntParameter("pattern_id", -1);

        if(cid > 0 && dateOpen != null && patternId >= 0)
        {
            ContractManager contractManager = new ContractManager(con);
            Contract contract = contractManager.getContractById(cid);

            if(contract == null)
                throw new BGMessageException("Договор не найден");

            // Only a contract with no end date can be wrapped, because the copy step sets its
            // date2 to the day before the new start.
            if(contract.getDateTo() != null)
                throw new BGMessageException("Невозможно переоформить договор с закрытой датой");

            // This default title is kept unless a pattern is given and produces a non-blank title
            // for the opening date.
            String contractName = "Переоформлен " + contract.getTitle();

            if(patternId > 0)
            {
                ContractPattern pattern = new ContractPatternManager(con).getPattern(patternId);

                if(pattern == null)
                    throw new BGMessageException("Шаблон с кодом " + patternId + " не найден!");

                String nameFromPattern = ContractPatternManager.getContractTitle(con, pattern, TimeUtils.convertDateToCalendar(dateOpen));

                if(Utils.notBlankString(nameFromPattern))
                   contractName = nameFromPattern;
            }

            // The old contract ends the day before the new one starts, for example opening on the
            // 10th closes the old contract on the 9th.
            Date dateClose = TimeUtils.getPrevDay(dateOpen);

            // The contract and every sub-contract are checked before any row is written, so a
            // rejected check stops the action with nothing copied.
            String error = checkContract(cid, dateOpen, dateClose);

            if(Utils.notBlankString(error))
                throw new BGException(error);

            List<Contract> subContracts = contractManager.getSubContracts(cid);

            for(Contract subContract:subContracts)
            {
                error = checkContract(subContract.getId(), dateOpen, dateClose);
                if(Utils.notBlankString(error))
                    throw new BGMessageException("Субдоговор " + subContract.getTitle() + " " + error);
            }

            // The new contract keeps the same super contract id as the old one.
            int newCid = contractCopy(cid, contractName, dateOpen, dateClose,contract.getSuperId());

            // Sub-contracts are carried along only when the wrapped contract is itself top level;
            // sub-contracts that are already closed are skipped.
            if(contract.getSuperId() <= 0)
            {
                for(Contract subItem:subContracts)
                {
                    if(subItem.getDateTo() != null)
                        continue;

                    String subContractName = "Переоформлен " + subItem.getTitle();

                    // A sub-contract that starts after the wrap date keeps its own start. For
                    // example, a wrap dated the 10th with a sub-contract starting on the 15th
                    // gives 15th for both the open date and the close date.
                    Date curDateOpen = TimeUtils.dateBefore(dateOpen, subItem.getDateFrom()) ? subItem.getDateFrom() : dateOpen;
                    Date curDateClose = TimeUtils.dateBefore(dateClose, subItem.getDateFrom()) ? subItem.getDateFrom() : dateClose;

                    // The copied sub-contract is attached to the new parent through newCid as its
                    // scid.
                    int newSubCid = contractCopy(subItem.getId(), subContractName, curDateOpen, curDateClose, newCid);

                    OnContractWrapEvent event = new OnContractWrapEvent(subItem.getId(), newSubCid , curDateOpen);
                    EventProcessor.getInstance().request(event);

                    Map<String, ColumnValue> valuesPairs;
                    TableCopier copier;
                    valuesPairs = new HashMap<String, ColumnValue>();
                    copier = new TableCopier(con);
                    ContractWrapEvent wrapEvent = new ContractWrapEvent(userID, subItem.getId(), newSubCid, curDateClose, curDateOpen, false);
                    valuesPairs.put("cid", new ColumnValue(true, newSubCid));
                    // Script rows are copied with cid pointing at the new sub-contract, and the
                    // originals get date2 set to the close date.
                    simpleTableCopy(copier, "contract_script", wrapEvent, null, "cid=" + subItem.getId(), valuesPairs, true);                    
                }
                // contractCopy empties sub_list on the new row, so the new parent's list is
                // rebuilt after its sub-contracts exist.
                contractManager.updateSuperContractDependSubList(newCid);
            }
            else
            {
                // A wrapped sub-contract gets a new id under the same parent, so the parent's list
                // is refreshed.
                contractManager.updateSuperContractDependSubList(contract.getSuperId());
            }

            OnContractWrapEvent event = new OnContractWrapEvent(cid, newCid, dateOpen);
            // This notification is sent after all copying for the contract and its sub-contracts
            // is finished.
            EventProcessor.getInstance().request(event);

            Map<String, ColumnValue> valuesPairs;
            TableCopier copier;
            valuesPairs = new HashMap<String, ColumnValue>();
            copier = new TableCopier(con);
            ContractWrapEvent wrapEvent = new ContractWrapEvent(userID, cid, newCid, dateClose, dateOpen, false);
            valuesPairs.put("cid", new ColumnValue(true, newCid));
            simpleTableCopy(copier, "contract_script", wrapEvent, null, "cid=" + cid, valuesPairs, true);

            // The caller reads the new contract id from this element.
            Element contractEl = createElement(rootNode, "contract");
            contractEl.setAttribute("id", String.valueOf(newCid));
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    /**
     * Copies one contract and its dated data from contractId to a new contract and returns the new
     * id; the old contract is closed on dateClose.
     */
    private int contractCopy(int contractId, String contractName, Date dateOpen, Date dateClose, int scid) throws SQLException, BGException
    {
        TableCopier copier = new TableCopier(con);
        String where = null;

        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
        String date2Filter = " AND (date2 IS NULL OR date2>'" + TimeUtils.formatSQLDate(dateClose) + "')";

        // The new contract row starts on dateOpen, has no end date, gets the new title and given
        // super id, and starts with an empty sub_list.
        valuesPairs.put("date1", new ColumnValue(true, dateOpen));
        valuesPairs.put("date2", new ColumnValue(false, "NULL"));
        valuesPairs.put("title", new ColumnValue(true, contractName));
        valuesPairs.put("scid", new ColumnValue(true, scid));
        valuesPairs.put("sub_list", new ColumnValue(false, "''"));

        int newCid = copier.copyRecord("contract", "id=" + contractId, valuesPairs);

        // Closing the old row after the copy keeps the copied row free of the old contract's end
        // date.
        copier.updateColumn("contract", "date2", TimeUtils.formatSQLDate(dateClose), " id=" + contractId);

        where = "cid=" + contractId;
        valuesPairs.clear();
        valuesPairs.put("cid", new ColumnValue(true, newCid));
        // Module links and contract parameters are copied unchanged except for cid, using the same
        // where clause and values.
        copier.copyRecord("contract_module", where, valuesPairs);

        ContractParameterManager contractParameterManager = new ContractParameterManager(con);
        contractParameterManager.copyContractParams(where, valuesPairs);

        where = "cid=" + contractId + date2Filter;
        valuesPairs.clear();
        valuesPairs.put("date1", new ColumnValue(true, dateOpen));
        valuesPairs.put("cid", new ColumnValue(true, newCid));

        // This event is shared by all helper calls below and is dispatched only at the end, once
        // its object map is filled.
        ContractWrapEvent wrapEvent = new ContractWrapEvent(userID, contractId, newCid, dateClose, dateOpen, false);

        simpleTableWrap(copier, "contract_service", wrapEvent, null);
        simpleTableWrap(copier, "contract_tariff", wrapEvent, null);
        simpleTableWrap(copier, "contract_tariff_group", wrapEvent, null);
        // Each of these tables is split at the wrap date by simpleTableWrap rather than copied
        // wholesale.
        simpleTableWrap(copier, "contract_status", wrapEvent, null);

        // personalTariffCopy fills this map with old tree_id to newly created tree id, which
        // drives the module-level copy below.
        Map<Integer, Integer> treeIdMap = new HashMap<Integer, Integer>();

        personalTariffCopy(copier, wrapEvent, treeIdMap);        
        // параметры тарифных линков на уровне модулей.
        for (Map.Entry<Integer, Integer> treeIdEntry : treeIdMap.entrySet())
        {
            Map<Integer, Integer> mtreeIdMap = new HashMap<Integer, Integer>();
            Integer oldTreeId = treeIdEntry.getKey();
            Integer newTreeId = treeIdEntry.getValue();

            Map<String, ColumnValue> singletonMap = Collections.singletonMap("tree_id", new ColumnValue(true, newTreeId));
            // Module tree rows of each old tree are copied under the new tree id without closing
            // the originals; mtreeIdMap receives old to new module tree ids.
            simpleTableCopy(copier, "module_tariff_tree", wrapEvent, mtreeIdMap, "tree_id="+oldTreeId, singletonMap, false);

            for (Map.Entry<Integer, Integer> moduleTreeIdEntry : mtreeIdMap.entrySet())
            {
                // The nodes of each copied module tree are then copied into their new module tree.
                personalModuleTariffCopy(copier, wrapEvent, moduleTreeIdEntry);
            }
        }

        // Objects copied here are recorded in the event's object map; objects that were moved to
        // the new contract keep their id and need no parameter copy.
        simpleTableWrap(copier, "object", wrapEvent, wrapEvent.getObjectMap());

        for(Map.Entry<Integer, Integer> meEntry : wrapEvent.getObjectMap().entrySet())
        {
            int objectId = meEntry.getKey();
            int newObjectId = meEntry.getValue();

            where = "object_id=" + objectId;

            Map<String, ColumnValue> valuesPairsObjectCopy = new HashMap<String, ColumnValue>();
            valuesPairsObjectCopy.put("object_id", new ColumnValue(true, newObjectId));
            // Each copied object gets its address, date, list and text parameter values duplicated
            // under the new object id.
            copier.copyRecord("object_param_value_address", where, valuesPairsObjectCopy);
            copier.copyRecord("object_param_value_date", where, valuesPairsObjectCopy);
            copier.copyRecord("object_param_value_list", where, valuesPairsObjectCopy);
            copier.copyRecord("object_param_value_text", where, valuesPairsObjectCopy);
        }

        // Listeners get the filled event, including the object id map, after the core tables are
        // copied.
        EventProcessor.getInstance().request(wrapEvent);

        return newCid;
    }

    // закрываются период, не подходящий под новый договор переносится в новый договор.
    private void simpleTableWrap(TableCopier copier, String tableName,
            ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap) throws SQLException
    {
        // Defaults to closing the original period of each copied row.
        simpleTableWrap(copier, tableName, wrapEvent, idMap, true);
    }

    // закрываются период, не подходящий под новый договор переносится в новый договор.
    private void simpleTableWrap(TableCopier copier, String tableName,
            ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, boolean closePeriod)
            throws SQLException
    {
        // Copied rows start on the new open date and belong to the new contract.
        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
        valuesPairs.put("date1", new ColumnValue(true, wrapEvent.getDateOpen()));
        valuesPairs.put("cid", new ColumnValue(true, wrapEvent.getToContractId()));

        String query = "SELECT id, date1, date2 FROM " + tableName + " WHERE cid=?";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, wrapEvent.getContractId());

        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            int id = rs.getInt(1);
            Date date1 = rs.getDate(2);
            Date date2 = rs.getDate(3);

            // A row starting after the close date belongs wholly to the new period, so it is moved
            // by changing its cid instead of being copied. For example, with a close date of the
            // 9th, a row from the 20th moves, while a row from the 1st goes on to checkNeedWrap.
            if(date1!= null && TimeUtils.dateBefore(wrapEvent.getDateClose(), date1))
            {
                copier.updateColumn(tableName, "cid", String.valueOf(wrapEvent.getToContractId()), "id=" + id);
                continue;
            }

            // The event decides from the row's end date whether the row still runs into the new
            // period and must be split.
            if(wrapEvent.checkNeedWrap(date2))
            {
                int newId = copier.copyRecord(tableName, "id=" + id, valuesPairs);

                // The old-to-new id pair is recorded only when the caller passed a map.
                if(idMap != null)
                    idMap.put(id, newId);

                if (closePeriod)
                {
                    copier.updateColumn(tableName, "date2", TimeUtils.formatSQLDate(wrapEvent.getDateClose()), "id="+id);
                }
            }
        }

        rs.close();
        ps.close();
    }

    private void simpleTableCopy(TableCopier copier, String tableName,
            ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, String where, Map<String, ColumnValue> valuesPairs, boolean closePeriod)
            throws SQLException
    {
        // The where text is appended verbatim, and every matching row is copied without any date
        // test.
        String query = "SELECT id FROM " + tableName + " WHERE " + where;

        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            int id = rs.getInt(1);
            int newId = copier.copyRecord(tableName, "id=" + id, valuesPairs);

            if(idMap != null)
                idMap.put(id, newId );

            if (closePeriod)
            {
                copier.updateColumn(tableName, "date2", TimeUtils.formatSQLDate(wrapEvent.getDateClose()), "id="+id);
            }
        }

        rs.close();
        ps.close();
    }

    private void copyTariffTreeNodes(TableCopier copier, String tableName, int mtree_id, Map<String, ColumnValue> valuesPairs) throws SQLException
    {
        // Ordering by parent_node makes top-level nodes (parent 0) come first, but nodes are still
        // copied parent-first through recursion when needed.
        String query = "SELECT id, parent_node FROM "+tableName+" WHERE mtree_id=" + String.valueOf(mtree_id) + " ORDER BY parent_node, id";
        PreparedStatement ps = con.prepareStatement(query);

        String queryParent = "select parent_node, mtree_id from " + tableName + " where id=?";
        PreparedStatement psSelectParent = con.prepareStatement(queryParent);

        Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            int id = rs.getInt(1);
            int parentNode = rs.getInt(2);

            // A node may already have been copied earlier as the parent of another node, so it is
            // skipped to avoid a duplicate.
            if(idMap.get(id) == null)
            {
                copyTariffTreeNode(id, parentNode, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent);
            }
        }

        rs.close();
        psSelectParent.close();
        ps.close();
    }

    /**
     * Works like simpleTableWrap for contract_tree_link, except that each copied link gets a
     * freshly created tree; the original link is not closed here.
     */
    private void personalTariffCopy(TableCopier copier, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap) throws SQLException
    {
        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
        valuesPairs.put("date1", new ColumnValue(true, wrapEvent.getDateOpen()));
        valuesPairs.put("cid", new ColumnValue(true, wrapEvent.getToContractId()));

        String query = "SELECT id, date1, date2, tree_id FROM contract_tree_link WHERE cid=?";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, wrapEvent.getContractId());

        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            int id = rs.getInt(1);
            Date date1 = rs.getDate(2);
            Date date2 = rs.getDate(3);

            if(date1 != null && TimeUtils.dateBefore(wrapEvent.getDateClose(), date1))
            {
                // Links starting after the close date are moved to the new contract and get no new
                // tree.
                copier.updateColumn("contract_tree_link", "cid", String.valueOf(wrapEvent.getToContractId()), "id=" + id);
                continue;
            }

            if(wrapEvent.checkNeedWrap(date2))
            {
                // valuesPairs is reused across rows, so tree_id is overwritten for each copied
                // link.
                int treeId = new TariffTreeBuilder(con).createTree();
                valuesPairs.put("tree_id", new ColumnValue(true, treeId));
                copier.copyRecord("contract_tree_link", "id=" + id, valuesPairs);

                if (idMap != null)
                {
                    // Column 4 is the old tree_id, mapped to the new tree so that its module trees
                    // can be copied later.
                    idMap.put(rs.getInt(4), treeId);
                }
            }
        }

        rs.close();
        ps.close();
    }

    private void personalModuleTariffCopy(TableCopier copier, ContractWrapEvent wrapEvent, Map.Entry<Integer, Integer> moduleTreeIdEntry)
            throws SQLException
    {
        Map<String, ColumnValue> values = new HashMap<String, ColumnValue>();
        values.put("mtree_id", new ColumnValue(true, moduleTreeIdEntry.getValue()));
        // The key is the old module tree whose nodes are read, and the value is the new module
        // tree they are written to.
        copyTariffTreeNodes(copier, "mtree_node", moduleTreeIdEntry.getKey(), values);
    }

    private String checkContract(int contractId, Date dateOpen, Date dateClose) throws BGException
    {
        // The last argument marks this as a check-only event with no target contract; listeners
        // report a refusal through the error text.
        ContractWrapEvent checkEvent = new ContractWrapEvent(userID, contractId, 0, dateClose, dateOpen, true);
        checkEvent = EventProcessor.getInstance().request(checkEvent);
        // A null or blank error means the contract may be wrapped.
        return checkEvent.getError();
    }

    private int copyTariffTreeNode(int id, int parent_node, int mtree_id, Map<Integer, Integer> idMap, TableCopier copier, String tableName,
                                    Map<String, ColumnValue> valuesPairs, PreparedStatement psSelectParent) throws SQLException
    {
        Map<String, ColumnValue> localValuesPairs = new HashMap<String, ColumnValue>();
        // Only mtree_id is overridden by default, so a copied node keeps every other column of the
        // original.
        localValuesPairs.put("mtree_id", valuesPairs.get("mtree_id"));

        if (parent_node != 0)
        {
            Integer newParentNode = idMap.get(parent_node);

            // The parent has not been copied yet, so its row is read and the parent is copied
            // first through recursion.
            if(newParentNode == null)
            {
                psSelectParent.setInt(1, parent_node);
                ResultSet rs = psSelectParent.executeQuery();

                if(rs.next())
                {
                    int parent_parent_node = rs.getInt(1);
                    int parent_mtree_id = rs.getInt(2);

                    // A parent from another module tree is not copied, so the node keeps its
                    // original parent_node value.
                    if(parent_mtree_id == mtree_id)
                    {
                        newParentNode = copyTariffTreeNode(parent_node, parent_parent_node, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent);
                    }
                }
            }

            if(newParentNode != null)
            {
                localValuesPairs.put("parent_node", new ColumnValue(true, newParentNode));
            }
        }

        // The new id is stored in idMap so that later children and the outer loop reuse it instead
        // of copying the node again.
        int newId = copier.copyRecord(tableName, "id=" + id, localValuesPairs);
        idMap.put(id, newId);
        return newId;
    }
}
