/*
 * Value holder pairing a contract id and an sid with a BigDecimal cost; getKey joins the ids as
 * "cid_sid", e.g. 12 and 3 give "12_3".
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

public class CostSum
	{
		public int cid;
		public int sid;
		public BigDecimal cost;
		
		public CostSum( int cid, int sid, BigDecimal cost )
		{
			this.cid = cid;
			this.sid = sid;
			this.cost = cost;
		}
		
		public String getKey()
		{
			StringBuffer key = new StringBuffer( 6 );
			key.append( this.cid );
			key.append( "_" );
			key.append( this.sid );
			return key.toString();
		}
	}
