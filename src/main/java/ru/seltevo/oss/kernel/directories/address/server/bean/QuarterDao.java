/*
 * Binds AbstractCityItemDao to the address_quarter table, with newBean returning a new Quarter as
 * the bean type.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

/**
 * Доступ к кварталам (микрорайонам и т.п.).
 */
public class QuarterDao
        extends AbstractCityItemDao<Quarter> {

    public QuarterDao(Connection con) {
        super(con, "address_quarter");
    }

    @Override
    protected Quarter newBean() {
        return new Quarter();
    }

}
