/*
 * Search strategy named "empty" that returns a new empty list for any input without touching the
 * connection, so callers get no contracts.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchContractModuleEmpty extends SearchContractModule {

    @Override
    public String getName() {
        return "empty";
    }

    @Override
    public List<Contract> findContracts(Connection con, SearchContract search, String param, Date date) {
        return new ArrayList<Contract>();
    }

}
