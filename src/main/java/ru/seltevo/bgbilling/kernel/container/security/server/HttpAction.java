/*
 * Describes a web action built from an XML element whose "mask" attribute lists required request
 * parameters, and tests requests against it. The mask is split on ";" into name=value pairs. A
 * value starting with "R:" is also compiled as a regular expression over the rest of the value. A
 * request matches only when every pair's parameter is present and either equals the value or fully
 * matches the pattern.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Данные по web-действию
 *
 */
class HttpAction
    extends ModuleAction
{
    private final class ParamPair
    {
        final String name, value;

        final Pattern pattern;

        public ParamPair(String name, String value)
        {
            this.name = name;
            this.value = value;
            // For example, "R:Get.*" compiles "Get.*". Literal equality is still tried first, so
            // the text "R:Get.*" itself also matches.
            this.pattern = value.startsWith( "R:" ) ? Pattern.compile( value.substring( 2 ) ) : null;
        }
    }

    /** Пары имя-значение параметров */
    private List<ParamPair> paramPairs = new ArrayList<ParamPair>( 4 );

    public HttpAction(Element description)
    {
        super( description );

        StringTokenizer st = new StringTokenizer( description.getAttribute( "mask" ), ";" );
        while( st.hasMoreTokens() ) {
            String token = st.nextToken();
            // The limit of 2 keeps any further "=" inside the value. A token with no "=" gives one
            // element, and the next line then throws; the loader logs this and skips the action.
            String[] param_value = token.split( "=", 2 );

            ParamPair pair = new ParamPair( param_value[0], param_value[1] );
            paramPairs.add( pair );
        }
    }

    public boolean isCoincide(HttpServletRequest request)
    {
        // An action with an empty mask starts as false and never matches any request.
        boolean result = paramPairs.size() > 0;
        for( ParamPair pair : paramPairs ) {
            String value = request.getParameter( pair.name );
            // у значения параметра action первая буква приводится к верхнему регистру
            if( value != null && value.length() > 0 && pair.name.equals( "action" ) ) {
                // For example, "contract" becomes "Contract", so values for "action" in a mask
                // must start with an uppercase letter.
                value = value.substring( 0, 1 ).toUpperCase() + value.substring( 1 );
            }
            result =
			value != null
			&& (value.equals( pair.value ) ||
			    (pair.pattern != null && pair.pattern.matcher( value ).matches()));
            
            if( !result ) {
                break;
            }
        }
        return result;
    }

    /**
     * Applies the same matching rules to a plain parameter map instead of a servlet request.
     */
    public boolean isCoincide(Map<String, String> requestMap)
    {
        boolean result = paramPairs.size() > 0;
        for( ParamPair pair : paramPairs ) {
            String value = requestMap.get( pair.name );
            // у значения параметра action первая буква приводится к верхнему регистру
            if( value != null && value.length() > 0 && pair.name.equals( "action" ) ) {
                value = value.substring( 0, 1 ).toUpperCase() + value.substring( 1 );
            }
            result =
			value != null
			&& (value.equals( pair.value ) ||
			    (pair.pattern != null && pair.pattern.matcher( value ).matches()));
            
            if( !result ) {
                break;
            }
        }
        return result;
    }
}
