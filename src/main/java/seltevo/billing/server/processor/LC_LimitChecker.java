package seltevo.billing.server.processor;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one LC_CheckingLogin per account id. The map is concurrent because accounts are
 * registered, looked up and removed independently.
 */
public abstract class LC_LimitChecker {
	/**
	 * Настройки модуля
	 */
	protected RadiusSetup setup = null;
	/**
	 * Map зарегистрированных лицевых счетов.
	 */
	protected ConcurrentMap<Integer,LC_CheckingLogin> registredLogins = new ConcurrentHashMap<Integer,LC_CheckingLogin>();

	/**
	 * Сохраняет настройки модуля.
	 *
	 * @param setup настройки модуля
	 */
	public void init(RadiusSetup setup)
	{
		this.setup = setup;
	}

	/**
	 * Регистрирует лицевой счет в map зарегистрированных:
	 * создаёт проверяемый лицевой счет с его условиями доступа
	 * и текущим числом сессий.
	 *
	 * @param login объект лицевого счета
	 * @param con объект Connection
	 * @return LC_CheckingLogin (зарегистрированный лицевой счет)
	 * @see seltevo.billing.server.processor.LC_CheckingLogin
	 */
	public LC_CheckingLogin registerLogin(Login login, Connection con) {
		Integer loginId = login.getId();

		LC_CheckingLogin checkingLogin = createCheckingLogin(login, setup, con);

		int connectionCount = getLoginSessionsCount(loginId);
		checkingLogin.setConnectionsCount(connectionCount);

		registredLogins.put(loginId, checkingLogin);

		return checkingLogin;
	}

	/**
	 * Удаляет лицевой счет из map зарегистрированных, если по нему нет активных сессий.
	 *
	 * @param lid идентификатор лицевого счета
	 */
	public void unregisterLogin(int lid) {
		Integer loginKey = new Integer(lid);

		LC_CheckingLogin checkingLogin = registredLogins.get(loginKey);

		if(checkingLogin != null) {
			int connectionCount = getLoginSessionsCount(lid);
			if(connectionCount == 0) {
				registredLogins.remove(loginKey, checkingLogin);
			}
		}
	}

	/**
	 * Абстрактный метод для получения количества активных сессий
	 * пользователя по лицевому счету.
	 *
	 * @param lid идентификатор лицевого счета
	 * @return количество сессий
	 */
	protected abstract int getLoginSessionsCount(int lid);

	/**
	 * Возвращает остатки по условиям доступа зарегистрированного лицевого счета.
	 *
	 * <p>При наличии условий доступа на объект лицевого счета,
	 * возвращает объект Hashtable с параметрами,
	 * если условий нет, на выходе null
	 *
	 * @param params объект Hashtable с временем
	 * @param lid идентификатор лицевого счета
	 * @param sid идентификатор услуги
	 * @param subst признак вычитания затрат с остатков
	 * @return объект Hashtable
	 */
	public Hashtable<String, Object> getRests(Hashtable<String, Object> params, int lid, int sid, boolean subst) {
		Hashtable<String, Object> result = null;

		LC_CheckingLogin checkingLogin = getCheckingLogin(lid);

		if(checkingLogin != null) {
			result = checkingLogin.getRests(params, sid, subst);
		}

		return result;
	}

	/**
	 * Проверяет возможность подключения лицевого счета.
	 *
	 * <p>Возвращает null, если все нормально, объект LoginError,
	 * если есть ошибка с лицевым счетом.
	 *
	 * @param con объект Connection
	 * @param params объект Hashtable
	 * @param login объект лицевого счета
	 * @return объект LoginError
	 * @see seltevo.billing.server.processor.LoginError
	 */
	public LoginError canComeIn(Connection con, Hashtable<String, Object> params, Login login) {
		LC_CheckingLogin checkingLogin = registerLogin(login, con);

		LoginError error = null;
		if(checkingLogin != null) {
			error = checkingLogin.canLoginComeIn(con, params);
		}

		return error;
	}

