package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие удаления договора.
 */
public class ContractDeleteEvent extends LocalEvent {

    /**
     * When true, listeners only check whether deletion is allowed and report the result through
     * the error field.
     */
    private boolean check;

    private String error;

    /**
     * Создает описатель события удаления договора.
     * 
     * @param userId идентификатор пользователя, удаляющего договор
     * @param cid номер удаляемого договора
     * @param check Only check
     */
    public ContractDeleteEvent(int moduleId, int userId, int cid, boolean check) {
        // Unlike the other contract events, this one carries a real module id taken from the
        // caller.
        super(moduleId, cid, userId);
        this.check = check;
    }

    public boolean isCheck() {
        return check;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
