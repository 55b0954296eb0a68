package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.container.managed.ContainerContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Абстрактный класс для создания сервисных классов на стороне сервера.
 * Поля сервиса заполняются контейнером при его создании.
 */
public abstract class AbstractService {

    /**
     * Filled in by ServiceInfo.postConstruct. The package-private fields below are set from there
     * directly.
     */
    protected ServerContext context;
    protected int moduleId;
    protected int userId;
    ConnectionSet connectionSet;
    Setup setup;
    ParameterMap moduleSetup;

    private AbstractService(Setup setup, ParameterMap moduleSetup, ConnectionSet connectionSet, int moduleId, int userId) {
        this.setup = setup;
        this.moduleId = moduleId;
        this.connectionSet = connectionSet;
        // The module settings come from the global setup only when none are passed and moduleId is
        // positive.
        if (moduleSetup == null && moduleId > 0) {
            this.moduleSetup = setup.getModuleSetup(moduleId);
        } else {
            this.moduleSetup = moduleSetup;
        }
        this.userId = userId;
    }

    private AbstractService(ConnectionSet connectionSet, int moduleId) {
        // Reads the ContainerContext bound to the current thread; the cast fails for any other
        // thread context type.
        ContainerContext cc = (ContainerContext) ThreadContext.get();
        this.moduleId = moduleId;
        this.userId = cc.getUserId();
        this.connectionSet = connectionSet;
        this.setup = cc.getSetup();
        this.moduleSetup = cc.getModuleSetup();
    }

    /**
     * Leaves every field unset; the container fills them before the service is used.
     */
    public AbstractService() {
    }

    /**
     * Получение глобальных настроек системы.
     *
     * @return - глобальная конфигурация системы.
     */
    protected Setup getSetup() {
        return setup;
    }

    /**
     * Получение настроек модуля.
     */
    protected ParameterMap getModuleSetup() {
        // Loaded once, on first use. For a moduleId of 0 or below this stays null.
        if (moduleSetup == null && moduleId > 0) {
            moduleSetup = getSetup().getModuleSetup(moduleId);
        }
        return moduleSetup;
    }

    /**
     * Получение соединения.
     *
     * @return - соединение, к базе мастера.
     */
    protected Connection getConnection() {
        // Requires connectionSet to have been set by the container.
        return connectionSet.getConnection();
    }

    /**
     * Получение соединения к базе реплики.
     *
     * @return - соединение, к базе реплики.
     */
    protected Connection getSlaveConnection() {
        return connectionSet.getSlaveConnection();
    }

    /**
     * Получение соединения для таблицы из набора соединений.
     *
     * @param tableName - имя таблицы.
     * @param defaultType - тип соединения по умолчанию.
     * @return - соединение.
     */
    protected Connection getTrashConnection(String tableName, int defaultType) {
        return connectionSet.getTrashConnection(tableName, defaultType);
    }

    /**
     * Получение набора соединений.
     *
     * @return - набор соединений.
     */
    protected ConnectionSet getConnectionSet() {
        return connectionSet;
    }
}
