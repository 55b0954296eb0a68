package seltevo.billing.server.script.bean.event;

/**
 *  Класс, содержащий номера типов событий ядра.
 */

public class KernelEventNumbers 
{
	/**
	 * Событие проведения платежа
	 */
	public static final int PAYMENT_EVENT = 1;
	
	/**
	 * Событие проведения начисления
	 */
	public static final int CHARGE_EVENT = 2;
	
	/**
	 * Событие таймера
	 */
	public static final int TIMER_EVENT = 3;
	
	/**
	 * Событие проведения смены тарифа
	 */
	public static final int CHANGE_TARIFF_EVENT = 4;
	
	/**
	 * Создание договора
	 */
	public static final int CONTRACT_CREATED_EVENT = 5;
	
	/**
	 * Проверка значения текстового параметра.<br>
	 */
	public static final int VALIDATE_TEXT_PARAM_EVENT = 8;
	
	/**
	 * Проверка возможности изменения значения текстового параметра договора.<br>
	 */
	public static final int CONTRACT_PARAM_CHANGED_EVENT = 9;

	/**
	 * Проверка возможности удаления услуги
	 */
	public static final int BEFORE_SERVICE_DELETE_EVENT = 10;
	
	/**
	 * Событие открытия на изменение услуги
	 */
	public static final int SERVICE_UPDATE_EVENT = 11;
	
	/**
	 * Событие получения дополнительных действий для вызова с клиента.
	 */
	public static final int GET_ADDITIONAL_ACTION_WEB = 12;

	/**
	 * Событие получения дополнительных действий для вызова
	 */
	public static final int GET_ADDITIONAL_ACTION_CLIENT = 15;

	/**
	 * Событие выполнения дополнительных действий для вызова
	 */
	public static final int PROCESS_ADDITIONAL_ACTION_CLIENT = 16;

	/**
	 * Добавление действия к смене тарифа
	 */
	public static final int ADD_CHANGE_TARIFF_TASK = 17;
	
    /**
     * Переход в состояние до
     */
    public static final int CONTRACT_STATUS_CHANGING = 18;

    /**
     * Переход в состояние после
     */
    public static final int CONTRACT_STATUS_CHANGED = 19;

    /**
	 * Запрос со стороны клиента списка дат изменения тарифа.
	 */
	public static final int GET_TARIFF_CHANGE_DATES = 20;
	
	/**
	 * Событие до изменения параметра договора.
	 */
	public static final int BEFORE_CONTRACT_PARAM_CHANGE = 21;

	/**
	 * Contract object events: add, update and delete use consecutive numbers 22 to 24.
	 */
	public static final int ADD_CONTRACT_OBJECT_EVENT = 22;

	public static final int UPDATE_CONTRACT_OBJECT_EVENT = 23;

	public static final int DELETE_CONTRACT_OBJECT_EVENT = 24;

	/**
	 *   Событие возникает, когда будущий баланс обнуляющего лимита
	 *  <=0, при <b>том</b>, что настоящий баланс >0.<br>
	 */
	public static final int CONTRACT_LIMIT_USER_LOW = 25;
	
	/**
	 *    Событие получения списка  оборудования, относящегося к договору.<br>
	 */
	public static final int GET_CONTRACT_CARDS_EVENT = 26;

	/**
	 * Type number 27; like the other constants it is matched against Event.getTypeId when event
	 * functions are selected.
	 */
	public static final int CONTRACT_WRAP_EVENT = 27;
	
	/**
	 * Событие до обновления значения параметра объекта договора
	 */
	public static final int OBJECT_PARAM_BEFORE_UPDATE_EVENT = 28;

	/**
	 * Follows 28, which is the before-update event for the same object parameter change.
	 */
	public static final int OBJECT_PARAM_UPDATE_EVENT = 29;

	/**
	 * Paired with 31: before and after an action.
	 */
	public static final int ACTION_BEFORE_EVENT = 30;

	public static final int ACTION_AFTER_EVENT = 31;

	/**
	 * Tariff changes on a contract: 32 is update, 33 is delete.
	 */
	public static final int CONTRACT_TARIFF_UPDATE_EVENT = 32;

	public static final int CONTRACT_TARIFF_DELETE_EVENT = 33;

	public static final int GET_CONTRACT_STATUS_CHANGE_DATES_EVENT = 34;

	/**
	 * Personal tariff events: 35 is update, 36 is delete, 37 is tariff tree update.
	 */
	public static final int PERSONAL_TARIFF_UPDATE_EVENT = 35;

	public static final int PERSONAL_TARIFF_DELETE_EVENT = 36;

	public static final int PERSONAL_TARIFF_TREE_UPDATE_EVENT = 37;

	public static final int CANCEL_TARIFF_EVENT = 38;
	
	/**
	 * Number 39 is not used. Tariff option events run 40 to 43: activate and deactivate, each
	 * followed by its completed form.
	 */
	public static final int TARIFF_OPTION_ACTIVATE_EVENT = 40;

	public static final int TARIFF_OPTION_ACTIVATED_EVENT = 41;

	public static final int TARIFF_OPTION_DEACTIVATE_EVENT = 42;

	public static final int TARIFF_OPTION_DEACTIVATED_EVENT = 43;

    /**
     * Counterpart of PAYMENT_EVENT (1) for payment removal.
     */
    public static final int PAYMENT_DELETE_EVENT = 44;
    
    /**
     * Проверка логики состояния договора после установки нового состояния
     */
    public static final int CONTRACT_STATUS_SET_LOGIC = 45;
}
