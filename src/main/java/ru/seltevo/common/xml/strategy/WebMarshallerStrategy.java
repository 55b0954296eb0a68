/*
 * Adapts marshalling for web output with dates in dd.MM.yyyy form. A Date passed in as the whole
 * result is swapped for a WebDate, which carries the formatted text plus separate year, month and
 * day numbers. WebDate is reported as this strategy's default class. Each new marshaller starts
 * from the parent's, then gets adapter instances that fix the date and date-time patterns. The
 * string-map adapter is also replaced so that Date values become WebDate on output and WebDate
 * values turn back into dates on input.
 */
package ru.seltevo.common.xml.strategy;

import seltevo.billing.common.TimeUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.xml.JAXBUtils;
import ru.seltevo.common.xml.MapAdapters;

public class WebMarshallerStrategy
    extends DefaultMarshallerStrategy
{
    /**
     * Дата в виде строки и отдельных полей год/месяц/день.
     */
    static class WebDate
    {
        /**
         * Text in dd.MM.yyyy; the map adapter below parses this field back, so both patterns must
         * stay equal.
         */
        @XmlAttribute
        protected String value;

        @XmlAttribute
        protected int year;
        /**
         * Stored 1-based: Calendar.MONTH counts from 0, so March (2) is kept as 3.
         */
        @XmlAttribute
        protected int month;
        /**
         * Day of the month.
         */
        @XmlAttribute
        protected int date;

        /**
         * No-argument constructor for JAXB unmarshalling; every field stays null or 0.
         */
        public WebDate()
        {
        }

        public WebDate( Date date )
        {
            value = TimeUtils.format( date, "dd.MM.yyyy" );

            // A new GregorianCalendar uses the default time zone, so year, month and day follow
            // that zone.
            Calendar c = new GregorianCalendar();
            c.setTime( date );

            year = c.get( Calendar.YEAR );
            month = c.get( Calendar.MONTH ) + 1;
            this.date = c.get( Calendar.DATE );
        }
    }

    @Override
    public Object prepareForMarshal( Object result )
    {
        // Only a Date given as the whole result is replaced here; dates inside other objects are
        // left to the adapters set in newMarshaller.
        if( result instanceof Date )
        {
            return new WebDate( (Date) result );
        }

        return result;
    }

    /**
     * One mutable HashSet, returned as-is to every caller, so a change made by one caller is seen
     * by all.
     */
    private static final Set<Class<?>> DEFAULT_CLASSES = new HashSet<Class<?>>( Arrays.<Class<?>> asList( WebDate.class ) );

    @Override
    public Set<Class<?>> getDefaultClasses()
    {
        return DEFAULT_CLASSES;
    }

    @Override
    public Marshaller newMarshaller( JAXBContext context )
            throws JAXBException
    {
        // Keeps whatever the parent set up, then registers adapter instances that JAXB uses in
        // place of creating its own for those adapter classes.
        Marshaller m = super.newMarshaller( context );
        // Date-time values are written and read with seconds precision in dd.MM.yyyy HH:mm:ss.
        m.setAdapter( JAXBUtils.DateTimeAdapter.class, new JAXBUtils.DateTimeAdapter()
                {
                    @Override
                    public String marshal( Date v )
                            throws Exception
                    {
                        return TimeUtils.format( v, "dd.MM.yyyy HH:mm:ss" );
                    }

                    @Override
                    public Date unmarshal( String v )
                            throws Exception
                    {
                        return TimeUtils.parseDate( v, "dd.MM.yyyy HH:mm:ss" );
                    }
                } );

        // Date-only values drop the time part on output.
        m.setAdapter( JAXBUtils.DateAdapter.class, new JAXBUtils.DateAdapter()
                {
                    @Override
                    public String marshal( Date v )
                            throws Exception
                    {
                        return TimeUtils.format( v, "dd.MM.yyyy" );
                    }

                    @Override
                    public Date unmarshal( String v )
                            throws Exception
                    {
                        return TimeUtils.parseDate( v, "dd.MM.yyyy" );
                    }
                } );
        m.setAdapter( MapAdapters.StringMapAdapter.class, new MapAdapters.StringMapAdapter()
                {
                    @Override
                    protected Object marshalObject( Object value )
                    {
                        // A Date map value becomes a WebDate so it carries the split fields; other
                        // values go to the parent adapter.
                        if( value instanceof Date )
                        {
                            return new WebDate( (Date) value );
                        }

                        return super.marshalObject( value );
                    }

                    @Override
                    protected Object unmarshalObject( Object value )
                    {
                        if( value instanceof WebDate )
                        {
                            // Only the text field is parsed and the year, month and day numbers
                            // are ignored; the pattern must match the one WebDate writes.
                            return TimeUtils.parseDate( ((WebDate) value).value, "dd.MM.yyyy" );
                        }

                        return super.unmarshalObject( value );
                    }
                } );
        return m;
    }
}
