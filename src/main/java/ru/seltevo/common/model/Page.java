package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.bind.annotation.XmlAttribute;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Описывает пейджинг в табличном представлении
 */
public class Page
{
	public static final String RECORD_COUNT = "recordCount";
	public static final String PAGE_COUNT = "pageCount";
	public static final String PAGE_INDEX = "pageIndex";
	public static final String PAGE_SIZE = "pageSize";

	/**
	 * Количество записей на странице
	 */
	private int pageSize = 0;

	/**
	 * Номер страницы
	 */
	private int pageIndex = 0;

	/**
	 * Всего страниц в выборке
	 */
	private int pageCount = 0;

	/**
	 * Всего записей в выборке
	 */
	private int recordCount = 0;

	public Page()
	{
	}

	public Page(int pageIndex, int pageSize)
	{
		this.pageSize = pageSize;
		this.pageIndex = pageIndex;
	}

	@XmlAttribute
	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}

	@XmlAttribute
	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	@XmlAttribute
	public int getPageCount()
	{
		return pageCount;
	}

	public void setPageCount(int pageCount)
	{
		this.pageCount = pageCount;
	}

	/**
	 * Получить индекс первой записи на странице
	 * @return
	 */
	public int getPageFirstRecordNumber()
	{
		// Page index counts from 1; index 0 or less means the first record. For example, page 3
		// with size 20 starts at record 40.
		return getPageIndex() <= 0 ? 0 : ((getPageIndex()-1)*getPageSize());
	}

	@XmlAttribute
	public int getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount(int recordCount)
	{
		this.recordCount = recordCount;

		// вычисление кол-ва страниц
		if(recordCount > 0 && pageSize > 0)
			pageCount = (int)Math.ceil(recordCount/(double)pageSize);
		else
			pageCount = 1;
	}

	/**
	 * Генерирует фразу LIMIT для запроса.
	 * @return
	 */
	public String sqlLimit()
	{
		StringBuilder result = new StringBuilder(40);
		// With no page index or page size, an empty string is returned and the query is not
		// limited.
		if(pageIndex > 0 && pageSize > 0)
		{
			result.append(" LIMIT ");
			// MySQL offset form "LIMIT offset, count"; page 2 of size 10 gives " LIMIT 10, 10".
			result.append((pageIndex-1)*pageSize);
			result.append(", ");
			result.append(pageSize);
		}
		return result.toString();
	}

	/**
	 * Вызовет после выполнения запроса, помеченного "SQL_CALC_FOUND_ROWS".
	 * @param con
	 * @throws SQLException
	 */
	public void processFoundRows(Connection con) throws SQLException
	{
		// This only gives the total when called on the same connection right after the query using
		// SQL_CALC_FOUND_ROWS.
		setRecordCount(ServerUtils.foundRows(con));
	}

	/**
	 * Вернёт количество записей из xml модели пейджинга.
	 * @param element
	 * @return
	 */
	public static int getRecordCount(Element element)
	{
		// A null element gives -1; a missing or invalid attribute also gives -1.
		int result = -1;
		if(element!=null)
			result = Utils.parseInt(element.getAttribute(RECORD_COUNT), -1 );
		return result;
	}

	/**
	 * Вернёт № страницы из xml модели пейджинга.
	 * @param element
	 * @return
	 */
	public static int getPageIndex(Element element)
	{
		// A missing attribute defaults to page 1, but a null element still gives -1.
		int result = -1;
		if(element!=null)
			result = Utils.parseInt(element.getAttribute(PAGE_INDEX), 1 );
		return result;
	}

	/**
	 * Вернёт кол-во записей на страницу из xml модели пейджинга.
	 * @param element
	 * @return
	 */
	public static int getPageSize(Element element)
	{
		int result = -1;
		if(element!=null)
			result = Utils.parseInt(element.getAttribute(PAGE_SIZE), -1 );
		return result;
	}

	/**
	 * Вернёт кол-во страниц из xml модели пейджинга.
	 * @param element
	 * @return
	 */
	public static int getPageCount(Element element)
	{
		int result = -1;
		// A missing attribute defaults to 1 page; a null element gives -1.
		if(element!=null)
			result = Utils.parseInt(element.getAttribute(PAGE_COUNT), 1 );
		return result;
	}
}
