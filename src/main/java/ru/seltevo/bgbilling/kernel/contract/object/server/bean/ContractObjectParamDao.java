/*
 * Directory of contract object parameter definitions backed by the object_param table through
 * AbstractIdDao. getFromRS turns a row into a ContractObjectParam, updateImpl either inserts or
 * updates depending on the bean's id, and get by title and list provide the lookups the Directory
 * interface requires.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class ContractObjectParamDao
    extends AbstractIdDao<ContractObjectParam>
    implements Directory<ContractObjectParam>
{
    public ContractObjectParamDao(Connection con)
    {
        super(con, 0, "object_param");
    }

    @Override
    protected ContractObjectParam getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        ContractObjectParam result = new ContractObjectParam();

        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setType( rs.getInt( "type" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setHistory( rs.getBoolean( "history" ) );

        return result;
    }

    @Override
    protected void updateImpl( ContractObjectParam b )
        throws BGException,
            SQLException
    {
        PreparedStatement ps;
        // An id of zero or less marks a new record: it is inserted with generated keys requested
        // so the new id can be read back; otherwise the id binds the fifth placeholder of the
        // UPDATE.
        if( b.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO " + tableName + " (title, type, comment, history) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE " + tableName + " SET title=?, type=?, comment=?, history=? WHERE id=?" );
            ps.setInt( 5, b.getId() );
        }

        // Placeholders 1 to 4 are shared by both statements, so the column order in the INSERT and
        // the UPDATE must stay the same.
        ps.setString( 1, b.getTitle() );
        ps.setInt( 2, b.getType() );
        ps.setString( 3, b.getComment() );
        ps.setBoolean( 4, b.isHistory() );

        ps.executeUpdate();

        // Copies the generated key into the bean, so after saving a new param the caller holds its
        // database id.
        if( b.getId() <= 0 )
            b.setId( ServerUtils.lastInsertId( ps ) );

        ps.close();
    }

    @Override
    public ContractObjectParam get(String title)
        throws BGException
    {
        // Looks a parameter up by exact title through the base class's where-clause query.
        return super.get("title=?", title);
    }

    @Override
    public List<ContractObjectParam> list()
        throws BGException
    {
        // No where clause and no order column are given to the base list.
        return super.list(null, null);
    }
}
