/*
 * Answers a month view for one module: without source_id it lists the module's sources for that
 * month, and with source_id it reports, for each day 1 to 31, six hour bitmasks built from the
 * month's source_data table and the task_proccess and task_load tables. In each mask bit h stands
 * for hour h, so rows on day 5 at hours 0 and 3 give 1 | 8 = 9. The masks live in day-keyed tables
 * pre-filled with zero, so every day is present in the output even when nothing happened or the
 * month is shorter.
 */
package seltevo.billing.server.load.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.action.base.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;

public class ActionSourceManagerInfo extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		int source_id = getIntParameter("source_id",-1);;
		int month = getIntParameter("month", -1);
		int year = getIntParameter("year", -1);
	    // mid comes from the base action; source_id may stay -1, which selects the list branch
	    // below.
	    if (mid == -1 || month == -1 || year == -1) {
	        return;
	    }
	    // month is 1-based while Calendar months start at 0, so month 2 gives date1 on the 1st of
	    // February and date2 on the 1st of March, a half-open range used by the queries below.
	    Calendar date1 = new GregorianCalendar(year,month-1,1);
	    Calendar date2 = (Calendar)date1.clone();
	    date2.add(Calendar.MONTH, 1);
	    
	    SourceManager sm = new SourceManager( con );
	    if (source_id == -1){
	
	        List<Source> listSource = sm.getSourceList(mid, date1.getTime(), date2.getTime());
	        Element listElement = createElement(rootNode, "list");
	        for( Source source : listSource ){
	            Element element = createElement(listElement, "item");    
	            element.setAttribute("id", String.valueOf(source.getId()));
	            element.setAttribute("title", source.getTitle());
	            element.setAttribute("sourceType", String.valueOf(source.getType()));
	            // config is read as CRLF-separated settings, and a positive use.load flags the
	            // item.
	            if (new Preferences(source.getConfig(),"\r\n").getInt("use.load", 0)>0){
	                element.setAttribute("use.load", "1");			
	            }
	        }
	    }
	    else{
	        Element info = createElement(rootNode, "info");
	        Source source = sm.getSource(source_id);
	        
	        if (new Preferences(source.getConfig(),"\r\n").getInt("use.load", 0)>0){
				info.setAttribute("use.load", "1");
			}
	
	        Hashtable<Integer,Integer> daysLoad = new Hashtable<Integer,Integer>(31);
	        Hashtable<Integer,Integer> daysProcess = new Hashtable<Integer,Integer>(31);
	        Hashtable<Integer,Integer> daysLabel = new Hashtable<Integer,Integer>(31);
	        Hashtable<Integer,Integer> daysZero = new Hashtable<Integer,Integer>(31);
	        
	        Integer zero = new Integer(0);
	        for( int i = 1; i <= 31; i++ ){
	            Integer day = new Integer(i);
	            daysLoad.put(day,zero);
	            daysProcess.put(day,zero);
	            daysLabel.put(day,zero);
	            daysZero.put(day,zero);
	        }
	        
	        String tableName = new StringBuilder()
	        	.append("source_data_")
	        	.append( TimeUtils.format( date1, "yyyyMM" ) )
	        	.toString();
	        
	        // A month with no data table leaves v1, v2, v5 and v6 at zero for all days.
	        if( ServerUtils.tableExists( con, tableName )) {
	        	String query;
	        	query = new StringBuilder()
					.append("SELECT dayofmonth( dt ), hour( dt ), process, modtime, size FROM ")
					.append( tableName ).append(" WHERE source_id=?")
					.toString();
	
	        	PreparedStatement ps = con.prepareStatement( query );
	        	ps.setInt( 1, source_id );
	        	ResultSet rs = ps.executeQuery();
	        	while( rs.next() ){
	        		Integer value = null;
	        		Integer day = new Integer( rs.getInt(1) );
	        		int hh = rs.getInt(2);
	        		// v1 records hours with a positive modtime; among those, hours with size under
	        		// 150 and no label bit also go into v6.
	        		if( rs.getLong( "modtime" ) > 0 ) {
	        			value = daysLoad.get( day );
		        		if( value != null ) {
		        			value = new Integer( value.intValue() | ( 1 << hh ));
		        			daysLoad.put( day, value );
		        		};
		        		if( rs.getLong( "size" ) < 150 && ( rs.getInt( "process" ) & 2 )  == 0 ) {
		        			value = daysZero.get( day );
		        			if( value != null ) {
			        			value = new Integer( value.intValue() | ( 1 << hh ));
			        			daysZero.put( day, value );
			        		};
		        		}
	        		}
	
	        		// v2 takes hours with bit 1 of process and v5 hours with bit 2, independently
	        		// of modtime.
	        		if( ( rs.getInt( "process" ) & 1 ) > 0 ) {
	        			value = daysProcess.get( day );
		        		if( value != null ) {
		        			value = new Integer( value.intValue() | ( 1 << hh ));
		        			daysProcess.put( day, value );
		        		};
	        		}
	
	        		if( ( rs.getInt( "process" ) & 2 ) > 0 ) {
	        			value = daysLabel.get( day );
		        		if( value != null ) {
		        			value = new Integer( value.intValue() | ( 1 << hh ));
		        			daysLabel.put( day, value );
		        		};
	        		}
	        	}
	        	
	        	rs.close();
	        }
	        
	        Hashtable<Integer,Integer> daysInProcess = new Hashtable<Integer,Integer>(31);
	        for( int i = 1; i <= 31; i++ ){
	        	daysInProcess.put(new Integer(i),zero);
	        }
	
	
	        // Task rows whose param is 0 are included whatever source_id is requested, alongside
	        // rows carrying this source_id.
	        String query = "SELECT dayofmonth( dt ), hour( dt ) FROM task_proccess"+
						   " WHERE mid=? AND ( param=0 OR param=? ) AND dt>=? AND dt<?";
	
	        PreparedStatement ps = con.prepareStatement( query );
	        ps.setInt( 1, mid );
	        ps.setInt( 2, source_id );
	        ps.setDate( 3, new java.sql.Date(date1.getTime().getTime()) );
	        ps.setDate( 4, new java.sql.Date(date2.getTime().getTime()) );
	        ResultSet rs = ps.executeQuery();
	        while( rs.next() ){
	            Integer day = new Integer(rs.getInt(1));
	            Integer v = daysInProcess.get(day);
	            if( v == null ) continue; 
	            // Math.pow(2, h) cast to int equals 1 << h for the hours 0 to 23 that hour()
	            // returns; a day outside 1 to 31 is skipped.
	            v = new Integer(v.intValue() | ((int)Math.pow(2,rs.getInt(2))));
	            daysInProcess.put(day,v);	
	        }
	        rs.close();
	
	        Hashtable<Integer,Integer> daysInLoad = new Hashtable<Integer,Integer>(31);
	        for( int i = 1; i <= 31; i++ ){
	        	daysInLoad.put(new Integer(i),zero);
	        }
	
	        // Load tasks are matched through param against source ids of this module and must name
	        // this source exactly.
	        query = "SELECT dayofmonth( dt ), hour( dt ) FROM task_load AS t1, source AS t2"+
					" WHERE t1.param=t2.id AND t2.mid=? AND param=? AND dt>=? AND dt<?";
			
			ps = con.prepareStatement( query );
			ps.setInt( 1, mid );
	        ps.setInt( 2, source_id );
	        ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date1 ) );
	        ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( date2 ) );
			rs = ps.executeQuery();
	        while( rs.next() ){
	            Integer day = new Integer(rs.getInt(1));
	            Integer v = new Integer(0);
	            // Here an unexpected day would start from zero and be stored, but only days 1 to
	            // 31 are written out.
	            if( daysInLoad.containsKey( day )) {
	            	v = daysInLoad.get(day);
	            }
	            v = new Integer(v.intValue() | ((int)Math.pow(2,rs.getInt(2))));
	            daysInLoad.put(day,v);	
	        }
	        rs.close();
	
	        for( int i = 1; i <= 31; i++ ){
	            Integer day = new Integer(i);
	            // Attributes v1 to v6 carry the loaded, processed, processing-task, load-task,
	            // labelled and small-unlabelled hour masks in that order.
	            Element element = createElement(info, "day");
	            element.setAttribute("id", day.toString());
	            element.setAttribute("v1", daysLoad.get(day).toString());
	            element.setAttribute("v2", daysProcess.get(day).toString());
	            element.setAttribute("v3", daysInProcess.get(day).toString());
	            element.setAttribute("v4", daysInLoad.get(day).toString());
	            element.setAttribute("v5", daysLabel.get(day).toString());
	            element.setAttribute("v6", daysZero.get(day).toString());
	        }
	    }
	}
}
