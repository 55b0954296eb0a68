/*
 * Returns a config.xml resource in the config attribute, as hex text of its Base64-encoded UTF-8
 * serialization. The kernel's file is used when mid is 0; otherwise it is the file of the
 * installed module whose name matches module mid. The resource path is that module's server
 * package with dots turned into slashes, e.g. "a.b.c" gives "/a/b/c/config.xml".
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;

public class ActionGetConfigXml
extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		String kernelPath = "ru/seltevo/bgbilling/kernel/admin";

		String path = null;
		
		Element configXml = createElement(rootNode, "configXml");
		
		if(mid != 0){
			final ModuleManager manager = new ModuleManager(con);
			final String name = manager.getModule(mid).getName();
			final List<BGInstalledModule> listModules = manager.getInstalledModules("module");
			for(BGInstalledModule module: listModules){
				if(module.getName().equals(name)){
					// The dot is escaped because replaceAll takes a regular expression, in which a
					// bare dot matches any character.
					path = module.getPackageServer().replaceAll("\\.", "/");
					break;
				}
			}
		} else {
			path = kernelPath;
		}
		
		// If no installed module has a matching name, path stays null and configXml gets no config
		// attribute.
		if(path != null){
			final Document doc = XMLUtils.parseDocument(getClass().getResourceAsStream("/"+path+"/config.xml"));
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XMLUtils.serialize(doc, baos, "UTF-8");
			
			configXml.setAttribute("config", Utils.bytesToHexString(Base64.encode(baos.toByteArray())));
		}
	}
}
