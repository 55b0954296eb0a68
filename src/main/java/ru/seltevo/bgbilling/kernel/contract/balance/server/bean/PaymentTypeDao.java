/*
 * Manages payment types, stored as a tree in contract_payment_types where each row points to its
 * parent through the up column and is either a branch or a leaf by its type. Types are listed with
 * optional filters, put together into a PaymentTypeItem tree under a synthetic root, moved under
 * another branch, added, changed or deleted. The stored flag is the inverse of the editable
 * property, both when writing and when reading. Deletion is refused while any payment still uses
 * the type.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceBaseType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;

public class PaymentTypeDao
    extends AbstractIdDao<PaymentType>
    implements Directory<PaymentType>
{
    public PaymentTypeDao(Connection con)
    {
        super(con, 0, "contract_payment_types");
    }
    
    @Override
    public PaymentType get( String title) throws BGException
    {
        return null;
    }

    /**
     * Получение списка типов платежей.
     * 
     * @return список типов платежей.
     * @throws BGException
     */
    @Override
    public List<PaymentType> list() throws BGException
    {
        return list(null, null);
    }

    /**
     * A null or negative filter is left out, so list(null, null) returns all types ordered by
     * title.
     */
    public List<PaymentType> list(Integer editable, Integer type) throws BGException
    {
        List<PaymentType> list = new ArrayList<PaymentType>();
        try
        {
            StringBuilder query = new StringBuilder("SELECT * FROM contract_payment_types WHERE 1=1 ");
            int index = 1;
            if (editable != null && editable > -1)
            {
                query.append(" AND flag=?");
            }
            if (type != null && type > -1)
            {
                query.append(" AND type=?");
            }
            query.append(" ORDER BY title");

            PreparedStatement ps = con.prepareStatement(query.toString());
            // Values are bound under the same checks and in the same order as the conditions were
            // appended, so type is at index 2 when editable is also given and at index 1
            // otherwise.
            if (editable != null && editable > -1)
            {
                ps.setInt(index++, editable);
            }
            if (type != null && type > -1)
            {
                ps.setInt(index, type);
            }

            ResultSet rs = ps.executeQuery();

            while (rs.next())
            {
                list.add(getFromRS(rs));
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Получение дерева типов платежей.
     * 
     * @return дерево типов платежей.
     * @throws BGException
     */
    public PaymentTypeItem getTree(int editable, boolean showEmptyRoot) throws BGException
    {
        // The root is only built in memory and is not stored; every type whose parent id equals
        // the root's id becomes its direct child.
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle("Типы");
        rootItem.setType(1);
        rootItem.setEditable(true);
        addChild(rootItem.getId(), rootItem, list(editable, null), showEmptyRoot);

        return rootItem;
    }

    /**
     * Перемещение списка типов платежей в другой тип.
     * 
     * @param paymentTypeId идентификатор типа платежей, в который будет осуществлено перемещение.
     * @param idList список идентификаторов типов платежей, к которым необходимо применить перемещение.
     * @throws BGException
     */
    public void move(int paymentTypeId, List<Integer> idList) throws BGException
    {
        try {
            HashSet<Integer> parentIds = new HashSet<>();
            // The target's row is read first: if it exists but is not a branch, nothing is moved,
            // and if it does not exist the types are moved to parent 0.
            try (PreparedStatement ps = con.prepareStatement(new StringBuilder("SELECT up, type FROM ").append(tableName).append(" WHERE id=?").toString())) {
                ps.setInt(1, paymentTypeId);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    if (rs.getInt(2) != BalanceBaseType.TYPE_BRANCH) {
                        return;
                    }
                    int parentId = rs.getInt(1);
                    // Follows the up links from the target's parent until a parent id has no row,
                    // collecting every ancestor of the target, including that last id.
                    while (true) {
                        parentIds.add(parentId);
                        ps.setInt(1, parentId);
                        rs = ps.executeQuery();
                        if (!rs.next()) {
                            break;
                        }
                        parentId = rs.getInt(1);
                    }
                    rs.close();
                } else {
                    paymentTypeId = 0;
                }
                rs.close();
            }

            // Each listed type is moved with its own update; the id!=? condition keeps the target
            // from becoming its own parent.
            try (PreparedStatement ps = con.prepareStatement(new StringBuilder("UPDATE ").append(tableName).append(" SET up=? WHERE id!=? AND id=?").toString())) {
                ps.setInt(1, paymentTypeId);
                ps.setInt(2, paymentTypeId);
                for (Integer i : idList) {
                    // Ancestors of the target are skipped, so a type is never moved under one of
                    // its own descendants.
                    if (!parentIds.contains(i)) {
                        ps.setInt(3, i);
                        ps.executeUpdate();
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Добавление или изменение типа платежа.
     * 
     * @param paymentType тип платежа.
     * @throws BGException
     */
    @Override
    public void update(PaymentType paymentType) throws BGException
    {
        // A type must have a non-null parent id of 0 or more and a type of 0 or 1, otherwise
        // BGIllegalArgumentException is thrown before any database access.
        if (paymentType == null || paymentType.getParentId() == null || paymentType.getParentId() < 0 || paymentType.getType() < 0 || paymentType.getType() > 1)
        {
            throw new BGIllegalArgumentException();
        }
        try {
            // An id above 0 updates the existing row through updateImpl; anything else inserts and
            // writes the generated key back into the object.
            if (paymentType.getId() > 0) {
                updateImpl(paymentType);
            } else {
                try (PreparedStatement ps = con.prepareStatement(new StringBuilder("INSERT INTO ").append(tableName).append(" (title, up, type, flag) VALUES(?,?,?,?)").toString(),
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, paymentType.getTitle());
                    ps.setInt(2, paymentType.getParentId());
                    ps.setInt(3, paymentType.getType());
                    // The flag column stores the opposite of editable, so an editable type is
                    // saved as false; getFromRS reverses it when reading.
                    ps.setBoolean(4, !paymentType.getEditable());
                    ps.executeUpdate();
                    paymentType.setId(ServerUtils.lastInsertId(ps));
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    @Override
    protected void updateImpl(PaymentType paymentType) throws BGException, SQLException
    {
        try (PreparedStatement ps = con.prepareStatement(new StringBuilder("UPDATE ").append(tableName).append(" SET title=?, type=?, flag=?, up=? WHERE id=?").toString())) {
            ps.setString(1, paymentType.getTitle());
            ps.setInt(2, paymentType.getType());
            ps.setBoolean(3, !paymentType.getEditable());
            ps.setInt(4, paymentType.getParentId());
            ps.setInt(5, paymentType.getId());
            ps.executeUpdate();
        }
    }

    @Override
    protected PaymentType getFromRS(ResultSet rs) throws SQLException, BGException
    {
        PaymentType payment = new PaymentType();
        payment.setId(rs.getInt("id"));
        payment.setTitle(rs.getString("title"));
        payment.setType(rs.getInt("type"));
        payment.setEditable(!rs.getBoolean("flag"));
        payment.setParentId( rs.getInt("up"));

        return payment;
    }

    @Override
    public int delete(int id) throws BGException
    {
        // Any payment that refers to this type makes the delete throw a message exception, so the
        // row is removed only when no payment uses it.
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_payment WHERE pt= "+ id + " LIMIT 1")) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new BGMessageException("Удаление запрещенно! Данный тип используется.");
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }

        // The row itself is removed by the base DAO once the usage check has passed.
        return super.delete(id);
    }

    public Map<Integer, PaymentType> getTypeMapByIds(List<Integer> typeIds) throws BGException
    {
        // The result maps each returned type's id to the type, for lookup by id.
        Map<Integer, PaymentType> resultMap = new HashMap<Integer, PaymentType>();
        List<PaymentType> list = list(
            (typeIds != null && typeIds.size() > 0) ? new StringBuilder("id IN ( ")
                .append(Utils.toString(typeIds))
                .append(" )").toString() : "", null);

        for (PaymentType paymentType : list)
        {
            resultMap.put(paymentType.getId(), paymentType);
        }
        return resultMap;
    }

    /**
     * Рекурсивное добавление дочерних типов платежей.
     * 
     * @param up идентификатор типа платежа, относительно которого необходимо осуществить добавление дочерних узлов.
     * @param rootItem корневой тип платежа.
     * @param list список типов платежей.
     * @param showEmptyRoot показывать ли пустые группы.
     */
    protected void addChild(int up, PaymentTypeItem rootItem, List<PaymentType> list, boolean showEmptyRoot)
    {
        // The whole flat list is scanned again for each node, picking out the types whose parent
        // id equals up.
        for (PaymentType listItem : list)
        {
            if (up == listItem.getParentId())
            {
                PaymentTypeItem ptItem = new PaymentTypeItem(listItem);
                rootItem.addChild(ptItem);
                // Each child's own subtree is built first, so whether it is empty is known before
                // the pruning check below.
                addChild(ptItem.getId(), ptItem, list, showEmptyRoot);
                // When empty groups are hidden, a branch left with no children after its subtree
                // was built is removed again; leaf types are always kept.
                if (!showEmptyRoot && ptItem.isEmpty() && ptItem.getType() == BalanceBaseType.TYPE_BRANCH) {
                    rootItem.removeChild(ptItem);
                }
            }
        }
    }
}
