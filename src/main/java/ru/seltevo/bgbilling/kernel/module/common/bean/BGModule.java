/*
 * A configured module: id and title come from IdTitle, plus a config id, a name and the installed
 * module it is based on. The deprecated getID/setID and getBaseModule/setBaseModule read and write
 * the same fields as the current accessors.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

public class BGModule extends IdTitle {
	/**
	 * Stays -1 until setConfigId is called.
	 */
	private int configId = -1;

	private String name;

	private BGInstalledModule installedModule;
	
	public BGModule() {
	}
	
	@Deprecated
	public int getID() {
		// Reads the id field inherited from IdTitle.
		return id;
	}

	@Deprecated
	public void setID(int id) {
		this.id = id;
	}
	
	public int getConfigId() {
		return configId;
	}

	public void setConfigId(int configId) {
		this.configId = configId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Возвращает базовый модуль.
	 */
	public BGInstalledModule getInstalledModule() {
		return installedModule;
	}

	/**
	 * Устанавливает базовый модуль.
	 */
	public void setInstalledModule(BGInstalledModule baseModule) {
		this.installedModule = baseModule;
	}

	@Deprecated
	public BGInstalledModule getBaseModule() {
		return installedModule;
	}

	@Deprecated
	public void setBaseModule(BGInstalledModule baseModule) {
		this.installedModule = baseModule;
	}
}
