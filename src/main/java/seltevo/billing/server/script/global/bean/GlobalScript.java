package seltevo.billing.server.script.global.bean;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Глобальный BGBS скрипт (таблица global_script).
 */
public class GlobalScript
	extends Script
{
}
