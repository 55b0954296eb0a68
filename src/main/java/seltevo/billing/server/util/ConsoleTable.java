/*
 * Builds a text table in a StringBuffer: the constructor writes the top divider, the header row
 * and a second divider, each addRow appends one row, and toString appends a closing divider before
 * returning the text.
 */
package seltevo.billing.server.util;

public class ConsoleTable
{
    int[] widths = null;
    String[] columns = null;
    private StringBuffer table = new StringBuffer();

    public ConsoleTable( String[] cols, int[] wids )
    {
        widths = wids;
        columns = cols;
        addHeader();
        return;
    }

    private void addHeader()
    {
        addDevider();

        for( int i = 0; i < columns.length; i++ )
            addCell( columns[i], i, true );

        addDevider();
    }

    private void addDevider()
    {
        table.append( "+" );
        for( int i = 0; i < widths.length; i++ )
        {
            for( int k = 0; k < widths[i]; k++ )
                table.append( "-" );
            table.append( "+" );
        }
        table.append( "\n" );
    }

    private void addCell( String text, int pos, boolean center )
    {
        if( text == null )
            text = "NULL";

        // Cells beyond the last width are dropped, and the row's closing bar and newline come only
        // with the cell in the last column.
        if( pos < widths.length )
        {
            int curWidth = widths[pos];
            int offsLeft = 2;
            if( center )
            {
                // Centering puts the odd spare space on the right: width 10 and text "abc" give 3
                // spaces left and 4 right; text wider than its column gets no padding and
                // stretches the row.
                offsLeft = ( curWidth - text.length() ) / 2;
                if( offsLeft < 0 )
                    offsLeft = 0;
            }
            int offsRight = curWidth - text.length() - offsLeft;
            if( offsRight < 0 )
                offsRight = 0;

            table.append( "|" );
            for( int i = 0; i < offsLeft; i++ )
                table.append( " " );
            table.append( text );
            for( int i = 0; i < offsRight; i++ )
                table.append( " " );

            if( pos == widths.length - 1 )
                table.append( "|\n" );
        }
    }

    public void addRow( String[] rowData )
    {
        for( int i = 0; i < rowData.length; i++ )
            addCell( rowData[i], i, true );
    }

    public String toString()
    {
        // The divider goes into the stored buffer, so every call adds another bottom line.
        addDevider();
        return table.toString();
    }
}
