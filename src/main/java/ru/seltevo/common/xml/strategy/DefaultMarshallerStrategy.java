/*
 * Neutral strategy: objects go to marshalling unchanged, marshallers come straight from the
 * context with no properties set, and no extra classes are requested, so subclasses override only
 * the steps they change.
 */
package ru.seltevo.common.xml.strategy;

import java.util.Collections;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Стратегия маршалинга/демаршалинга по умолчанию.
 */
public class DefaultMarshallerStrategy
        implements MarshallerStrategy
{
    @Override
    public Object prepareForMarshal( Object o )
    {
        return o;
    }

    @Override
    public Marshaller newMarshaller( JAXBContext context )
            throws JAXBException
    {
        return context.createMarshaller();
    }

    @Override
    public Set<Class<?>> getDefaultClasses()
    {
        // Immutable empty set, so callers cannot add to it.
        return Collections.emptySet();
    }

}
