package ru.seltevo.common.xml.strategy;

/**
 * Фабрика создания стратегий сериализации
 */
public class MarshallerStrategyFactory
{
}
