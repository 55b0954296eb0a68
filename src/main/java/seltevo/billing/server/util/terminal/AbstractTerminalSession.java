package seltevo.billing.server.util.terminal;

import seltevo.billing.server.util.AbstractSession;

import java.io.InputStream;
import java.io.OutputStream;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Command session over a text terminal. A reply ends when endString appears, or, if endString is
 * null, when regexp matches.
 */
public class AbstractTerminalSession
	extends AbstractSession
{
	protected int socketTimeTimeout = 10000;
	// конечная строка терминала.
	protected String endString = ">";
	// объект класса поиска нужных строк
	protected TerminalManager finder = null;
	//	поиск строки с помощью регулярных выражений
	protected String regexp = null;

	// ожидание чтения символов (в милисекундах)
	private long readWait = 100;

	//поток для чтения из соединения
	protected InputStream inputStream = null;

	//поток для записи в соединение
	protected OutputStream outPutStream = null;

	public AbstractTerminalSession(String ipAddress, int port)
	{
		super(ipAddress, port);
	}

	/**
	 * При переопределении, функция должна создать соединение
	 * и в выставить потоки ввода и вывода данных.
	 */
	protected void initConnection() throws Exception {}

//	инициализация соединения с терминальным сервером, в итоге можно вызвать doCommand.
	@Override
	public String connect() throws Exception
	{
		// Subclasses must set inputStream and outPutStream here, because TerminalManager is built
		// from them on the next line.
		initConnection();
		finder = new TerminalManager(inputStream, outPutStream);
		finder.setTimeout(timeout);
		finder.setReadWait(readWait);
		setEndCondition();
		// Returns the first output read after connecting.
		return finder.readFromInput();
	}

	/**
	 * Задаёт интервал ожидания при чтении данных в TerminalManager.
	 * @param readWait интервал ожидания (в милисекундах)
	 */
	public void setReadWait(long readWait)
	{
		this.readWait = readWait;
		if (finder != null)
			finder.setReadWait(readWait);
	}

	//		выставляет условие конца в зависимости от состояния endString или regexp
	private void setEndCondition()
	{
		// endString wins when both are set. With both null, the finder keeps whatever condition it
		// already had.
		if (endString != null)
			finder.setEndString(endString);
		else if (regexp != null)
			finder.setRegexp(regexp);
	}

//	выполняет комманду, возвращает результат одной строкой.
	@Override
	public String doCommand(String command) throws Exception
	{
//		т.к. состояние неизменно, ставим условие в момент вызова
		setEndCondition();
		// A carriage return is appended to end the command line.
		return finder.doCommand(command + "\r");
	}

//	асинхронное выполнение команды
	public void doCommandAsync(String command) throws Exception
	{
		// Unlike doCommand, this does not refresh the end condition first.
		finder.doCommandAsync(command + "\r");
	}

//	для команд без завершающей строки или с регулярным выражением
	public String doCommandWithoutEndSymbol(String command) throws Exception
	{
//		т.к. состояние неизменно, ставим условие в момент вызова
		setEndCondition();
		// Sends the command exactly as given, with no carriage return appended.
		return finder.doCommand(command);
	}

	@Override
	public void disconnect() throws BGException
	{}

	/**
	 * Возвращает конечную строку сеанса.
	 */
	public String getEndString()
	{
			return endString;
	}

	/**
	 * Устанавливает конечную строку сеанса.
	 */
	public void setEndString(String endString)
	{
		//если устанавливаем конец сеанса, то соответствующий метод работы автоматом переключается из регулярных выражений
		this.regexp = null;
		// The finder is not updated here; doCommand applies the new end string on its next call.
		this.endString = endString;
	}

	public String getRegexp()
	{
		return regexp;
	}

	/**
	 * Устанавливает регулярное выражение.
	 * @param regexp регулярное выражение
	 */
	public void setRegexp(String regexp)
	{
		// Setting a regexp clears endString, so the regexp becomes the active end condition.
		this.regexp = regexp;
		//если поиск по регулярным выражениям возобновляется, то поиск конечной строки отключается
		this.endString = null;
		if (finder != null)
			finder.setRegexp(regexp);
	}

	/**	@deprecated
	 * 	общий метод работы с регулярными выражениями теперь 1.
	 */
	@Deprecated
	public void setRegexp(String regexp, int regexpBufferSize)
	{
		setRegexp(regexp);
	}

	/**
	 * Возвращает время timeout сеанса.
	 */
	public int getSocketTimeTimeout()
	{
		return socketTimeTimeout;
	}

	/**
	 * Устанавливает время timeout для сеанса.
	 */
	public void setSocketTimeTimeout(int socketTimeTimeout)
	{
		this.socketTimeTimeout = socketTimeTimeout;
	}

	/**
	*	@deprecated
	* 	Общий метод работы с регулярными выражениями - 1.
	* 	Возвращает размер буфера, в
	* 	котором ищется регулярное выражение.
	* 	@return размер буфера
	*/
	@Deprecated
	public int getRegexpBufferSize()
	{
		return 0;
	}

	/**
	 *	@deprecated
	*	Общий метод работы с регулярными выражениями - 1.
	* 	Устанавливает размер буфера, в котором ищется
	* 	регулярное выражение.
	* 	@param regexpBufferSize размер буфера
	*/
	@Deprecated
	public void setRegexpBufferSize(int regexpBufferSize)
	{}
}
