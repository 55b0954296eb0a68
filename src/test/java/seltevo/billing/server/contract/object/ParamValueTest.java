/*
 * Tests object parameter values and their history. Each test creates fresh parameters of a kind (1
 * text, 2 list, 3 date, 4 address, 5 flag), a type holding them and an object of that type. Values
 * are written through the per-kind update actions. The checks read the per-kind value tables and
 * log tables directly, and search the XML of the read actions as text.
 */
package seltevo.billing.server.contract.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The parameter values of an object and their history (module contract.object).
 */
public class ParamValueTest
	extends ObjectTestBase
{
	/** Values of each kind land in their tables and show in the object's parameter table. */
	@Test
	public void values()
		throws Exception
	{
		int text = param( unique( "text-" ), 1, false );
		// A list parameter can only take ids from its own list values, so one value is created
		// next.
		int list = param( unique( "list-" ), 2, false );
		int date = param( unique( "date-" ), 3, false );
		int flag = param( unique( "flag-" ), 5, false );
		ok( "ListValueUpdate", "id=0&param_id=" + list + "&title=Green" );
		// The new value is the only one for this fresh parameter, so the highest id belongs to it.
		int green = id( "SELECT MAX(id) FROM object_list_value WHERE param_id=?", list );
		// The type holds all four parameters, so the object can carry a value of each kind.
		int o = object( contract( unique( "pv-" ) ), type( unique( "t-" ), "", text, list, date, flag ), "o", null, null );

		ok( "TextParamValueUpdate", "object=" + o + "&param=" + text + "&value=abc" );
		ok( "ListParamValueUpdate", "object=" + o + "&param=" + list + "&value=" + green );
		// The date goes in as day.month.year; the next line shows it stored as year-month-day.
		ok( "DateParamValueUpdate", "object=" + o + "&param=" + date + "&value=15.02.2026" );
		ok( "FlagParamValueUpdate", "object=" + o + "&param=" + flag + "&value=1" );
		assertEquals( "2026-02-15", one( "SELECT value FROM object_param_value_date WHERE object_id=? AND param_id=?", o, date ) );
		// The flag value 1 is stored as 1 in its own table.
		assertEquals( "1", one( "SELECT value FROM object_param_value_flag WHERE object_id=? AND param_id=?", o, flag ) );

		// The parameter table shows each value in display form: the list id as its title, the date
		// again as day.month.year and the flag as true.
		String table = ok( "ObjectParamTable", "object=" + o );
		assertTrue( table, table.contains( "value=\"abc\"" ) && table.contains( "value=\"Green\"" )
			&& table.contains( "value=\"15.02.2026\"" ) && table.contains( "value=\"true\"" ) );
		String get = ok( "ListParamValueGet", "object=" + o + "&param=" + list );
		// The list read returns both the stored value id and the title it resolves to.
		assertTrue( get, get.contains( "value=\"" + green + "\"" ) && get.contains( "title=\"Green\"" ) );

		// list value 0 ("not set") removes the value
		ok( "ListParamValueUpdate", "object=" + o + "&param=" + list + "&value=0" );
		// No row is left for the list parameter.
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_param_value_list WHERE object_id=? AND param_id=?", o, list ) );
	}

	/** History is written only for a parameter that keeps it and only when the value really changes; it can be read and cleared. */
	@Test
	public void history()
		throws Exception
	{
		int kept = param( unique( "kept-" ), 1, true );
		int notKept = param( unique( "free-" ), 1, false );
		int o = object( contract( unique( "pv-" ) ), type( unique( "t-" ), "", kept, notKept ), "o", null, null );

		// v1, then v2, then v2 again: only the first two change the value, so the log gets two
		// rows and the repeat adds none.
		ok( "TextParamValueUpdate", "object=" + o + "&param=" + kept + "&value=v1" );
		ok( "TextParamValueUpdate", "object=" + o + "&param=" + kept + "&value=v2" );
		ok( "TextParamValueUpdate", "object=" + o + "&param=" + kept + "&value=v2" );
		// The parameter without history writes its value but no log row.
		ok( "TextParamValueUpdate", "object=" + o + "&param=" + notKept + "&value=x" );
		assertEquals( "2", one( "SELECT COUNT(*) FROM object_param_value_text_log WHERE object_id=? AND param_id=?", o, kept ) );
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_param_value_text_log WHERE object_id=? AND param_id=?", o, notKept ) );

		// pt=1 names the text kind. v1 must come before v2, and each entry records who made it.
		String history = ok( "GetParamHistory", "object=" + o + "&param=" + kept + "&pt=1" );
		assertTrue( history, history.indexOf( "value=\"v1\"" ) < history.indexOf( "value=\"v2\"" ) && history.contains( "who=\"" ) );

		ok( "ClearParamHistory", "object=" + o + "&param=" + kept + "&pt=1" );
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_param_value_text_log WHERE object_id=? AND param_id=?", o, kept ) );

		// switching history off takes effect at once
		ok( "ParamUpdate", "id=" + kept + "&title=" + enc( unique( "kept-" ) ) + "&type=1&history=0" );
		ok( "TextParamValueUpdate", "object=" + o + "&param=" + kept + "&value=v3" );
		// After history is turned off, the change to v3 adds no log row, and the log is still
		// empty from the clear.
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_param_value_text_log WHERE object_id=? AND param_id=?", o, kept ) );
	}

	/** An address from the directory is formatted and logged; a custom address has no house. */
	@Test
	public void addresses()
		throws Exception
	{
		// An address parameter with history on, so the address log is also written.
		int place = param( unique( "place-" ), 4, true );
		int o = object( contract( unique( "pv-" ) ), type( unique( "t-" ), "", place ), "o", null, null );
		String city = unique( "city-" );
		// A city, a street and a house go straight into the directory tables. The city title is
		// unique, so the joins by title pick only the rows made here.
		try( java.sql.Connection con = db(); java.sql.Statement st = con.createStatement() )
		{
			st.executeUpdate( "INSERT INTO address_city (country_id, title) VALUES (0, '" + city + "')" );
			st.executeUpdate( "INSERT INTO address_street (cityid, title) SELECT id, 'Lenina' FROM address_city WHERE title='" + city + "'" );
			st.executeUpdate( "INSERT INTO address_house (streetid, house, frac, box_index) SELECT s.id, 12, 'a', '450000' FROM address_street s"
				+ " JOIN address_city c ON s.cityid=c.id WHERE c.title='" + city + "'" );
		}
		// The house id is found through street and city, again by the unique city title.
		int hid = id( "SELECT h.id FROM address_house h JOIN address_street s ON h.streetid=s.id JOIN address_city c ON s.cityid=c.id WHERE c.title=?", city );

		// hid selects the house; flat, pod, floor and comment are extra fields stored with it.
		ok( "AddressParamValueUpdate", "object=" + o + "&param=" + place + "&hid=" + hid + "&flat=5&pod=2&floor=3&comment=door" );
		String address = one( "SELECT address FROM object_param_value_address WHERE object_id=? AND param_id=?", o, place );
		// The formatted address holds the city, the street, the house number joined with its
		// fraction (12 and a give 12a) and the flat.
		assertTrue( address, address.contains( city ) && address.contains( "Lenina" ) && address.contains( "12a" ) && address.contains( "5" ) );
		// The log row holds exactly the same formatted text as the value row.
		assertEquals( address, one( "SELECT value FROM object_param_value_address_log WHERE object_id=? AND param_id=?", o, place ) );
		String get = ok( "AddressParamValueGet", "object=" + o + "&param=" + place );
		assertTrue( get, get.contains( "hid=\"" + hid + "\"" ) && get.contains( "street=\"Lenina\"" ) && get.contains( "flat=\"5\"" ) );

		int other = object( contract( unique( "pv-" ) ), type( unique( "t-" ), "", place ), "o2", null, null );
		ok( "AddAddressCustom", "object=" + other + "&param=" + place + "&address=" + enc( "Far away" ) + "&comment=c" );
		// A custom address is stored as the given text with hid 0, so the CONCAT gives "0 Far
		// away".
		assertEquals( "0 Far away", one( "SELECT CONCAT(hid, ' ', address) FROM object_param_value_address WHERE object_id=?", other ) );

		// an update without a house clears the value
		ok( "AddressParamValueUpdate", "object=" + o + "&param=" + place );
		// The object is left with no address row.
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_param_value_address WHERE object_id=?", o ) );
	}

	/** A value for an object that does not exist is refused and nothing is written. */
	@Test
	public void unknownObject()
		throws Exception
	{
		int text = param( unique( "text-" ), 1, true );
		// No object with id 999999 is expected to exist. call is used because an error answer is
		// expected, and that error names the id.
		String answer = call( "TextParamValueUpdate", "object=999999&param=" + text + "&value=x" );
		assertTrue( answer, answer.contains( "status=\"error\"" ) && answer.contains( "999999" ) );
		// No text value row is counted for the missing object.
		assertFalse( "1".equals( one( "SELECT COUNT(*) FROM object_param_value_text WHERE object_id=999999" ) ) );
	}
}
