/*
 * Stores contract patterns in the contract_pattern table, together with their linked modules and
 * services, and builds new contract titles from a pattern's name mask. A pattern's XML data blob
 * carries a general element with status and days-to-live. serializePattern writes that element
 * before each save, and deserializePattern reads it back on load. On load, the module and service
 * link rows are folded into the document under /data/modules. getContractTitle expands masks such
 * as ${N4}, ${Y2}, ${card:00000} or ${NR3}, and finds the next sequence number by scanning
 * existing contract titles.
 */
package seltevo.billing.server.contract.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractPatternManager
{
	/**
	 * Key in the titleParams map whose Integer value fills the card and card_login masks. When
	 * this key is present and the name mask is empty, the default title mask is chosen.
	 */
	public static final String TITLE_PARAM_CARD			= "card";
	
	/**
	 * Key in the titleParams map whose String value fills the card_series mask; when it is absent,
	 * the mask becomes 0.
	 */
	public static final String TITLE_PARAM_CARD_SERIES	= "card_series";
	
	/**
	 * Connection supplied by the caller and used by the instance methods that query the database;
	 * no method here closes it, and the static methods take their own.
	 */
	private Connection con;

	/**
	 * Создание менеджера шаблона договора
	 * @param con
	 */
	public ContractPatternManager(Connection con)
	{
		this.con = con;
	}
	
	/**
	 * Получение объекта шаблона по идентификатору
	 * @param id
	 * @return
	 */
	public ContractPattern getPattern(int id)
	{
		// Stays null when no row has the id or when any exception occurs, because errors are only
		// printed.
		ContractPattern result = null;
		String query = null;
		PreparedStatement ps = null;
		
		try
		{
			query = "SELECT *" +
						" FROM contract_pattern" +
						" WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				result = new ContractPattern();
				loadContractPattern( result, rs );
			}
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fills a pattern from the current contract_pattern row, then rebuilds its module list from
	 * the link tables into the parsed XML. The XML is parsed first so that deserializePattern can
	 * read status and days-to-live from it.
	 */
	private void loadContractPattern(ContractPattern result, ResultSet rs)
			throws SQLException
	{
		Document doc = null;
		byte[] data = rs.getBytes("data");
		if(data != null && data.length > 0)
		{
			doc = XMLUtils.parseDocument( new ByteArrayInputStream( data ));
			result.setData(doc);
		}
		deserializePattern(result);
		
		result.setId(rs.getInt( "id" ));
		result.setClosesumma(rs.getFloat( "closesumma" ));
		// List columns are stored as strings; they are read here with Utils.toList or
		// toIntegerList and written back with Utils.toString.
		result.setTariffPlanList( Utils.toList(rs.getString( "tpid" )) );
		result.setGroups(rs.getLong( "groups" ));
		// Set after deserializePattern, so the dtl column overrides the days-to-live read from the
		// XML.
		result.setDaysToLive(rs.getInt("dtl"));
		result.setFc(rs.getInt( "fc" ));
		result.setMode(rs.getInt( "mode" ));
		result.setParamsGroupId(rs.getInt( "pgid" ));
		result.setTitle(rs.getString( "title" ));
		result.setTariffGroupList( Utils.toIntegerList(rs.getString( "tgid" )) );
		result.setScriptList( Utils.toIntegerList(rs.getString( "scrid" )) );
		result.setNamePattern(rs.getString( "name_pattern" ));
		result.setPatternId(rs.getInt("patid"));
		
		// добавление информации о подключаемых модулях и сервисах
		List<Element> modules = new ArrayList<Element>();
		// Each linked module id becomes a module element with a mid attribute. The element is
		// created in the pattern's own document so that it can be appended to it later.
		String query = "SELECT mid FROM contract_pattern_modules WHERE pid=?";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, result.getId() );
		ResultSet rsModules = ps.executeQuery();
		while(rsModules.next())
		{
			Element moduleElement = doc.createElement( "module" );
			moduleElement.setAttribute( "mid", rsModules.getString( 1 ) );
			modules.add( moduleElement );
		}
		rsModules.close();
		ps.close();
		
		// The join to service supplies each linked service's module id, which is used to place the
		// service under the matching module element.
		query = "SELECT sid, mid FROM contract_pattern_services" +
				" LEFT JOIN service ON sid=id" +
				" WHERE pid=?";
		ps = con.prepareStatement( query );
		ps.setInt( 1, result.getId() );
		ResultSet rsServices = ps.executeQuery();
		while(rsServices.next())
		{
			String mid = rsServices.getString( 2 );
			// A service goes under the first module element with the same mid, inside a single
			// addServices element created on first use. Services whose module is not linked to the
			// pattern are left out. Example: module 5 with services 11 and 12 yields a module
			// mid=5 holding addServices with items sid=11 and sid=12.
			for(Element moduleElement : modules)
			{
				if(moduleElement.getAttribute( "mid" ).equals( mid ))
				{
					Element addServicesElement = XMLUtils.selectElement( moduleElement, "addServices" );
					if(addServicesElement == null)
					{
						addServicesElement = XMLUtils.createElement( moduleElement, "addServices" );
					}
					XMLUtils.createElement( addServicesElement, "item" ).setAttribute( "sid", rsServices.getString( 1 ) );
					break;
				}
			}
		}
		rsServices.close();
		ps.close();
		
		if(!modules.isEmpty())
		{
			// Module elements are appended to the /data/modules element already present in the
			// stored XML, after any children it holds.
			Element modulesElement = XMLUtils.selectElement( doc, "/data/modules" );
			for(Element moduleElement : modules)
			{
				modulesElement.appendChild( moduleElement );
			}
		}
	}
	
	/**
	 * Обновление(добавление) объекта шаблона договора
	 * @param id
	 * @param pattern
	 */
	public void updateContaractPattern(int id, ContractPattern pattern)
	{
		try
		{
			int index = 1;
			String query = null;
			PreparedStatement ps = null;
			
			// Adds the general element with status and days-to-live to the XML before the XML is
			// serialized into the data column.
			serializePattern(pattern);
			
			if(id > 0)
			{
				query = "UPDATE contract_pattern " +
						"SET title=?, closesumma=?, tpid=?, groups=?, mode=?, pgid=?, fc=?, dtl=?, tgid=?, scrid=?, name_pattern=?, data=?, patid=? " +
						"WHERE id=?";
				ps = con.prepareStatement( query );
			}
			else
			{
				query = "INSERT INTO contract_pattern ( title, closesumma, tpid, groups, mode, pgid, fc, dtl, tgid, scrid, name_pattern, data, patid ) " +
						"VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
				ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
			}
			// Parameters must follow the column lists above. The thirteen shared values come
			// first, and for an UPDATE the id fills the fourteenth placeholder, in the WHERE
			// clause.
			ps.setString( index++, pattern.getTitle() );
			ps.setFloat( index++, pattern.getClosesumma() );
			ps.setString( index++, Utils.toString( pattern.getTariffPlanList() ) );
			ps.setLong( index++, pattern.getGroups() );
			ps.setInt( index++, pattern.getMode() );
			ps.setInt( index++, pattern.getParamsGroupId() );
			ps.setInt( index++, pattern.getFc() );
			ps.setInt( index++, pattern.getDaysToLive() );
			ps.setString( index++, Utils.toString( pattern.getTariffGroupList() ) );
			ps.setString( index++, Utils.toString( pattern.getScriptList() ) );
			ps.setString( index++, pattern.getNamePattern() );
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 4096 );
			// The whole XML document is stored as UTF-8 bytes in the data column.
			XMLUtils.serialize( pattern.getData(), bos, "UTF-8" );
			ps.setBytes( index++, bos.toByteArray() );
			
			ps.setInt( index++, pattern.getPatternId() );
			
			if(id > 0)
			{
				ps.setInt( index++, id );
			}
			ps.executeUpdate();
			if(id > 0)
			{
				pattern.setId(id);
			}
			else
			{
				// Reads the key generated by the INSERT, which is why that statement was prepared
				// with RETURN_GENERATED_KEYS.
				pattern.setId( ServerUtils.lastInsertId( ps ));
			}
			ps.close();
			
			// Removes the pattern's service and module link rows by its id. For an insert, that id
			// is known only after the generated key has been read.
			query = "DELETE FROM contract_pattern_services WHERE pid=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, pattern.getId() );
			ps.executeUpdate();
			ps.close();
			
			query = "DELETE FROM contract_pattern_modules WHERE pid=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, pattern.getId() );
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Appends a general element to the XML root holding status and days-to-live. If an object
	 * string is set, it also adds an objects list parsed from comma-separated type:amount pairs.
	 * Example: "3:10,5:1" gives object type=3 amount=10 and object type=5 amount=1. The pattern
	 * must already hold an XML document. A pair without a colon throws inside
	 * updateContaractPattern's try block before any statement is prepared.
	 */
	private void serializePattern(ContractPattern pattern)
	{
		// serialize
		Element data = pattern.getData().getDocumentElement();
		
		Element general = data.getOwnerDocument().createElement( "general" );
		data.appendChild( general );
		
		general.setAttribute( "status", String.valueOf( pattern.getStatus() ) );
		general.setAttribute( "dtl", String.valueOf( pattern.getDaysToLive() ) );
		if(Utils.notBlankString(pattern.getObjectString()))
		{
			Element objectsElem = data.getOwnerDocument().createElement( "objects" );
			general.appendChild( objectsElem );
			
			String[] pairs = pattern.getObjectString().split( "," );
			for(String pair : pairs)
			{
				String[] curObject = pair.split( ":" );
				
				Element objElement = objectsElem.getOwnerDocument().createElement( "object" );
				objectsElem.appendChild( objElement );
				objElement.setAttribute( "type", curObject[0] );
				objElement.setAttribute( "amount", curObject[1] );
			}
		}
	}
	
	/**
	 * Reads status and days-to-live back from the general element under data; a pattern whose XML
	 * has no such element keeps its current values.
	 */
	private void deserializePattern(ContractPattern pattern)
	{
		// deserialize
		Element general = XMLUtils.selectElement( pattern.getData(), "//data/general" );
		if(general != null)
		{
			pattern.setStatus(Utils.parseInt( general.getAttribute( "status" ) ) );
			pattern.setDaysToLive(Utils.parseInt( general.getAttribute( "dtl" ) ) );
		}
	}
	
	/**
	 * Фрагмент маски: ${имя}, ${имя:формат} или ${имя<цифра>}
	 */
	private static final Pattern patternTitle = Pattern
			.compile( "\\$\\{(.+?)(?:(?:\\:(.+?))?|(\\d)?)\\}" );
	
	/**
	 * Составить заголовок на основе шаблона и даты
	 * 
	 * @param pattern
	 * @param date
	 * @return
	 * @throws java.sql.SQLException 
	 */
	public static String getContractTitle(Connection con,
			ContractPattern pattern, Calendar date)
			    throws SQLException
	{
		// Delegates with no title parameters, so card and card_series masks become 0 and the
		// default mask is never chosen.
		return getContractTitle( con, pattern, date, Collections.<String, Object>emptyMap() );
	}

    /**
     * Составить заголовок на основе шаблона и даты
     *
     * @param pattern
     * @param date
     * @return
     * @throws java.sql.SQLException
     */
    public static String getContractTitle(Connection con,
            ContractPattern pattern, Calendar date, Map<String, Object> titleParams)
                throws SQLException
    {
        // Everything below is caught and printed. An exception before substitution starts leaves
        // null; a later one returns the partly substituted title.
        String result = null;
        try
        {
            String namePattern = pattern.getNamePattern();
            String regexp = "^";
            Pattern p = Pattern.compile( "\\$\\{([\\w_]+)([\\d]*)\\}" );

            List<PatternPart> parts = new ArrayList<PatternPart>( 3 );
            // ищем фрагменты, в которых содержится маска
            int n;
            int numberPosition = 0;
            // если шаблон не задан, а передан номер карты, используется шаблон по умолчанию
            if( Utils.isEmptyString( namePattern ) && titleParams.containsKey( "card" ) )
            {
                // Default mask: the card number padded to five digits, a hyphen, then the
                // two-digit year; for example, card 42 gives K00042- followed by the last two
                // digits of the year.
                namePattern = "K${card:00000}-${time:yy}";
            }

            // формирование регулярного выражения, учитывающего все сложные маски
            int pos = 0;
            int elementPos = 0;
            // Builds an anchored regular expression from the mask, with one capturing group per
            // mask fragment and the literal text copied in between, and records each fragment as a
            // PatternPart. Example: A${N4}-${Y2} becomes ^A([0-9]{4})-([0-9]{2})$ with
            // numberPosition 1.
            Matcher m = patternTitle.matcher( namePattern );
            while( m.find() )
            {
                // elementPos counts fragments, so it equals the fragment's capturing group index
                // as long as the literal text adds no groups of its own.
                elementPos++;
                int start = m.start();
                int end = m.end();

                // заносим не маску в выражение
                regexp += namePattern.substring( pos, start );
                pos = end;

                // разбираем имя, формат и количество цифр фрагмента
                String letter = m.group( 1 );
                String format = m.group( 2 );
                // A trailing digit fixes the fragment's width. Without one, the group accepts one
                // or more Latin or Cyrillic letters, digits or underscores.
                n = Utils.parseInt( m.group( 3 ), 0 );
                if( n > 0 )
                    regexp += "([0-9]{" + n + "})";
                else
                    regexp += "([0-9a-zA-Zа-яА-Я_]+)";

                PatternPart pp = new PatternPart();
                pp.letter = letter;
                pp.count = n;
                pp.format = format;
                parts.add( pp );

                // Only an N fragment triggers the scan of existing titles; if several appear, the
                // group of the last one is used.
                if( letter.equals( "N" ) )
                    numberPosition = elementPos;
            }

            // заносим не маску в выражение
            regexp += namePattern.substring( pos );
            regexp += "$";

            long lastNumber = 0;

            // The database applies the same expression with REGEXP BINARY, so case matters. The
            // Java matcher then extracts the N group from each hit, and the largest value wins.
            // Example: titles A0007-23 and A0012-24 give lastNumber 12.
            if( numberPosition > 0 )
            {
                p = Pattern.compile( regexp );

                String query = "SELECT title FROM contract WHERE title REGEXP BINARY ?";
                PreparedStatement ps = con.prepareStatement( query );
                ps.setString( 1, regexp );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    m = p.matcher( rs.getString( 1 ) );
                    if( m.find() )
                    {
                        long number = Utils.parseLong( m.group( numberPosition ), 0 );
                        if( number > lastNumber )
                            lastNumber = number;
                    }
                }
                rs.close();
                ps.close();
            }
            // Next free number: 13 in the example above, or 1 when no title matches or the mask
            // has no N fragment.
            lastNumber++;

            // Each fragment is replaced through getFullString, a regular expression for its mask
            // text, so every repeat of the same mask changes at once. Masks with unknown names
            // stay as written.
            result = namePattern;
            // обход разобранных элементов
            PatternPart NRpart = null;
            for( PatternPart pp : parts )
            {
                if( pp.letter.equals( "N" ) )
                {
                    // The # digits are optional and the count zeros force padding. So 13 with
                    // ${N4} becomes 0013, while a number wider than the padding keeps all its
                    // digits.
                    DecimalFormat df = new DecimalFormat( "############" + Utils.multiLetter( "0", pp.count ) );
                    result = result.replaceAll( pp.getFullString(), df.format( lastNumber ) );
                }
                else if( pp.letter.equals( "NR" ) )
                {
                    // NR is only noted here and filled after the loop, once every other mask has
                    // been replaced, because its counter depends on the surrounding text.
                    NRpart = pp;
                }
                else if( pp.letter.equals( "Y" ) )
                {
                    DateFormat df = null;
                    // ${Y2} gives a two-digit year; ${Y} or any other width gives four digits.
                    if( pp.count == 2 )
                        df = new SimpleDateFormat( "yy" );
                    else
                        df = new SimpleDateFormat( "yyyy" );

                    result = result.replaceAll( pp.getFullString(), df.format( date.getTime() ) );
                }
                else if( "card_login".equals( pp.letter ) || "card".equals( pp.letter ) )
                {
                    // Both card and card_login read the card key. A non-Integer value makes the
                    // cast throw, which ends substitution early; a missing value is written as 0.
                    Integer login = (Integer)titleParams.get( TITLE_PARAM_CARD );
                    if( login != null )
                    {
                        // A width digit zero-pads the number to that width. Otherwise a format
                        // after the colon is used as a DecimalFormat pattern, and failing both,
                        // the plain number is inserted.
                        if(pp.count > 0)
                        {
                            DecimalFormat df = new DecimalFormat( Utils.multiLetter( "0", pp.count ) );
                            result = result.replaceAll( pp.getFullString(), df.format( login ) );
                        }
                        else if( Utils.notEmptyString( pp.format ) )
                        {
                            DecimalFormat df = new DecimalFormat( pp.format );
                            result = result.replaceAll( pp.getFullString(), df.format( login ) );
                        }
                        else
                        {
                            result = result.replaceAll( pp.getFullString(), String.valueOf( login ) );
                        }
                    }
                    else
                    {
                        result = result.replaceAll( pp.getFullString(), "0" );
                    }
                }
                else if( pp.letter.equals( TITLE_PARAM_CARD_SERIES ) )
                {
                    String serial = (String)titleParams.get( TITLE_PARAM_CARD_SERIES );
                    if(serial != null)
                    {
                        result = result.replaceAll( pp.getFullString(), serial );
                    }
                    else
                    {
                        result = result.replaceAll( pp.getFullString(), "0" );
                    }
                }
                else if( "time".equals( pp.letter ) )
                {
                    // ${time:pattern} formats the given date with any SimpleDateFormat pattern;
                    // plain ${time} defaults to the two-digit year.
                    String timeFormat = pp.format;
                    if(Utils.isEmptyString( timeFormat ))
                        timeFormat = "yy";

                    SimpleDateFormat df = new SimpleDateFormat( timeFormat );
                    result = result.replaceAll( pp.getFullString(), df.format( date.getTime() ) );
                }
            }

            // обработка фрагмента нумерации по префикс-постфиксу
            if( NRpart != null )
            {
                // Only the last NR fragment seen is filled. Its value is one above the largest
                // counter among contracts whose titles already share the text around it,
                // zero-padded to the fragment width. For example, B-23/${NR3}, with B-23/004 and
                // B-23/011 already present, becomes B-23/012.
                DecimalFormat df = new DecimalFormat( Utils.multiLetter( "0", NRpart.count ) );
                int lastCurNumber = getLastContractWithPattern( result, NRpart.count, con );
                result = result.replaceAll( NRpart.getFullString(), df.format( lastCurNumber ) );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Получение данных всех шаблонов
	 * @return
	 */
	public Map<Integer, Document> getListPatternData()
	{
		// Maps each pattern id to its parsed XML document. Rows with null or empty data are left
		// out, and on an SQL error the entries read so far are returned.
		Map<Integer, Document> map = new HashMap<Integer, Document>();
		
		String query = "SELECT id, data FROM contract_pattern"; 
		 
		try
		{
			PreparedStatement ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery( query );
			while(rs.next())
			{
				byte[] data = rs.getBytes( "data" );
				if(data != null && data.length > 0)
				{
					map.put( rs.getInt( "id" ), XMLUtils.parseDocument( new ByteArrayInputStream( data ) ) );
				}
			}
			rs.close();
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		 
		return map;
	}
	
	/**
	 * Обновление дополнительных данных шаблона договора
	 * @param idPattern
	 * @param data
	 */
	public void setDataPattern(int idPattern, Document data)
	{
		try
		{
			// Replaces only the data column. Unlike updateContaractPattern, no general element is
			// added, so the document is stored exactly as given.
			String query = "UPDATE contract_pattern SET data=? WHERE id=?"; 
			PreparedStatement ps = con.prepareStatement( query );
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 4096 );
			XMLUtils.serialize( data, bos, "UTF-8" );
			ps.setBytes( 1, bos.toByteArray() );
			ps.setInt( 2, idPattern );
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * the key is id of the pattern param group, the value is the number of patterns with this param group
	 * @return
	 * @throws BGException 
	 */
	public Map<Integer, Integer> getPatternParameterGroupCountMap() throws BGException
	{
		// Counts patterns per parameter group id, with a NULL pgid read by getInt as 0. Unlike the
		// other methods here, an SQL error is wrapped in BGException and thrown.
		final Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		try
		{
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery( "SELECT pgid, COUNT(*) FROM contract_pattern GROUP BY pgid" );
			while(rs.next())
			{
				map.put( rs.getInt( 1 ), rs.getInt( 2 ) );
			}
			rs.close();
			st.close();
		}
		catch (SQLException ex)
		{
			throw new BGException( ex );
		}
		return map;
	}
	
	/**
	 * Часть класса паттерна
	 * 
	 */
	private static class PatternPart
	{
		
		/**
		 * Mask name as parsed, such as N, NR, Y, card or time.
		 */
		public String letter;
		
		/**
		 * Width digit that follows the name, or 0 when the mask has none.
		 */
		public int count;
		
		/**
		 * Text after the colon, or null when the mask has none.
		 */
		public String format;

		public PatternPart()
		{
		}

		/**
		 * Получить полную строку (которой заменяется) паттерна ${[A-Z]{count}([:].+)? }
		 * @return
		 */
		public String getFullString()
		{
			// Rebuilds the mask as an escaped regular expression for String.replaceAll. For
			// example, letter N with count 4 gives \$\{N4\}, and letter time with format yy gives
			// \$\{time:yy\}.
			StringBuffer result = new StringBuffer( 10 );
			result.append( "\\$\\{" );
			result.append( letter );
			if( format != null )
			{
				result.append( ":" ).append(format);
			}
			if( count != 0 )
			{
				result.append( count );
			}
			result.append( "\\}" );
			return result.toString();
		}
		
	}
	
	/**
	 * Получить значение последнего созданного договора по маске
	 * @param currentTitle
	 * @param numsCount
	 * @param con
	 * @return
	 * @throws SQLException
	 */
	private static int getLastContractWithPattern(String currentTitle,
	        int numsCount, Connection con) throws SQLException
	{
		// Returns one above the largest counter found in existing titles. It returns exactly 0
		// when the title has no text around the NR mask.
		int result = 0;
		
		// Splits the title around its ${NR<count>} mask. The greedy first group makes the last
		// such mask the split point.
		Pattern nrPattern = Pattern.compile( "([\\S\\s]*)\\$\\{NR" + numsCount
		        + "\\}([\\S\\s]*)" );
				
		String partone = null;
		String parttwo = null;
		
		Matcher m = nrPattern.matcher( currentTitle );
		if( m.find() )
		{
			partone = m.group( 1 );
			parttwo = m.group( 2 );
		}
		
		if( Utils.isBlankString( partone ) && Utils.isBlankString( parttwo ) )
			return result;
		
		String query = "SELECT title FROM contract WHERE title LIKE ?";
		PreparedStatement ps = con.prepareStatement( query );
		// LIKE prefix%suffix narrows the rows in the database. The regular expression then
		// requires numsCount digits right after the prefix, so with prefix B-23/ and width 3 it
		// accepts B-23/011 but not B-23/11.
		ps.setString( 1, partone + "%" + parttwo );
		ResultSet rs = ps.executeQuery();
		
		Pattern takeNumPat = Pattern.compile( partone + "(\\d{" + numsCount
		        + "})" + parttwo );
		
		while( rs.next() )
		{
			// A failure on one row is ignored so that the remaining titles are still scanned.
			try
			{
				Matcher takeNum = takeNumPat.matcher( rs.getString( 1 ) );
				if( takeNum.find() )
				{
					String snum = takeNum.group( 1 );

					int number = Utils.parseInt( snum );

					if( number > result )
						result = number;
				}
			}
			catch( Exception e )
			{
			}
		}
		rs.close();
		ps.close();
		
		return result + 1;
	}
	
}
