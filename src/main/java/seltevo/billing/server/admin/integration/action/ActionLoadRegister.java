/*
 * Loads a new register from an uploaded file: the file arrives Base64-encoded in the file
 * parameter, is decoded to bytes, and is handed with the date and title to the chosen load
 * pattern, whose created register id is returned on the root element.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterLoadData;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.io.Base64;

public class ActionLoadRegister
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		int pattern_id = getIntParameter("pattern_id", -1);
		RegisterLoadPattern pattern = getPaymentLoadPatternById(pattern_id);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			// A missing file parameter or bad encoding lands here as any exception, which is
			// logged and rethrown as a BGException with the same message.
			Base64.decode(new ByteArrayInputStream(getParameter("file").getBytes()), bos);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			throw new BGException(e.getMessage());
		}
		
		RegisterLoadData data = new RegisterLoadData();
		data.date = getDateParameter("date");
		data.title = getParameter("title","");
		data.file = bos.toByteArray();
		
		bos = null;

		// The pattern and date are checked only after decoding, so an unknown pattern_id with a
		// valid file still fails here as an illegal argument.
		if (pattern == null || data.file == null || data.date == null)
			throw new BGIllegalArgumentException();

		Register register = pattern.loadRegister(con, data);
		
		rootNode.setAttribute("id", String.valueOf(register.getId()));
	}
}
