/*
 * Installation step that copies the zip entries under one top-level folder into a target
 * directory, backing up files it overwrites. param has the form "prefix:dir". ServerUtils returns
 * the matching entries, and each one is checked to resolve inside dir, its parent folders are
 * created, and then it is written. An existing file whose content differs is copied to
 * "<path>.bak.<millis>" and its path is added to the list from setReplacedList, unless a
 * "<path>.orig" file already holds the new content, in which case the entry is skipped.
 * setReplacedList must be called first: otherwise the list is null, the exception is printed and
 * call returns false.
 */
package seltevo.billing.server.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class PutFile implements InstallationCall {

	private List<String> replacedFiles;

	public void setReplacedList(List<String> replacedFiles) {
		this.replacedFiles = replacedFiles;
	}

	@Override
	public boolean call(Setup setup, File zip, String param) {
		boolean result = false;
		try {
			// Exactly two parts are required: "data:/tmp/x" gives prefix "data" and dir "/tmp/x",
			// while "a:b:c" is only logged.
			String[] prefix_path = param.split(":");
			if (prefix_path.length == 2) {				
				String prefix = prefix_path[0];
				File dir = new File(prefix_path[1]);
				// mkdirs does nothing for an existing directory, so the check that follows covers
				// both new and existing targets.
				dir.mkdirs();
				if (dir.exists() && dir.isDirectory()) {
					FileInputStream fis = new FileInputStream(zip);
					Map<String, byte[]> map = ServerUtils
							.getFileEntriesFromZipByPrefix(
									new ZipInputStream(fis), prefix);
					for (String key : map.keySet()) {
						byte[] value = map.get(key);
						String fileOrTopFolder = key;
						// The top folder of the key is compared with the prefix, e.g.
						// "data/conf/a.xml" gives "data"; a key with no slash is compared whole.
						int pos = fileOrTopFolder.indexOf('/');
						if (pos > 0)
							fileOrTopFolder = fileOrTopFolder.substring(0, pos);
						if (prefix.equals(fileOrTopFolder)) {
							// Canonical resolution rejects keys such as "data/../../etc/a" that
							// would land outside dir.
							if (!isInside(dir, new File(dir.getAbsolutePath()
									+ File.separator + key))) {
								System.out.println("Wrong entry " + key);
								continue;
							}
							// Parent folders are created first, e.g. "data/conf/a.xml" creates
							// "data/conf/".
							pos = key.lastIndexOf('/');
							if (pos > 0) {
								String folder = key.substring(0, pos + 1);
								new File(dir.getAbsolutePath() + File.separator
										+ folder).mkdirs();
							}
							String filePath = dir.getAbsolutePath()
									+ File.separator + key;
							File existFile = new File(filePath);

							// Files that do not exist yet, or whose bytes already match, are
							// written without a backup.
							if (existFile.exists()
									&& !equalFiles(value, existFile)) {
								File origFile = new File(filePath + ".orig");
								if (origFile.exists()
										&& equalFiles(value, origFile)) {
									System.out
											.println("File doesn't changed "
													+ filePath);
									continue;
								}
								replacedFiles.add(filePath);
								byte[] backup = Utils
										.readByBlock(new FileInputStream(
												existFile));
								// The millisecond suffix keeps backups from repeated installs from
								// overwriting each other.
								FileOutputStream backupFos = new FileOutputStream(
										filePath + ".bak."
												+ System.currentTimeMillis());
								backupFos.write(backup);
								backupFos.close();
							}
							FileOutputStream fos = new FileOutputStream(
									filePath);
							fos.write(value);
							fos.close();
						}
					}
					fis.close();
				} else
					System.out.println("Can't find " + prefix_path[1] + "dir");
				// Set once the param has two parts and no exception was thrown, even when the
				// directory was missing.
				result = true;
			} else
				System.out.println("Wrong param " + param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * A separator is appended to the base so that "/opt/lib2/a" does not count as inside
	 * "/opt/lib".
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Lengths are compared first, and the file is read only when they match; if that read fails,
	 * the exception is printed and the length comparison result, true, is returned.
	 */
	private static boolean equalFiles(byte[] newFile, File existFile) {
		boolean result = newFile.length == existFile.length();
		if (result) {
			try {
				FileInputStream fileInputStream = new FileInputStream(
						existFile);
				byte[] existFileData = Utils.readByBlock(fileInputStream);
				fileInputStream.close();
				int size = newFile.length;
				for (int i = 0; i < size; i++) {
					result = result && (newFile[i] == existFileData[i]);
					if (!result)
						return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
