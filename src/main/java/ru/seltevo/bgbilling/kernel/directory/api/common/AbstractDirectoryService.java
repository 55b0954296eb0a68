package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Базовый интерфейс для справочников
 *
 * @param <K>
 */
@WebService
public interface AbstractDirectoryService<K extends IdTitle> {

    /**
     * Получить список
     *
     * @return список
     * @throws BGException
     */
    @WebMethod
    List<K> list() throws BGException;

    /**
     * Получить
     *
     * @param id
     * @return
     * @throws BGException
     */
    @WebMethod
    K get(@WebParam(name = "id") int id) throws BGException;

    /**
     * Обновить
     *
     * @param k
     * @return
     * @throws BGException
     */
    @WebMethod
    long update(@WebParam(name = "k", mode = WebParam.Mode.INOUT) Holder<K> k) throws BGException;

    /**
     * Удалить
     *
     * @param id
     * @return
     * @throws BGException
     */
    @WebMethod
    long delete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Takes no id, unlike get, update and delete, so the long it returns refers to the directory
     * as a whole rather than to a single item.
     */
    @WebMethod
    long version() throws BGException;
}
