package ru.seltevo.common.xml.strategy;

import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Интерфейс стратегии маршалинга/демаршалинга.
 */
public interface MarshallerStrategy
{
    /**
     * Подготавливает объект к маршалингу.
     *
     * @param o исходный объект
     * @return обрабатываемый на маршалинге объект
     */
    Object prepareForMarshal( Object o );

    /**
     * Служит для конфигурирования маршаллера.
     *
     * @param context контекст, для которого создаётся маршаллер
     * @return новый маршаллер
     * @throws JAXBException в случае ошибки
     */
    Marshaller newMarshaller( JAXBContext context )
            throws JAXBException;

    /**
     * Возвращает набор классов, используемых стратегией.
     *
     * @return множество классов
     */
    Set<Class<?>> getDefaultClasses();
}
