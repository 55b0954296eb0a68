/*
 * Seeds one phone parameter row and one log row in the old tables, runs the
 * ContractParameterPhoneConvertor program in the server folder, then reads the new tables back.
 * The row fills phone slots 1 and 3 and leaves 2 empty. The item check therefore expects one row
 * per filled slot, each keeping its slot number.
 */
package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;

/**
 * ContractParameterPhoneConvertor moves the phone parameters of contract_parameter_type_9(_log) into
 * contract_parameter_type_phone, _item (one row per filled phone) and _log, then renames the old tables.
 */
public class PhoneConvertorTest
{
	@Test
	public void phonesMoved()
		throws Exception
	{
		ContainerServer.start();
		try( Connection con = ContainerServer.db(); Statement st = con.createStatement() )
		{
			st.executeUpdate( "INSERT INTO contract_parameter_type_9 (pid, cid, value, phone1, phone_format1, phone_comm1, phone3, phone_format3)"
				+ " VALUES (5, 9501, '+7 (495) 1234567; +7 (926) 7654321', '74951234567', '11', 'office', '79267654321', '11')" );
			st.executeUpdate( "INSERT INTO contract_parameter_type_9_log (pid, cid, val, phone1, phone_format1, dt_change, user_id)"
				+ " VALUES (5, 9501, '+7 (495) 1234567', '74951234567', '11', '2026-05-01 10:00:00', 1)" );
		}

		ContainerServer.run( ContainerServer.DIR, "ru.seltevo.bgbilling.server.util.ContractParameterPhoneConvertor" );

		try( Connection con = ContainerServer.db(); Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( "SELECT value FROM contract_parameter_type_phone WHERE pid=5 AND cid=9501" );
			assertTrue( rs.next() );
			assertEquals( "+7 (495) 1234567; +7 (926) 7654321", rs.getString( 1 ) );
			// GROUP_CONCAT ordered by n joins n:phone:comment with commas, and a missing comment
			// becomes an empty field, as the trailing colon of slot 3 shows.
			rs = st.executeQuery( "SELECT GROUP_CONCAT(CONCAT(n, ':', phone, ':', IFNULL(comment, '')) ORDER BY n) FROM contract_parameter_type_phone_item WHERE pid=5 AND cid=9501" );
			rs.next();
			assertEquals( "1:74951234567:office,3:79267654321:", rs.getString( 1 ) );
			rs = st.executeQuery( "SELECT data FROM contract_parameter_type_phone_log WHERE pid=5 AND cid=9501" );
			assertTrue( rs.next() );
			// The log text lists each slot as phone.N= followed by number, format and comment;
			// only the start of it is compared.
			assertTrue( rs.getString( 1 ).startsWith( "phone.1=74951234567 11 \nphone.2=" ) );
			// In LIKE the underscores are single-character wildcards, so the collected names are
			// checked for exact matches.
			rs = st.executeQuery( "SHOW TABLES LIKE 'contract_parameter_type_9%'" );
			java.util.Set<String> tables = new java.util.HashSet<String>();
			while( rs.next() ) tables.add( rs.getString( 1 ) );
			assertTrue( tables.toString(), tables.contains( "contract_parameter_type_9_old" ) && tables.contains( "contract_parameter_type_9_log_old" ) );
			// The original table name must be gone after the rename.
			assertFalse( tables.contains( "contract_parameter_type_9" ) );
		}
	}
}
