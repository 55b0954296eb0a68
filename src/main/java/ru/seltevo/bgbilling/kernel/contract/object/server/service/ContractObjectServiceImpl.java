/*
 * Exposes a web service that lists the objects of a contract by its id. Each call is passed to a
 * DAO built from the service's connection and user id.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;

/**
 * Сервис по работе с объектами договора.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService")
public class ContractObjectServiceImpl extends AbstractService implements ContractObjectService
{
	private ContractObjectDao contractObjectDao;

	/**
	 * Creates the DAO on the first call and keeps it for later calls on this service instance, so
	 * getConnection and userId are read only once.
	 */
	private ContractObjectDao getContractObjectDao() {
		if (contractObjectDao == null) {
			contractObjectDao = new ContractObjectDao(getConnection(), userId);
		}
		return contractObjectDao;
	}

	@Override
	public List<ContractObject> contractObjectList(int contractId) throws BGException
	{
		return getContractObjectDao().list(contractId);
	}
}
