/*
 * Copies contract parameters of seven kinds (text, address, phone, email, date, flag and list)
 * from the contract given by fromContractId to the current contract cid. Only the parameter ids in
 * pids are copied. In replace mode, the default, each source value overwrites the target. In any
 * other mode, the target's values are loaded first, and only ids the target does not yet have are
 * written. After all copies, the contract comment is rebuilt through CommentPatternManager, so it
 * reflects the new values.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.common.Utils;

public class ActionCopyContractParameters
	extends ActionBase
{
	/**
	 * Default value of the mode parameter and the value it is compared with; any other value keeps
	 * the target's existing parameters.
	 */
	private final static String MODE_REPLACE = "replace";

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// fromContractId falls back to -1 when it is missing or cannot be parsed. pids limits
		// every read below, for both source and target, to those parameter ids.
		int fromContractId = Utils.parseInt(getParameter("fromContractId"), -1);
		String mode = getParameter("mode", MODE_REPLACE);
		Set<Integer> pids = Utils.toIntegerSet(getParameter("pids"));

		ContractParameterManager parameterManager = new ContractParameterManager( con );

		Map<Integer, Date> dateParamMap = null;
		Map<Integer, String> textParamMap = null;
		Map<Integer, Boolean> flagParamMap = null;
		Map<Integer, ListParamValue> listParamMap = null;
		Map<Integer, PhoneParamValue> phoneParamMap = null;
		Map<Integer, ContractEmailParamValue> emailParamMap = null;
		Map<Integer, ContractAddressParamValue> addressParamMap = null;
		// The target maps are filled only outside replace mode. Each skip test below checks the
		// mode before touching its map, so in replace mode the maps stay null and are never read.
		if (!MODE_REPLACE.equals(mode)) {
			dateParamMap = parameterManager.getDateParamMap(cid, pids);
			flagParamMap = parameterManager.getFlagParamMap(cid, pids);
			textParamMap = parameterManager.getStringParamMap(cid, pids);
			phoneParamMap = parameterManager.getPhoneParamMap( cid, pids );
			emailParamMap = parameterManager.getEmailParamMap( cid, pids );
			listParamMap = parameterManager.getListParamValueMap( cid, pids );
			addressParamMap = parameterManager.getAddressParamMap( cid, pids);
		}

		// Each loop reads the source contract's values of one kind and writes them to cid, passing
		// userID along. For example, with mode=add, source text parameter 5 is skipped when the
		// target already has parameter 5, while parameter 6, absent on the target, is copied.
		for (Map.Entry<Integer, String> entry : parameterManager.getStringParamMap(fromContractId, pids).entrySet()) {
			if (!MODE_REPLACE.equals(mode) && textParamMap.containsKey(entry.getKey())) {
				continue;
			}
			parameterManager.updateTextParam(cid, entry.getKey(), entry.getValue(), userID);
		}
		for (Map.Entry<Integer, ContractAddressParamValue> entry : parameterManager.getAddressParamMap( fromContractId, pids ).entrySet()) {
			
			if(!MODE_REPLACE.equals( mode ) && addressParamMap.containsKey( entry.getKey()) )
				continue;
			
			parameterManager.updateAddressParam( cid, entry.getKey(), entry.getValue(), userID );
		}
		for (Map.Entry<Integer, PhoneParamValue> entry : parameterManager.getPhoneParamMap( fromContractId, pids ).entrySet()) {
			if(!MODE_REPLACE.equals( mode ) && phoneParamMap.containsKey( entry.getKey()))
				continue;
			
			parameterManager.updatePhoneParam( cid, entry.getKey(), entry.getValue(), userID );
		}
		for (Map.Entry<Integer, ContractEmailParamValue> entry : parameterManager.getEmailParamMap( fromContractId, pids ).entrySet()) {
			if(!MODE_REPLACE.equals( mode ) && emailParamMap.containsKey( entry.getKey()))
				continue;
			
			parameterManager.updateEmailParam( cid, entry.getKey(), entry.getValue(), userID );
		}
		for (Map.Entry<Integer, Date> entry : parameterManager.getDateParamMap(fromContractId, pids).entrySet()) {
			if (!MODE_REPLACE.equals(mode) && dateParamMap.containsKey(entry.getKey())) {
				continue;
			}
			parameterManager.updateDateParam(cid, entry.getKey(), entry.getValue(), userID);
		}
		for (Map.Entry<Integer, Boolean> entry : parameterManager.getFlagParamMap(fromContractId, pids).entrySet()) {
			if (!MODE_REPLACE.equals(mode) && flagParamMap.containsKey(entry.getKey())) {
				continue;
			}
			parameterManager.updateFlagParam(cid, entry.getKey(), entry.getValue(), userID);
		}
		for (Map.Entry<Integer, ListParamValue> entry : parameterManager.getListParamValueMap( fromContractId, pids ).entrySet()) {
			if (!MODE_REPLACE.equals(mode) && listParamMap.containsKey(entry.getKey())) {
				continue;
			}
			parameterManager.updateListParam(cid, entry.getKey(), entry.getValue(), userID);
		}
		
		// Runs once, after every kind has been written, so the regenerated comment sees all copied
		// values.
		new CommentPatternManager( con ).updateContractComment( cid );
	}
}
