package ru.seltevo.bgbilling.kernel.event.events.system;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие уведомления о том, что конфигурация модуля изменена.
 */
@XmlRootElement
public class ModuleConfigModifiedEvent extends Event {

    /**
     * The serial id is computed from the class itself, not fixed by hand.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ModuleConfigModifiedEvent.class);

    /**
     * For internal use only (JAXB).
     */
    @SuppressWarnings("unused")
    protected ModuleConfigModifiedEvent() {}

    /**
     * Создает описатель события.
     *
     * @param moduleId
     *            идентификатор модуля
     * @param userId
     *            идентификатор пользователя
     */
    public ModuleConfigModifiedEvent(int moduleId, int userId) {
        // CONTRACT_GLOBAL is used because a module configuration change is not tied to any single
        // contract.
        super(moduleId, CONTRACT_GLOBAL, userId);
    }
}
