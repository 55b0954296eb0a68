/*
 * Wrapper beans that carry a List or other Collection through JAXB, and the ListHolder view the
 * map adapters use to read entries back.
 */
package ru.seltevo.common.xml;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

public class XmlAdapters {

	@XmlType(name = "collection")
	final static class CollectionWrapper {

		public CollectionWrapper(Collection<Object> item) {
			this.item = item;
		}

		public CollectionWrapper() {
		}
		public Collection<Object> item;
	}

	/**
	 * AbstractMapAdapter.unmarshal walks getList to read entries from any wrapper type.
	 */
	interface ListHolder<I> {

		List<I> getList();
	}

	@XmlType(name = "list")
	@XmlSeeAlso(MapAdapters.MapEntry.class)
	public final static class ListWrapper<I> implements ListHolder<I> {

		public ListWrapper(List<I> item) {
			this.item = item;
		}

		public ListWrapper() {
		}
		public List<I> item;

		@Override
		@XmlTransient
		public List<I> getList() {
			return item;
		}
	}
}
