/*
 * Web service for contracts: loading one contract, adding or removing a contract's group
 * membership, listing sub-contracts and paging through a filtered contract list. Group changes
 * check through ContractGroupManager whether the group is editable, perform the change through
 * ContractManager, and publish a ContractModifiedEvent to be sent after commit. Single-contract
 * reads share one lazily built ContractDao, while the paged list builds its own DAO on
 * getSlaveConnection.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.ContractGroupManager;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService" )
public class ContractServiceImpl
    extends AbstractService
    implements ContractService
{
    /**
     * Created on first use by getDao and then reused for the life of this service instance, bound
     * to the connection and userId current at that moment.
     */
    ContractDao contractDao;

    private ContractDao getDao()
    {
        if( contractDao == null )
        {
            contractDao = new ContractDao( getConnection(), userId );
        }
        return contractDao;
    }

    @Override
    public Contract contractGet( int contractId )
        throws BGException
    {
        return getDao().get( contractId );
    }

    @Override
    public void contractGroupRemove( int contractId, int contractGroupId )
        throws BGException
    {
        // Negative ids return quietly without any error, and the same check is used in
        // contractGroupAdd.
        if( contractId < 0 || contractGroupId < 0 )
        {
            return;
        }

        try
        {
            ContractGroupManager cgm = new ContractGroupManager( getConnection() );
            // The editable check runs before any change, so a non-editable group leaves the
            // contract untouched.
            if( cgm.isEditable( contractGroupId ) )
            {
                ContractManager cm = new ContractManager( getConnection() );
                cm.deleteContractGroup( contractId, contractGroupId );
                // The event is only queued here and goes out after the transaction commits.
                context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
            }
            else
            {
                // A non-editable group is reported as a user-facing message exception instead of a
                // general error.
                throw new BGMessageException( "Изменять вручную запрещено (нередактируемая группа)" );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void contractGroupAdd( int contractId, int contractGroupId )
        throws BGException
    {
        if( contractId < 0 || contractGroupId < 0 )
        {
            return;
        }

        try
        {
            ContractGroupManager cgm = new ContractGroupManager( getConnection() );
            if( cgm.isEditable( contractGroupId ) )
            {
                ContractManager cm = new ContractManager( getConnection() );
                cm.addContractGroup( contractId, contractGroupId );
                context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
            }
            else
            {
                throw new BGMessageException( "Изменять вручную запрещено (нередактируемая группа)" );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public List<Contract> contractSubList( int contractId, int subMode, boolean withSuperCid )
        throws BGException
    {
        Contract contract = null;

        // The contract is loaded only when something needs it: mode 0 reads its dependent list,
        // and withSuperCid puts it at the head of the result.
        if( subMode == 0 || withSuperCid )
        {
            contract = getDao().get( contractId );
        }

        List<Contract> list;
        if( subMode == 0 )
        {
            // Mode 0 resolves the contract's own dependent sub-list into contracts; any other mode
            // queries sub-contracts by id and mode.
            list = getDao().getContracts( contract.getDependSubList() );
        }
        else
        {
            list = getDao().getSubContracts( contractId, subMode );
        }

        if( withSuperCid )
        {
            // The contract is inserted at index 0, so the result has one more entry than the
            // sub-contract list.
            list.add( 0, contract );
        }

        return list;
    }

    @Override
    public List<Contract> contractList( String title, String comment, int fc, long groupMask, List<FilterEntityAttr> entityFilter, boolean subContracts,
                                 boolean closed, boolean hidden, Holder<Page> pageHolder )
                             throws BGException
    {
        Page page;
        // The assignment inside the condition only runs when pageHolder is not null, so a missing
        // holder or an empty value both fall back to page 1 with 25 rows.
        if( pageHolder == null || ( page = pageHolder.value ) == null )
        {
            page = new Page( 1, 25 );
        }

        List<Contract> list;

        // The list is read through getSlaveConnection using a new DAO, not the cached one from
        // getDao.
        list = new ContractDao( getSlaveConnection(), userId ).list( title, comment, fc, groupMask, 1, entityFilter, subContracts, closed, hidden,
                                                                                page );

        if( pageHolder != null )
        {
            // The page is written back, including a default one, so the caller can read the paging
            // state after the list call.
            pageHolder.value = page;
        }

        return list;
    }
}
