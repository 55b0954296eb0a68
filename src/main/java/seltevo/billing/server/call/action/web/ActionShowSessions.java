/*
 * Lists a login's sessions for a period, either as a paged XML page or as a file produced by an
 * XSL transform. doAction first drops a login that belongs to another contract. With file=0 it
 * builds a "sessions" element holding sums, session rows and paging attributes. Any other value
 * builds a "table/data" tree, adds report parameters, and streams the whole document through
 * XSLManager as HTML or CSV. getFilter supplies an extra SQL condition for addSums and
 * addSessions; it returns null here. getVoice_VoipFilter builds such a condition from the direct
 * and nofree parameters.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.util.FileDownload;

public class ActionShowSessions
	extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		// The default "0" selects page output; any other value produces a file.
		String file = getParameter( "file", "0" );
		Period period = getPeriodByYearsAndDays();
		ReportUtils lu = getReportUtils();
		Page page = getPage();
		int unit = getIntParameter( "unit", 1 );
		Element unitEl = createElement( rootNode, "unit" );
		unitEl.setAttribute( "unit", String.valueOf( unit ) );
		lu.setUnit( unit );
		Login login = LoginManager.getLoginManager( module, con, mid ).getLoginById( getIntParameter( "login", -1 ) );
		// A login from another contract is dropped, so no sums or sessions are added, but the
		// contract's login list is still output.
		if( login != null && login.getCid() != cid )
			login = null;
		if( file.equals( "0" ) )
		{
			// вывод на страницу
			Element sessions = createElement( rootNode, "sessions" );
			Element logins = createElement( rootNode, "logins" );
			getLoginManager().loginsList( logins, cid );
			String filter = getFilter( sessions );
			int col = 0;
			if( login != null )
			{
				List<Integer> lids = Collections.singletonList( login.getId() );
				logins.setAttribute( "id", String.valueOf( login.getId() ) );
				// The count returned by addSums becomes the page's record count. It stays 0
				// without a login, which gives an empty page.
				col = lu.addSums( sessions, lids, period, filter );
				lu.addSessions( sessions, lids, period, true, page, " * ", filter );
			}
			page.setRecordCount( col );
			setPageAttribute( sessions, page );
		}
		else
		{

			Element table = createElement( rootNode, "table" );
			Element data = createElement( table, "data" );
			Element logins = createElement( rootNode, "logins" );
			getLoginManager().loginsList( logins, cid );
			// The filter is built against "data", so any filter attributes land on that element.
			String filter = getFilter( data );
			List<Integer> lids = new ArrayList<Integer>();
			if( login != null )
			{
				lids.add( Integer.valueOf( login.getId() ) );
				logins.setAttribute( "id", String.valueOf( login.getId() ) );
				int col = lu.addSums( data, lids, period, filter );
				lu.addSessions( data, lids, period, false, page, " * ", filter );
				page.setRecordCount( col );
				setPageAttribute( table, page );
			}
			// Report parameters are added even when no login is valid, with an empty lids list.
			addReportParams( period, lu, lids, table );
			Contract contract = new ContractManager( con ).getContractById( cid );
			Calendar date = period.getDateFromCalendar();
			// The name is the contract title plus an underscore when the contract is found, then
			// "sessions_", the start year and the month. Calendar.MONTH is zero-based, so March
			// gives _3. The result is passed through transliterationFileName.
			String fileName = FileDownload.transliterationFileName( ((contract != null) ? new StringBuilder()
					.append( contract.getTitle() ).append( "_" ).toString() : "")
					+ "sessions_" + date.get( Calendar.YEAR ) + "_" + (date.get( Calendar.MONTH ) + 1) );
			request.setAttribute( "contentType", "binary" );
			String output = getParameter( "output", "" );
			String xsl;
			String ext;
			String contentType;
			// output=csv picks the xslt.1.csv setting, defaulting to the module name plus
			// "_login_sessions_csv.xsl". Any other value uses xslt.1 with HTML.
			if( output != null && output.equals( "csv" ) )
			{
				xsl = moduleSetup.get( "xslt.1.csv", new StringBuilder().append( module ).append( "_login_sessions_csv.xsl" ).toString() );
				ext = ".csv";
				contentType = "application/csv";
			}
			else
			{
				xsl = moduleSetup.get( "xslt.1", new StringBuilder().append( module ).append( "_login_sessions.xsl" ).toString() );
				ext = ".html";
				contentType = "text/html";
			}
			// The whole owner document is transformed straight into the response under the built
			// file name. The last argument is true only when zip=1.
			XSLManager.getInstance().transform( response, xsl, new DOMSource( rootNode.getOwnerDocument() ), null, contentType,
									new StringBuilder().append( fileName ).append( ext ).toString(), "1".equals( getParameter( "zip", "0" ) ));
		}
	}

	/**
	 * Returns no extra condition. Subclasses may override it, and the returned string is passed to
	 * addSums and addSessions.
	 */
	protected String getFilter(
		Element sessions )
	{
		return null;
	}

	/**
	 * Returns " AND type=N" when direct is positive, and appends " AND session_cost!=0 " when
	 * nofree is present with any value. Both choices are recorded as attributes on the element.
	 * For example, direct=2 with nofree gives " AND type=2 AND session_cost!=0 ", and with neither
	 * parameter the result is an empty string.
	 */
	protected String getVoice_VoipFilter(
		Element sessions )
	{
		StringBuffer result = new StringBuffer();
		int direct = getIntParameter( "direct", -1 );
		if( direct > 0 )
		{
			result.append( new StringBuilder().append( " AND type=" ).append( direct ).toString() );
		}
		sessions.setAttribute( "direct", String.valueOf( direct ) );
		String nofree = getParameter( "nofree" );
		if( nofree != null )
		{
			result.append( " AND session_cost!=0 " );
			sessions.setAttribute( "nofree", "1" );
		}
		return result.toString();
	}
}
