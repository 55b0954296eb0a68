/*
 * Exposes contract group listing, saving, loading and deleting as a web service. Each call builds
 * a new ContractGroupDao on the service's connection and passes the work to it, so group rules
 * such as the fixed slots and bit-clearing delete come from that DAO.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import java.util.List;
import java.util.Set;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractGroupDao;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService" )
public class ContractGroupServiceImpl
	extends AbstractService
	implements ContractGroupService
{
    @Override
    public List<ContractGroup> contractGroupList( boolean all, String order ) throws BGException
    {
        return new ContractGroupDao( getConnection() ).list( all, order );
    }

    @Override
    public void contractGroupUpdate( ContractGroup contractGroup ) throws BGException
    {
        new ContractGroupDao( getConnection() ).update( contractGroup );
    }

    @Override
    public ContractGroup contractGroupGet( int id ) throws BGException
    {
        return new ContractGroupDao( getConnection() ).get( id );
    }

    @Override
    public void contractGroupDelete( Set<Integer> ids ) throws BGException
    {
        // A null or empty set is refused rather than treated as a no-op.
        if( ids == null || ids.size() == 0 )
        {
            throw new BGIllegalArgumentException();
        }

        ContractGroupDao dao = new ContractGroupDao( getConnection() );

        // Ids are deleted one by one on the same DAO. An exception stops the loop, leaving the
        // earlier ids already processed on this connection.
        for( Integer id : ids )
        {
            dao.delete( id );
        }
    }
}
