/*
 * Deletes a contract and the rows linked to it from the database, and can first save those rows as
 * XML in a zip inside a local "archive" folder. The same zips can later be listed, read, restored
 * with their original ids, or cloned under a new contract id. The constructor loads
 * module-to-package lookups and picks the archive subfolder. Every later method shares the one
 * connection and uses the currentFolder field; a null currentFolder turns off saving, listing and
 * restoring. removeContract runs a veto check through the event processor, then saveContract
 * (serializeContract plus zip writing), then deleteContract.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.XMLDatabaseSerializer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Класс для удаления договора клиента из БД,
 * с возможность переноса данных договоров в локальный архив.
 */
public class ContractRemover
{
	/**
	 * Shared by every query in this class and never closed here, so the caller keeps ownership of
	 * the connection.
	 */
	private Connection con;
	/**
	 * Maps each module id, as a string, to its server package. The LEFT JOIN keeps modules that
	 * have no installed_modules row, with a null package, and serializeContract skips those.
	 */
	private Map<String, String> modulesPackages = new HashMap<String, String>();
	/**
	 * Maps each service id, as a string, to its module id; filled by initServerPackages.
	 */
	private Map<String, Integer>  serviceModules = new HashMap<String, Integer>();
	private ContractUtils _cu;
	/**
	 * Null when no "archive" directory exists; getFolders then returns an empty list.
	 */
	private File archiveFolder;
	/**
	 * Target for saving, listing and restoring zips: either the archive root or one subfolder of
	 * it. Null when the requested folder resolves outside the archive or cannot be created.
	 */
	private File currentFolder;
	
	public ContractRemover(DefaultServerSetup setup, Connection con, String folder)
	{
		this.con = con;		
		this._cu = new ContractUtils(con);
		// Lookups load before the folders are set; a failure in either step is printed and does
		// not stop construction.
		initServerPackages();
		initFolders(folder);
	}
	
	private void initFolders(String folder)
	{
		// This relative path resolves against the process working directory, and the folder is
		// never created here.
		archiveFolder = new File("archive");
		if (archiveFolder.exists() && archiveFolder.isDirectory())
		{			
			StringBuffer currentFolderPath = new StringBuffer(archiveFolder.getAbsolutePath() + File.separator);
			// A null, empty, "/" or "\" folder selects the archive root itself. For example, "old"
			// gives "<absolute archive path>/old/".
			if (folder != null && !folder.equals("/") && !folder.equals("\\") && folder.length() > 0)			
			{
				currentFolderPath.append(folder);
				currentFolderPath.append(File.separator);
			}
			
			currentFolder = new File (currentFolderPath.toString());
			// Canonical paths are compared, so a folder such as "../x" that leaves the archive is
			// rejected and archive operations are disabled.
			if (!isWithin(archiveFolder, currentFolder))
			{
				currentFolder = null;
			}
			else if (!(currentFolder.exists() && currentFolder.isDirectory()))
			{
				// mkdir creates only the last path level, so a nested folder whose parent is
				// missing also leaves currentFolder null.
				if (!currentFolder.mkdir())
					currentFolder = null;
			}				
		}
		else
		{
			archiveFolder = null;
		}
	}

