package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Общее событие ядра по договору, которое ретранслируется в модули договора
 * (см. CommonKernelEventProcessor).
 */
public class CommonEvent extends LocalEvent {

    /**
     * @param moduleId ид модуля (0 или меньше - безмодульное событие, рассылается модулям договора)
     * @param cid номер договора
     * @param userId идентификатор пользователя
     */
    public CommonEvent(int moduleId, int cid, int userId) {
        // No no-argument constructor is declared, so unlike most events here this class cannot be
        // built reflectively without arguments.
        super(moduleId, cid, userId);
    }
}
