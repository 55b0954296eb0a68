package seltevo.billing.server.admin.bean;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.Preferences;

/**
 * Пользователь программы
 */
@Deprecated
public final class User {
	
	/**
	 * Значение для поля status
	 */
	public static final int STATUS_ENABLE = 0;
	/**
	 * Значение для поля status
	 */
	public static final int STATUS_DISABLE = 1;
	
	/**
	 * Значение для userGroup
	 */
	public static final int USER_SERVER = 0;	

	/**
	 * Значение для userGroup
	 */
	public static final int USER_CONTRACT = -1;	
		
	private int id;
	private String login;	
	private String name;
	private String email;
	private String title;
	private String description;
	private String password;	
	private String laf;
	private Calendar date;
	private int status = 0;
	private long contractGroups;
	private int contractGroupsMode;
	private List<Integer> permittedContractPids;

	private List<Integer> userGroups;

	private int contractPid;
	private int contractCid;
	 
	private String config;
	private Reference<Preferences> configSetup;

	
	/**
	 * Config key read from the per-user config text, one entry per line, in
	 * isShowActionsPermitErrors.
	 */
	private static final String CO_USER_ACTIONS_PERMIT_SHOW_ERRORS						= "user.actions.permit.show_errors";
	
	//ID договорного типа в качестве ID контрактного пользователя
	public int getContractCid() {
		return contractCid;
	}
	//ID договорного типа в качестве ID контрактного пользователя
	public void setContractCid(int contractCid) {
		this.contractCid = contractCid;
	}
	
	
	
	//ID договора в качестве ID контрактного пользователя
	public int getContractPid() {
		return contractPid;
	}
	//ID договора в качестве ID контрактного пользователя
	public void setContractPid(int contractPid) {
		this.contractPid = contractPid;
	}

	/**
	 * Группы, в которые входит пользователь
	 */
	public List<Integer> getUserGroups() {
		return userGroups;
	}

	/**
	 * Группы, в которые входит пользователь
	 */
	public void setUserGroups(List<Integer> userGroups) {
		this.userGroups = userGroups;
	}

	/**
	 * если void длина равна 1 (bitmask), то битмаска контрактных пользователей, видимых данному пользователю
	 * если группа, то ID групп контрактных пользователей
	 */
	public long getContractGroups() {
		return contractGroups;
	}
	
	/**
	 * если void длина равна 1 (bitmask), то битмаска контрактных пользователей, видимых данному пользователю
	 * если группа, то ID групп контрактных пользователей
	 */
	public void setContractGroups(long contractGroup) {
		this.contractGroups = contractGroup;
	}

	/**
	 * SystemUserConstants.USERS_GROUPS = SystemUserConstants.CUG_SELECTED_BY_GROUPS то это список выбранных групп
	 * если SystemUserConstants.CG_SELECTED_BY_USERS то это список выбранных пользователей или групп и пользователей
	 */
	public int getContractGroupsMode() {
		return contractGroupsMode;
	}

	/**
	 * SystemUserConstants.USERS_GROUPS = SystemUserConstants.CUG_SELECTED_BY_GROUPS то это список выбранных групп
	 * если SystemUserConstants.CG_SELECTED_BY_USERS то это список выбранных пользователей или групп и пользователей
	 */
	public void setContractGroupsMode(int contractGroupsMode) {
		this.contractGroupsMode = contractGroupsMode;
	}

	/**
	 * Возвращает ID
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Возвращает ID
	 */
	@Deprecated
	public int getID() {
		return id;
	}
		
	/**
	 * Устанавливает ID
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Устанавливает ID
	 */
	@Deprecated
	public void setID(int id) {
		this.id = id;
	}
		
	/**
	 * Возвращает логин
	 */
	public String getLogin() {
		return login;
	}
	
	/**
	 * Устанавливает логин
	 */
	public void setLogin(String login) {
		this.login = login;
	}
	
	/**
	 * Устанавливает дату создания
	 */

	public void setDate(Calendar date) {
		this.date = date;
	}
	
	/**
	 * Устанавливает пароль для доступа
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Устанавливает описание
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	
	/**
	 * Устанавливает ник
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Возвращает ник
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Устанавливает email
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Возвращает email
	 */
	public String getEmail() {
		return email;
	}
		
	/**
	 * Возвращает описание
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Возвращает пароль
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Возвращает дату создания
	 */
	public Calendar getDate() {
		return date;
	}

	/**
	 * Возвращает заголовок
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Устанавливает заголовок
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Возвращает laf
	 */
	public String getLaf() {
		return laf;
	}

	/**
	 * Устанавливает laf
	 */
	public void setLaf(String laf) {
		this.laf = laf;
	}
	
	/**
	 * Возвращает статус
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Устанавливает статус
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Возвращает строковое представления статуса
	 */
	public String getStatusString() {
		// Only STATUS_ENABLE gives "работает". Every other status value, not just STATUS_DISABLE,
		// reads as blocked.
		String result = "";
		
		switch(status) {
			case STATUS_ENABLE:
				result = "работает";
				break;
		
		  default:
			 result = "заблокирован";
			 break;
		}
		
		return result;
	}
	
	/**
	 * Допустимые договорные типы для изменения / создания договоров
	 */
	public List<Integer> getPermittedContractPids() {
		return permittedContractPids;
	}

	/**
	 * Допустимые договорные типы для изменения / создания договоров
	 */
	public void setPermittedContractPids( List<Integer> permittedContractPids ) {
		this.permittedContractPids = permittedContractPids;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig( String config ) {
		this.config = config;
	}
	
	/**
	 * The parsed preferences are held through a SoftReference, so they can be dropped under memory
	 * pressure and reparsed from config on the next call. Changing config with setConfig does not
	 * refresh a copy that is still cached.
	 */
	public Preferences getConfigSetup() {
		Preferences result;
		if (configSetup == null || (result = configSetup.get()) == null){
			configSetup = new SoftReference<Preferences>( result = new Preferences(config, "\n") );
		}
		return result;
	}
	
	public boolean isShowActionsPermitErrors(){
		// When the key is absent the default of 1 applies, so errors are shown unless the config
		// sets the key to 0 or below.
		if(getConfigSetup().getInt(CO_USER_ACTIONS_PERMIT_SHOW_ERRORS, 1) > 0){
			return true;
		}
		return false;
	}

}
