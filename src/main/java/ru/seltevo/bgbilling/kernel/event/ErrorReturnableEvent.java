package ru.seltevo.bgbilling.kernel.event;

/**
 * Интерфейс для расширяемости событий возможностью реагировать на ошибки,
 * если обработка события происходит синхронно.
 *
 */
public interface ErrorReturnableEvent
{

	/**
	 * Возвращает текст ошибки, если при обработке события это произошло.
	 *
	 * @return текст ошибки или null, если ошибки не было
	 */
	public String getError();
}
