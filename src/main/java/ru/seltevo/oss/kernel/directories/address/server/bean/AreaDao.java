/*
 * Binds the shared city-item persistence to the address_area table, creating an Area bean for each
 * row read.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

public class AreaDao extends AbstractCityItemDao<Area> {

    public AreaDao(Connection con) {
        super(con, "address_area");
    }

    @Override
    protected Area newBean() {
        return new Area();
    }
}
