/*
 * Writes the hierarchy role of contract cid into a "contract" XML element. The status is "free",
 * "super" with a "sub" list item per child, or "sub" with the mode and a "super" item naming its
 * parent. The role is decided by the contract's super id.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		if( cid <= 0 )
			throw new BGIllegalArgumentException();

		// The element is created before the lookup, so an unknown cid leaves an empty element with
		// no status.
		Element contractEl = createElement( rootNode, "contract" );

		ContractManager contractManager = new ContractManager( con );

		Contract contract = contractManager.getContractById( cid );
		if( contract != null )
		{
			// The super id holds either a marker constant or, for a sub-contract, the id of its
			// parent contract.
			if( contract.getSuperId() == Contract.IS_INDEPENDENT )
				contractEl.setAttribute( "status", "free" );
			else if( contract.getSuperId() == Contract.IS_SUPER )
			{
				contractEl.setAttribute( "status", "super" );

				String query = "SELECT id, title, comment, sub_mode"
						+ " FROM contract"
						+ " WHERE scid=?";

				PreparedStatement ps = con.prepareStatement( query );
				ps.setInt( 1, cid );

				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					// The label is prefixed "[З] " for dependent-balance mode and "[Н] " for any
					// other, then shows the title and the comment in brackets.
					int mode = rs.getInt( 4 );
					addListItem( contractEl, "sub", rs.getString( 1 ),
							(mode == KernelConst.SUB_MODE_DEPEND_BALANCE ? "[З] " : "[Н] ") + rs.getString( 2 ) + " [" + rs.getString( 3 ) + "]" );
				}
				rs.close();
				ps.close();
			}
			else
			{
				contractEl.setAttribute( "status", "sub" );
				contractEl.setAttribute( "mode", String.valueOf( contract.getSubMode() ) );

				// Here the super id is used as the parent's contract id.
				contract = contractManager.getContractById( contract.getSuperId() );
				addListItem( contractEl, "super", String.valueOf( contract.getId() ),
						contract.getTitle() + " [" + contract.getComment() + "]" );
			}
		}
	}
}
