/*
 * Collects errors raised during a periodic recalculation of a module into one log message, and
 * stores, lists, counts and deletes such messages in the periodic_errors table. A run must call
 * initErrorMessage first, since the add methods and processErrors write into the message it
 * creates; then it appends errors, calls isCapReached per error to count them against the module's
 * limit, and finally processErrors writes one row. Database methods catch every exception, print
 * its stack trace and return their default result, so callers get an empty list, zero or false
 * rather than a failure.
 */
package seltevo.billing.server.admin.errorlog.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class PeriodicErrorManager
{
    /**
     * Default cap on errors per run, used when there is no setup, no module setup or no value
     * under MAX_ERROR_PARAM.
     */
    private static int MAX_ERROR = 10;
    private int maxErrors;
    
    public static String MAX_ERROR_PARAM = "max.periodic.errors";
    
    /**
     * Number of isCapReached calls so far; processErrors uses it to skip writing when nothing was
     * counted and in its overflow note.
     */
    private int counter = 0;
    private PeriodicProcessErrorMessage errorMessage;
    private Connection con;
    
    public PeriodicErrorManager(Connection con)
    {
    	this.con = con;
        maxErrors = MAX_ERROR;
    }

    /**
     * Starts a new message for the given calculation month and marker with an empty body,
     * replacing any earlier one, and reads the cap from the module's setup. The counter is not
     * reset here, so one manager instance serves a single run.
     */
    public void initErrorMessage(int mid, String moduleName,String marker, Date calcDate)
    {
    	String title = new StringBuilder("Лог ошибок при переобсчете модуля ").append(moduleName)
    										.append(" (mid=").append(marker).append(")").toString();
    	errorMessage = new PeriodicProcessErrorMessage(calcDate,marker,title,"");

    	Setup setup = Setup.getSetup();
    	if(setup != null)
    	{
    		Preferences msetup = setup.getModuleSetup(mid);
    		if(msetup != null)
    			maxErrors = msetup.getInt(MAX_ERROR_PARAM, MAX_ERROR);
    	}
    }

    /**
     * Counts the current error and reports whether the cap is reached including it: with a cap of
     * 10, the tenth call is the first to return true.
     */
    public boolean isCapReached()
    {
        counter++;
        if(counter >= maxErrors)
        {
            return true;
        }
        return false;
    }
    
    public void addErrorToList(String errorSubj, String errorText)
    {
        // The separator goes only between entries, so the first error starts the body without a
        // leading divider.
        if(Utils.notBlankString(errorMessage.text))
        	errorMessage.text += "\n\n-----------------------------------------------------\n\n";
    	errorMessage.text += errorSubj + "\n" + errorText;
    }
    
    /**
     * Adds the entry, then the exception text and one indented "at" line for each stack frame, in
     * the usual stack-trace layout.
     */
    public void addErrorToList(String errorSubj, String errorText, Exception ex)
    {
    	addErrorToList(errorSubj, errorText);
    	errorMessage.text += "\n"+ ex.toString();
    	StackTraceElement[] trace = ex.getStackTrace();
    	for (int i=0; i < trace.length; i++)
    		errorMessage.text += "\n\tat "+ trace[i];
    }
    
    public int getCounter()
    {
    	return counter;
    }
    
    /**
     * Writes the collected message as one row unless no error was counted. When the count reached
     * the cap, a Russian note is appended naming maxErrors as the number logged and counter as the
     * number found, e.g. 10 of 25.
     */
    public void processErrors()
    {
    	if(counter == 0) return;
    	
    	if(counter >= maxErrors)
    		errorMessage.text += new StringBuilder()
				    		.append("\n\n")
				    		.append("Внимание! При данном обсчете было зарегистрировано большое число ошибок. ")
				    		.append("В журнал было добавлено ")
				    		.append(maxErrors)
				    		.append(" записей")
				    		.append(" из ")
				    		.append(counter)
				    		.append(" выявленных.").toString();
    	
    	PreparedStatement ps;
        String sql;
        
        //при возникновении новых ошибок
        try
        {
            sql = "INSERT INTO periodic_errors(calc_date,subject,text,marker,reg_time) VALUES(?,?,?,?,?)";
            ps = con.prepareStatement(sql);
            
        	ps.setDate(1, TimeUtils.convertDateToSqlDate(errorMessage.getMonth()));
        	ps.setString(2, errorMessage.getSubject());
        	ps.setString(3, errorMessage.getText());
        	ps.setString(4, errorMessage.getMarker());
        	// The registration time is bound as an SQL date, so only its day is stored.
        	ps.setDate(5, TimeUtils.convertDateToSqlDate(errorMessage.getRegistrationTime()));
        	ps.executeUpdate();
        	ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every entry with exactly this marker and calculation date; rows of the same marker
     * with other calculation dates stay.
     */
    public void deleteErrorsByMarker(String marker, Date recalcTime)
    {
        PreparedStatement ps;
        String sql;
        
        try
        {
            sql = "DELETE FROM periodic_errors WHERE marker=? AND calc_date=?";
            ps = con.prepareStatement(sql);
            
        	ps.setString(1, marker);
        	ps.setDate(2, TimeUtils.convertDateToSqlDate(recalcTime));
        	ps.executeUpdate();
        	ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the query from its optional parts and binds parameters with a running index, so the
     * set calls must follow the order the clauses were appended: month twice, then the two period
     * bounds, then the search pattern twice.
     */
    public List<PeriodicProcessErrorMessage> getErrors(Date month, Period regPeriod, Page page, String contains)
    {
		List<PeriodicProcessErrorMessage> result = new ArrayList<PeriodicProcessErrorMessage>();
        PreparedStatement ps;
        String sql;
        ResultSet rs;
        
        try
        {
            // Comparing month and year separately selects every row in the calendar month of the
            // given date, whatever its day.
            sql = new StringBuilder("SELECT calc_date, marker, subject, text, id, reg_time FROM periodic_errors WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ")
                                                .toString();
            
            if(regPeriod != null)
            	sql += " AND ( reg_time >= ? AND reg_time <= ? )";
            if(Utils.notBlankString(contains))
            	sql += " AND ( subject LIKE ? OR text LIKE ? ) ";
            
            // The paging clause from Page goes last, after all filters.
            sql += page.sqlLimit();
            
            ps = con.prepareStatement(sql);
            int index = 1;
        	ps.setDate(index++, TimeUtils.convertDateToSqlDate(month));
        	ps.setDate(index++,TimeUtils.convertDateToSqlDate(month));
        	if(regPeriod != null)
        	{
        		ps.setDate(index++,TimeUtils.convertDateToSqlDate(regPeriod.getDateFrom()));
            	ps.setDate(index++,TimeUtils.convertDateToSqlDate(regPeriod.getDateTo()));
        	}
        	if(Utils.notBlankString(contains))
        	{
        		// The search text is wrapped in percent signs so LIKE finds it anywhere in the
        		// subject or text.
        		ps.setString(index++, new StringBuilder("%").append(contains).append("%").toString());
        		ps.setString(index++, new StringBuilder("%").append(contains).append("%").toString());
        	}
        	
            rs = ps.executeQuery();
        	
        	while (rs.next())
        	{
        		PeriodicProcessErrorMessage message = readErrorFromRS(rs);
        		result.add(message);
        	}
        	rs.close();
        	ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Reads columns by position, so it depends on the SELECT order in getErrors: date, marker,
     * subject and text go to the constructor, then id and registration time are set.
     */
    private PeriodicProcessErrorMessage readErrorFromRS(ResultSet rs) throws SQLException
    {
    	PeriodicProcessErrorMessage message = new PeriodicProcessErrorMessage(rs.getDate(1),
    			rs.getString(2),	rs.getString(3), rs.getString(4));
    	message.setId(rs.getInt(5));
    	message.setRegistrationTime(rs.getDate(6));
    	
    	return message;
    }
    
    /**
     * Returns true only when at least one row was deleted; input failing the check, e.g. "3;7"
     * rather than "3, 7,12", or a database failure gives false.
     */
    public boolean deleteErrorsByIds(String ids)
    {
    	boolean result = false;
        PreparedStatement ps;
        String sql;
        
        // ids is put into the query text, so only a comma-separated list of numbers is accepted
        if (ids == null || !ids.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*"))
        	return result;
        
        try
        {
            sql = new StringBuilder("DELETE FROM periodic_errors WHERE id IN (").append(ids).append(")")
                                                .toString();
        	ps = con.prepareStatement(sql);
        	int count = ps.executeUpdate();
            if(count > 0) result = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Counts all entries whose calculation date falls in the calendar month of month; returns 0
     * when nothing matches or the query fails.
     */
    public int getErrorCount(Date month)
    {
    	int result = 0;
        PreparedStatement ps;
        String sql;
        ResultSet rs;
        
        try
        {
            sql = new StringBuilder("SELECT COUNT(*) FROM periodic_errors WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ")
                                                .toString();
            ps = con.prepareStatement(sql);
            ps.setDate(1, TimeUtils.convertDateToSqlDate(month));
            ps.setDate(2,TimeUtils.convertDateToSqlDate(month));
            
            rs = ps.executeQuery();
            if(rs.next())
            	result = rs.getInt(1);
            rs.close();
        	ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
}
