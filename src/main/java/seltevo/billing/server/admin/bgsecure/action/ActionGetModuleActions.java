/*
 * Copies the file actions/<name>.xml, where name comes from the request, directly to the response
 * output. Nothing is written and no error is returned when the file is outside the actions
 * directory, missing or unreadable, or when any I/O step fails.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetModuleActions extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// название модуля
		String module = getParameter("name");
		if (module == null) { throw new BGIllegalArgumentException(); }

		try {
			File file = new File(new StringBuilder("actions/").append(module).append(".xml").toString());
			// Both paths are compared in canonical form, so a name such as "../x" that resolves
			// outside actions is refused.
			if (isInsideDir(new File("actions"), file) && file.exists() && file.canRead()) {
				FileInputStream fis = new FileInputStream(file);
				try {
				getResponseOut().write(Utils.readByBlock(fis));
				} catch (Exception e) {
					e.printStackTrace();
				}
				fis.close();
			}
			} catch (Exception e) {
			}
	}

	private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator keeps a path like "actions2/..." from passing as inside
		// "actions".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

}
