/*
 * Stores and reads text entity attribute values in the table given to the constructor, using the
 * base class for the select, insert and update statements and the shared entityAttrDao for the
 * old-value query. updateImpl tries an update first and falls back to an insert, returning true
 * when a row was inserted or the stored text differs from the new one.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

class EntityAttrTextDao extends EntityAttrDefaultDao<EntityAttrText>
{
    public EntityAttrTextDao(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String intTable)
    {
        super(con, entityAttrDao, intTable);
    }

    @Override
    public EntityAttrText get(int entityId, int attrSpecId) throws SQLException
    {
        PreparedStatement ps = getSelectPS(entityId, attrSpecId);

        ResultSet rs = ps.executeQuery();

        EntityAttrText result;

        // Only the first column of the first row is used; no row yields null.
        if(rs.next())
        {
            result = new EntityAttrText(entityId, attrSpecId, rs.getString(1));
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
        // The cast throws ClassCastException for any other attribute kind.
        ps.setString(3, ((EntityAttrText)attr).getValue());
        ps.executeUpdate();
    }

    @Override
    public boolean updateImpl(int entityId, EntityAttrText attr) throws SQLException
    {
        PreparedStatement ps = getUpdatePS(entityId, attr.getEntitySpecAttrId());

        ps.setString(1, attr.getValue());

        // No updated row means the value did not exist, so it is inserted and reported as changed.
        if(ps.executeUpdate() == 0)
        {
            ps = getInsertPS(entityId, attr.getEntitySpecAttrId());

            ps.setString(3, attr.getValue());

            ps.executeUpdate();

            return true;
        }
        else
        {
            ps = entityAttrDao.getSelectOldValuePS();

            ResultSet rs = ps.executeQuery();

            String oldValue;

            if( rs.next() )
                oldValue = rs.getString(1);
            else
                oldValue = null;

            rs.close();

            // equals compares the text exactly; a missing old row gives null, which never equals a
            // non-null value, so the result is true.
            if( attr.getValue().equals( oldValue ) )
                return false;
            else
                return true;
        }
    }
}
