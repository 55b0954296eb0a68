package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * интерфейс точки подключения плагина к сериализации договора (карточка договора, архив при удалении)
 *
 */
public interface SerializeContract
{
	/**
	 * Записывает данные плагина по договору.
	 * @param con соединение с БД
	 * @param cid код договора
	 * @param writer куда писать данные (элемент плагина уже открыт вызывающим)
	 * @param onlyCurrent только текущие данные (true) или все, включая историю (false)
	 */
	public void serializeContract( Connection con, int cid, XMLStreamWriter writer, boolean onlyCurrent )
		throws SQLException, XMLStreamException;
}
