/*
 * Exposes range maps and their items as a SOAP web service, checking ids and required fields
 * before delegating to RangeMapDao. Most calls share one DAO built at init on the service
 * connection, while import and export build a new DAO for each call. Export encodes the map's text
 * in cp1251 and returns it as an in-memory attachment with content type text/csv and name
 * "ranges".
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.annotation.PostConstruct;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService")
public class RangeMapServiceImpl extends AbstractService implements RangeMapService
{
    /**
     * Built once in init and used by every method except import and export.
     */
    private RangeMapDao cmm;

    @PostConstruct
    protected void init()
    {
        // Runs after injection, so getConnection and moduleId are read when the container has set
        // up the service.
        cmm = new RangeMapDao( getConnection(), moduleId );
    }

    @Override
    public List<RangeMap> rangeMapList( String order ) throws BGException
    {
        return cmm.list( order );
    }

    @Override
    public RangeMap rangeMapGet( int id ) throws BGException
    {
        // Ids of zero or less are rejected before reaching the DAO.
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        return cmm.get( id );
    }

    @Override
    public void rangeMapUpdate( RangeMap b ) throws BGException
    {
        // A bean with an id of zero or less is inserted by the DAO and gets its new id; any other
        // id updates that row's title.
        cmm.update( b );
    }

    @Override
    public void rangeMapDelete( int id ) throws BGException
    {
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        cmm.delete( id );
    }

    @Override
    public List<RangeMapItem> rangeMapItemList( int id, Date date ) throws BGException
    {
        if( id <= 0 )
            throw new BGIllegalArgumentException();

        return cmm.listItems( id, date );
    }

    @Override
    public int rangeMapItemUpdate( int rangeMapId, RangeMapItem item ) throws BGException
    {
        // Both range ends must be non-blank. The returned id is the item's own id, which the DAO
        // sets after an insert.
        if( rangeMapId <= 0 || Utils.isBlankString(item.getRangeFrom()) || Utils.isBlankString(item.getRangeTo()) )
            throw new BGIllegalArgumentException();

        cmm.updateItem( rangeMapId, item );

        return item.getId();
    }

    @Override
    public void rangeMapItemDelete( int rangeMapId, int id ) throws BGException
    {
        // Delete, import and export report bad arguments as a BGMessageException with a message
        // text, not the BGIllegalArgumentException used above.
        if( rangeMapId <= 0 || id <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        cmm.deleteItem( rangeMapId, id );
    }

    @Override
    public void rangeMapImport( int rangeMapId, boolean update, String prefix, String data ) throws BGException
    {
        // Blank data is rejected, but the prefix may be blank, because the DAO treats a blank
        // prefix as none.
        if( rangeMapId <= 0 || Utils.isBlankString( data ) )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        new RangeMapDao( getConnection(), moduleId ).importMap( rangeMapId, data, prefix, update );
    }

    @Override
    public void rangeMapExport( int rangeMapId, String code, @XmlMimeType("application/octet-stream") Holder<DataHandler> data) throws BGException
    {
        if( rangeMapId <= 0 )
            throw new BGMessageException( "Ошибка параметра запроса!" );

        final byte[] result;
        try
        {
            // Encoding once up front means the DataSource below serves a fixed byte array;
            // characters not in cp1251 are replaced during getBytes.
            result = new RangeMapDao( getConnection(), moduleId ).exportMap( rangeMapId ).getBytes( "cp1251" );
        }
        catch( UnsupportedEncodingException e )
        {
            throw new BGException( e );
        }

        data.value = new DataHandler( new DataSource() {
            @Override
            public String getContentType()
            {
                return "text/csv";
            }

            @Override
            public InputStream getInputStream() throws IOException
            {
                // Each call opens a new stream over the same bytes, so the attachment can be read
                // more than once.
                return new ByteArrayInputStream( result );
            }

            @Override
            public String getName()
            {
                return "ranges";
            }

            @Override
            public OutputStream getOutputStream() throws IOException
            {
                // Returns null, so the attachment cannot be written through this source.
                return null;
            }
        } );
    }
}
