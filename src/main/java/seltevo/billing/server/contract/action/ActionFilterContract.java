/*
 * Builds a filtered, paged list of contracts for the client. Request parameters decide which
 * conditions join a shared WHERE string, and that string feeds both the row query and a count
 * query. setValuesToPs binds the placeholder values for both queries, so its branches must keep
 * the same order and the same tests as the appends in doAction. Rows are read from the slave
 * connection and written as list items under a contracts element. The total goes into allRecord,
 * and page attributes are added when paging is on.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.common.model.Page;

/** 
 * Фильтр договоров.
 */
@ActionConType(2)
public class ActionFilterContract extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {

		Page page = getPage();

		int id = getIntParameter("id", -1);
		int del = getIntParameter("del", 0);
		int firm = getIntParameter("firm", 0);
		int type = getIntParameter("type", -1);

		long filter = getLongParameter("filter", -1);
		boolean showSub = getIntParameter("show_sub", 1) > 0;
		boolean showClosed = getBooleanParameter("show_closed", false);

        String contractMask = getParameter("contractMask", null);
        String contractComment = getParameter("contractComment", null);

        // Masks are compiled with Java regex syntax only to reject malformed input early; the
        // database applies them with REGEXP. A blank mask passes this check but adds no condition
        // below.
        if( contractMask != null ) {
            try {
                Pattern.compile(contractMask);
            }
            catch( PatternSyntaxException ex  ){
                throw new BGMessageException("Номер договора содержит недопустимые символы");
            }
        }

        if( contractComment != null ) {
            try {
                Pattern.compile(contractComment);
            }
            catch( PatternSyntaxException ex  ){
                throw new BGMessageException("Комментарий содержит недопустимые символы");
            }
        }

		Element contracts = createElement(rootNode, "contracts");

		StringBuilder sb = new StringBuilder(150);
		StringBuilder where = new StringBuilder("1=1");

		sb.append("SELECT id, concat( title, ' [ ', comment, ' ]' ) FROM contract ");

		// When the user's permission entry has a pair, results are limited to contracts whose
		// type-8 parameter row matches it. The join is repeated in the count query because the
		// WHERE string refers to par.
		PermissionChecker.PermissionEntry pc = PermissionChecker.getUserPermition(userID);
		if( pc != null && pc.pairEntry != null ){
			sb.append("LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
			where.append(" AND par.pid=? AND par.val=?");
		}

		// номер группы здесь задается битовой маской
		if( filter > 0 ){
			where.append(" AND gr&?=?");
		}

		// показываем ли закрытые договора
		if( !showClosed ){
			where.append(" AND (date2 IS NULL OR ?<=date2 ) ");
		}

		// The title is upper-cased here and the pattern is upper-cased in setValuesToPs, so the
		// match ignores case.
		if(contractMask != null && contractMask.trim().length() > 0 ) {
			where.append(" AND UPPER(title) REGEXP ?");
		}

		if(contractComment != null && contractComment.trim().length() > 0 ) {
			where.append(" AND UPPER(comment) REGEXP ?");
		}

		if(id >0 ){
			where.append(" AND contract.id = ? ");
		}
		
		if(firm > 0 ){
			where.append(" AND pfid=?");
		}
		
		if(type == 1 || type==0){
			where.append(" AND fc=?");
		}

		// The default filter is -1, so this applies only when the client sends filter=0 explicitly
		// and passes no mask, comment, firm or type. In that case only contracts with gr=0 are
		// listed.
		if( filter == 0 && contractMask == null && contractComment == null && firm==0 && type==-1){
			where.append(" AND gr=0");
		}

		addContractGroupFilter(where);

		// показываем ли удаленные договора
		if( del == 0 ){
			where.append(" AND del=0");
		}

		// показываем ли не основные договора
		if( !showSub ){
			where.append(" AND scid IN ( 0, -1 )");
		}

		// where starts as 1=1, so it is never empty and WHERE is always added; every optional
		// condition can therefore begin with AND.
		if( where.length() > 0 ){
			sb.append(" WHERE ");
			sb.append(where);
		}

		sb.append(" ORDER BY title");
		// LIMIT takes the offset and then the count, bound below from the page's first record
		// number and the page size. A page size of 0 or less returns all rows.
		if( page.getPageSize() > 0 ){
			sb.append(" LIMIT ?, ?");
		}

		int i = 1;

		PreparedStatement ps = conSlave.prepareStatement(sb.toString());

		// Binds the filter values from index 1 and returns the next free index, which the LIMIT
		// values then use.
		i = setValuesToPs(id, firm, type, filter, showClosed, contractMask, contractComment, pc, i, ps);

		if( page.getPageSize() > 0 ){
			ps.setInt(i++, page.getPageFirstRecordNumber());
			ps.setInt(i++, page.getPageSize());
		}

		ResultSet rs = ps.executeQuery();

		while( rs.next() ){
			addListItem(contracts, rs.getString(1), rs.getString(2));
		}

		rs.close();
		ps.close();

		i=1;
		// count(*) yields exactly one row, so records is always replaced by the real total.
		int records=1;
		sb = new StringBuilder(50);
		sb.append("SELECT count(*) FROM contract ");
		
		if( pc != null && pc.pairEntry != null ){
			sb.append("LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
		}

		if( where.length() > 0 ){
			sb.append(" WHERE ");
			sb.append(where);
		}

		ps = conSlave.prepareStatement(sb.toString());

		// The count query has the same WHERE string and no LIMIT, so the same binding call covers
		// all its placeholders.
		i = setValuesToPs(id, firm, type, filter, showClosed, contractMask, contractComment, pc, i, ps);

		rs = ps.executeQuery();

		while( rs.next() ){
			records = rs.getInt(1);
		}

		rs.close();
		ps.close();

		contracts.setAttribute("allRecord", String.valueOf(records));

		if( page.getPageSize() > 0 ){
			page.setRecordCount(records);
			setPageAttribute(contracts, page);
		}
	}


    /**
     * Sets a value for every placeholder the WHERE string got, starting at index i, and returns
     * the next index. Each branch repeats the test used when its condition was appended, in the
     * same order. A new '?' condition must be added at the matching place in both methods, or
     * every later value shifts.
     */
    protected int setValuesToPs(int id, int firm, int type, long filter, boolean showClosed,
			String contractMask, String contractComment, PermissionChecker.PermissionEntry pc, int i, PreparedStatement ps) throws SQLException{
    	if( pc != null && pc.pairEntry != null ){
			ps.setInt(i++, pc.pairEntry.pid);
			ps.setInt(i++, pc.pairEntry.cid);
		}

		if( filter > 0 ){
			// gr&?=? takes filter twice, so a contract matches only if its gr has every bit of
			// filter set. For filter=6, gr=7 matches because 7&6=6, while gr=2 does not because
			// 2&6=2.
			ps.setLong(i++, filter);
			ps.setLong(i++, filter);
		}

		// показываем ли закрытые договора
		if( !showClosed ){
			Date date = new Date();
			// Today's date is used, so a contract counts as closed once its date2 lies before
			// today.
			ps.setDate(i++, TimeUtils.convertDateToSqlDate(date));
		}

		if(contractMask != null && contractMask.trim().length()>0){
			ps.setString(i++, contractMask.toUpperCase());
		}

		if(contractComment != null && contractComment.trim().length()>0){
			ps.setString(i++, contractComment.toUpperCase());
		}

		if (id >0 ){
			ps.setInt(i++, id);
		}
		
		if (firm>0){
			ps.setInt(i++, firm);
		}
		
		if (type==1 || type==0){
			ps.setInt(i++, type);
		}
		return i;
	}

}
