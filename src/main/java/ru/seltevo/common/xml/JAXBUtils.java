/*
 * Static JAXB helpers: XmlAdapter classes that turn dates, periods and amounts into strings, a
 * cache of contexts keyed by class arrays, and marshal and unmarshal shortcuts. The marshal
 * methods build a context from the object's type plus Id, IdTitle and Result, and get a Marshaller
 * from ActionMarshallerStrategy. They wrap roots without @XmlRootElement in a named JAXBElement
 * and rethrow JAXBException as the unchecked DataBindingException. unmarshalResult reads the
 * namespaced result element back into a Result.
 */
package ru.seltevo.common.xml;

import com.sun.xml.bind.DatatypeConverterImpl;

import java.beans.Introspector;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;
import ru.seltevo.common.xml.strategy.ActionMarshallerStrategy;

public class JAXBUtils {

	/**
	 * Writes xsd:date text through the JAXB reference implementation's converter; a null Date
	 * marshals to null.
	 */
	public static class DateAdapter extends XmlAdapter<String, Date> {

		public DateAdapter() {
		}

		@Override
		public String marshal(Date v) throws Exception {
			if (v != null) {
				// The constructor's fields are overwritten by setTime; only the instant and the
				// default time zone carry through to printing.
				GregorianCalendar c = new GregorianCalendar(0, 0, 0);
				c.setTime(v);
				return DatatypeConverterImpl.theInstance.printDate(c);
			}
			return null;
		}

		@Override
		public Date unmarshal(String v) throws Exception {
			return DatatypeConverterImpl.theInstance.parseDate(v).getTime();
		}
	}

	/**
	 * Like DateAdapter, but keeps the time of day by using the xsd:dateTime form.
	 */
	public static class DateTimeAdapter extends XmlAdapter<String, Date> {

		public DateTimeAdapter() {
		}

		@Override
		public String marshal(Date v) throws Exception {
			if( v != null ) {
				GregorianCalendar c = new GregorianCalendar();
				c.setTime(v);
				return DatatypeConverterImpl.theInstance.printDateTime(c);
			}
			return null;
		}

		@Override
		public Date unmarshal(String v) throws Exception {
			return DatatypeConverterImpl.theInstance.parseDateTime(v).getTime();
		}
	}

	/**
	 * A Period travels as from|to, each side empty when that bound is null. So a period with only
	 * an end marshals as |to, and one with neither bound as a lone delimiter.
	 */
	public static class PeriodAdapter extends XmlAdapter<String, Period> {

		private static final String delim = "|";

		public PeriodAdapter() {
		}

		@Override
		public String marshal(Period v) throws Exception {
			if( v != null ) {
				StringBuilder builder = new StringBuilder();
				Calendar c;
				c = v.getDateFromCalendar();
				if( c != null )
					builder.append(DatatypeConverterImpl.theInstance.printDate(c));
				builder.append(PeriodAdapter.delim);
				c = v.getDateToCalendar();
				if( c != null )
					builder.append(DatatypeConverterImpl.theInstance.printDate(c));
				return builder.toString();
			}
			return null;
		}

		@Override
		public Period unmarshal(String v) throws Exception {
			Period period = new Period();
			// indexOf > 0 means text precedes the delimiter: A|B sets both bounds, |B only dateTo,
			// and A| only dateFrom. Text with no delimiter gives -1, and -1 + 1 = 0 differs from
			// its length, so the whole string becomes dateTo; an empty string sets nothing.
			if( v != null && v.indexOf(PeriodAdapter.delim) > 0 )
				period.setDateFrom(DatatypeConverterImpl.theInstance.parseDate(v.substring(0, v.indexOf(PeriodAdapter.delim))).getTime());
			if( v != null && (v.indexOf(PeriodAdapter.delim) + 1) != v.length() )
				period.setDateTo(DatatypeConverterImpl.theInstance.parseDate(v.substring(v.indexOf(PeriodAdapter.delim) + 1)).getTime());
			return period;
		}
	}

	/**
	 * Same from|to layout and parsing cases as PeriodAdapter, with each side in xsd:dateTime form.
	 */
	public static class PeriodWithTimeAdapter extends XmlAdapter<String, PeriodWithTime> {

		private static final String delim = "|";

		public PeriodWithTimeAdapter() {
		}

		@Override
		public String marshal(PeriodWithTime v) throws Exception {
			if( v != null ) {
				StringBuilder builder = new StringBuilder();
				Calendar c;
				c = v.getDateFromCalendar();
				if( c != null )
					builder.append(DatatypeConverterImpl.theInstance.printDateTime(c));
				builder.append(PeriodWithTimeAdapter.delim);
				c = v.getDateToCalendar();
				if( c != null )
					builder.append(DatatypeConverterImpl.theInstance.printDateTime(c));
				return builder.toString();
			}
			return null;
		}

		@Override
		public PeriodWithTime unmarshal(String v) throws Exception {
			PeriodWithTime period = new PeriodWithTime();
			if( v != null && v.indexOf(PeriodWithTimeAdapter.delim) > 0 )
				period.setDateFrom(DatatypeConverterImpl.theInstance.parseDateTime(v.substring(0, v.indexOf(PeriodWithTimeAdapter.delim))).getTime());
			if( v != null && (v.indexOf(PeriodWithTimeAdapter.delim) + 1) != v.length() )
				period.setDateTo(DatatypeConverterImpl.theInstance.parseDateTime(v.substring(v.indexOf(PeriodWithTimeAdapter.delim) + 1)).getTime());
			return period;
		}
	}

