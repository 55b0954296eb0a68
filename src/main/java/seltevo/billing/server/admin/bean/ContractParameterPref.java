package seltevo.billing.server.admin.bean;

/**
 * Contract parameter description (row of contract_parameters_pref: id, pt, sort, title, script,
 * flags packed as bits history 0x1, write 0x2, read 0x4).
 */
public class ContractParameterPref
{
	private int id;
	/**
	 * Column pt.
	 */
	private int type;
	/**
	 * Column sort.
	 */
	private int sort;
	private String title;
	private String script;
	/**
	 * These three flags are the bits of one flags value. For example, 0x5 means history and read,
	 * but not write.
	 */
	private boolean history;
	private boolean write;
	private boolean read;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	/**
	 * Parameter type (pt): 1 text, 2 address, ...
	 */
	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	/**
	 * Position in the parameter list
	 */
	public int getSort()
	{
		return sort;
	}

	public void setSort( int sort )
	{
		this.sort = sort;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	/**
	 * Check script of the value
	 */
	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
	}

	/**
	 * Values keep a history (flag bit 0x1)
	 */
	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}

	/**
	 * Write rule flag (bit 0x2)
	 */
	public boolean isWrite()
	{
		return write;
	}

	public void setWrite( boolean write )
	{
		this.write = write;
	}

	/**
	 * Read rule flag (bit 0x4)
	 */
	public boolean isRead()
	{
		return read;
	}

	public void setRead( boolean read )
	{
		this.read = read;
	}
}
