/*
 * DecimalFormat whose symbols are fixed to a period decimal separator, hyphen minus sign and space
 * grouping separator, replacing the default locale's symbols.
 */
package seltevo.billing.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BGDecimalFormat extends DecimalFormat 
{
    public BGDecimalFormat(String format)
    {
        super(format);
        
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setMinusSign('-');
        dfs.setGroupingSeparator(' ');

        setDecimalFormatSymbols(dfs);
    }
}
