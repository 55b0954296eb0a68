package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие закрытия договора.
 */
public class ContractCloseEvent extends LocalEvent {

    /**
     * When true, listeners only check whether closing is allowed and report the result through the
     * error field.
     */
    private boolean check;

    /**
     * Дата закрытия договора.
     */
    private Date date;

    /**
     * Null until a listener calls setError. In check mode this field is the only result listeners
     * give back.
     */
    private String error;

    /**
     * Создает описатель события закрытия договора.
     *
     * @param userId идентификатор пользователя, закрывающего договор
     * @param cid номер закрываемого договора
     * @param date дата закрытия
     * @param check только проверка возможности закрытия
     */
    public ContractCloseEvent(int userId, int cid, Date date, boolean check) {
        // Module id 0 makes this event not bound to any particular module.
        super(0, cid, userId);
        this.date = date;
        this.check = check;
    }

    public boolean isCheck() {
        return check;
    }

    /**
     * Returns the stored Date itself, not a copy, so a listener that changes it changes the
     * caller's date too.
     */
    public Date getDate() {
        return date;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