	/**
	 * Amounts are written through Utils.formatBigDecimal with 2 as its second argument. Reading
	 * uses the BigDecimal string constructor, which throws NumberFormatException on text it cannot
	 * parse.
	 */
	public static class SummaAdapter extends XmlAdapter<String, BigDecimal> {

		public SummaAdapter() {
		}

		@Override
		public String marshal(BigDecimal v) throws Exception {
			if( v != null ) {
				return Utils.formatBigDecimal(v, 2);
			}
			return null;
		}

		@Override
		public BigDecimal unmarshal(String v) throws Exception {
			return new BigDecimal(v);
		}
	}

	/**
	 * Compares class arrays element by element, so the same classes in another order get a
	 * separate entry and a separate context.
	 */
	private static final class JAXBKey {
		final Class<?>[] type;

		public JAXBKey(Class<?>... type) throws JAXBException {
			this.type = type;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(type);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			final JAXBKey other = (JAXBKey) obj;
			if (!Arrays.equals(this.type, other.type)) {
				return false;
			}
			return true;
		}
	}

	private static final ConcurrentReferenceHashMap<JAXBKey, JAXBContext> JAXBCACHE_MAP = new ConcurrentReferenceHashMap<JAXBKey, JAXBContext>(ConcurrentReferenceHashMap.ReferenceType.SOFT, ConcurrentReferenceHashMap.ReferenceType.SOFT);

	/**
	 * It looks up before building. Two threads that miss at once may each build a context, and the
	 * later put replaces the earlier, but each caller still returns a context for the same
	 * classes.
	 */
	public static <T> JAXBContext getContext(Class<?>... type) throws JAXBException {
		JAXBKey key = new JAXBKey(type);
		JAXBContext result = JAXBCACHE_MAP.get(key);
		if (result != null) {
			return result;
		}
		result = JAXBContext.newInstance(type);
		JAXBCACHE_MAP.put(key, result);
		return result;
	}

	/**
	 * The context covers the root's type (the declared type for a JAXBElement), the optional extra
	 * class, and Id, IdTitle and Result. A JAXBException becomes a DataBindingException so callers
	 * need not catch a checked exception.
	 */
	private static Marshaller newMarshaller(Object jaxbObject, Class<?> clazz) {
		try {
			JAXBContext context;
			if (jaxbObject instanceof JAXBElement)
				context = clazz != null ? getContext( ((JAXBElement) jaxbObject).getDeclaredType(), clazz, Id.class, IdTitle.class, Result.class) : getContext( ((JAXBElement) jaxbObject).getDeclaredType(), Id.class, IdTitle.class, Result.class);
			else
				context = clazz != null ? getContext(jaxbObject.getClass(), clazz, Id.class, IdTitle.class, Result.class) : getContext( jaxbObject.getClass(), Id.class, IdTitle.class, Result.class);
			return new ActionMarshallerStrategy().newMarshaller(context);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}

	private static Object jaxbWrap( Object jaxbObject ) {
		if ( !(jaxbObject instanceof JAXBElement)) {
			Class<?> clazz = jaxbObject.getClass();
			XmlRootElement r = clazz.getAnnotation( XmlRootElement.class );
			if ( r == null ) {
				return new JAXBElement( new QName(Introspector.decapitalize( clazz.getSimpleName() ) ), clazz, jaxbObject );
			}
		}
		return jaxbObject;
	}

	public static void marshal(Object jaxbObject, javax.xml.transform.Result result) {
		try {
			// The context comes from the unwrapped object, so it binds the object's own class
			// rather than JAXBElement.
			newMarshaller(jaxbObject, null).marshal(jaxbWrap(jaxbObject), result);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}

	public static void marshal(Object jaxbObject, Node node) {
		try {
			newMarshaller(jaxbObject, null).marshal(jaxbWrap(jaxbObject), node);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}

	/**
	 * The item class joins the context so the Result's items of type T can be bound.
	 */
	public static <T> void marshal(Result<T> jaxbObject, Class<T> clazz, Node node) {
		try {
			newMarshaller(jaxbObject, clazz).marshal(jaxbWrap(jaxbObject), node);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}

	/**
	 * XMLUtils picks the element by the expression, and the JAXB facade binds it to clazz,
	 * signalling failures with DataBindingException.
	 */
	public static <T> T unmarshal(Node node, String expression, Class<T> clazz ) {
		return JAXB.unmarshal(new DOMSource(XMLUtils.selectElement(node, expression)), clazz);
	}


	/**
	 * Passing Result.class as the declared type binds the selected element to Result whatever its
	 * name. clazz in the context lets the items be read as that type.
	 */
	public static <T> Result<T> unmarshalResult(Document doc, Class<T> clazz) {
		try {
			// Expects a result element in the common.seltevo.ru namespace directly under a data root
			// element.
			JAXBElement<Result> item = getContext(Result.class, Id.class, IdTitle.class, clazz ). createUnmarshaller().unmarshal( new DOMSource(XMLUtils.selectElement( doc, "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']")), Result.class);
			return item.getValue();
		} catch (JAXBException e) {
			throw new DataBindingException( e );
		}
	}
}
