/*
 * Stores and reads list-type entity attribute values, where each value is an integer id of a row
 * in entity_spec_attr_list, in the table passed to the constructor. The shared entityAttrDao
 * supplies the column names, the old-value query and the user id, and the base class supplies the
 * insert and update statements. getSelectPS and insertHistory build their statements once, keep
 * them in fields and rebind them on each call. updateImpl writes by update-then-insert and reports
 * a change, and insertHistory appends a row to the table's _log companion.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

class EntityAttrListDao extends EntityAttrDefaultDao<EntityAttrList>
{
    public EntityAttrListDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String listTable)
    {
        super(con, entityAttrDao, listTable);
    }

    @Override
    protected PreparedStatement getSelectPS(int entityId, int entitySpecAttrId) throws SQLException
    {
        if( selectPS == null)
        {
            // Built once and reused; the LEFT JOIN keeps the value row even when no list item
            // matches it, and the title column is then null.
            selectPS = con.prepareStatement(
                "SELECT v."+entityAttrDao.valueName+", t.title FROM "+table+" as v"
                +" LEFT JOIN entity_spec_attr_list as t ON t.id=v."+entityAttrDao.valueName+""
                +" WHERE v."+entityAttrDao.idName+"=? AND v."+entityAttrDao.typeName+"=?");
        }
        // Parameters are rebound on every call because the statement object is shared across
        // calls.
        selectPS.setInt(1, entityId);
        selectPS.setInt(2, entitySpecAttrId);
        return selectPS;
    }

    @Override
    public EntityAttrList get(int entityId, int attrSpecId) throws SQLException
    {
        PreparedStatement ps = getSelectPS(entityId, attrSpecId);

        ResultSet rs = ps.executeQuery();

        EntityAttrList result;

        // Only the first row is read; with no row the attribute counts as unset and null is
        // returned.
        if(rs.next())
        {
            result = new EntityAttrList(entityId, attrSpecId, rs.getInt(1), rs.getString(2));
        }
        else
        {
            result = null;
        }

        rs.close();

        return result;
    }

    @Override
    public void insert(int entityId, EntityAttr attr) throws SQLException
    {
        PreparedStatement ps = getInsertPS(entityId, attr.getEntitySpecAttrId());
        // The cast throws ClassCastException for any other attribute kind; the value fills
        // parameter 3, after the two key parameters handed to getInsertPS.
        ps.setInt(3, ((EntityAttrList)attr).getValue());
        ps.executeUpdate();
    }

    @Override
    public boolean updateImpl(int entityId, EntityAttrList attr) throws SQLException
    {
        PreparedStatement ps = getUpdatePS(entityId, attr.getEntitySpecAttrId());

        ps.setInt(1, attr.getValue());

        // Zero updated rows means no value row exists yet, so one is inserted and the call reports
        // a change.
        if(ps.executeUpdate() == 0)
        {
            ps = getInsertPS(entityId, attr.getEntitySpecAttrId());

            ps.setInt(3, attr.getValue());

            ps.executeUpdate();

            return true;
        }
        else
        {
            ps = entityAttrDao.getSelectOldValuePS();

            ResultSet rs = ps.executeQuery();

            int oldValue;

            if( rs.next() )
            {
                oldValue = rs.getInt(1);
            }
            else
            {
                // With no row the old value counts as 0, so a new value of 0 then reports no
                // change.
                oldValue = 0;
            }

            rs.close();

            if( attr.getValue() == oldValue )
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }


    @Override
    protected void insertHistory(int entityId, EntityAttrList attr) throws SQLException
    {
        if(insertHistoryPS == null)
        {
            // The history table name is the value table name with _log appended; INSERT ... SET is
            // MySQL syntax.
            insertHistoryPS = con.prepareStatement(
                "INSERT INTO "+table+"_log SET "
                +" "+entityAttrDao.idName+"=?, "+entityAttrDao.typeName+"=?,"
                + " val=?, title=?, dt_change=?, user_id=?");
        }

        insertHistoryPS.setInt(1, entityId);
        insertHistoryPS.setInt(2, attr.getEntitySpecAttrId());
        insertHistoryPS.setInt(3, (attr != null ? attr.getValue() : null));
        // The title column receives the attribute's toString() text.
        insertHistoryPS.setString(4, (attr != null ? attr.toString() : null));
        insertHistoryPS.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
        insertHistoryPS.setInt(6, entityAttrDao.userId);

        insertHistoryPS.executeUpdate();
    }
}
