package ru.seltevo.bgbilling.kernel.tariff.tree.server;

/**
 * Класс действий тарифа.
 *
 */
public interface TariffAction
{
    /**
     * Выполнить действие для запроса.
     *
     * @param req  запрос
     * @param ctx  контектст тарифа
     * @return результат выполнения действия
     */
    int executeAction( TariffRequest req, TariffContext ctx );
}
