package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso( { User.class })
public interface UserService
{
    @WebMethod
    @javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter( DataMapAdapter.class ) DataMap<Integer, User> getUsersMap();

    @WebMethod
    public String getCurrentUserEmail()
    throws BGException;

    @WebMethod
    public SearchResult<User> findUsers( String name, int pageIndex, Page page )
        throws BGException;

    /**
     * Удаление пользователя
     *
     * @param id ид
     * @throws BGException ошибка
     */
    @WebMethod
    public void deleteUser( int id )
    throws BGException;

    /**
     * Получение пользователя
     *
     * @param id ид
     * @return пользователь
     * @throws BGException ошибка
     */
    public User getUser( int id )
    throws BGException;

    /**
     * Обновление пользователя
     *
     * @param user пользователь
     * @param groupIds ИД групп, в которые будет добавлен пользователь
     * @throws BGException ошибка
     */
    public void updateUser( User user, List<Integer> groupIds )
    throws BGException;

    /**
     * Получение списка пользователей
     *
     * @return список пользователей
     * @throws BGException ошибка
     */
    @WebMethod
    public List<User> listUsers()
    throws BGException;

    /**
     * Получение доп. информации о пользователе
     * @param userId ид пользователя
     * @return доп. информация о пользователе
     */
    @WebMethod
    public UserInfo userInfoGet(@WebParam(name = "userId") int userId);

    /**
     * Получение доп. информации обо всех пользователях
     * @return список доп. информации о пользователях
     */
    @WebMethod
    public List<UserInfo> userInfoList();
}
