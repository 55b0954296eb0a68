/*
 * Lists the archive folders reported by a ContractRemover built on the root folder "/", and
 * returns them as a folder_list element. Each folder name serves as both the item id and its
 * title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionArchiveFoldersList extends ActionBase {

    public void doAction() throws SQLException, BGException
    {
        Element foldersEl = createElement( rootNode, "folder_list" );

        ContractRemover cr = new ContractRemover( setup, con , "/");

        for( String folder : cr.getFolders() )
        {
            addListItem( foldersEl, folder, folder );
        }
    }

}
