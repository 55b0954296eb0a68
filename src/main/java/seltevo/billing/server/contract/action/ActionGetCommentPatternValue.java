/*
 * Builds a contract comment from a comment pattern. The patid parameter and the inherited cid must
 * both be non-negative, and CommentPatternManager turns them into the text placed in the value
 * attribute of a comment element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetCommentPatternValue extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int patid = getIntParameter("patid", -1);

		if( patid < 0 || cid < 0 )
			throw new BGIllegalArgumentException();

		Element comment = createElement(rootNode, "comment");
		comment.setAttribute("value", new CommentPatternManager(con).transformValueToComment(patid, cid));
	}
}
