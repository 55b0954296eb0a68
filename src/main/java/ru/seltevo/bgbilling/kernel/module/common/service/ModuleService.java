/*
 * Web service contract for modules: add one by its identifier string and title, update, delete by
 * id, list configured modules and list installed ones.
 */
package ru.seltevo.bgbilling.kernel.module.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.soap.MTOM;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

@WebService
@MTOM(threshold = 100000)
public interface ModuleService {

	@WebMethod
	public int moduleAdd(
			@WebParam(name = "module") String mid,
			@WebParam(name = "title") String title) throws BGException;

	@WebMethod
	public void moduleUpdate(@WebParam(name = "module") BGModule module) throws BGException;

	@WebMethod
	public void moduleDelete(@WebParam(name = "id") int id) throws BGException;

	@WebMethod
	public List<BGModule> moduleList() throws BGException;

	@WebMethod
	public List<BGInstalledModule> installedModuleList() throws BGException;
}
