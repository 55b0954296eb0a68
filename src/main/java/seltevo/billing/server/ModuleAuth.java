package seltevo.billing.server;

import java.sql.Connection;

/**
 * Модуль имеет возможность переобределить логику аутентификации пользователей. Для этого необходимо добавить
 * 
 * в файл conf/plugins.xml
 * 
 * Пример:
 * 
 * <pre>
 * {@code
 * <extension targetId="seltevo.billing.server.ModuleAuth">
 *		<extensionPoint moduleId="dtlscard" value="seltevo.billing.server.dtlscard.OnlineDTLSCards" />
 * </extension>
 * }
 * </pre>
 * 
 */
public interface ModuleAuth
{
	/**
	 * Поиск пользователя по логину
	 * 
	 * @param login
	 *            логин
	 * @param mid
	 *            код модуля
	 * @param isAdmin
	 *            признак администратора
	 * @param con
	 *            соединение к БД
	 * @return модель пользователя
	 */
	ModuleUser findModuleUserByLogin(String login, int mid, int isAdmin, Connection con);

}
