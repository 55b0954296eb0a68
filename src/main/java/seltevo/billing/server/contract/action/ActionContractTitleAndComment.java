/*
 * Looks up the current contract by cid and writes its title and comment as attributes of a
 * contract element under rootNode.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Action for retrieval contract title and comment
 */

public class ActionContractTitleAndComment
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		ContractManager contractManager = new ContractManager( con );

		Contract contract = contractManager.getContractById( cid );

		// When no contract is found, a message exception is thrown instead, so no contract element
		// is added.
		if (contract != null) {
			Element contractElement = createElement( rootNode, "contract" );
			contractElement.setAttribute( "title", contract.getTitle() );
			contractElement.setAttribute( "comment", contract.getComment() );
		} else {
			throw new BGMessageException( "Contract not found!" );
		}
	}

}
