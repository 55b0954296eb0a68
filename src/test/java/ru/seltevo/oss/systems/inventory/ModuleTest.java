/*
 * Makes two contracts through the admin interface and adds module 1 to each. It then wraps the
 * first contract and deletes the second, checking the contract table after each step.
 */
package ru.seltevo.oss.systems.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * The server part of the inventory module (module 1): the contract jobs that hand events to a contract's modules.
 */
public class ModuleTest
	extends OssTestBase
{
	@Test
	public void contractWithTheModuleWrapsAndDeletes()
		throws Exception
	{
		int[] cids = new int[2];
		for( int i = 0; i < 2; i++ )
		{
			String answer = admin( "module=contract&action=NewContract&date=01.12.2026&pattern_id=0&title=inv-" + RUN + "-" + i );
			// The (?s) flag lets .* cross line breaks, so the whole answer is replaced by the
			// digits of the first contract id attribute. An answer without one makes parseInt
			// throw.
			cids[i] = Integer.parseInt( answer.replaceAll( "(?s).*<contract id=\"(\\d+)\".*", "$1" ) );
			admin( "module=contract&action=ContractModuleAdd&cid=" + cids[i] + "&module_id=1" );
		}
		String wrap = admin( "module=contract&action=WrapContract&date=15.12.2026&pattern_id=0&cid=" + cids[0] );
		assertTrue( wrap, wrap.contains( "<contract id=" ) );
		// Wrapping ends the old contract's date2 on the day before the wrap date.
		assertEquals( "2026-12-14", query( "SELECT date2 FROM contract WHERE id=" + cids[0] ) );
		String delete = admin( "module=contract&action=DeleteContract&cid=" + cids[1] );
		assertTrue( delete, !delete.contains( "status=\"error\"" ) );
		// A null from query means the deleted contract's row is gone.
		assertNull( query( "SELECT id FROM contract WHERE id=" + cids[1] ) );
	}
}
