package ru.seltevo.oss.kernel.job.server;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Контекст потока планировщика заданий. На время выполнения задания {@link JobTriggerRuntime}
 * заполняет время срабатывания и параметры задания, после выполнения очищает их.
 * Задание получает контекст через {@code JobContext.get()}.
 */
public class JobContext extends ServerContext
{
	/**
	 * Время срабатывания триггера текущего задания.
	 */
	Date jobTriggerTime;

	/**
	 * Параметры текущего задания в строковом виде.
	 */
	String jobParamsString;

	/**
	 * Параметры текущего задания.
	 */
	ParameterMap jobParams;

	/**
	 * @param setup настройки сервера
	 * @param moduleId код модуля планировщика
	 */
	public JobContext( final Setup setup, final int moduleId )
	{
		// задания выполняются от имени системы (пользователь 0)
		super( setup, moduleId, 0 );
	}

	/**
	 * Параметры выполняемого задания, null вне выполнения задания.
	 */
	public ParameterMap getJobParams()
	{
		// Fields are package-private so JobTriggerRuntime can fill and clear them without setters.
		// Read the value during the job; do not keep it afterwards.
		return jobParams;
	}
}
