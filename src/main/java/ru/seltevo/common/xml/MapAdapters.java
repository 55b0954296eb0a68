/*
 * Adapters that turn maps into lists of key/value entry beans for JAXB, and back again.
 * AbstractMapAdapter wraps list and collection values one level deep, and StringMapAdapter uses it
 * to write String keys as attributes inside a ListWrapper. MapAdapter recurses into values
 * instead, wrapping nested maps in MapWrapper subtypes whose XML type name records whether the map
 * was sorted, insertion-ordered or plain. The @XmlSeeAlso lists pull the wrapper and entry classes
 * into a context that sees any one of them.
 */
package ru.seltevo.common.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.seltevo.common.model.KeyValue;

@SuppressWarnings("unchecked")
public class MapAdapters {

	/**
	 * Subclasses supply the entry and wrapper types. newMap picks the map rebuilt on unmarshal, a
	 * HashMap unless overridden, so entry order is not kept by default.
	 */
	abstract static class AbstractMapAdapter<K, V, W extends XmlAdapters.ListHolder<?>, E extends AbstractMapEntry<K>> extends XmlAdapter<W, Map<K, V>> {

		protected abstract E newEntry(K key, Object value);
		protected abstract W newWrapper(List<E> item);
		protected Map<K, V> newMap() {
			return new HashMap<K, V>();
		}

		@Override
		public final W marshal(Map<K, V> v) throws Exception {
			if (v == null) {
				return null;
			}
			// A List value becomes a ListWrapper and another Collection a CollectionWrapper. A Map
			// value passes through unchanged, and keys are never converted.
			List<E> item = new ArrayList<E>();
			for (Map.Entry<K, V> e : v.entrySet()) {
				item.add(newEntry(e.getKey(), marshalObject(e.getValue())));
			}
			return newWrapper(item);
		}

		@Override
		public final Map<K, V> unmarshal(W value) throws Exception {
			if (value == null) {
				return null;
			}
			Map<K, V> result = newMap();
			List<?> list = value.getList();
			E e;
			// Each item is cast to E unchecked; with duplicate keys the later entry wins because
			// put replaces.
			for (int i = 0, size = list.size(); i < size; i++) {
				e = (E) list.get(i);
				result.put(e.getKey(), (V) unmarshalObject(e.getValue()));
			}
			return result;
		}

		protected Object marshalObject(Object value) {
			// List is tested before Collection because every List is also a Collection and should
			// keep the list wrapper.
			if (value instanceof List) {
				XmlAdapters.ListWrapper list = new XmlAdapters.ListWrapper();
				list.item = (List) value;
				value = list;
			} else if (value instanceof Collection) {
				XmlAdapters.CollectionWrapper list = new XmlAdapters.CollectionWrapper();
				list.item = (Collection) value;
				value = list;
			}
			return value;
		}

		protected Object unmarshalObject(Object value) {
			if (value instanceof XmlAdapters.ListWrapper) {
				value = ((XmlAdapters.ListWrapper) value).item;
			} else if (value instanceof XmlAdapters.CollectionWrapper) {
				value = ((XmlAdapters.CollectionWrapper) value).item;
			}
			return value;
		}

	}

	/**
	 * Values that are maps are wrapped at every depth of map nesting. E.g. a LinkedHashMap of "a"
	 * to [1, 2] marshals to a LinkedMapWrapper holding one Entry whose value is a ListWrapper over
	 * [1, 2]. It unmarshals back to a LinkedHashMap with the same pair.
	 */
	@XmlSeeAlso({MapWrapper.class, XmlAdapters.CollectionWrapper.class, Entry.class, MapEntry.class, KeyValue.class, SortedMapWrapper.class, LinkedMapWrapper.class})
	public static class MapAdapter<K, V> extends XmlAdapter<MapWrapper, Map<K, V>> {

		public MapAdapter() {
		}

		@Override
		public final MapWrapper marshal(Map<K, V> v) throws Exception {
			if (v == null) {
				return null;
			}
			// The cast holds because a Map argument always comes back from marshalObject as a
			// MapWrapper or a subclass of it.
			return (MapWrapper) marshalObject(v);
		}

		@Override
		public final Map<K, V> unmarshal(MapWrapper value) throws Exception {
			if (value == null) {
				return null;
			}
			return (Map<K, V>) unmarshalObject(value);
		}

		protected Entry newEntry(K key, Object value) {
			return new Entry(key, value);
		}

