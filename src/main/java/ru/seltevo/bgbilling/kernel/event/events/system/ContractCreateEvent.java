package ru.seltevo.bgbilling.kernel.event.events.system;

import seltevo.billing.server.contract.bean.ContractPattern;

import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие создания договора.
 */
public class ContractCreateEvent extends LocalEvent {

    /**
     * The template is stored as passed; only a getter is exposed, so it stays the same object for
     * the whole event.
     */
    private ContractPattern pattern;

    /**
     * When true, listeners are asked to validate creation only and report problems through
     * setError.
     */
    private boolean check;

    private String error;

    private Date dateFrom;

    private Date dateTo;

    /**
     * Set only by the five-argument constructor; the deprecated constructor leaves it null, so
     * listeners must handle a null map.
     */
    private Map<String, Object> params;

    /**
     * Создает описатель события создания договора.
     * 
     * @param userId идентификатор пользователя, создающего договор
     * @param cid номер создаваемого договора
     * @param pattern шаблон создаваемого договора
     */
    @Deprecated
    public ContractCreateEvent(int userId, int cid, ContractPattern pattern, boolean check) {
        // Module id is passed as 0, so this event is not bound to any particular module.
        super(0, cid, userId);
        this.pattern = pattern;
        this.check = check;
    }

    public ContractCreateEvent(int userId, int cid, ContractPattern pattern, Map<String, Object> params, boolean check) {
        super(0, cid, userId);
        this.pattern = pattern;
        this.params = params;
        this.check = check;
    }

    /**
     * Получить параметры создаваемого договора.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Текст ошибки или <code>null</code> если нет ошибки.
     */
    public String getError() {
        return error;
    }

    /**
     * Установить текст ошибки.
     */
    public void setError(String error) {
        // Listeners use this to report a problem; null means no error, and each call overwrites
        // the earlier text.
        this.error = error;
    }

    /**
     * Шаблон создаваемого договора.
     */
    public ContractPattern getPattern() {
        return pattern;
    }

    /**
     * Требуется только проверка создаваемого договора.
     */
    public boolean isCheck() {
        return check;
    }

    /**
     * Дата, с которой создается договор.
     */
    public Date getDateFrom() {
        return dateFrom;
    }

    /**
     * Установить дату, с которой создается договор.
     */
    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    /**
     * Дата, по которую создается договор.
     */
    public Date getDateTo() {
        return dateTo;
    }

    /**
     * Установить дату, по которую создается договор.
     */
    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }
}
