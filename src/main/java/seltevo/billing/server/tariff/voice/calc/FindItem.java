package seltevo.billing.server.tariff.voice.calc;

/**
 * Узел префиксного дерева кодов: одна цифра номера. Узел последней цифры кода несёт значение кода
 * (id направления или зоны), его уровень в дереве кодов и допустимый диапазон уровней.
 */
public class FindItem
{
	/** дочерние узлы по цифре 0-9, null - нет */
	private FindItem[] subItems;

	/** значение кода (id направления или зоны), 0 - узел не соответствует коду */
	private int id;
	/** уровень кода в дереве кодов (1 - коды верхнего уровня) */
	private int level;
	/** начальный уровень, 0 - не задан */
	private int startLevel;
	/** конечный уровень, 0 - не задан */
	private int endLevel;

	public FindItem getSubItem( int digit )
	{
		// Out-of-range digits and nodes without children both give null.
		if( subItems == null || digit < 0 || digit > 9 )
			return null;
		return subItems[digit];
	}

	/**
	 * An existing child at that digit is replaced, together with its whole subtree.
	 */
	public void addSubItem( int digit, FindItem item )
	{
		if( digit < 0 || digit > 9 )
			throw new IllegalArgumentException( "Not a digit: " + digit );
		if( subItems == null )
			subItems = new FindItem[10];
		subItems[digit] = item;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public void setLevel( int level )
	{
		this.level = level;
	}

	public void setStartLevel( int startLevel )
	{
		this.startLevel = startLevel;
	}

	public void setEndLevel( int endLevel )
	{
		this.endLevel = endLevel;
	}

	/**
	 * Проход по цифрам номера от req.currentPosition. Результатом становится самый длинный код,
	 * уровень которого попадает в диапазон уровней, заданный ближайшим кодом пути с заданными
	 * start_level и end_level (или сам без ограничений). Найденное значение пишется в поле запроса,
	 * выбранное req.whatSet; если ничего не найдено, поле не меняется.
	 */
	public void find( ZoneDestFindRequest req )
	{
		String number = req.number;
		// A numberLength of 0 or less means the whole number. The search never goes past the
		// string's end.
		int length = Math.min( req.numberLength > 0 ? req.numberLength : number.length(), number.length() );

		int found = 0;
		int rangeStart = 0;
		int rangeEnd = 0;

		FindItem item = this;
		while( req.currentPosition < length )
		{
			char c = number.charAt( req.currentPosition );
			// The walk stops at the first non-digit or missing child. currentPosition is then left
			// just after the last digit matched.
			if( c < '0' || c > '9' )
				break;
			item = item.getSubItem( c - '0' );
			if( item == null )
				break;
			req.currentPosition++;

			if( item.id > 0 )
			{
				// a code with its own level range replaces the range inherited from shorter codes
				if( item.startLevel > 0 && item.endLevel > 0 )
				{
					rangeStart = item.startLevel;
					rangeEnd = item.endLevel;
				}
				// Example: code "7" at level 1 sets range 2..3, so "7" itself is not taken, but
				// "79" at level 2 is. With no range set, every code on the path counts and the
				// longest wins.
				if( rangeStart <= 0 || rangeEnd <= 0 || ( item.level >= rangeStart && item.level <= rangeEnd ) )
					found = item.id;
			}
		}

		// When nothing is found, the earlier value of the target field stays.
		if( found > 0 )
		{
			if( req.whatSet == ZoneDestFindRequest.SET_ZONE )
				req.zoneId = found;
			else
				req.destId = found;
		}
	}
}