	/**
	 * Checks whether file is base itself or lies under it after resolving "..". The separator is
	 * appended so that "/a/archive2" does not count as inside "/a/archive". An IOException counts
	 * as outside.
	 */
	private static boolean isWithin(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath + File.separator);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	private void initServerPackages()
	{
		try
		{
			String query = "SELECT module.id, im.pack_server FROM module LEFT JOIN installed_modules im ON module.name=im.name";
			PreparedStatement ps = getPS(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				this.modulesPackages.put(rs.getString(1), rs.getString(2));
			}
			query = "SELECT id, mid FROM service";
			rs = getPS(query).executeQuery();
			while (rs.next()) {
				this.serviceModules.put(rs.getString(1), new Integer(rs.getInt(2)));
			}
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Each cid is tried on its own, so one failure does not stop the rest. Returns one message
	 * line per failed cid, or an empty string when all were removed.
	 */
	public String removeContracts(List<Integer> cids, boolean save) throws BGException
	{
		StringBuffer result = new StringBuffer();
		for (Integer cid : cids)
		{
			String error = removeContract(cid.intValue(), save);
			if (Utils.notBlankString(error))
			{
				result.append("Контракт с id=" + cid + " не удален! " + error +"\n");
			}
		}
		return result.toString();
	}
	
	public String removeContract(int cid, boolean save) throws BGException
	{
		// User id 0 is passed to both delete events.
		return removeContract(cid, save, 0);
	}

	/**
	 * Удаление контракта. Если save = true - контракт сохраняется в архив, если false - удаляется безпоследствий
	 * @param cid
	 * @param save
	 * @param userId
	 * @return
	 */
	public String removeContract(int cid, boolean save, int userId) throws BGException
	{				
		String error = null;
		// The check event has its final flag set to true and runs before anything is saved or
		// deleted. A non-null error from it vetoes the removal and becomes the returned message.
		ContractDeleteEvent checkEvent = new ContractDeleteEvent(0, userId, cid, true);
		checkEvent = EventProcessor.getInstance().request(checkEvent);
		if (checkEvent.getError() != null)
		{
			error = checkEvent.getError();
		}
		else if (save)
		{
			// Rows are deleted only after the zip has been written, so a failed save leaves the
			// contract untouched.
			if (saveContract(cid))
			{				
				error = deleteContract(userId, cid);
			}
			else
			{
				error = "Ошибка сохранения договора!";
			}
		}
		else
		{
			error = deleteContract(userId, cid);
		}
		return error;
	}
	
	/**
	 * Returns null when preparing fails; callers then throw a NullPointerException, which their
	 * own catch blocks report.
	 */
	private PreparedStatement getPS(String query)
	{
		PreparedStatement ps = null;
		try
		{
			ps = con.prepareStatement(query);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ps;
	}
	
	public String deleteContract(int cid)
	{
		// Skips the veto check in removeContract and uses user id 0.
		return deleteContract(0, cid);
	}
	/**
	 * Удаление контракта из БД и всех привязанных данных
	 * @param cid
	 * @return
	 */
	public String deleteContract(int userId, int cid)
	{
		try
		{
			// This event has its final flag false and is sent before any row is removed. The
			// returned event is not inspected, so it cannot stop the deletion.
			EventProcessor.getInstance().request(new ContractDeleteEvent(0, userId, cid, false));
			// Each delete is a separate statement with no rollback here. An exception skips all
			// later steps and its message is returned.
			executeDelete("DELETE FROM contract WHERE id=?", cid);
			executeDelete("DELETE FROM contract_service WHERE cid=?", cid);
			executeDelete("DELETE FROM contract_status WHERE cid=?", cid);
			executeDelete("DELETE FROM contract_module WHERE cid=?", cid);
			executeDelete("DELETE FROM contract_payment WHERE cid=?", cid);
			executeDelete("DELETE FROM contract_charge WHERE cid=?", cid);
			executeDelete("DELETE FROM contract_tariff WHERE cid=?", cid);
			executeDelete("DELETE FROM contract_balance WHERE cid=?", cid);
			executeDelete("DELETE FROM contract_account WHERE cid=?", cid);
			
			ContractParameterManager contractParameterManager = new ContractParameterManager(con);
			// Parameter rows are removed for type numbers 1 to 7 and 9, one call each.
			contractParameterManager.deleteParamForContract(1, cid);
			contractParameterManager.deleteParamForContract(2, cid);
			contractParameterManager.deleteParamForContract(3, cid);
			contractParameterManager.deleteParamForContract(4, cid);
			contractParameterManager.deleteParamForContract(5, cid);
			contractParameterManager.deleteParamForContract(6, cid);
			contractParameterManager.deleteParamForContract(7, cid);
			contractParameterManager.deleteParamForContract(9, cid);
			
			String cidStr = String.valueOf(cid);
			// The returned list is taken from the column named last ("id"), and it drives the
			// removal of each object's parameter values.
			List<String> objects = ServerUtils.deleteRowsFromTable(con, "object", "cid", cidStr, "id");
			for (String objectId : objects)
			{
				ServerUtils.deleteRowsFromTable(con, "object_param_value_address", "object_id", objectId, null);
				ServerUtils.deleteRowsFromTable(con, "object_param_value_date", "object_id", objectId, null);
				ServerUtils.deleteRowsFromTable(con, "object_param_value_list", "object_id", objectId, null);
				ServerUtils.deleteRowsFromTable(con, "object_param_value_text", "object_id", objectId, null);
			}			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A null return means success; otherwise the message, or toString when the message is
			// null.
			return ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}
		return null;
	}

	/**
	 * Binds cid to the single placeholder of the given statement.
	 */
	private void executeDelete(String query, int cid) throws SQLException
	{
		PreparedStatement ps = getPS(query);
		ps.setInt(1, cid);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Сохранение всех данных по контракту клиента в XML документ
	 * @param doc
	 * @param cid
	 * @return
	 */
	private boolean serializeContract(Document doc, int cid)
	{
		boolean result = false;
		try
		{
			String cidStr = String.valueOf(cid);
			// The root is attached to the empty document passed in. Each helper call appends the
			// matching rows as children, which the restore methods read back by element name.
			Element tables = doc.createElement("tables");
			doc.appendChild(tables);
			// The contract row goes first because restoreContractClone takes the new id from it
			// before rewriting cid in later rows.
			ServerUtils.addItemsFromRS(con, tables, "contract", "id", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_service", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_status", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_account", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_balance", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_payment", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_charge", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_1", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_2", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_3", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_4", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_5", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_6", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_7", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone_item", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "user_dispatch", "cid", cidStr, null, false, null, null);
			ServerUtils.addItemsFromRS(con, tables, "contract_tariff", "cid", cidStr, null, false, null, null);
			
			// Object ids returned here select the parameter value rows nested under each object.
			List<String> objects = ServerUtils.addItemsFromRS(con, tables, "object", "cid", cidStr, "id", false, null, null);
			for (String objectId : objects)
			{
				ServerUtils.addItemsFromRS(con, tables, "object_param_value_address", "object_id", objectId, null, false, null, null);
				ServerUtils.addItemsFromRS(con, tables, "object_param_value_date", "object_id", objectId, null, false, null, null);
				ServerUtils.addItemsFromRS(con, tables, "object_param_value_list", "object_id", objectId, null, false, null, null);
				ServerUtils.addItemsFromRS(con, tables, "object_param_value_text", "object_id", objectId, null, false, null, null);
			}
				
			//сериализация модулей
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			// Besides adding the contract_module rows, this returns their mid values, and each one
			// is looked up in modulesPackages.
			List<String> mids = ServerUtils.addItemsFromRS(con, tables, "contract_module", "cid", cidStr, "mid", false, null, null);
			for (String mid : mids)
			{
				String packageServer = modulesPackages.get(mid); 
				if (packageServer != null)
				{
					ApplicationModule am = getModule(packageServer);
					if (am != null)
					{
						// A new writer over DOMResult(tables) appends the module's own output
						// under the same root element.
						am.serializeContract(con, cid, Utils.parseInt(mid), factory.createXMLStreamWriter(new DOMResult(tables)), false);
					}
				}
			}

			// Each plugin that implements SerializeContract also writes its data into the same
			// root.
			for (SerializeContract p : BGPluginManagerServer.getManager_2().getInvokeables(SerializeContract.class, false))
				p.serializeContract(con, cid, factory.createXMLStreamWriter(new DOMResult(tables)), false);

			// Reached only when no step threw; any exception returns false, so nothing is zipped
			// or deleted.
			result = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	private ApplicationModule getModule(String packageServer)
	{
		ApplicationModule result = null;
		try
		{
			// Loads "<package>.Module" by reflection and makes a fresh instance on every call; any
			// failure returns null and that module is skipped.
			result = (ApplicationModule)Class.forName(packageServer + ".Module").newInstance();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Сохранение договора в архив
	 * @param cid
	 * @return
	 */
	private boolean saveContract(int cid)
	{		
		Document doc = XMLUtils.newDocument();
		boolean result = serializeContract(doc, cid);
		if (result)
		{
			// Without a usable folder the result turns false even after serialization worked,
			// which blocks the delete.
			if (currentFolder != null)
			{
				try
				{
					String title = "";
					title = _cu.getContractTitle(cid, true);
					// Slashes in the title become underscores so the name stays inside the folder.
					// For example, cid 42 with title "A/B" gives "42$A_B.zip".
					FileOutputStream fos = new FileOutputStream(currentFolder.getAbsolutePath() + File.separator + cid + "$" + title.replace('\\', '_').replace('/', '_') +".zip");
					ZipOutputStream zos = new ZipOutputStream(fos);
					// The archive holds one entry, archive.xml, written as UTF-8.
					zos.putNextEntry(new ZipEntry("archive.xml"));
					XMLUtils.serialize(doc, zos, "UTF-8");
					zos.closeEntry();
					zos.close();
					fos.flush();
					fos.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Метод получения списка фалов с назвинием cid$contractTitle.zip
	 * @param fileFilter
	 * @return
	 */
	public List<File> getContractsFromArchive(String fileFilter)
	{
		// Returns only plain files in currentFolder whose names contain fileFilter, ignoring case;
		// a null filter keeps every file. The list is empty when there is no folder.
		List<File> result = new ArrayList<File>();
		if (currentFolder != null)
		{
			File[] list = currentFolder.listFiles();
			File arch;
			int size = list.length;
			for (int i=0; i<size; i++)
			{
				arch = list[i];
				if (arch.isFile())
				{
					if(fileFilter == null || arch.getName().toLowerCase().indexOf(fileFilter.toLowerCase()) >= 0)
						result.add(arch);
				}
			}
		}
		else
		{
			System.err.println("No archive folder find!");
		}
		return result;
	}
		
	/**
	 * Reinserts every saved row with its original ids and returns null on success. The zip is
	 * deleted only when nothing has set the result.
	 */
	public String restoreContract(String fileName)
	{
		String result = null;
		if (currentFolder != null)
		{
			try
			{
				File zipFile = new File(currentFolder.getAbsolutePath() + File.separator + fileName);
				// The isWithin check stops a name such as "../x.zip" from reaching files outside
				// the current folder.
				if (zipFile.exists() && isWithin(currentFolder, zipFile))
				{
					FileInputStream fis = new FileInputStream(zipFile);
					ZipUtils zu = new ZipUtils(fis);
					byte[] xml = zu.getEntry(null);
					if (xml != null)
					{
						Document doc = XMLUtils.parseDocument(new ByteArrayInputStream(xml));
						Element tables = doc.getDocumentElement();
						NodeList childs = tables.getChildNodes();
						Node node;
						int size = childs.getLength();
						for (int i=0; i<size; i++)
						{
							node = childs.item(i);
							if (node instanceof Element)
							{
								try
								{
									// A failed row is recorded and the loop goes on, so a restore
									// can end up partial.
									XMLDatabaseSerializer.insertElementToBase((Element)node, con);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
									result += "\nОшибка вставки данных в таблицу:" + node.getNodeName();
								}
							}
						}
					}
					else
					{
						result = "XML is Null!!";
					}
					
					fis.close();
					
					if (result == null)
					{
						// A failure to delete the file is reported even though the rows were
						// inserted.
						if (!zipFile.delete())
							result = "Archive delete error!";
					}
				}
				else
				{
					result = "Не найден файл:" + fileName;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				result = ex.getMessage();
			}
		}
		else
		{
			result = "No archive folder find!";
		}
		return result;
	}
	
	/**
	 * Copies a saved contract under a new id and leaves the zip in place. The contract row loses
	 * its id so the insert yields a new one, and each later row from getKernelTables gets that cid
	 * and loses its own id.
	 */
	public String restoreContractClone(String fileName)
	{
		String result = null;
		if (currentFolder != null)
		{
			try
			{
				File zipFile = new File(currentFolder.getAbsolutePath() + File.separator + fileName);
				if (zipFile.exists() && isWithin(currentFolder, zipFile))
				{
					FileInputStream fis = new FileInputStream(zipFile);
					ZipUtils zu = new ZipUtils(fis);
					byte[] xml = zu.getEntry(null);
					if (xml != null)
					{
						Document doc = XMLUtils.parseDocument(new ByteArrayInputStream(xml));
						Element tables = doc.getDocumentElement();
						NodeList childs = tables.getChildNodes();
						Node node;
						Set<String> kernelTables = getKernelTables();
						int cid = 0;
						int size = childs.getLength();
						for (int i=0; i<size; i++)
						{
							node = childs.item(i);
							if (node instanceof Element)
							{
								try
								{
									String tableName = node.getNodeName();
									if (tableName.equals("contract"))
									{
										((Element)node).removeAttribute("id");
										// The return value of insertElementToBase is taken as the
										// new contract id. Rows that come before this, or arrive
										// while it is still 0, are skipped.
										cid = XMLDatabaseSerializer.insertElementToBase((Element)node, con);
									}
									else if (kernelTables.contains(node.getNodeName()) && cid != 0)
									{
										((Element)node).setAttribute("cid", String.valueOf(cid));
										((Element)node).removeAttribute("id");
										XMLDatabaseSerializer.insertElementToBase((Element)node, con);										
									}									
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
									result += "\nОшибка вставки данных в таблицу:" + node.getNodeName();
								}
							}
						}
					}
					else
					{
						result = "XML is Null!!";
					}
					
					fis.close();					
				}
				else
				{
					result = "Не найден файл:" + fileName;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				result = ex.getMessage();
			}
		}
		else
		{
			result = "No archive folder find!";
		}
		return result;
	}
	
	/**
	 * Tables copied on cloning; status, module, object and user_dispatch rows are not in the set
	 * and are not copied.
	 */
	private Set<String> getKernelTables()
	{
		Set<String> result = new HashSet<String>();
		result.add("contract_account");
		result.add("contract_balance");
		result.add("contract_payment");
		result.add("contract_charge");
		
		result.add("contract_parameter_type_1");
		result.add("contract_parameter_type_2");
		result.add("contract_parameter_type_3");
		result.add("contract_parameter_type_4");
		result.add("contract_parameter_type_5");
		result.add("contract_parameter_type_6");
		result.add("contract_parameter_type_7");
		result.add("contract_parameter_type_phone");
		result.add("contract_parameter_type_phone_item");

        result.add("contract_tariff");
        result.add("contract_service");

        return result;
	}
	
	public List<String> getFolders()
	{
		List<String> result = new ArrayList<String>(); 
		if (archiveFolder != null)
		{
			File[] files = archiveFolder.listFiles();			
			// "/" comes first and stands for the archive root, matching how initFolders treats it.
			// Directory names follow, and plain files are left out.
			result.add("/");
			for (int i=0; i< files.length; i++)
			{
				if (files[i].isDirectory())
					result.add(files[i].getName());
			}
		}
		return result;
	}

	/**
	 * Returns the zip's XML text, or an empty string when there is no folder, the file is missing
	 * or outside, the entry is null, or any error occurs.
	 */
	public String getArchiveContent(String fileName)
	{
		String result = "";
		if (currentFolder != null)
		{
			try
			{
				File zipFile = new File(currentFolder.getAbsolutePath() + File.separator + fileName);
				if (zipFile.exists() && isWithin(currentFolder, zipFile))
				{
					FileInputStream fis = new FileInputStream(zipFile);
					ZipUtils zu = new ZipUtils(fis);
					byte[] xml = zu.getEntry(null);
					fis.close();
					if (xml != null)
					{
						// Decoded as UTF-8 first; when the declaration names WINDOWS-1251, the
						// same bytes are decoded again as cp1251.
						result = new String(xml, "UTF-8");
						if (result.indexOf("encoding=\"WINDOWS-1251\"") != -1)
						{
							result = new String(xml, "cp1251");
						}
					}					
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return result;		
	}
}