		protected Object marshalObject(Object value) {
			if (value instanceof Map) {
				List<Entry> item = new ArrayList<Entry>();
				for (Map.Entry<K, V> e : ((Map<K, V>) value).entrySet()) {
					item.add(newEntry(e.getKey(), marshalObject(e.getValue())));
				}
				// SortedMap is checked first. Any map that is neither sorted nor a LinkedHashMap
				// becomes a plain MapWrapper and returns as a HashMap.
				if (value instanceof SortedMap) {
					value = new SortedMapWrapper(item);
				} else if (value instanceof LinkedHashMap) {
					value = new LinkedMapWrapper(item);
				} else {
					value = new MapWrapper((item));
				}
			} else if (value instanceof List) {
				XmlAdapters.ListWrapper list = new XmlAdapters.ListWrapper();
				list.item = (List) value;
				value = list;
			} else if (value instanceof Collection) {
				XmlAdapters.CollectionWrapper list = new XmlAdapters.CollectionWrapper();
				list.item = (Collection) value;
				value = list;
			}
			return value;
		}

		protected Object unmarshalObject(Object value) {
			if (value instanceof MapWrapper) {
				Map<K, V> result;
				// Mirrors marshalObject. A sorted map returns as a TreeMap with natural key
				// ordering, since no comparator is written.
				if (value instanceof SortedMapWrapper) {
					result = new TreeMap<K, V>();
				} else if (value instanceof LinkedMapWrapper) {
					result = new LinkedHashMap<K, V>();
				} else {
					result = new HashMap<K, V>();
				}
				MapWrapper mapWrapper = (MapWrapper) value;
				Entry e;
				for (int i = 0, size = mapWrapper.entry.size(); i < size; i++) {
					e = mapWrapper.entry.get(i);
					// Only values recurse; keys are cast back as read.
					result.put((K) e.key, (V) unmarshalObject(e.value));
				}
				value = result;
			} else if (value instanceof XmlAdapters.ListWrapper) {
				value = ((XmlAdapters.ListWrapper) value).item;
			} else if (value instanceof XmlAdapters.CollectionWrapper) {
				value = ((XmlAdapters.CollectionWrapper) value).item;
			}
			return value;
		}
	}

	static class MapEntry extends AbstractMapEntry<String> {

		public MapEntry() {
		}

		public MapEntry(String key, Object value) {
			this.key = key;
			this.value = value;
		}
		@XmlAttribute
		public String key;
		public Object value;

		@Override
		@XmlTransient
		public String getKey() {
			return key;
		}

		@Override
		@XmlTransient
		public Object getValue() {
			return value;
		}
	}

	/**
	 * A String-keyed map becomes a ListWrapper of MapEntry items, with values wrapped one level
	 * deep, and comes back as a HashMap.
	 */
	@XmlSeeAlso({MapWrapper.class, XmlAdapters.CollectionWrapper.class, Entry.class, MapEntry.class, KeyValue.class, SortedMapWrapper.class, LinkedMapWrapper.class})
	public static class StringMapAdapter extends AbstractMapAdapter<String, Object, XmlAdapters.ListWrapper<MapEntry>, MapEntry> {

		@Override
		protected MapEntry newEntry(String key, Object value) {
			return new MapEntry(key, value);
		}

		@Override
		protected XmlAdapters.ListWrapper<MapEntry> newWrapper(List<MapEntry> item) {
			return new XmlAdapters.ListWrapper<MapEntry>(item);
		}
	}

	/**
	 * The XML type names map, sortedMap and linkedMap keep the three wrapper kinds apart, so
	 * unmarshalObject can rebuild the matching map type.
	 */
	@XmlType(name = "map")
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, Entry.class, MapEntry.class})
	static class MapWrapper implements XmlAdapters.ListHolder<Entry> {

		public MapWrapper(List<Entry> entry) {
			this.entry = entry;
		}

		public MapWrapper() {
		}
		public List<Entry> entry;

		@Override
		public List<Entry> getList() {
			return entry;
		}
	}

	@XmlType(name = "sortedMap")
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, Entry.class, MapEntry.class})
	final static class SortedMapWrapper extends MapWrapper {

		public SortedMapWrapper(List<Entry> entry) {
			super(entry);
		}

		public SortedMapWrapper() {
		}
	}

	@XmlType(name = "linkedMap")
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, Entry.class, MapEntry.class})
	final static class LinkedMapWrapper extends MapWrapper {

		public LinkedMapWrapper(List<Entry> entry) {
			super(entry);
		}

		public LinkedMapWrapper() {
		}
	}

	/**
	 * Gives AbstractMapAdapter one way to read key and value from either entry type. The transient
	 * getters keep binding on the subclass fields.
	 */
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, Entry.class, MapEntry.class})
	abstract static class AbstractMapEntry<K> {
		@XmlTransient
		public abstract K getKey();
		@XmlTransient
		public abstract Object getValue();
	}
	/**
	 * Both key and value are Object-typed elements, so MapAdapter keys need not be strings.
	 */
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, Entry.class, MapEntry.class})
	final static class Entry extends AbstractMapEntry<Object> {

		public Entry() {
		}

		public Entry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		@XmlElement
		public Object key;
		@XmlElement
		public Object value;

		@Override
		@XmlTransient
		public Object getKey() {
			return key;
		}

		@Override
		@XmlTransient
		public Object getValue() {
			return value;
		}
	}
}
