/*
 * Command-line entry point that, depending on the number and value of its arguments, installs a
 * module zip, runs an update, or calls InstallerModule.clearHashById for an id. main builds a
 * Setup from "data.data" and registers it globally before parseArgs runs any installer work.
 * Argument errors print the message followed by the usage text, and other exceptions print a stack
 * trace; either way the process then exits with status 0.
 */
package seltevo.billing.server.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleInstaller {

	/**
	 * Keywords are matched against the first argument with equals, so they are case-sensitive; any
	 * other single argument is taken as a zip path.
	 */
	private static final String K_KILLHASH = "killhash";
	private static final String K_UPDATE = "update";

	public static void main(String[] args) {
		Setup setup = new Setup("data.data");
		Setup.setSetup(setup);
		try {
			parseArgs(args);
		} catch (WrongArgumentsException ex) {
			// toString is overridden to return the "Wrong arguments: " text, so this prints that
			// text rather than the class name.
			System.out.println(ex.toString());
			System.out.println(getHelp());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The event bus connection made by Setup keeps the JVM alive: the program ends here.
		System.exit(0);
	}

	/**
	 * Two arguments mean "update <set>" or "killhash <id>"; one argument means "update" or a zip
	 * path; any other count, or an unknown first keyword with two arguments, raises
	 * WrongArgumentsException.
	 */
	private static void parseArgs(String[] args) throws WrongArgumentsException {
		if (args == null || args.length == 0)
			throw new WrongArgumentsException("No arguments!");

		if (args.length == 2) {
			String val = args[1];
			if (args[0].equals(K_UPDATE))
				new Update(val);
			else if (args[0].equals(K_KILLHASH)) {
				InstallerModule.clearHashById(val);
				System.out.println("Hash killing for " + val + " finished!");
			} else
				throw new WrongArgumentsException("Argument error!");
		} else if (args.length == 1) {
			if (args[0].equals(K_UPDATE))
				new Update();
			else {
				String zAlias = args[0];
				// A trailing "!" is dropped before the file lookup, e.g. "/tmp/dialup_1.2.zip!"
				// becomes "/tmp/dialup_1.2.zip".
				if (zAlias != null && zAlias.endsWith("!"))
					zAlias = zAlias.substring(0, zAlias.length() - 1);
				File zipFile = new File(zAlias);
				if (zipFile.exists()) {
					// The same list is handed to InstallerModule and then to replacedReport.
					List<String> replacedFiles = new ArrayList<String>();
					new InstallerModule(zipFile, replacedFiles);
					InstallerModule.replacedReport(replacedFiles);
				} else
					System.out.println("Can't find " + zAlias);
			}
		} else
			throw new WrongArgumentsException("Argument error!");
	}

	private static String getHelp() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: <module's zip> | update [<set>] | killhash <id>");
		sb.append("\nParameters:");
		sb.append("\n\t update\t update all modules.");
		sb.append("\n\t update <set>\t update all modules on <set>.");
		sb.append("\n\t killhash <id>\t kills module cash of sql queries with id equal to <id>. Here ");
		sb.append("<id> must begin with 'm' for modules . without  'm' - for plugins. 0 - kernel");
		sb.append("\n\nExamples: ");
		sb.append("\n\t bg_installer.sh /tmp/dialup_1.2.zip");
		sb.append("\n\t bg_installer.sh update");
		sb.append("\n\t bg_installer.sh killhash m1\t- kill hash of sql queries for module with  id=1");
		sb.append("\n\t bg_installer.sh killhash 1\t- kill hash of sql queries for plugin with  id=1");
		return sb.toString();
	}

	/**
	 * Only the no-argument Exception constructor runs, so getMessage returns null and the text is
	 * reachable only through toString.
	 */
	private static class WrongArgumentsException extends Exception {

		private String message;

		public WrongArgumentsException(String message) {
			this.message = "Wrong arguments: " + message;
		}

		@Override
		public String toString() {
			return message;
		}
	}

}
