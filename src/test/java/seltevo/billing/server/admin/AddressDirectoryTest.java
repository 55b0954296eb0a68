/*
 * Works through the admin module's address directory. It makes a country, cities, streets, an area
 * and houses, searches them, sets and removes an extra config value, then deletes them in an order
 * the server accepts. A second test lists and deletes free-text contract addresses. Each step uses
 * ids read back from the tables with one(...) after the earlier requests.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Address directory, custom (free-text) addresses: module=admin. */
public class AddressDirectoryTest
	extends AdminTestBase
{
	@Test
	public void a1_directory()
		throws Exception
	{
		String c = unique( "Country" );
		// mode 20 with id -1 adds a country, which is then found in address_country by its title.
		ok( "module=admin&action=UpdateAddressDirectory&mode=20&id=-1&title=" + c );
		String countryId = one( "SELECT id FROM address_country WHERE title=?", c );
		String city = unique( "City" );
		ok( "module=admin&action=UpdateAddressDirectory&mode=5&id=-1&title=" + city + "&countryId=" + countryId );
		// A second city, named with the city title plus "B", is why the start-of-title city search
		// below finds 2 records.
		ok( "module=admin&action=UpdateAddressDirectory&mode=5&id=-1&title=" + city + "B&countryId=" + countryId );
		String cityId = one( "SELECT id FROM address_city WHERE title=?", city );
		// a config line with nothing after "=" stores an empty value
		String town = unique( "Town" );
		// config carries key=value lines joined by CRLF and URL-encoded; "note=" has nothing after
		// the "=".
		ok( "module=admin&action=UpdateAddressDirectory&mode=5&id=-1&title=" + town + "&countryId=" + countryId + "&config=" + enc( "code=0274\r\nnote=" ) );
		String townId = one( "SELECT id FROM address_city WHERE title=?", town );
		assertEquals( "", one( "SELECT value FROM address_config WHERE table_id='address_city' AND record_id=? AND `key`='note'", townId ) );
		// mode 7 adds streets, read back from address_street, and only Lenina gets an index. mode
		// 6 adds an area, read back from address_area.
		ok( "module=admin&action=UpdateAddressDirectory&mode=7&id=-1&title=Lenina&cityid=" + cityId + "&index=450000" );
		ok( "module=admin&action=UpdateAddressDirectory&mode=7&id=-1&title=Mira&cityid=" + cityId );
		ok( "module=admin&action=UpdateAddressDirectory&mode=6&id=-1&title=Center&cityid=" + cityId );
		String streetId = one( "SELECT id FROM address_street WHERE cityid=? AND title='Lenina'", cityId );
		String areaId = one( "SELECT id FROM address_area WHERE cityid=?", cityId );
		// no title: refused
		assertTrue( admin( "module=admin&action=UpdateAddressDirectory&mode=7&id=-1&cityid=" + cityId ).contains( "status=\"error\"" ) );

		// id=new adds a house. "10a" is stored as house 10 with frac "a", as the frac check below
		// shows.
		String house = ok( "module=admin&action=UpdateAddressHouse&id=new&streetid=" + streetId + "&areaid=" + areaId + "&houseAndFrac=10a&amount=20&comment=c1" );
		assertTrue( house, house.contains( "<address hid=" ) );
		ok( "module=admin&action=UpdateAddressHouse&id=new&streetid=" + streetId + "&houseAndFrac=12" );
		// Adding house 12 to the same street a second time is refused with "Дом уже имеется".
		assertTrue( admin( "module=admin&action=UpdateAddressHouse&id=new&streetid=" + streetId + "&houseAndFrac=12" ).contains( "Дом уже имеется" ) );
		assertEquals( "a", one( "SELECT frac FROM address_house WHERE streetid=? AND house=10", streetId ) );

		String streets = ok( "module=admin&action=GetAddressStreet&city=" + cityId );
		// In the street list, f1 holds the street titles and f4 holds the index.
		assertTrue( streets, streets.contains( "f1=\"Lenina\"" ) && streets.contains( "f1=\"Mira\"" ) && streets.contains( "f4=\"450000\"" ) );
		String found = ok( "module=admin&action=SearchAddressDirectory&mode=house&streetId=" + streetId );
		assertTrue( found, found.contains( "house=\"10a\"" ) && found.contains( "house=\"12\"" ) && found.contains( "country_title=\"" + c + "\"" ) );
		found = ok( "module=admin&action=SearchAddressDirectory&mode=city&searchCity=" + city + "&searchCityMode=start" );
		// City and CityB both start with the searched text, which gives recordCount 2.
		assertTrue( found, found.contains( "recordCount=\"2\"" ) );
		// FilterHouse titles join the street and the house with ", ".
		assertTrue( ok( "module=admin&action=FilterHouse&streetid=" + streetId ).contains( "title=\"Lenina, 10a\"" ) );

		ok( "module=admin&action=UpdateAddressExtraParams&addressType=city&mode=5&recordId=" + cityId + "&key=code&value=0274&flag=upd" );
		assertEquals( "0274", one( "SELECT value FROM address_config WHERE table_id='address_city' AND record_id=? AND `key`='code'", cityId ) );
		ok( "module=admin&action=DeleteAddressExtraParams&addressType=city&mode=5&recordId=" + cityId + "&key=code" );
		// code was the city's only config key, so after it is deleted no config row is left for
		// the city.
		assertNull( one( "SELECT value FROM address_config WHERE table_id='address_city' AND record_id=?", cityId ) );

		// a street with houses is not deleted; after its houses it is
		assertTrue( admin( "module=admin&action=DeleteAddressDirectory&mode=7&id=" + streetId ).contains( "есть дома" ) );
		// Both houses are looked up by number and deleted, because the street is refused ("есть
		// дома") while it still has houses.
		for( String hid : new String[] { one( "SELECT id FROM address_house WHERE streetid=? AND house=10", streetId ), one( "SELECT id FROM address_house WHERE streetid=? AND house=12", streetId ) } )
		{
			ok( "module=admin&action=DeleteAddressHouse&id=" + hid );
		}
		ok( "module=admin&action=DeleteAddressDirectory&mode=7&id=" + streetId );
		assertNull( one( "SELECT id FROM address_street WHERE id=?", streetId ) );
		// deleting the city takes its areas and streets with it
		ok( "module=admin&action=DeleteAddressDirectory&mode=5&id=" + cityId );
		// Deleting the city also removes its area and its remaining street, Mira.
		assertNull( one( "SELECT id FROM address_area WHERE cityid=?", cityId ) );
		assertNull( one( "SELECT id FROM address_street WHERE cityid=?", cityId ) );
	}

	@Test
	public void a2_customAddresses()
		throws Exception
	{
		String title = unique( "Address" );
		// pt=2 adds an address-type contract parameter, whose values live in
		// contract_parameter_type_2. Its id is read back for the rows inserted below.
		ok( "module=admin&action=UpdateContractParameter&id=0&pt=2&title=" + title );
		String pid = one( "SELECT id FROM contract_parameters_pref WHERE title=?", title );
		assertTrue( ok( "module=admin&action=AddressCustomInit" ).contains( "title=\"" + title + "\"" ) );

		// two free-text addresses (hid=0) of contracts 901 and 902, one bound to a house
		update( "INSERT INTO contract_parameter_type_2 (cid, pid, hid, address, comment) VALUES (901, ?, 0, 'Somewhere 1', ''), (902, ?, 0, 'Somewhere 2', ''), (903, ?, 5, 'Bound', '')", pid, pid, pid );
		String list = ok( "module=admin&action=AddressCustomEditor&whoseParam=contract&pid=" + pid );
		// The editor lists only free-text addresses (hid 0); the row bound to house 5 is left out.
		assertTrue( list, list.contains( "Somewhere 1" ) && list.contains( "Somewhere 2" ) && !list.contains( "Bound" ) );

		ok( "module=admin&action=DeleteAddressParameter&cid=901&pid=" + pid );
		// The delete removes only contract 901's address for this parameter, and contract 902's
		// stays.
		assertNull( one( "SELECT address FROM contract_parameter_type_2 WHERE cid=901 AND pid=?", pid ) );
		assertEquals( "Somewhere 2", one( "SELECT address FROM contract_parameter_type_2 WHERE cid=902 AND pid=?", pid ) );
	}
}
