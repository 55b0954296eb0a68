/*
 * Stores services in the service table through AbstractIdDao, which is given the connection and
 * the table name. The list variants pass only a SQL condition, an ORDER BY string and optional
 * parameters to the inherited list method. updateImpl chooses insert or update by id, and
 * getFromRS maps one row back into a Service.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class ServiceDao
    extends AbstractIdDao<Service>
    implements Directory<Service>
{
    public ServiceDao(Connection con)
    {
        super(con, 0, "service");
    }

    // lookup by title is not supported
    @Override
    public Service get(String title) throws BGException
    {
        return null;
    }
    
    @Override
    public List<Service> list() throws BGException
    {
        // Passes no condition, so every service is returned, grouped by module id and then by
        // title.
        return list(null, "mid, title");
    }
    
    public List<Service> listUsing() throws BGException
    {
        // isusing stands alone as the condition, so MySQL keeps rows where it is non-zero.
        return list("isusing", "mid, title");
    }
    
    public List<Service> list(int moduleId) throws BGException
    {
        // moduleId binds to the one placeholder; ordering by title alone is enough because all
        // rows share that module.
        return list("mid=?", "title", moduleId);
    }
    
    public List<Service> listUsing(int moduleId) throws BGException
    {
        return list("mid=? AND isusing", "mid, title", moduleId);
    }

    @Override
    protected void updateImpl(Service s) throws BGException, SQLException
    {
        PreparedStatement ps;
        
        // An id of zero or less marks a new service. Only the UPDATE has a fifth placeholder, for
        // the id, so the four shared values are bound after the statement is chosen.
        if(s.getId() <= 0)
        {
            ps = con.prepareStatement("INSERT INTO service SET title=?, mid=?, isusing=?, unit=?", Statement.RETURN_GENERATED_KEYS);
        }
        else
        {
            ps = con.prepareStatement("UPDATE service SET title=?, mid=?, isusing=?, unit=? WHERE id=?");
            ps.setInt(5, s.getId());
        }
        
        ps.setString(1, s.getTitle());
        ps.setInt(2, s.getModuleId());
        ps.setBoolean(3, s.isUsing());
        ps.setInt(4, s.getUnit());
        
        ps.executeUpdate();
        
        // Writes the generated key back into the bean, so a service saved with id 0 comes back
        // holding its new id, for example 17.
        if(s.getId() <= 0)
            s.setId(ServerUtils.lastInsertId(ps));
        
        ps.close();
    }

    @Override
    protected Service getFromRS(ResultSet rs) throws SQLException
    {
        Service service = new Service();
        
        service.setId(rs.getInt("id"));
        service.setTitle(rs.getString("title"));
        service.setModuleId(rs.getInt("mid"));
        // Only a stored value of 1 reads as using; 0 or any other number reads as not using.
        service.setUsing(rs.getInt("isusing") == 1);
        service.setUnit(rs.getInt("unit"));
        
        return service;
    }
    
}
