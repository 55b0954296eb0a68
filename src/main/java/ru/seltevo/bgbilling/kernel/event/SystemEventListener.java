package ru.seltevo.bgbilling.kernel.event;

/**
 * Интерфейс, определяющий обработчик системного события.
 *
 * @param <E> тип события
 */
public interface SystemEventListener<E extends Event> extends EventListener<E> {
}
