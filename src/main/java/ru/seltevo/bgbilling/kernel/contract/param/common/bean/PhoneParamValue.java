package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Значение параметра-телефона. Включает в себя список телефонов.
 */
public class PhoneParamValue implements Serializable, Iterable<PhoneParamItem>
{
	/**
	 * Список параметров {@link PhoneParamItem}.
	 */
	private List<PhoneParamItem> list = new ArrayList<PhoneParamItem>();

	/**
	 * Kept separately from the item list: setPhones does not change the list, and getData builds
	 * its text from the list, not from this field.
	 */
	private String phones;

	/**
	 * Конструктор по умолчанию.
	 */
	public PhoneParamValue() {}

	/**
	 * Возвращает строковое представление всех телефонов.
	 * 
	 * @return строковое представление всех телефонов.
	 */
	public String getPhones() {
		return phones;
	}

	/**
	 * Задаёт строковое представление всех телефонов.
	 * 
	 * @param phones
	 *            строковое представление всех телефонов.
	 */
	public void setPhones(final String phones) {
		this.phones = phones;
	}

	/**
	 * Возвращает телефон по индексу из списка.
	 * 
	 * @param index
	 *            индекс.
	 * @return телефон по индексу из списка.
	 */
	public PhoneParamItem getPhoneItem(final int index)
	{
		// An index outside 0..size()-1 throws IndexOutOfBoundsException.
		return list.get(index);
	}

	/**
	 * Возвращает телефоны в виде строк "phone.N=телефон формат комментарий".
	 */
	public String getData()
	{
		final StringBuilder data = new StringBuilder();

		if( list != null )
		{
			int index = 1;
			for( Iterator<PhoneParamItem> iterator = this.iterator(); iterator.hasNext(); )
			{
				PhoneParamItem item = iterator.next();
				data.append( "phone." );
				data.append( index++ );
				data.append( "=" );
				// Null fields become empty strings, so both separating spaces are always written.
				data.append( maskNull( item.getPhone() ) );
				data.append( " " );
				data.append( maskNull( item.getFormat() ) );
				data.append( " " );
				data.append( maskNull( item.getComment() ) );
				data.append( "\n" );
			}
		}

		return data.toString();
	}

	/**
	 * Turns null into "" and line breaks into spaces, so each phone stays on its own output line.
	 */
	private String maskNull(final String value)
	{
		String result = "";
		if( value != null )
		{
			result = value;

			// не пропускаем концы строк в result
			result = result.replace( '\n', ' ' );
		}
		return result;
	}

	/**
	 * Возвращает итератор для списка {@link PhoneParamItem}.
	 */
	@Override
	public Iterator<PhoneParamItem> iterator()
	{
		return list.iterator();
	}

	/**
	 * Добавляет телефон {@link PhoneParamItem} в конец списка.
	 * 
	 * @param address
	 *            телефон.
	 */
	public void addPhoneItem(final PhoneParamItem address)
	{
		list.add( address );
	}

	/**
	 * Добавляет телефон {@link PhoneParamItem} в конкретное место списка.
	 * 
	 * @param index
	 *            индекс элемента в списке, перед которым будет вставлен новый телефон.
	 * @param address
	 *            новый телефон.
	 */
	public void addPhoneItem(final int index, final PhoneParamItem address)
	{
		list.add( index, address );
	}

	/**
	 * Удаляет телефон из списка по индексу.
	 * 
	 * @param index
	 *            индекс элемента в списке, который будет удалён.
	 * @return телефон, который был удалён.
	 */
	public PhoneParamItem removePhoneItem(final int index)
	{
		return list.remove( index );
	}

	/**
	 * Удаляет все элементы из списка.
	 */
	public void clearParamItems()
	{
		list.clear();
	}

	/**
	 * Количество телефонов в списке значения.
	 * 
	 * @return количество телефонов.
	 */
	public int size()
	{
		return list.size();
	}
}
