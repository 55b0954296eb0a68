/*
 * Returns the content of an archive file from a given folder, split into line elements under an
 * archive element. If file or folder is missing or empty, the response stays empty.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetArchiveContent extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException{
		String file = getParameter("file");
		String folder = getParameter("folder");
		if( file != null && folder != null && file.length() > 0 && folder.length() > 0 ){
			ContractRemover cr = new ContractRemover(setup, con, folder);
			String archive = cr.getArchiveContent(file);
			Element archiveEl = createElement(rootNode, "archive");
			stringToLines(archiveEl, archive);
		}
	}

}
