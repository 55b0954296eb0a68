/*
 * Builds client.jar and client_libs.jar for a Web Start client from the modules listed in the
 * installed_modules table, using database settings from the data.data resource bundle. For each
 * module it takes the jars from the client.jars/<name> folder if that folder exists, otherwise the
 * jars inside the module's client_zip archive. Module update_lib goes to client_libs.jar and every
 * other module goes to client.jar. Each inner plugin.xml becomes plugins/<name>.xml and is listed
 * in plugins/list.txt. Any other entry name is written only the first time it appears across both
 * outputs, and jar manifests are skipped.
 */
package ru.seltevo.bgbilling.utils.javawebstart;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Сборка client.jar
 */
public class BGClient_JavaWebStart {
	/**
	 * Takes no arguments; the output files are written to the working directory.
	 */
	public static void main(String[] args) {
		String db_driver = null;
		String db_url = null;
		String db_user = null;
		String db_pswd = null;
		try {
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifest.getMainAttributes().put(new Attributes.Name("Permissions"), "all-permissions");
			manifest.getMainAttributes().put(new Attributes.Name("Application-Name"), "BGBilling GUI client");
			// Both jars share this manifest. Codebase comes from the codebase system property and
			// defaults to "*".
			manifest.getMainAttributes().put(new Attributes.Name("Codebase"), System.getProperty("codebase", "*"));

			// Shared by both outputs, so when two modules carry the same entry name only the first
			// one processed is written.
			Set<String> zipEntryNameSet = new HashSet<String>();
			JarOutputStream jarClientOutputStream = new JarOutputStream(new FileOutputStream("client.jar"), manifest);
			jarClientOutputStream.setLevel(Deflater.DEFAULT_COMPRESSION);

			JarOutputStream jarLibOutputStream = new JarOutputStream(new FileOutputStream("client_libs.jar"), manifest);
			jarLibOutputStream.setLevel(Deflater.DEFAULT_COMPRESSION);

			// Creates the plugins directory entry before any plugins/<name>.xml entry is added.
			JarEntry jarEntry = new JarEntry("plugins/");
			jarEntry.setTime(System.currentTimeMillis());
			jarClientOutputStream.putNextEntry(jarEntry);
			jarClientOutputStream.closeEntry();

			StringBuffer pluginList = new StringBuffer();

			ResourceBundle resourceBundle = ResourceBundle.getBundle("data.data");
			db_driver = resourceBundle.getString("db.driver");
			db_url = resourceBundle.getString("db.url");
			db_user = resourceBundle.getString("db.user");
			db_pswd = resourceBundle.getString("db.pswd");
			
			Class.forName(db_driver);
			Connection con = DriverManager.getConnection(db_url, db_user, db_pswd);

			String query = "SELECT name, client_zip FROM installed_modules";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String name = rs.getString(1);
				System.out.println("\nname = " + name + "\n");
				
				JarOutputStream jarOutputStream = "update_lib".equals(name) ? jarLibOutputStream : jarClientOutputStream;

				// local module jars take precedence over the archive stored in the database
				File moduleDir = new File("client.jars" + File.separatorChar + name);
				// An existing folder replaces the database archive for that module, and the
				// continue after its jars skips client_zip entirely.
				if (moduleDir.exists()) {
					// File.list() gives no guaranteed order, and that order decides which jar wins
					// a duplicate entry name.
					for (String fileName : moduleDir.list()) {
						if (fileName.endsWith(".jar")) {
							System.out.print(fileName);
							JarInputStream jarInputStream = new JarInputStream(new FileInputStream(new File(moduleDir, fileName)));
							ZipEntry jarInputEntry = null;
							while ((jarInputEntry = jarInputStream.getNextEntry()) != null) {
								String jarEntryName = jarInputEntry.getName();
								// Skipped so that each output keeps the manifest built above.
								if (jarEntryName.equals("META-INF/MANIFEST.MF")) {
									continue;
								}
								
								// The JarInputStream reports end of stream at the end of the
								// current entry, so only that entry's bytes are read.
								byte[] bytes = BGClient_JavaWebStart.readByBlock(jarInputStream);
								// plugin.xml bypasses the duplicate check. For example, module
								// "foo" gives entry plugins/foo.xml and the line "foo.xml" in the
								// list.
								if ("plugin.xml".equals(jarEntryName)) {
									JarEntry outEntry = new JarEntry("plugins/" + name + ".xml");
									outEntry.setTime(jarInputEntry.getTime());
									jarOutputStream.putNextEntry(outEntry);
									jarOutputStream.write(bytes);
									jarOutputStream.closeEntry();

									pluginList.append(name);
									pluginList.append(".xml\n");
								} else if (!zipEntryNameSet.contains(jarEntryName)) {
									zipEntryNameSet.add(jarEntryName);
									try
									{
										JarEntry outEntry = new JarEntry(jarInputEntry.getName());
										outEntry.setTime(jarInputEntry.getTime());
										jarOutputStream.putNextEntry(outEntry);
										jarOutputStream.write(bytes);
										jarOutputStream.closeEntry();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							System.out.println();
						}
					}
					continue;
				}

				InputStream clientZip = rs.getBinaryStream(2);
				// A module (plugin) installed without client jars has neither the folder nor the archive.
				if (clientZip == null) {
					continue;
				}
				ZipInputStream zis = new ZipInputStream(clientZip);

				ZipEntry zipEntry = null;
				while ((zipEntry = zis.getNextEntry()) != null) {
					String zipEntryName = zipEntry.getName();
					if (zipEntryName.endsWith(".jar")) {
						System.out.print(zipEntryName);
						// Reads the inner jar directly from the outer archive's current entry
						// without extracting it. When it ends, the outer loop moves on to the next
						// outer entry.
						ZipInputStream jarInputStream = new ZipInputStream(zis);
						ZipEntry jarInputEntry = null;
						while ((jarInputEntry = jarInputStream.getNextEntry()) != null) {
							String jarEntryName = jarInputEntry.getName();
							if (jarEntryName.equals("META-INF/MANIFEST.MF")) {
								continue;
							}
							byte[] bytes = BGClient_JavaWebStart.readByBlock(jarInputStream);
							if ("plugin.xml".equals(jarEntryName)) {
								JarEntry outEntry = new JarEntry("plugins/" + name + ".xml");
								outEntry.setTime(jarInputEntry.getTime());
								jarOutputStream.putNextEntry(outEntry);
								jarOutputStream.write(bytes);
								jarOutputStream.closeEntry();

								pluginList.append(name);
								pluginList.append(".xml\n");
							} else if (!zipEntryNameSet.contains(jarEntryName)) {
								zipEntryNameSet.add(jarEntryName);
								try
								{
									JarEntry outEntry = new JarEntry(jarInputEntry.getName());
									outEntry.setTime(jarInputEntry.getTime());
									jarOutputStream.putNextEntry(outEntry);
									jarOutputStream.write(bytes);
									jarOutputStream.closeEntry();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						System.out.println();
					}
				}

				zis.close();
			}

			rs.close();

			// Written to client.jar only, after all modules, with one "<name>.xml" line for each
			// plugin.xml found.
			jarEntry = new JarEntry("plugins/list.txt");
			jarEntry.setTime(System.currentTimeMillis());
			jarClientOutputStream.putNextEntry(jarEntry);
			jarClientOutputStream.write(pluginList.toString().getBytes());
			jarClientOutputStream.closeEntry();

			// Closing writes each jar's central directory, without which the files are not valid
			// archives.
			jarClientOutputStream.close();
			jarLibOutputStream.close();
		} catch (Exception ex) {
			System.err.println("db.driver = " + db_driver);
			System.err.println("db.url = " + db_url);
			System.err.println("db.user = " + db_user);
			// Prints the connection settings for diagnosis, with the password masked.
			System.err.println("db.pswd = " + (db_pswd != null ? "***" : null));
			ex.printStackTrace();
		}
	}

	/**
	 * Читает из указанного потока все данные по блокам
	 *
	 * @param input поток данных
	 * @return все прочитанные данные в массиве байтов
	 * @throws IOException
	 */
	public static byte[] readByBlock(InputStream input)
		throws IOException {
		// Collects chunks of up to 1024 bytes until read returns -1, then copies them into one
		// exact-size array. The actual length of each chunk is stored because a read may return
		// fewer bytes before the end. For example, 2500 bytes arrive as 1024, 1024 and 452 and
		// produce a 2500-byte array. An empty stream gives an empty array.
		BufferedInputStream bf = new BufferedInputStream(input);
		Vector<byte[]> blocks = new Vector<byte[]>(5, 5);
		Vector<Integer> blocksLength = new Vector<Integer>(5, 5);
		final int BLOCK_LENGTH = 1024;
		int readByte = 0;
		int bytesTotal = 0;

		do {
			byte[] data = new byte[BLOCK_LENGTH];
			readByte = bf.read(data, 0, BLOCK_LENGTH);
			if (readByte > 0) {
				bytesTotal += readByte;
				blocks.addElement(data);
				blocksLength.addElement(readByte);
			}
		} while (readByte != -1);

		int offset = 0;
		byte[] allData = new byte[bytesTotal];
		for (int i = 0; i < blocks.size(); i++) {
			readByte = blocksLength.elementAt(i).intValue();
			System.arraycopy(blocks.elementAt(i), 0, allData, offset, readByte);
			offset += readByte;
		}
		return allData;
	}
}
