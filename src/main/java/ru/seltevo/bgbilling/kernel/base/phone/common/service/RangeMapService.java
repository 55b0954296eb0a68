/*
 * Declares a JAX-WS SOAP service for listing, reading, saving and deleting range maps and their
 * items, plus bulk import from text and export as an attachment. Every method reports failure
 * through BGException.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;

/**
 * Управление справочниками "зон трафика".
 */
@WebService
public interface RangeMapService
{
   List<RangeMap> rangeMapList( String order )
      throws BGException;

   RangeMap rangeMapGet( int id )
      throws BGException;

   void rangeMapUpdate( RangeMap sub )
      throws BGException;

   void rangeMapDelete( int id )
      throws BGException;

   List<RangeMapItem> rangeMapItemList( int id, Date date )
      throws BGException;

   /**
    * Unlike the other update calls this one returns an int, so a client can read back a value
    * produced by the save.
    */
   int rangeMapItemUpdate( int id, RangeMapItem item )
      throws BGException;

   void rangeMapItemDelete( int id, int idItem )
      throws BGException;

   void rangeMapImport( int id, boolean delete,  String prefix, String data)
      throws BGException;

   void rangeMapExport( int id, String date, @XmlMimeType("application/octet-stream") Holder<DataHandler> data )
      throws BGException;
}
