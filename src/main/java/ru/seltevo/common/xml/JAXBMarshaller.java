/*
 * Marshals an object to a javax.xml.transform Result through a pluggable strategy. First it
 * collects the classes the JAXB context needs. marshal lets the strategy prepare the object, wraps
 * lists in the model Result, gathers classes from the root and from sample items, and picks an
 * element name. It then reuses or builds a JAXBContext from a per-instance cache keyed by the
 * class array, and asks the strategy for the Marshaller.
 */
package ru.seltevo.common.xml;

import java.beans.Introspector;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import ru.seltevo.common.xml.strategy.MarshallerStrategy;

public class JAXBMarshaller {

	/**
	 * Building a JAXBContext is costly, so each distinct class array gets one context that later
	 * calls with the same classes reuse.
	 */
	private final ConcurrentMap<JAXBContextCache, JAXBContext> contextMap = new ConcurrentHashMap<JAXBContextCache, JAXBContext>(8);
	/**
	 * Union of the strategy's default classes and the caller's, put into every context this
	 * instance builds.
	 */
	private final Set<Class<?>> defaultClasses;
	private final MarshallerStrategy strategy;


	/**
	 * Key that compares class arrays element by element, so array order matters. The hash is
	 * computed once because the array built in marshal is not changed afterwards.
	 */
	class JAXBContextCache {

		private final Class<?>[] types;
		private final int hashCode;

		public JAXBContextCache(Class<?>[] types) {
			this.types = types;
			this.hashCode = Arrays.hashCode(types);
		}

		@Override
		public boolean equals(Object obj) {
			return Arrays.equals(types, ((JAXBContextCache) obj).types);
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}

	/**
	 * Both sets are copied in, so later changes to the caller's set do not reach this marshaller,
	 * and duplicates between them collapse.
	 */
	public JAXBMarshaller(MarshallerStrategy strategy, Set<Class<?>> defaultClasses) {
		this.defaultClasses = new HashSet<Class<?>>(defaultClasses.size()+4);
		this.defaultClasses.addAll(strategy.getDefaultClasses());
		this.defaultClasses.addAll(defaultClasses);
		this.strategy = strategy;
	}

	/**
	 * Only the first item of a list, and only the value or first item of each Result attribute,
	 * add classes. Other item types must already be among the default classes.
	 */
	public void marshal(Object element, String name, javax.xml.transform.Result result) throws JAXBException {

		// The strategy may replace the element, so every type check below uses its return value.
		element = strategy.prepareForMarshal(element);

		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.addAll(defaultClasses);
		// Always bound, because lists are wrapped in it below and it may be the root.
		classes.add(ru.seltevo.common.model.Result.class);

		Object root;
		Object obj;
		if (element instanceof List) {
			final List<?> list = (List<?>) element;
			root = new ru.seltevo.common.model.Result(list);
			// An empty list or a null first item adds nothing.
			if (list.size() > 0 && (obj = list.get(0)) != null)
				classes.add(obj.getClass());
		} else if (element instanceof ru.seltevo.common.model.Result) {
			root = element;
			ru.seltevo.common.model.Result r = (ru.seltevo.common.model.Result) element;
			if ( r.getList() != null && r.getList().size() > 0 && ( obj = r.getList().get( 0 )) != null )
				classes.add(obj.getClass());
			if ( r.getAttributes() != null ) {
				for (Object o : r.getAttributes().values()) {
					// A null attribute value is skipped. A non-empty list whose first item is null
					// still throws NullPointerException.
					if (o == null)
						continue;
					// A non-empty collection binds its first element's class. An empty one falls
					// through to the last branch and binds its own class, e.g. an empty ArrayList
					// binds ArrayList.
					if (o instanceof List && ((List<?>) o).size() > 0)
						classes.add(((List<?>) o).get(0).getClass());
					else if (o instanceof Collection && ((Collection<?>) o).size() > 0)
						classes.add(((Collection<?>) o).iterator().next().getClass());
					else
						classes.add(o.getClass());
				}
			}
		} else {
			root = element;
			if (root instanceof JAXBElement)
				classes.add( ((JAXBElement) root).getDeclaredType() );
			else
				classes.add(element.getClass());
		}

		Class<?> rootClass = root instanceof JAXBElement ? ((JAXBElement) root).getDeclaredType() : root.getClass();
		// An explicit name rewraps the value, unwrapping an existing JAXBElement first, so the
		// given name wins.
		if (name != null)
			root = new JAXBElement( new QName(name), rootClass, root instanceof JAXBElement ? ((JAXBElement) root).getValue() : root );
		else if (!(root instanceof JAXBElement)) {
			// A class without @XmlRootElement needs a JAXBElement to be marshalled as a root; e.g.
			// OrderLine gets the name orderLine.
			XmlRootElement r = rootClass.getAnnotation(XmlRootElement.class);
			if (r == null)
				root = new JAXBElement( new QName(inferName(rootClass)), rootClass, root );
		}

		Class<?>[] types = classes.toArray(new Class<?>[classes.size()]);
		JAXBContextCache cache = new JAXBContextCache(types);
		JAXBContext context = contextMap.get(cache);
		// If threads race, putIfAbsent keeps the first stored context and the loser discards its
		// own, so all callers share one context per key.
		if (context == null) {
			JAXBContext newContext = JAXBContext.newInstance(types);
			context = contextMap.putIfAbsent(cache, newContext);
			if (context == null)
				context = newContext;
		}

		Marshaller marshaller = strategy.newMarshaller(context);
		marshaller.marshal(root, result);
	}

	/**
	 * decapitalize leaves names whose first two letters are capitals as they are, e.g. URLInfo
	 * stays URLInfo.
	 */
	private static String inferName(Class<?> clazz) {
		return Introspector.decapitalize(clazz.getSimpleName());
	}
}
