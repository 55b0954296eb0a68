package ru.seltevo.bgbilling.server;

import seltevo.billing.server.bean.MenuItem;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Menus are built per module; the conn parameter lets implementations read their own tables.
 */
public interface WebMenu {
	/**
	 * Возвращает список пунктов меню.
	 */
	public List<MenuItem> getWebMenuItems(Connection conn, String module, int mid) throws BGException;

	/**
	 * Возвращает список пунктов меню с учетом параметров договора.
	 */
	public List<MenuItem> getContractWebMenuItems(Connection conn, String module, int mid, int cid) throws BGException;
}
