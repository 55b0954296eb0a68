/*
 * Web action for cost map administration: listing, reading, saving and deleting maps, reading a
 * map's item tree, saving and deleting single items, and bulk import and export. Each method reads
 * its arguments from the request and rejects a missing or non-positive id or a blank required
 * string with a BGMessageException. It then delegates to a CostMapManager bound to the action's
 * connection and module. init builds a shared manager in a @PostConstruct step, while the tree,
 * item, import and export calls each create their own.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.action;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.PostConstruct;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.common.Utils;

public class ActionCostMap
    extends AbstractAction
{
    private CostMapManager cmm;

    @PostConstruct
    protected void init()
    {
        cmm = new CostMapManager( con, mid );
    }

    public List<CostMap> execute()
        throws BGException
    {
        // A missing order parameter is passed on as null.
        return cmm.list( req.get( "order", null ) );
    }

    public CostMap get()
        throws BGException
    {
        int id = req.getInt( "id", -1 );
        // The default of -1 means a missing id fails this check as well as a zero or negative one.
        if( id <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        return cmm.get( id );
    }

    public void update()
        throws BGException
    {
        // The id is not checked here, so a missing value reaches the manager as -1. Only the title
        // is validated.
        int id = req.getInt( "id", -1 );
        String title = req.get( "title", null );
        if( Utils.isBlankString( title ) )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        CostMap costMap = new CostMap();
        costMap.setId( id );
        costMap.setTitle( title );
        cmm.update( costMap );
    }

    public void delete()
        throws BGException
    {
        int id = req.getInt( "id", -1 );
        if( id <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        cmm.delete( id );
    }

    public CostMapItem tree()
        throws BGException
    {
        int id = req.getInt( "id", -1 );
        if( id <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        return new CostMapManager( con, mid ).getTree( id, true );
    }

    public void updateItem()
        throws BGException
    {
        int costMapId = req.getInt( "costMapId", -1 );
        String code = req.get( "code", null );
        // Cost is optional and is passed on as null when absent.
        BigDecimal cost = req.getBigDecimal( "cost", null );

        if( costMapId <= 0 || Utils.isBlankString( code ) )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        CostMapItem item = new CostMapItem();
        item.setCode( code );
        item.setCost( cost );

        new CostMapManager( con, mid ).updateItem( costMapId, item );
    }

    public void deleteItem()
        throws BGException
    {
        int costMapId = req.getInt( "costMapId", -1 );
        String code = req.get( "code", null );
        if( costMapId <= 0 || Utils.isBlankString( code ) )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        new CostMapManager( con, mid ).deleteItem( costMapId, code );
    }

    public void importMap()
        throws BGException
    {
        int costMapId = req.getInt( "costMapId", -1 );

        // Any positive value turns update mode on; a missing parameter or zero leaves it off.
        boolean update = req.getInt( "update", -1 ) > 0;
        // Prefix is optional and may be passed on as null.
        String prefix = req.get( "prefix", null );
        String data = req.get( "data", null );

        if( costMapId <= 0 || Utils.isBlankString( data ) )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        new CostMapManager( con, mid ).importMap( costMapId, data, prefix, update );
    }

    public String exportMap()
        throws BGException
    {
        int costMapId = req.getInt( "costMapId", -1 );
        // Code is optional and is passed on as null when absent; only the map id is required.
        String code = req.get( "code", null );
        if( costMapId <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        return new CostMapManager( con, mid ).exportMap( costMapId, code );
    }
}
