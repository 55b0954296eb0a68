package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Вход обработчика (DataProcess модуля): записи одного часа одного источника.
 */
public abstract class ProcessIn
{
	protected Setup setup;

	protected Source source;

	/**
	 * The hour whose records this input yields.
	 */
	protected Calendar hour;

	/**
	 * One static logger, "dataloader", shared by all inputs and subclasses.
	 */
	protected static Logger log = Logger.getLogger( "dataloader" );

	public ProcessIn( Setup setup, Source source, Calendar hour )
	{
		this.setup = setup;
		this.source = source;
		this.hour = hour;
	}

	/**
	 * Следующая запись часа, null - записи кончились.
	 */
	public abstract Object getRecord();

	/**
	 * This hook is called when processing ends and does nothing by default.
	 */
	public void finishProcess()
	{
	}
}
