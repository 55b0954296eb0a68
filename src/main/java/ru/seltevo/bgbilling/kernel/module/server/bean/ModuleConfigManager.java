/*
 * Stores and reads module configurations in the module_config table through the AbstractIdDao
 * base, mapping each row to a ModuleConfig. New configs are inserted inactive, and the id the
 * database generates is written back to the object. Updates refresh the timestamp but keep the
 * active flag. setActive picks the active config of a module by clearing its current one before
 * marking the chosen row, and getActive reads that id back.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.common.bean.ModuleConfig;
import ru.seltevo.common.model.AbstractIdDao;

public class ModuleConfigManager
        extends AbstractIdDao<ModuleConfig>
{
    public ModuleConfigManager(
            Connection con)
    {
        super(con, 0, "module_config");
    }

    @Override
protected ModuleConfig getFromRS(ResultSet rs)
            throws SQLException
    {
        ModuleConfig result = new ModuleConfig();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setModuleId(rs.getInt("mid"));
        result.setUserId(rs.getInt("uid"));
        result.setUpdatedTime(rs.getTimestamp("dt"));
        result.setConfig(rs.getString("config"));
        // The flag is kept as an integer: only 1 means active, and any other value reads as
        // inactive.
        result.setActive(rs.getInt("active")==1);
        return result;
    }

    @Override
protected void updateImpl(ModuleConfig config)
            throws BGException, SQLException
    {
        PreparedStatement ps;
        // An id of zero or below marks a config not yet stored, so it is inserted. A positive id
        // updates the existing row.
        if (config.getId() <= 0)
        {
            // New rows always start with active=0, and the timestamp comes from the database's
            // now().
            ps = con.prepareStatement("INSERT INTO module_config ( mid, dt, title, uid, config, active) VALUES (  ?, now(), ?, ?, ?,0 )",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, config.getModuleId());
            ps.setString(2, config.getTitle());
            ps.setInt(3, config.getUserId());
            ps.setString(4, config.getConfig());
        }
        else
        {
            // mid and active are left untouched, so an update can neither move a config to another
            // module nor change its activation.
            ps = con.prepareStatement("UPDATE module_config SET dt=now(), title=?, uid=?, config=? WHERE id=?");
            ps.setString(1, config.getTitle());
            ps.setInt(2, config.getUserId());
            ps.setString(3, config.getConfig());
            ps.setInt(4, config.getId());
        }

        ps.executeUpdate();
        // The generated key is read only after an insert. If none comes back, the id keeps its old
        // value.
        if (config.getId() <= 0)
        {
            ResultSet rs = ps.getGeneratedKeys();
            if (rs.next())
            {
                config.setId(rs.getInt(1));
            }
            rs.close();
        }
        ps.close();
    }


    public List<ModuleConfig> list(int moduleId)
            throws BGException
    {
        return list("mid=?", "dt DESC", moduleId);
    }

    public ModuleConfig get(int moduleId, int id)
            throws BGException
    {
        // Matching on both mid and id means an id that belongs to another module finds nothing.
        return super.get("mid=? AND id=?", moduleId,id);
    }

    public void setActive(int moduleId, int id) throws BGException
    {
        final ModuleConfig moduleConfig = get(moduleId, id);
        if (moduleConfig == null)
        {
            throw new BGMessageException("Конфиг для модуля с кодом=" + moduleId + " и кодом=" + id +" не найден!");
        }
        String query;
        try
        {
            // Clearing must come before setting. In the reverse order the first statement would
            // also clear the row just marked active.
            query = "UPDATE module_config SET active=0 WHERE active=1 and mid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1,moduleId);
            ps.executeUpdate();
            ps.close();

            query = "UPDATE module_config SET active=1 WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1,id);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }
    public int getActive(int moduleId) throws BGException
    {
        // Returns the id of the module's active config, or -1 when it has none.
        int active = -1;
        try
        {
            // If several rows of the module are active, only the first one returned is used.
            String query = "Select id FROM module_config WHERE  mid=? AND active=1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1,moduleId);
            final ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                 active = rs.getInt(1);
            }
            ps.close();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
        return active;
    }
}
