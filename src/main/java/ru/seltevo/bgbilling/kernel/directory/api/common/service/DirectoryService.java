package ru.seltevo.bgbilling.kernel.directory.api.common.service;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * Служебные методы для обработки сообщений об обновлении данных в справочниках.
 */
@WebService
public interface DirectoryService {
	/**
	 * Возвращает версию кеша указанных данных для указанного модуля.
	 */
	public long getVersion(
		@WebParam(name="directoryItemClass") Class<? extends Id> clazz,
		@WebParam(name="moduleId") int moduleId)
		throws BGException;
}