	/**
	 * Получает лицевой счет по идентификатору из списка зарегистрированных лицевых счетов.
	 *
	 * @param lid идентификатор лицевого счета
	 * @return лицевой счет
	 */
	protected LC_CheckingLogin getCheckingLogin(int lid) {
		return registredLogins.get(lid);
	}

	/**
	 * Создаёт проверяемый лицевой счет.
	 *
	 * @param login объект лицевого счета
	 * @param setup настройки модуля
	 * @param con объект Connection
	 * @return проверяемый лицевой счет
	 */
	protected LC_CheckingLogin createCheckingLogin(Login login, RadiusSetup setup, Connection con) {
		return new LC_CheckingLogin(login, setup, con);
	}


	/**
	 * Раcсчитывает объём услуги и её сумму,
	 * которые может получить пользователь по различным условиям.
	 *
	 * <p>Возвращает вектор, который хранит значение объёма услуги и её суммы
	 *
	 * @param lid идентификатор лицевого счета
	 * @param sid идентификатор услуги
	 * @param needService требуемый объём услуги
	 * @param needMoney требуемая сумма услуги
	 * @param time время выполнения операции
	 * @param tariff тариф
	 * @return вектор объёма услуги и её суммы
	 */
	public Vector<Object> limitServiceAndMoney(int lid, int sid, Long needService, Float needMoney, Calendar time, float tariff) {
		Vector<Object> returnVect = new Vector<Object>();
		long serviceAmount = needService;
		float summa = needMoney;
		float summa_limit;
		long service_limit;
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("need_service", needService);
		params.put("need_money", needMoney);
		// The time is cloned so conditions cannot change the caller's Calendar.
		params.put("time", time.clone());
		Hashtable<String, Object> result = getRests(params, lid, sid, false);
		if(result != null) {
			summa_limit = 0;
			service_limit = 0;
			Float money = (Float)result.get("money");
			Long service = (Long)result.get("service");
			if((money != null) && (service != null)) {
				service_limit = service.longValue();
				summa_limit = money.floatValue();
				float delta_money = summa - summa_limit;
				long delta_service = serviceAmount - service_limit;
				// Example with tariff 0.5, need 100 units for 50, rests 80 units and 45: deltas
				// are 20 units and 5 money. Since 20*0.5 > 5, the service rest binds and the
				// amount becomes 80 for 40.
				if((delta_service > 0) && ((delta_service * tariff > delta_money) || (tariff == 0))) {
					serviceAmount -= delta_service;
				} else if(delta_money > 0) {
					serviceAmount = (int)((summa - delta_money) / tariff);
				}

				summa = (serviceAmount * tariff);
			}
		}

		returnVect.add(0, new Long(serviceAmount));
		returnVect.add(1, new Float(summa));
		return(returnVect);
	}

	/**
	 * Проверяет наличие условий операторов для зарегистрированного лицевого счета.
	 *
	 * <p>Возвращает true при наличии условий.
	 *
	 * @param lid идентификатор лицевого счета
	 * @return boolean (true - есть, false - нет)
	 */
	public boolean hasConditions(int lid) {
		boolean result = false;

		LC_CheckingLogin checkingLogin = getCheckingLogin(lid);

		if(checkingLogin != null) {
			result = checkingLogin.hasConditions();
		}

		return result;
	}

	/**
	 * Вычитает затраты по услуге из остатков пользователя.
	 *
	 * @param lid идентификатор лицевого счета
	 * @param sid идентификатор услуги
	 * @param time время выполнения операции
	 * @param serviceAmount объём услуги
	 * @param summa сумма услуги
	 */
	public void substFromLimits(int lid, int sid, Calendar time, long serviceAmount, float summa) {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("need_service", new Long(serviceAmount));
		params.put("need_money", new Float(summa));
		params.put("time", time.clone());
		getRests(params, lid, sid, true);
	}

	/**
	 * Возвращает строку с количеством зарегистрированных лицевых счетов.
	 * @return String
	 */
	public String getStatus()
	{
		StringBuffer result = new StringBuffer( "LC_LimitChecker logins:" );
		result.append( registredLogins.size() );
		return result.toString();
	}
}
