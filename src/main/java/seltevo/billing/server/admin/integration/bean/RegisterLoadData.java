package seltevo.billing.server.admin.integration.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Input and running totals of one register load: the register date and title, the file, the
 * load log and the counts of lines, comment lines, bad lines and loaded lines, and the total sum.
 */
public class RegisterLoadData
{
	public Date date;
	public String title = "";
	public byte[] file;
	/**
	 * The log and the counters are filled during the load; the counters and summa start at zero.
	 */
	public StringBuilder loadLog = new StringBuilder();
	public int lineCount;
	public int commentCount;
	public int errorCount;
	public int okCount;
	public BigDecimal summa = BigDecimal.ZERO;
}
