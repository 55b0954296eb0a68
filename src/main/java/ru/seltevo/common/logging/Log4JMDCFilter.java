/*
 * Log4j filter that denies an event whose MDC entry under key exists but matches neither the whole
 * configured value, one of its tokens, nor the event's logger name; events without that entry stay
 * neutral.
 */
package ru.seltevo.common.logging;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class Log4JMDCFilter extends Filter {

	protected String key;
	
	protected String value = "";
	protected Set<String> filterSet = new HashSet<>();

	public int decide(LoggingEvent e) {
		Object obj = e.getMDC(key);
		if( obj != null ) {
			String val = obj.toString();
			if( val == null || value.equals( val ) || filterSet.contains(val) ||  e.getLoggerName().equals( value ) ) {
				return Filter.NEUTRAL;
			} else {
				return Filter.DENY;
			}
		} else 
			return Filter.NEUTRAL;
	}

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
    	filterSet = new HashSet<>();
    	if( value != null ) {
	    	// Splits on one whitespace, comma or semicolon plus the spaces around it, so "a, b;c"
	    	// yields tokens a, b and c, while the full string is still kept in value.
	    	for(String filter : value.split("\\s*[\\s,;]\\s*")) {
	    		filterSet.add( filter.intern() );
	    	}
    	}
        this.value = (value != null) ? value.intern() : "";
    }
}
