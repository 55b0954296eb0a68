/*
 * Abstract base for device-type directories: a subclass provides the table and `newDeviceType`,
 * and this class adds lookup by title, a full id-ordered listing, and a way to set which config
 * row is active for a type.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

public abstract class DeviceTypeDao<T extends DeviceType> extends AbstractIdDao<T> implements Directory<T> {

	/**
	 * Конструктор
	 * 
	 * @param con
	 * @param mid
	 * @param tableName
	 */
	public DeviceTypeDao(Connection con, int mid, String tableName) {
		super(con, mid, tableName);
	}

	protected abstract T newDeviceType();

	/* (non-Javadoc)
	 * @see ru.seltevo.bgbilling.kernel.directory.api.common.Directory#get(java.lang.String)
	 */
	@Override
	public T get(String title) throws BGException {
		// Looks up the type whose title column equals the given string.
		return  super.get("title=?", title);
	}

	/* (non-Javadoc)
	 * @see ru.seltevo.bgbilling.kernel.directory.api.common.Directory#list()
	 */
	@Override
	public List<T> list() throws BGException {
		// A null where clause is passed, so all rows are returned, ordered by id.
		return super.list(null, "id");
	}
	
	/**
	 * Активизация конфига
	 * @param deviceTypeId
	 * @param id
	 * @throws BGException
	 */
    public void activateConfig(int deviceTypeId, int id) throws BGException {
        try {
            PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET activeConfigId=? WHERE id=?");
            ps.setInt(1, id);
            ps.setInt(2, deviceTypeId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
        	throw new BGException(e);
        }
    }
}
