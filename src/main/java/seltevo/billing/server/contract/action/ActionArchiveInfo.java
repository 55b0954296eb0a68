/*
 * Lists archived contract files in a folder, filtered by name mask and by file modification time.
 * ContractRemover supplies the files. Each file whose time falls within the optional date range
 * becomes a row holding the file name and the formatted time.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

public class ActionArchiveInfo
    extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");

        String folder = getParameter("folder","/");

        String fileMask = getParameter("mask","");
        // An empty mask is turned into null, so getContractsFromArchive receives no mask at all.
        if( fileMask.length() == 0)
            fileMask = null;

        // Список договоров находящихся в архиве
        ContractRemover cr = new ContractRemover( setup, con , folder);

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        List<File> files = cr.getContractsFromArchive(fileMask);

        // Заполнение полей загруженных из файлов
        for( File arch : files )
        {
            String name=arch.getName();

            // The file's last-modified time serves as its archive time and is shown to the second.
            Date createTime=new Date(arch.lastModified());
            String lastModif=TimeUtils.format(createTime,"dd.MM.yyyy HH:mm:ss");

            // Both bounds are inclusive, so a file stamped exactly at date1 or date2 is kept. A
            // null bound leaves that side open, and with both null every file is listed.
            if( ( date1 == null || !date1.after(createTime) ) &&
                    ( date2 == null || !date2.before(createTime) ) )
            {
                // Формирование возвращаемой структуры
                Element row = XMLUtils.createElement( data, "row" );
                row.setAttribute( "f0",  name );
                row.setAttribute( "f1",  lastModif );
            }
        }
    }
}
