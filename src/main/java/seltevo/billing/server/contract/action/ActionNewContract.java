/*
 * Creates a contract from a pattern, optionally as a sub-contract of a given super contract, and
 * returns its id and title in a "contract" element. Input is checked first. Next, a
 * ContractAddingSubEvent lets event handlers block a sub-contract. Creation and the optional copy
 * of the super contract's parameters then run under ContractManager.MUTEX and are committed
 * together. ContractCreatedEvent is sent only after the lock is released.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.util.PswdGen;
import seltevo.billing.server.util.db.ColumnValue;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.common.Utils;

// create new contract
public class ActionNewContract extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		// Without a date parameter, the contract starts on the current date.
		Date date = getDateParameter("date", new Date());
		int pid = getIntParameter("pattern_id", -1);
		int superId = getIntParameter("super_id", 0);
		int subMode = getIntParameter("sub_mode", 0);
		String params = getParameter("params", null);


		// pattern_id is required; if it is missing or negative, nothing is created.
		if (pid<0)
			throw new BGIllegalArgumentException();

		// params goes into the SQL condition, so only a list of numeric ids is accepted
		if (Utils.notBlankString(params) && !params.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*"))
			throw new BGIllegalArgumentException();

		ContractManager contractManager = new ContractManager(con);
		if (superId > 0) {
			Contract superContract = contractManager.getContractById(superId);
			// A sub-contract cannot act as a super contract, so nesting stops at one level.
			if (superContract.isSub())
				throw new BGMessageException("В качестве супердоговора не может выступать субдоговор!");
			ContractAddingSubEvent event = new ContractAddingSubEvent(userID, superContract, null);
			EventProcessor.getInstance().request(event);
			// Any non-blank error set by an event handler aborts creation before anything is
			// written.
			if (Utils.notBlankString(event.getError()))
				throw new BGMessageException("Ошибка добавления субдоговора: " + event.getError());
		}

		String passwd = PswdGen.generatePassword(setup);

		String title = getParameter("title");
		String titlePattern = getParameter("custom_title", "");

		// checkContractTitleOnDublication returns false when the title is already taken, which
		// stops creation. A blank title skips this check.
		if( Utils.notBlankString(title) && !contractManager.checkContractTitleOnDublication(this.cid, title) )
		{
			throw new BGMessageException("Договор уже существует!!!");
		}
		Contract cont = null;
		// Holding the shared MUTEX means no two threads in this JVM create contracts through this
		// code at the same time.
		synchronized(ContractManager.MUTEX)
		{
			try
			{
				// An empty custom_title calls the overload without a title pattern; otherwise the
				// pattern is passed as the last argument.
				if (titlePattern.isEmpty())
				{
					cont = contractManager.createFromPattern(pid, title, TimeUtils.convertDateToCalendar(date), passwd,
							Collections.emptyMap(), true, superId, subMode);
				} else {
					cont = contractManager.createFromPattern(pid, title, TimeUtils.convertDateToCalendar(date), passwd,
							Collections.emptyMap(), true, superId, subMode, titlePattern);
				}
				if (Utils.notBlankString(params))
				{
					ContractParameterManager contractParameterManager = new ContractParameterManager(con);
					// For super_id 12 and params "3, 5", the condition is cid=12 AND pid IN (3,
					// 5). The values map sets cid to the new contract's id for the copy.
					String where = "cid=" + superId + " AND pid IN (" + params + ")";
					Map <String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
					valuesPairs.put("cid", new ColumnValue(true, cont.getId()));
					contractParameterManager.copyContractParams(where, valuesPairs);
					// установка комментарию
					new CommentPatternManager(con).updateContractComment(cont.getId());
				}
				// With auto-commit off, the new contract and any copied parameters are committed
				// here in one step. With auto-commit on, each statement has already taken effect.
				if( !con.getAutoCommit() )
				{
					con.commit();
				}
			}
			catch( BGMessageException e )
			{
				// Message exceptions are rethrown as a new BGMessageException with the same text.
				throw new BGMessageException( e.getMessage() );
			}
			catch( BGException e )
			{
				if (e.getMessage() == null)
					log.error(e.getMessage(), e);
				throw new BGException( e.getMessage() );
			}
			catch( Exception e )
			{
				log.error(e.getMessage(), e);
				// Any other failure is logged with its stack trace and rethrown as a BGException
				// carrying the same message.
				throw new BGException( e.getMessage() );
			}
		}

		// The event is raised outside the lock, after the commit, so handlers see a stored
		// contract.
		EventProcessor.getInstance().request(new ContractCreatedEvent(cont, userID, pid));

		Element contract = createElement(rootNode, "contract");
		contract.setAttribute("id", String.valueOf(cont.getId()));
		contract.setAttribute("title", cont.getTitle());
	}
}
