package seltevo.billing.server;

import seltevo.billing.server.contract.object.bean.ModuleEntity;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.naming.Context;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Объект с данными/функциями модуля.
 */
public interface ApplicationModule
{
	/**
	 * @return список packages серверных классов модуля
	 */
	public String[] getServerPackages();

	/**
	 * Формирует сериализацию информации для контракта.
	 * 
	 */
	public void serializeContract( final Connection con, final int moduleId, final int contractId, final XMLStreamWriter writer, final boolean all)
			throws SQLException, XMLStreamException;

	/**
	 * Формирует информацию по состоянию услуги на объекте.
	 * 
	 */
	public String getStatus( final Connection con, final int contractId, final int objectId) throws BGException;

	/**
	 * Обработчик события по модулю.
	 * 
	 * @param moduleId -
	 *            идентификатор модуля.
	 * @param event -
	 *            событие.
	 * @throws Exception
	 */
	public void moduleAction( final ServerContext ctx, final int moduleId, Event event) throws Exception;

	/**
	 * Подготовка к отключению услуги по задолженности на уровне договора.
	 */
	public void lockService( final Connection con, final int moduleId, final ContractRuntime resolvedContract, final BigDecimal balance,
			final BigDecimal credit, final boolean sendMessage) throws BGException;

	/**
	 * Отключение услуги по задолженности на уровне договора.
	 */
	public void lockServiceNow( final Connection con, final int moduleId, final ContractRuntime resolvedContract, final BigDecimal balance,
			final BigDecimal credit, final boolean sendMessage) throws BGException;

	/**
	 * Отложенное включение услуги на уровне договора при погашении задолженности.
	 */
	public void unlockService( final Connection con, final int moduleId, final ContractRuntime resolvedContract, final BigDecimal balance,
			final BigDecimal credit, final boolean sendMessage) throws BGException;

	/**
	 * Немедленное включение услуги на уровне договора при погашении задолженности.
	 */
	public void unlockServiceNow( final Connection con, final int moduleId, final ContractRuntime resolvedContract, final BigDecimal balance,
			final BigDecimal credit, final boolean sendMessage) throws BGException;

	/**
	 * Возвращает список сущностей для объекта по одной прослойке.
	 * 
	 * @param con
	 * @param moduleId
	 * @param objectId
	 */
	public List<ModuleEntity> getObjectEntities( Connection con, int moduleId, int objectId) throws BGException;

	/**
	 * Возвращает список архивов для разворачивания
	 */
	public List<URL> getDeployment();

	/**
	 * Метод выполнится единожды при первом старте нового модуля.
	 * Можно переопределить если надо выполнить некие действия при первом
	 * запуске модуля, например добавить BGParameterManager'а
	 */
	public void start( Connection con, Context context, BGModule module) throws BGException;
}
