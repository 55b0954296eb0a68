/*
 * Feeds JasperReports rows from Java objects: the current row sits in current, next moves it
 * along, and getFieldValue reads one report field from it through an extractor. Extractors are
 * made once per field name by the subclass hook newField and cached, so later rows reuse them.
 * newStringField builds an extractor that takes text from another extractor and turns it into the
 * field's declared value class, using the field's format property for dates.
 * AbstractCollectionJRDataSource supplies next over a collection and rewinds with moveFirst.
 */
package ru.seltevo.common.reports;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import org.apache.commons.beanutils.ConvertUtils;

import ru.seltevo.common.Utils;

/**
 * F is the extractor type the subclass builds in newField; E is the row type held in current.
 */
public abstract class AbstractJRDataSource<F extends AbstractJRDataSource.JRDataSourceField<E, Object>, E> implements JRDataSource {

    /**
     * Класс поля JRDataSource
     */
    public static abstract class JRDataSourceField<E, V> {
        public abstract V getValue(E val) throws JRException;
    }

    /**
     * Keyed by field name, so two JRFields with the same name share the first extractor made.
     */
    private Map<String, F> fieldMap = new HashMap<String, F>();

    /**
     * Сохраненный Item
     */
    public E current;

    /**
     * Создание нового поля по полю jasperreports
     */
    protected abstract F newField(JRField jrField);

    /**
     * Получение данных по полю
     */
    public Object getFieldValue(JRField jrField) throws JRException {
        // On the first request for a name, newField builds the extractor and it is cached for
        // every later row.
        F f = fieldMap.get(jrField.getName());
        if (f == null)
            fieldMap.put(jrField.getName(), f = newField(jrField));
        // While current is null, for example before the first next call, the extractor receives
        // null.
        return f.getValue(current);
    }

    /**
     * Переход к следующей записи
     */
    public abstract boolean next() throws JRException;

    /**
     * Splits extraction in two: the wrapped field pulls the text from the row, and the subclass's
     * getValue(String) converts it.
     */
    protected static abstract class JRStringDataSourceField<K> extends JRDataSourceField<K, Object> {
        private final JRDataSourceField<K, String> field;

        protected JRStringDataSourceField(JRDataSourceField<K, String> field) {
            this.field = field;
        }

        @Override
        public Object getValue(K val) throws JRException {
            return getValue(field.getValue(val));
        }

        protected abstract Object getValue(String text) throws JRException;
    }

    protected static final <K> JRDataSourceField<K, Object> newStringField(final JRDataSourceField<K, String> field, JRField jrField) {
        // The value class and format property are read once, when the extractor is built, not per
        // row.
        final Class<?> clazz = jrField.getValueClass();
        final String format = jrField.getPropertiesMap().getProperty("format");
        // Branches compare exact classes, so a subclass of a listed type, such as java.sql.Date,
        // falls through to the converter branch.
        if (clazz.equals(String.class)) {
            return new JRStringDataSourceField<K>(field) {
                @Override
                public Object getValue(String text) throws JRException {
                    return text;
                }
            };
        } else if (clazz.equals(BigDecimal.class)) {
            return new JRStringDataSourceField<K>(field) {
                @Override
                public BigDecimal getValue(String text) throws JRException {
                    // BigDecimal, Float and Double pass a zero second argument to their parser,
                    // while Integer and Long pass only the text.
                    return Utils.parseBigDecimal(text, BigDecimal.ZERO);
                }
            };
        } else if (clazz.equals(Integer.class)) {
            return new JRStringDataSourceField<K>(field) {
                @Override
                public Object getValue(String text) throws JRException {
                    return Utils.parseInt(text);
                }
            };
        } else if (clazz.equals(Long.class)) {
            return new JRStringDataSourceField<K>(field) {
                @Override
                public Object getValue(String text) throws JRException {
                    return Utils.parseLong(text);
                }
            };
        } else if (clazz.equals(Float.class)) {
            return new JRStringDataSourceField<K>(field) {
                @Override
                public Object getValue(String text) throws JRException {
                    return Utils.parseFloat(text, 0.0F);
                }
            };
        } else if (clazz.equals(Double.class)) {
            return new JRStringDataSourceField<K>(field) {
                @Override
                public Object getValue(String text) throws JRException {
                    // Double fields are parsed through parseDouble and keep double
                    // precision.
                    return Utils.parseDouble(text, 0.0);
                }
            };
        } else if (clazz.equals(java.util.Date.class)) {
            return new JRStringDataSourceField<K>(field) {
                // Each Date extractor owns one formatter, built from the format property or
                // dd.MM.yyyy, and reuses it for every row it reads.
                private final DateFormat dateFormat = new SimpleDateFormat((format != null) ? format : "dd.MM.yyyy");
                @Override
                public Object getValue(String text) throws JRException {
                    return TimeUtils.parseDate(text, dateFormat);
                }
            };
        } else if (clazz.equals(java.util.Calendar.class)) {
            return new JRStringDataSourceField<K>(field) {
                // Same formatter rule as the Date branch, but the text is parsed into a Calendar.
                private final DateFormat dateFormat = new SimpleDateFormat((format != null) ? format : "dd.MM.yyyy");
                @Override
                public Object getValue(String text) throws JRException {
                    return TimeUtils.parseCalendar(text, dateFormat);
                }
            };
        } else {
            return new JRStringDataSourceField<K>(field) {
                @Override
                public Object getValue(String text) throws JRException {
                    // Other value classes go to the commons-beanutils converter; the text is
                    // trimmed first, and null text reads as null.
                    return (text == null) ? null : ConvertUtils.convert(text.trim(), clazz);
                }
            };
        }
    }

//-------------------------------------------------------------------------------------------------------------------------------------------------------
//      AbstractCollectionJRDataSource
//-------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Базовый объект для создания JRDataSource по коллекции
     *
     * @param <E> тип элемента коллекции
     */
    public static abstract class AbstractCollectionJRDataSource<E> extends AbstractJRDataSource<JRDataSourceField<E, Object>, E> implements JRRewindableDataSource {

        /**
         * Held so moveFirst can start a fresh iterator over the same collection.
         */
        private final Collection<E> list;
        private Iterator<E> iterator;

        public AbstractCollectionJRDataSource(Collection<E> list) {
            this.list = list;
            // Created at construction, so the first next reads the first element.
            iterator = this.list.iterator();
        }

        public void moveFirst() throws JRException {
            // Rewinds by replacing the iterator; current keeps the last row until next is called
            // again.
            iterator = this.list.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                current = iterator.next();
                return true;
            } else {
                // Clearing current at the end makes a field read after the last row get null.
                current = null;
                return false;
            }
        }

    }

}
