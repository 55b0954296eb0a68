package seltevo.billing.server.admin.reports;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRResultSetDataSource;

import org.apache.log4j.Logger;

/**
 * Report data from the rows of a query: a field takes the column of its name, converted to the
 * field's class. The result set and its statement are closed after the last row.
 */
public class BGRSDataSource
	extends JRResultSetDataSource
{
	private static final Logger log = Logger.getLogger( BGRSDataSource.class );

	private final ResultSet rs;

	public BGRSDataSource( ResultSet rs )
	{
		super( rs );
		this.rs = rs;
	}

	@Override
	public boolean next()
		throws JRException
	{
		boolean result = super.next();
		// The rows are closed at their end, so the caller need not close them; a partly read
		// source stays open.
		if( !result )
		{
			close();
		}
		return result;
	}

	private void close()
	{
		try
		{
			// The check keeps further next() calls after the end from closing again.
			if( !rs.isClosed() )
			{
				// The statement is taken first, since a closed result set can no longer return it.
				java.sql.Statement st = rs.getStatement();
				rs.close();
				if( st != null )
				{
					st.close();
				}
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}
	}
}
