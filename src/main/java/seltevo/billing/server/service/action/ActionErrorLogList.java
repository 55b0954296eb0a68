/*
 * Serves a paged error-log view. Without a module id it returns only the list of selectable logs:
 * two fixed entries plus the modules gathered through GetErrorLogModulesEvent. With a module id it
 * picks a monthly table, counts the matching rows and then returns one page of them. The same
 * WHERE clause and parameter order are built once and bound twice. If the month table is absent,
 * the count is zero and no rows are returned.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.GetErrorLogModulesEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;

public class ActionErrorLogList extends ActionBase
{
	
	@Override
	public void doAction( ) throws SQLException, BGException
	{
		int mid = getIntParameter( "mid", -1 );
		Date date1 = getDateParameter("date1",null);
		Date date2 = getDateParameter("date2",null);
		
		Page page = getPage( );
		
		int sourceid = getIntParameter( "sourceid", -1 );

		// -1 is the default, so a request without mid gets the selection list; the list values
		// "-1" and "0" lead back to this branch and to the contract log respectively.
		if (mid == -1)
		{
			Element services = createElement(rootNode, "services" );
			addListItem( services, "service", "-1", "Выберите журнал" );
			addListItem( services, "service", "0", "Общий журнал" );

			GetErrorLogModulesEvent event = new GetErrorLogModulesEvent();
			event = EventProcessor.getInstance().request( event );
			
			for( BGModule mod : event.getModulesList() )
				addListItem( services, "service", mod.getId()+"", mod.getTitle() );

			return;
		}

		// The table is chosen by the month of date1, or by the current month when date1 is absent.
		// A date in month 05 of year YYYY gives the suffix "YYYY05". date2 never affects the
		// choice, so only date1's month is searched.
		String yyyymm = TimeUtils.format(date1 == null ? new Date() : date1, "yyyyMM");
		
		// mid 0 selects the contract error table. Any positive mid uses the data log table,
		// filtered by mid below.
		String tableName = ( mid == 0 ? "contract_error_" : "data_log_error_" ) +  yyyymm;
		
		// запрос количества всех
		String query = "SELECT count(*) FROM " + tableName;

		// условие для запроса страницы и количества всех
		String where = " WHERE 1=1";
		// The leading "1=1" lets each optional condition be appended with AND. source_id is
		// filtered only when a positive mid is chosen.
		if (mid > 0)
		{
			where += " AND mid=?";
			if (sourceid > 0)
			{
				where += " AND source_id=?";
			}
		}
		if (date1 != null)
		{
			where += " AND dt>=?";
		}
		if (date2 != null)
		{
			where += " AND dt<=?";
		}
		
		int all = 0;
	
		if( ServerUtils.tableExists( con, tableName ))
		{
			// Placeholders must be bound in the order the conditions were appended: mid, source
			// id, date1, date2.
			int index = 1;
			PreparedStatement ps = con.prepareStatement( query + where );
			if (mid > 0)
			{
				ps.setInt(index++, mid);
				if (sourceid > 0)
					ps.setInt(index++, sourceid);
			}
			if (date1 != null)
				ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
			
			if (date2 != null)
				ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
			
			ResultSet rs = ps.executeQuery( );
			// count(*) yields a single row, so all ends up holding that one value.
			while (rs.next())
			{
				all = rs.getInt(1);
			}
			rs.close( );
		}
		
		// The total is stored on the page and written as the "all" attribute before any rows are
		// listed.
		page.setRecordCount( all );
		Element errorMessages = createElement( rootNode, "errorMessages" );
		errorMessages.setAttribute( "all", String.valueOf( all ));
		setPageAttribute( errorMessages, page );

		query = "SELECT id, dt, hh, msg_title FROM " + tableName;
		
		Element el;

		if( ServerUtils.tableExists( con, tableName ))
		{
			int index = 1;
			ResultSet rs = null;
		
			 // LIMIT takes an offset then a count, so the page's first record number and then its
			 // size are bound after all filter values.
			 PreparedStatement ps = con.prepareStatement( 
				query +
				where +
				" LIMIT ?, ?" );
			if (mid > 0)
			{
				ps.setInt(index++, mid);
				if (sourceid > 0)
				{
					ps.setInt(index++, sourceid);
				}
			}

			
			if (date1 != null)
				ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
			
			if (date2 != null)
				ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));

			ps.setInt(index++, page.getPageFirstRecordNumber( ));
			ps.setInt(index++, page.getPageSize( ));
			
			rs = ps.executeQuery( );
			while (rs.next())
			{
				el = createElement( errorMessages, "error" );
				el.setAttribute("id", rs.getString(1));
				el.setAttribute("dt", rs.getString(2));
				el.setAttribute("hh", rs.getString(3));
				el.setAttribute("title", rs.getString(4));
			}
			rs.close();
		}
	}
}
