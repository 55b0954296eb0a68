/*
 * Runs a contract search request and writes the matching contracts as list items under a
 * "contracts" element of the response. doAction reads the request options once and builds three
 * shared values: the SQL condition text in filter, the integer ID list in parameters, and the
 * page. It then dispatches on the "type" value to one select method per kind of parameter. Each
 * select method builds a listing query, and usually a count query from the same WHERE text, adds
 * the user's access joins, binds placeholders in the order they appear in the SQL, and leaves the
 * total in records. doAction copies records into the page and the allRecord attribute only after
 * the chosen select method returns.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * поиск договора
 */
@ActionConType(2)
public class ActionFindContract
	extends ActionBase
{
    /**
     * Paging settings from getPage(). A positive page size turns on the LIMIT clauses in the
     * select methods and the page attributes on the result.
     */
    private Page page = null;
    /**
     * Total number of matches found by the last select method, set by readRecordCount or
     * ServerUtils.foundRows. It keeps its current value when no branch runs or a branch returns
     * early.
     */
    private int records = 0;
    /**
     * SQL condition text shared by all branches. Each part starts with AND so it can follow
     * another condition. When showClosed is false it holds exactly one date placeholder, which
     * every query must bind at the position where filter sits in its SQL.
     */
    private String filter = "";
    /**
     * Comma list of integer parameter IDs built by toIdList and spliced into the IN (...) lists.
     * It is null when the request has no "parameters" value.
     */
    private String parameters = null;
    /**
     * When false, filter gets the still-open condition, and each query binds today's date to that
     * condition's placeholder.
     */
    private boolean showClosed = true;

	@Override
	public void doAction()
        throws SQLException, BGException
    {
        // The -1 defaults leave out the del and fc conditions unless the request supplies them.
        int del = getIntParameter("del", -1);
        int fc = getIntParameter("fc", -1);
        boolean showSub = getIntParameter("show_sub", 1) > 0;
        showClosed = getIntParameter("show_closed", 1) > 0;

        int type = getIntParameter("type", 0);

        // Example: del=0 and fc=2 give " AND del=0  AND fc=2 ", while del=1 and fc=-1 give an
        // empty string. Only a del of exactly 0 adds a condition; fc adds one for any value from 0
        // up.
        filter = (del == 0 ? " AND del=0 " : "") + (fc > -1 ? " AND fc=" + fc + " " : "");
		// With show_sub=0, only rows whose scid is 0 or -1 are kept.
		if(!showSub)
			filter += " AND scid IN ( 0, -1 ) ";

        if(!showClosed)
        {
            // Types below 11 search contract parameters and test contract.date2. Types 11 and up
            // search objects and test object.date2. A record with no end date, or with an end date
            // of today or later, stays in the results.
            if(type < 11)
                filter += " AND (contract.date2 IS NULL OR ?<=contract.date2 ) ";
            else
                filter += " AND (object.date2 IS NULL OR ?<=object.date2 ) ";
        }

        page = getPage();
        // The request value is parsed here, so a non-numeric item throws NumberFormatException
        // before any query runs.
        parameters = toIdList(getParameter("parameters"));
        Element contracts = createElement(rootNode, "contracts");

        // Type 9 goes to the phone search. Any value not listed here runs no query: the contracts
        // element stays empty and records keeps its current value.
        if(type == 1)
            selectForType1(contracts);
        else if(type == 2)
            selectForType2(contracts);
        else if(type == 3)
            selectForType3(contracts);
        else if(type == 6)
            selectForType6(contracts);
        else if(type == 7)
            selectForType7(contracts);
        else if(type == 9)
            selectForTypePhone(contracts);
        else if(type == 11)
            selectForType11(contracts);
        else if(type == 12)
            selectForType12(contracts);
        else if(type == 13)
            selectForType13(contracts);
        else if(type == 14)
            selectForType14(contracts);
        else if (type ==15)
            selectForType15(contracts);

        // Page attributes are written only when paging is on, but allRecord is written in every
        // case.
        if(page.getPageSize() > 0)
        {
            page.setRecordCount(records);
            setPageAttribute(contracts, page);
        }
		// allRecord holds the total before paging. In the branches with a count query, that query
		// has no LIMIT.
		contracts.setAttribute("allRecord", String.valueOf(records));
    }

    /**
     * поиск по строковым параметрам
     */
    private void selectForType1(Element contracts)
        throws SQLException
    {
        // Both the parameter IDs and a non-blank search text are required. Otherwise the method
        // returns without adding items or changing records.
        if(parameters == null || parameters.trim().length() == 0)
            return;
        String parameter = getParameter("parameter");
        if(parameter == null || parameter.trim().length() == 0)
            return;

        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        // The listing and count queries share the same where builder, so both filter the same
        // rows. Only the listing query gets ordering and LIMIT.
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sb.append("FROM contract LEFT JOIN contract_parameter_type_1 AS t2 ON contract.id=t2.cid ");
        count.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_1 AS t2 ON contract.id=t2.cid ");
        where.append("WHERE t2.pid in ( ");
        where.append(this.parameters);
        where.append(") ");
        where.append(this.filter);
        where.append("AND UPPER(t2.val) REGEXP ?");
        // This call must come before where is appended to sb and count, because it may add a JOIN
        // that has to come before the WHERE clause.
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        // Example: if getPageFirstRecordNumber gives 50 and the page size is 25, LIMIT 50, 25
        // skips 50 rows and returns up to 25.
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        PreparedStatement ps = con.prepareStatement(sb.toString());
        // Placeholders are bound in SQL order: the filter date (inside this.filter), then the
        // pattern, then the two LIMIT values.
        int index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        // The stored value and the pattern are both upper-cased, so the REGEXP match does not
        // depend on letter case.
        ps.setString(index++, parameter.toUpperCase());
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        addContractItems(contracts, ps);
        ps.close();

        // The count query has no LIMIT, so only the filter date and the pattern are bound again.
        ps = con.prepareStatement(count.toString());
        index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        ps.setString(index++, parameter.toUpperCase());
        readRecordCount(ps);
        ps.close();
    }

    /**
     * поиск по адресным параметрам
     */
    private void selectForType2(Element contracts)
        throws SQLException
    {
        // The 0 and -1 defaults mean that part of the address is not filtered on.
        int city = getIntParameter("city", 0);
        int street = getIntParameter("street", 0);
        int house = getIntParameter("house", -1);
        int houseId = getIntParameter("houseId", -1);
        String frac = getParameter("frac");
        String flat = getParameter("flat");
        String room = getParameter("room");
        int pod = getIntParameter("pod", -1);

        StringBuilder sb = new StringBuilder();
        // SQL_CALC_FOUND_ROWS lets the total be read after the paged listing, so this branch has
        // no separate count query.
        sb.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', addr.address )");
        sb.append(" FROM contract_parameter_type_2 AS addr");
        sb.append(" INNER JOIN contract ON contract.id=addr.cid");
        // Here filter is placed inside the ON clause of the contract join. Its date placeholder is
        // therefore the first ? in the statement and is bound first.
        sb.append(this.filter);
        sb.append(" INNER JOIN address_house AS house ON addr.hid=house.id");
        sb.append(" INNER JOIN address_street AS street ON street.id=house.streetid ");
        sb.append(" INNER JOIN address_city AS city ON city.id=street.cityid");

        StringBuilder where = new StringBuilder();
        where.append(" WHERE true");

        // The parameter IDs are optional in this branch. Without them, address values of every
        // parameter are searched.
        if( Utils.notBlankString(this.parameters) )
            where.append(" AND addr.pid in ( ").append(this.parameters).append(") ");

        // A house ID selects one exact house, so city, street, house number and fraction are
        // ignored.
        if(houseId > 0)
        {
            where.append(" AND addr.hid=").append(houseId);
        }
        else
        {
            if(city > 0)
                where.append(" AND street.cityid=").append(city);

            if(street > 0)
                where.append(" AND house.streetid=").append(street);

            if(house > 0)
                where.append(" AND house.house=").append(house);

            // дробь ищется в двух вариантах: как указана и без ведущего "/"
            where.append(Utils.notEmptyString(frac) ? " AND ( house.frac=? OR house.frac=? )" : "");
        }

        where.append((pod>=0) ? " AND addr.pod=? " : "");
        where.append( Utils.notEmptyString( flat ) ? " AND addr.flat REGEXP ?" : "" );
        where.append( Utils.notBlankString( room ) ? " AND addr.room REGEXP ?" : "" );

        // определить доступные для пользователя группы
        addUserPermition(sb, null, where);

        sb.append(where);
        sb.append(" ORDER BY city.title, street.title, house.house, house.frac, addr.flat, addr.room, contract.title");
        // page.sqlLimit() supplies the limit text itself, so no LIMIT placeholders are bound in
        // this branch.
        if (this.page.getPageSize() > 0)
            sb.append( this.page.sqlLimit() );

        int index = 1;
        PreparedStatement ps = null;

        // The placeholder order below must follow the WHERE text: filter date, the two fraction
        // values, pod, flat, then room.
        ps = con.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));

        // This test matches the one that added the fraction clause, so both placeholders exist
        // exactly when these two values are bound.
        if( houseId<1 && Utils.notEmptyString(frac) )
        {
            ps.setString(index++, frac);

            String frac1 = frac;
            // Example: "/2" binds "/2" and then "2", while "2" binds "2" twice.
            if( frac.length() > 0 && frac.startsWith("/") )
                frac1 = frac.substring( 1 );

            ps.setString(index++, frac1);
        }

        // pod is only bound when it is 0 or more, matching the condition that added " AND
        // addr.pod=? ".
        if(pod>=0)
        {
        	ps.setInt( index++, pod );
        }

        if( Utils.notEmptyString( flat ) )
        {
            // The value is wrapped in runs of non-digits, so flat "5" matches "5" or "5a" but not
            // "15" or "52". The text goes into the pattern as given, so any regex characters in it
            // keep their regex meaning.
            ps.setString(index++, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
        }

        if( Utils.notBlankString( room ) )
        {
            ps.setString(index++, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");
        }

        addContractItems(contracts, ps);
        ps.close();

        // This runs right after the listing on the same connection, so it reads the row count that
        // the SQL_CALC_FOUND_ROWS query found without its LIMIT.
        this.records = ServerUtils.foundRows( con );
    }

    /**
     * поиск по контактным параметрам
     */
    private void selectForType3(Element contracts)
        throws SQLException
    {
        // Without parameter IDs the method returns before running any query.
        if(this.parameters == null || this.parameters.trim().length() == 0)
            return;

        String email = getParameter("mail");
        String name = getParameter("name");

        // Empty values become null, so both the REGEXP condition and its binding are left out for
        // that field.
        if(email != null && email.length() == 0)
            email = null;

        if(name != null && name.length() == 0)
            name = null;


        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sb.append("FROM contract LEFT JOIN contract_parameter_type_3 AS t2 ON contract.id=t2.cid ");
        count.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_3 AS t2 ON contract.id=t2.cid ");
        where.append("WHERE t2.pid in ( ");
        where.append(this.parameters);
        where.append(") ");
        where.append(this.filter);
        where.append(email != null ? "AND t2.email REGEXP ? " : "");
        where.append(name != null ? "AND t2.name REGEXP ? " : "");
        // As in every branch, the access joins go in before the shared WHERE text is appended to
        // either query.
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        int index = 1;
        PreparedStatement ps = con.prepareStatement(sb.toString());
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        // The binding order matches the WHERE text: filter date, email, name, then paging. The
        // count query below repeats it without paging.
        if(email != null)
            ps.setString(index++, email);
        if(name != null)
            ps.setString(index++, name);
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        // Each result row becomes one list item. The count query that follows sets records.
        addContractItems(contracts, ps);
        ps.close();

        index = 1;
        ps = con.prepareStatement(count.toString());
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        if(email != null)
            ps.setString(index++, email);
        if(name != null)
            ps.setString(index++, name);
        readRecordCount(ps);
        ps.close();
    }

    /**
     * поиск по датовым параметрам
     */
    private void selectForType6(Element contracts)
        throws SQLException
    {
        // The local parameters below hides the field but is built from the same request value by
        // toIdList.
        if(this.parameters == null || this.parameters.trim().length() == 0)
            return;
        String parameters = toIdList(getParameter("parameters"));
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");

        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sb.append("FROM contract LEFT JOIN contract_parameter_type_6 AS t2 ON contract.id=t2.cid ");
        count.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_6 AS t2 ON contract.id=t2.cid ");
        where.append("WHERE t2.pid in ( ");
        where.append(parameters);
        where.append(") ");
        where.append(this.filter);
        // The dates are written into the SQL as yyyy-MM-dd literals rather than placeholders, so
        // the bindings below cover only the filter date and paging. Each bound is optional: with
        // neither date given, every value of the listed parameters matches.
        if(date1 != null)
        {
            where.append(" AND t2.val>=");
            where.append("'");
            where.append(TimeUtils.format(date1, "yyyy-MM-dd"));
            where.append("' ");
        }
        if(date2 != null)
        {
            where.append(" AND t2.val<=");
            where.append("'");
            where.append(TimeUtils.format(date2, "yyyy-MM-dd"));
            where.append("' ");
        }
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        PreparedStatement ps = con.prepareStatement(sb.toString());
        int index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        // Listing first, then the count query. The order does not matter for the result, since
        // each has its own statement.
        addContractItems(contracts, ps);
        ps.close();

        ps = con.prepareStatement(count.toString());
        index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        readRecordCount(ps);
        ps.close();
    }

    /**
     * поиск по спискам
     */
    private void selectForType7(Element contracts)
        throws SQLException
    {
        // A positive list parameter ID and at least one value are required. The values are a comma
        // list of integers compared against t2.val.
        int pid = getIntParameter("pid", -1);
        String values = toIdList(getParameter("values"));
        if(pid <= 0 || values == null || values.length() <= 0)
            return;

        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sb.append(" FROM contract LEFT JOIN contract_parameter_type_7 AS t2 ON contract.id=t2.cid ");
        count.append("SELECT COUNT(DISTINCT contract.id) FROM contract");
        count.append(" LEFT JOIN contract_parameter_type_7 AS t2 ON contract.id=t2.cid ");
        where.append("WHERE t2.val in ( ");
        where.append(values);
        where.append(") ");
        where.append(this.filter);
        where.append(" AND t2.pid=");
        where.append(pid);
        // pid is spliced into where as a number, so unlike selectForType12 no pid placeholder is
        // bound here.
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        // Only the filter date and paging are placeholders in this branch.
        PreparedStatement ps = con.prepareStatement(sb.toString());
        int index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        addContractItems(contracts, ps);
        ps.close();

        ps = con.prepareStatement(count.toString());
        index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        readRecordCount(ps);
        ps.close();
    }

    /**
     * поиск по телефонным параметрам
     */
    private void selectForTypePhone(Element contracts)
        throws SQLException
    {
        // Used for type 9. When the phone text is empty or missing, every contract with a row for
        // the given parameter IDs matches.
        if(parameters == null || parameters.trim().length() == 0)
            return;

        String phone = getParameter("phone");

        if(phone != null && phone.length() == 0)
            phone = null;

        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(150);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ]' ) ");
        sb.append("FROM contract LEFT JOIN ");
        sb.append("contract_parameter_type_phone_item");
        sb.append(" AS t2 ON contract.id=t2.cid ");
        count.append("SELECT count(DISTINCT contract.id) FROM contract LEFT JOIN contract_parameter_type_phone_item AS t2 ON contract.id=t2.cid ");
        where.append("WHERE t2.pid in ( ");
        where.append(this.parameters);
        where.append(") ");
        where.append(this.filter);
        // The phone pattern goes to REGEXP as given and is not upper-cased, unlike the text
        // searches.
        if(phone != null)
            where.append("AND t2.phone REGEXP ?");
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        int index = 1;
        PreparedStatement ps = con.prepareStatement(sb.toString());
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        // The phone is bound only when its condition was added, keeping the later LIMIT
        // placeholders at the right positions.
        if(phone != null)
            ps.setString(index++, phone);
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        addContractItems(contracts, ps);
        ps.close();

        index = 1;
        ps = con.prepareStatement(count.toString());
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        if(phone != null)
            ps.setString(index++, phone);
        readRecordCount(ps);
        ps.close();
    }
    /**
     * поиск по spv_string параметрам
     */
    private void selectForType11(Element contracts)
        throws SQLException
    {
        // Same steps as selectForType1, but over object text values. Each item's label adds the
        // object title.
        if(this.parameters == null || this.parameters.trim().length() == 0)
            return;
        String parameter = getParameter("parameter");
        if(parameter == null || parameter.trim().length() == 0)
            return;

        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
        sb.append("FROM contract LEFT JOIN object ON contract.id=object.cid");
        sb.append(" LEFT JOIN object_param_value_text AS param_value ON object.id=param_value.object_id ");
        // This count query counts distinct objects, while the listing returns distinct contracts,
        // so records is the number of matching objects.
        count.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
        count.append(" LEFT JOIN object_param_value_text AS param_value ON object.id=param_value.object_id ");
        where.append("WHERE param_value.param_id in ( ");
        where.append(this.parameters);
        where.append(") ");
        where.append(this.filter);
        where.append(" AND UPPER(param_value.value) REGEXP ? ");
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        PreparedStatement ps = con.prepareStatement(sb.toString());
        int index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        // Upper-casing here pairs with UPPER(param_value.value) in the WHERE text.
        ps.setString(index++, parameter.toUpperCase());
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        addContractItems(contracts, ps);
        ps.close();

        ps = con.prepareStatement(count.toString());
        index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        ps.setString(index++, parameter.toUpperCase());
        readRecordCount(ps);
        ps.close();
    }

    /**
     * поиск по spv_list параметрам
     */
    private void selectForType12(Element contracts)
        throws SQLException
    {
        // Like selectForType7, this requires a positive pid and a non-empty integer value list.
        int pid = getIntParameter("pid", -1);
        String values = toIdList(getParameter("values"));
        if(pid <= 0 || values == null || values.length() <= 0)
            return;

        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
        sb.append("FROM contract LEFT JOIN object ON contract.id=object.cid");
        sb.append(" LEFT JOIN object_param_value_list AS param_value ON object.id=param_value.object_id ");
        count.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
        count.append(" LEFT JOIN object_param_value_list AS param_value ON object.id=param_value.object_id ");
        where.append("WHERE param_value.param_id=? AND param_value.value in ( ");
        where.append(values);
        where.append(") ");
        where.append(this.filter);
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        PreparedStatement ps = con.prepareStatement(sb.toString());
        int index = 1;
        // pid is the first placeholder because "param_id=?" comes before filter in the WHERE text,
        // so the filter date is bound after it.
        ps.setInt(index++, pid);
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        addContractItems(contracts, ps);
        ps.close();

        ps = con.prepareStatement(count.toString());
        index = 1;
        // The count query uses the same binding order without the LIMIT values.
        ps.setInt(index++, pid);
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        readRecordCount(ps);
        ps.close();
    }

    /**
     * поиск по spv_date параметрам
     */
    private void selectForType13(Element contracts)
        throws SQLException
    {
        // The parameter IDs are required, but both dates are optional.
        if(this.parameters == null || this.parameters.trim().length() == 0)
            return;
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");

        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
        sb.append("FROM contract LEFT JOIN object ON contract.id=object.cid");
        sb.append(" LEFT JOIN object_param_value_date AS param_value ON object.id=param_value.object_id ");
        count.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid");
        count.append(" LEFT JOIN object_param_value_date AS param_value ON object.id=param_value.object_id ");
        where.append("WHERE param_value.param_id in ( ");
        where.append(this.parameters);
        where.append(") ");
        where.append(this.filter);
        where.append(" AND (? IS NULL OR TO_DAYS(param_value.value)>=TO_DAYS(?)) AND (? IS NULL OR TO_DAYS(param_value.value)<=TO_DAYS(?)) ");

        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);

        PreparedStatement ps = con.prepareStatement(sb.toString());
        int index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));

        // These four bindings follow the filter date, in the order of the four ? in the range
        // condition: date1, date1, date2, date2.
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));

        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        addContractItems(contracts, ps);
        ps.close();

        ps = con.prepareStatement(count.toString());
        index = 1;
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date1));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
        ps.setDate(index++, TimeUtils.convertDateToSqlDate(date2));
        readRecordCount(ps);
        ps.close();
    }

    /**
     * поиск по адресным параметрам
     */
    private void selectForType14(Element contracts)
        throws SQLException
    {
        // The same address search as selectForType2, but over object address values. The closed
        // filter tests object.date2.
        int city = getIntParameter("city", 0);
        int street = getIntParameter("street", 0);
        int house = getIntParameter("house", -1);
        int houseId = getIntParameter("houseId", -1);
        String frac = getParameter("frac");
        String flat = getParameter("flat");
        String room = getParameter("room");
        int pod = getIntParameter("pod", -1);

        StringBuilder sb = new StringBuilder();
        StringBuilder where = new StringBuilder();
        sb.append("SELECT SQL_CALC_FOUND_ROWS DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title )");
        sb.append(" FROM object_param_value_address AS param_value");
        sb.append(" INNER JOIN object ON object.id=param_value.object_id");
        sb.append(" INNER JOIN contract ON contract.id=object.cid");
        // As in selectForType2, filter ends up in the join's ON clause, so its date placeholder is
        // bound first.
        sb.append(this.filter);
        // These are LEFT JOINs, so rows with no matching house stay in unless a city, street or
        // house condition is added.
        sb.append(" LEFT JOIN address_house AS house ON param_value.hid=house.id");
        sb.append(" LEFT JOIN address_street AS street ON house.streetid=street.id");

        where.append(" WHERE true ");

        if(parameters != null && parameters.trim().length()>0)
            where.append(" AND param_value.param_id in ( ").append(this.parameters).append(")");

        // Here pod is spliced in as a number rather than bound, unlike in selectForType2.
        if(pod>=0)
        {
            where.append(" AND param_value.pod=").append( pod );
        }
        where.append( Utils.notEmptyString( flat ) ? " AND param_value.flat REGEXP ?" : "" );
        where.append( Utils.notEmptyString( room ) ? " AND param_value.room REGEXP ?" : "" );

        // A house ID overrides the city, street, house and fraction conditions, just as in
        // selectForType2.
        if( houseId > 0 )
        {
            where.append(" AND param_value.hid=").append(houseId);
        }
        else
        {
            if(city > 0)
                where.append(" AND street.cityid=").append(city);

            if( street > 0 )
                where.append(" AND house.streetid=").append(street);

            if( house > 0 )
                where.append(" AND house.house=").append(house);

            // The second alternative is added only for a value longer than one character that
            // starts with "/". So "/2" tests "/2" or "2", while "/" alone tests only "/".
            if(Utils.notBlankString(frac))
            {
                where.append(" AND ( house.frac=?");
                if(frac.length()>1 && frac.startsWith("/"))
                    where.append(" OR house.frac=?");
                where.append(" )");
            }
        }

        // определить доступные для пользователя группы
        addUserPermition(sb, new StringBuilder(), where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        // The limit text is appended whatever the page size; the total comes from
        // ServerUtils.foundRows after the query.
        sb.append( page.sqlLimit() );

        int index = 1;
        PreparedStatement ps = null;

        ps = con.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);

        if(! showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));

        // The binding order follows this branch's WHERE text: filter date, flat, room, then the
        // fraction values. This differs from selectForType2, where the fraction comes first.
        if( Utils.notEmptyString( flat ) )
        {
            ps.setString(index++, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
        }

        if( Utils.notBlankString( room ) )
        {
            ps.setString(index++, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");
        }

        // The fraction is bound only under the same conditions that wrote its placeholders,
        // including the one-versus-two alternative rule.
        if(houseId < 1 && Utils.notBlankString(frac) )
        {
            ps.setString(index++, frac);
            if(frac.length()>1 && frac.startsWith("/"))
                ps.setString(index++, frac.substring(1));
        }
        addContractItems(contracts,ps);
        ps.close();
        // This is read right after the listing on the same connection to get the total without
        // LIMIT.
        records =  ServerUtils.foundRows(con);
    }

    /**
     * поиск по objectId параметрам
     */
    private void selectForType15(Element contracts) 
            throws SQLException {
        
        // The "parameter" value is bound as the object ID. No empty check is made before the
        // queries run.
        String id = getParameter("parameter");
        
        StringBuilder sb = new StringBuilder(150);
        StringBuilder count = new StringBuilder(150);
        StringBuilder where = new StringBuilder(100);
        sb.append("SELECT DISTINCT contract.id, concat( contract.title, ' [ ', contract.comment, ' ] ', object.title ) ");
        sb.append("FROM contract LEFT JOIN object ON contract.id=object.cid ");
        count.append("SELECT COUNT(DISTINCT object.id) FROM contract LEFT JOIN object ON contract.id=object.cid ");
        where.append(" WHERE object.id = ?");
        where.append(this.filter);
        addUserPermition(sb, count, where);

        sb.append(where);
        sb.append(" ORDER BY contract.title");
        if(this.page.getPageSize() > 0)
            sb.append(" LIMIT ?, ?");
        count.append(where);       

        PreparedStatement ps = con.prepareStatement(sb.toString());
        int index = 1;
        // The object ID is bound first, because "object.id = ?" comes before filter in the WHERE
        // text, and the filter date follows it.
        ps.setString(index++, id);
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        if(this.page.getPageSize() > 0)
        {
            ps.setInt(index++, this.page.getPageFirstRecordNumber());
            ps.setInt(index++, this.page.getPageSize());
        }
        addContractItems(contracts, ps);
        ps.close();

        ps = con.prepareStatement(count.toString());
        index = 1;
        ps.setString(index++, id);
        if(! this.showClosed)
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(new Date()));
        readRecordCount(ps);
        ps.close();        
    }    
    
    ///////////////////////////////////////////////////////////////////////////
    // вспомогательные методы

    /**
     * Разбор списка числовых кодов, перечисленных через запятую.
     */
    private static String toIdList(String list)
    {
        // null in gives null out, and an empty or all-comma string gives "". Example: " 3, ,7 "
        // becomes "3,7", while "3,x" throws NumberFormatException.
        if(list == null)
            return null;
        StringBuilder result = new StringBuilder();
        for(String item : list.split(","))
        {
            String s = item.trim();
            if(s.length() == 0)
                continue;
            if(result.length() > 0)
                result.append(",");
            // Each item is re-emitted through Integer.parseInt, so only integer text reaches the
            // IN lists: "07" becomes "7".
            result.append(Integer.parseInt(s));
        }
        return result.toString();
    }

    /**
     * Извлечение записей о контрактах.
     */
    private void addContractItems(Element element, PreparedStatement ps)
        throws SQLException
    {
        // Column 1 is the contract ID and column 2 is the label text built in each SELECT.
        ResultSet rs = ps.executeQuery();
        while(rs.next())
            addListItem(element, rs.getString(1), rs.getString(2));
        rs.close();
    }

    /**
     * Определение количества найденных записей.
     */
    private void readRecordCount(PreparedStatement ps)
        throws SQLException
    {
        ResultSet rs = ps.executeQuery();
        // If the count query returns no row, records is left unchanged.
        if( rs.next() )
            this.records = rs.getInt(1);
        rs.close();
    }

    /**
     * Дополнить запросы, обеспечивающие доступ к списку контрактов на основе группы пользователя, если таковая имеется.
     */
    private void addUserPermition(StringBuilder sb, StringBuilder count, StringBuilder where)
    {
        // The user's permission entry decides whether an extra parameter join and condition are
        // needed.
        PermissionChecker.PermissionEntry pc = PermissionChecker.getUserPermition( userID );

        // When the entry has a pair, only contracts whose type-8 parameter has that pid and value
        // are kept. The join is also added to count unless count is null, as it is in
        // selectForType2.
        if(pc.pairEntry != null)
        {
            sb.append(" LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
            if(count != null)
                count.append(" LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");

            where.append(" AND par.pid=");
            where.append(pc.pairEntry.pid);
            where.append(" AND par.val=");
            where.append(pc.pairEntry.cid);
        }

        // This runs for every user, after any pair condition, and adds the group condition to
        // where.
        addContractGroupFilter( where );
    }
}
