package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * интефейс точки подключения к серверу
 *
 */
public interface GetIndexPoint
{
	/**
	 * Сервер запрашивает индекс для значения
	 * @param con - соединение
	 * @param log - logger
	 * @param contractId - лицевой счет
	 * @param time - время на которое запрашивается индекс
	 * @param value - значение для которого необходимо получить индекс
	 */
	public String getIndex(Connection con,Logger log,int contractId,int time,String value);
}
