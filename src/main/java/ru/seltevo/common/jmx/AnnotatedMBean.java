/*
 * Wraps any object as a JMX DynamicMBean whose attributes and operations come from MBeanAttribute
 * and MBeanOperation annotations. newInstance scans the object's class, its superclasses and their
 * interfaces once, building name-sorted maps. Attribute entries hold a getter, setter or public
 * field, and operation entries hold a Method. The wrapper then serves each JMX read, write and
 * invoke by reflection on the wrapped object through those maps. register builds such a wrapper
 * and, when it exposes anything, registers it under a name made from the package and class. It can
 * add an extra key or a numeric suffix to avoid name clashes.
 */
package ru.seltevo.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class AnnotatedMBean implements DynamicMBean {

	private static final Logger logger = Logger.getLogger(AnnotatedMBean.class);

	/** Статическая информация из каждого класса. */
	static class MBeanOperationEntry {

		/**
		 * Invoked on the wrapped object with the caller's params passed through unchanged.
		 */
		Method method;
		String description;

		/**
		 * The MBeanOperationInfo constructor derives the signature and return type from the Method
		 * itself.
		 */
		public MBeanOperationInfo toInfo() {
			return new MBeanOperationInfo(description, method);
		}
	}

	/** Статическая информация из каждого класса. */
	static class MBeanAttributeEntry {

		/**
		 * Exposed name, e.g. maxSize for getMaxSize, setMaxSize or a public field maxSize.
		 */
		String name;
		Method getter;
		Method setter;
		/**
		 * Public field, used for writes when there is no setter and for reads when there is no
		 * getter.
		 */
		Field field;
		String description;


		/**
		 * Writes through the setter if present, else straight into the field. Reflection failures,
		 * including an exception thrown by the setter, surface as ReflectionException; with
		 * neither, AttributeNotFoundException is thrown.
		 */
		public void set(Object bean, Object value) throws ReflectionException, AttributeNotFoundException {
			if (setter != null) {
				try {
					setter.invoke(bean, value);
					return;
				}
				catch (IllegalArgumentException e) {
					throw new ReflectionException(e);
				}
				catch (IllegalAccessException e) {
					throw new ReflectionException(e);
				}
				catch (InvocationTargetException e) {
					throw new ReflectionException(e);
				}
			}
			else if (field != null) {
				try {
					field.set(bean, value);
					return;
				}
				catch (IllegalArgumentException e) {
					throw new ReflectionException(e);
				}
				catch (IllegalAccessException e) {
					throw new ReflectionException(e);
				}
			}
			else {
				throw new AttributeNotFoundException("Set attribute not supported for " + name);
			}
		}


		/**
		 * Reads the same way, preferring the getter over the field.
		 */
		public Object get(Object bean) throws AttributeNotFoundException, ReflectionException {
			if (getter != null) {
				try {
					return getter.invoke(bean);
				}
				catch (IllegalArgumentException e) {
					throw new ReflectionException(e);
				}
				catch (IllegalAccessException e) {
					throw new ReflectionException(e);
				}
				catch (InvocationTargetException e) {
					throw new ReflectionException(e);
				}
			}
			else if (field != null) {
				try {
					return field.get(bean);
				}
				catch (IllegalArgumentException e) {
					throw new ReflectionException(e);
				}
				catch (IllegalAccessException e) {
					throw new ReflectionException(e);
				}
			}
			else {
				throw new AttributeNotFoundException(name);
			}
		}


		public MBeanAttributeInfo toInfo() {
			// The getter's return type wins over the field type. An entry holding only a setter
			// throws here, and getMBeanInfo then logs it and omits that attribute.
			Class<?> type = getter != null ? getter.getReturnType() : field.getType();
			// Writable when a setter exists or the field is not final.
			boolean isWritable = (setter != null) ? true : ((field != null) ? (field.getModifiers() & Modifier.FINAL) == 0 : false);
			// The is-getter flag is set only for a getter whose name starts with is.
			return new MBeanAttributeInfo(name, type.getName(), "description", true, isWritable, getter != null && getter.getName().startsWith("is"));
		}
	}

	/**
	 * Object that every getter, setter, field access and operation is applied to.
	 */
	private final Object bean;

	/**
	 * Keyed by exposed attribute name; the TreeMap built in newInstance makes getAttributes and
	 * getMBeanInfo list attributes in name order.
	 */
	private final SortedMap<String, MBeanAttributeEntry> attributeMap;

	/**
	 * Keyed by method name; invoke looks actionName up here.
	 */
	private final SortedMap<String, MBeanOperationEntry> operationMap;


	public AnnotatedMBean(final Object bean, SortedMap<String, MBeanAttributeEntry> attributeMap, SortedMap<String, MBeanOperationEntry> operationMap) {
		this.bean = bean;
		this.attributeMap = attributeMap;
		this.operationMap = operationMap;
	}


	/**
	 * Scans in three passes. Annotated methods create entries, then unannotated public accessors
	 * fill in getters or setters of those entries, then annotated public fields attach to entries
	 * by name. An object without annotations yields two empty maps.
	 */
	public static AnnotatedMBean newInstance(Object o) {
		Class<?> clazz = o.getClass();

		SortedMap<String, MBeanAttributeEntry> attributeMap = new TreeMap<>();
		SortedMap<String, MBeanOperationEntry> operationMap = new TreeMap<>();

		// The insertion-ordered set drops repeats, since getMethods returns inherited public
		// methods again at each level of the walk. Overriding methods declared in different
		// classes stay distinct Method objects.
		Set<Method> methodSet = Collections.newSetFromMap(new LinkedHashMap<Method, Boolean>());
		Class<?> current = clazz;
		while (current != null && !current.equals(Object.class)) {
			for (Class<?> iface : current.getInterfaces()) {
				methodSet.addAll(Arrays.asList(iface.getMethods()));
			}
			methodSet.addAll(Arrays.asList(current.getMethods()));
			current = current.getSuperclass();
		}

		for (Method m : methodSet) {
			MBeanOperation mBeanOperation = m.getAnnotation(MBeanOperation.class);
			if (mBeanOperation != null) {
				MBeanOperationEntry operation = new MBeanOperationEntry();
				operation.method = m;
				operation.description = mBeanOperation.description();
				// A later annotated method with the same name replaces an earlier one, so only one
				// of several overloads is kept.
				operationMap.put(m.getName(), operation);
			}
			else {

				MBeanAttribute mBeanAttribute = m.getAnnotation(MBeanAttribute.class);
				if (mBeanAttribute != null) {
					boolean getter = false;
					boolean setter = false;
					String name = m.getName();
					// getMaxSize() and isActive() become maxSize and active. Any other no-argument
					// method whose return type is not java.lang.Void is a getter under its own
					// name, e.g. size(). setMaxSize(x) becomes the setter of maxSize.
					if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3)) && m.getParameterTypes().length == 0) {
						name = name.substring(3, 4).toLowerCase() + name.substring(4);
						getter = true;
					}
					else if (name.startsWith("is") && Character.isUpperCase(name.codePointAt(2)) && m.getParameterTypes().length == 0) {
						name = name.substring(2, 3).toLowerCase() + name.substring(3);
						getter = true;
					}
					else if (m.getReturnType() != Void.class && m.getParameterTypes().length == 0) {
						getter = true;
					}
					else if (name.startsWith("set") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3))) {
						name = name.substring(3, 4).toLowerCase() + name.substring(4);
						setter = true;
					}
					else if (m.getReturnType() == Void.class && m.getParameterTypes().length == 1) {
						setter = true;
					}
					if (getter || setter) {
						// A getter and setter annotated separately merge into one entry under the
						// derived name, and the first non-blank description is kept.
						MBeanAttributeEntry attribute = attributeMap.get(name);
						if (attribute == null) {
							attribute = new MBeanAttributeEntry();
							attribute.name = name;
							attributeMap.put(name, attribute);
						}
						// A second getter mapped to the same name replaces the first.
						if (getter) {
							attribute.getter = m;
						}
						else {
							attribute.setter = m;
						}
						if (Utils.isBlankString(attribute.description)) {
							attribute.description = mBeanAttribute.description();
						}
					}
				}
			}
		}

		// по ClassHierarchy парсим только setter и getter
		for (Method m : clazz.getMethods()) {
			// This pass reads no annotations and only fills entries the first pass created. For
			// example, annotating only getCount lets an unannotated public setCount(int) make
			// count writable.
			boolean getter = false;
			boolean setter = false;

			String name = m.getName();

			if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3))) {
				name = name.substring(3, 4).toLowerCase() + name.substring(4);
				getter = true;
			}
			else if (name.startsWith("is") && Character.isUpperCase(name.codePointAt(2))) {
				name = name.substring(2, 3).toLowerCase() + name.substring(3);
				getter = true;
			}
			else if (m.getReturnType() != Void.class && m.getParameterTypes().length == 0) {
				getter = true;
			}
			else if (name.startsWith("set") && name.length() > 3 && Character.isUpperCase(name.codePointAt(3))) {
				name = name.substring(3, 4).toLowerCase() + name.substring(4);
				setter = true;
			}
			else if (m.getReturnType() == Void.class && m.getParameterTypes().length == 1) {
				setter = true;
			}

			if (getter || setter) {
				MBeanAttributeEntry attribute = attributeMap.get(name);
				if (attribute != null) {
					if (getter) {
						attribute.getter = m;
					}
					else{
						attribute.setter = m;
					}
				}
			}
		}

		// по ClassHierarchy парсим только Fields
		for (Field f : clazz.getFields()  ) {

			// Only public fields, inherited ones included, are seen. A field sharing a name with
			// an accessor entry is attached to it, but get and set still prefer the accessor.
			MBeanAttribute mBeanAttribute = f.getAnnotation(MBeanAttribute.class);
			if (mBeanAttribute != null) {

				MBeanAttributeEntry attribute = attributeMap.get(f.getName());
				if (attribute == null) {

					attribute = new MBeanAttributeEntry();
					attribute.name = f.getName();
					attributeMap.put(f.getName(), attribute);
				}

				attribute.field = f;

				if (Utils.isBlankString(attribute.description)) {
					attribute.description = mBeanAttribute.toString();
				}
			}
		}

		return new AnnotatedMBean(o, attributeMap, operationMap);
	}

	/**
	 * Регистрирует Bean с аннотациями. Если в классе есть MBean аннотации, то bean будет зарегистрирован в "ManagementFactory.getPlatformMBeanServer()".
	 * 
	 * @param annotatedBean
	 *            bean
	 * @return зарегистрированное имя bean
	 */
	public static ObjectName register(Object annotatedBean) {
		// Registers on the JVM's platform MBean server and adds numbered suffixes on name clashes.
		return register(ManagementFactory.getPlatformMBeanServer(), annotatedBean);
	}

	/**
	 * The suffix is appended after a comma as extra key properties, so it must be ObjectName
	 * key=value text; e.g. name=main gives pkg:type=Foo,name=main. A name already taken is logged
	 * and null returned, with no retry.
	 */
	public static ObjectName register(Object annotatedBean, String suffix) {
		return register(ManagementFactory.getPlatformMBeanServer(), annotatedBean, suffix, false);
	}

	/**
	 * Регистрация в другом MBeanServer.
	 * 
	 * @param mbs
	 *            - инициализированный MBeanServer
	 * @param annotatedBean
	 *            - bean с аннотациями
	 * @return зарегистрированное имя bean
	 */
	public static ObjectName register(MBeanServer mbs, Object annotatedBean) {
		return register(mbs, annotatedBean, null, true);
	}

	/**
	 * Returns null when the object exposes nothing, when building the name or registering fails,
	 * or when all 100 suffixed names are taken.
	 */
	private static ObjectName register(MBeanServer mbs, Object annotatedBean, String name, boolean autoSuffix) {
		try {
			AnnotatedMBean annotatedMBean = newInstance(annotatedBean);
			if (annotatedMBean.attributeMap.size() == 0 && annotatedMBean.operationMap.size() == 0) {
				return null;
			}

			Class<?> clazz = annotatedBean.getClass();
			// The domain is the package name and type is the simple class name. Anonymous classes,
			// whose simple name is empty, use the binary name without the package; e.g.
			// ru.x.Outer$1 gives type=Outer$1.
			String type = clazz.getPackage().getName();
			if (Utils.isBlankString(clazz.getSimpleName())) {
				type += ":type=" + clazz.getName().substring(clazz.getPackage().getName().length() + 1);
			}
			else {
				type += ":type=" + clazz.getSimpleName();
			}
			if (Utils.notBlankString(name)) {
				type += "," + name;
			}

			if (autoSuffix) {
				// Tries the plain name, then -1 through -99 appended to the last value, e.g.
				// pkg:type=Foo, then pkg:type=Foo-1.
				for (int i = 0; i < 100; i++) {
					try {
						ObjectName objectName = new ObjectName(type + ((i > 0) ? "-" + i : ""));
						mbs.registerMBean(annotatedMBean, objectName);
						logger.info("Register MBean " + type);
						return objectName;
					}
					catch (InstanceAlreadyExistsException e) {
						// пробуем зарегистрировать другое уникальное имя
					}
				}
			}
			else {
				ObjectName objectName = new ObjectName(type);
				logger.info("Register MBean " + type);
				mbs.registerMBean(annotatedMBean, objectName);
				return objectName;
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}


	/**
	 * Reads in the same getter-then-field order as MBeanAttributeEntry.get. An unknown name, or an
	 * entry with neither getter nor field, gives AttributeNotFoundException.
	 */
	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		MBeanAttributeEntry entry = attributeMap.get(attribute);
		if (entry == null) {
			throw new AttributeNotFoundException(attribute);
		}
		if (entry.getter != null) {
			try {
				return entry.getter.invoke(bean);
			}
			catch (IllegalArgumentException e) {
				throw new ReflectionException(e);
			}
			catch (IllegalAccessException e) {
				throw new ReflectionException(e);
			}
			catch (InvocationTargetException e) {
				throw new ReflectionException(e);
			}
		}
		else if (entry.field != null) {
			try {
				return entry.field.get(bean);
			}
			catch (IllegalArgumentException e) {
				throw new ReflectionException(e);
			}
			catch (IllegalAccessException e) {
				throw new ReflectionException(e);
			}
		}
		else {
			throw new AttributeNotFoundException(attribute);
		}

	}


	/**
	 * Unknown names are rejected before the write is handed to the entry.
	 */
	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		MBeanAttributeEntry entry = attributeMap.get(attribute.getName());
		if (entry == null) {
			throw new AttributeNotFoundException(attribute.getName());
		}
		entry.set(bean, attribute.getValue());
	}


	/**
	 * Builds the list from every entry in attributeMap, in name order; an entry whose read throws
	 * is logged and left out.
	 */
	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList result = new AttributeList();
		for (Map.Entry<String, MBeanAttributeEntry> e : attributeMap.entrySet()) {
			try {
				result.add(new Attribute(e.getKey(), e.getValue().get(bean)));
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		return result;
	}


	/**
	 * Applies each attribute in turn; a failure is logged by message and the rest are still
	 * applied. The list passed in is returned as it is.
	 */
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		for (Attribute attribute : attributes.asList()) {
			try {
				MBeanAttributeEntry entry = attributeMap.get(attribute.getName());
				if (entry == null) {
					throw new AttributeNotFoundException(attribute.getName());
				}
				entry.set(bean, attribute.getValue());
			}
			catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
		return attributes;
	}


	/**
	 * Looks the operation up by actionName alone and passes params to Method.invoke unchanged. Any
	 * failure, including an exception thrown by the operation, is wrapped in ReflectionException.
	 */
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		MBeanOperationEntry operation = operationMap.get(actionName);
		if (operation == null) {
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}
		try {
			return operation.method.invoke(bean, params);
		}
		catch (Exception e) {
			throw new ReflectionException(e);
		}
	}


	/**
	 * Rebuilt from the maps on each call; entries whose toInfo throws are logged and left out, and
	 * no constructors or notifications are declared.
	 */
	@Override
	public MBeanInfo getMBeanInfo() {
		List<MBeanAttributeInfo> attributes = new ArrayList<>();
		List<MBeanOperationInfo> operations = new ArrayList<>();
		for (Map.Entry<String, MBeanAttributeEntry> e : attributeMap.entrySet()) {
			try {
				attributes.add(e.getValue().toInfo());
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		for (Map.Entry<String, MBeanOperationEntry> e : operationMap.entrySet()) {
			try {
				operations.add(e.getValue().toInfo());
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		return new MBeanInfo(bean.getClass().getName(), "description", attributes.toArray(new MBeanAttributeInfo[attributes.size()]), new MBeanConstructorInfo[0],
				operations.toArray(new MBeanOperationInfo[operations.size()]), new MBeanNotificationInfo[0]);
	}

}
