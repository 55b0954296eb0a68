-- Database schema of the billing server (MariaDB / MySQL dialect).
-- Create: mariadb -h127.0.0.1 -uroot -e 'CREATE DATABASE IF NOT EXISTS billing' && mariadb -h127.0.0.1 -uroot billing < data/schema.sql

-- Operators; id 1 is never permission-checked.
CREATE TABLE IF NOT EXISTS `user` (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	login VARCHAR(250) NOT NULL DEFAULT '',
	name VARCHAR(250) NOT NULL DEFAULT '',
	email VARCHAR(250) NOT NULL DEFAULT '',
	descr TEXT,
	pswd VARCHAR(250) NOT NULL DEFAULT '',
	laf VARCHAR(250) NOT NULL DEFAULT '',
	dt DATETIME,
	status INT NOT NULL DEFAULT 0,
	cgr BIGINT NOT NULL DEFAULT 0,
	cgr_mode INT NOT NULL DEFAULT 0,
	pids VARCHAR(250) NOT NULL DEFAULT '',
	opids VARCHAR(250) NOT NULL DEFAULT '',
	contract_pid INT NOT NULL DEFAULT 0,
	contract_cid INT NOT NULL DEFAULT 0,
	config TEXT,
	UNIQUE KEY login (login)
);
INSERT IGNORE INTO `user` (id, login, name, pswd, dt, status) VALUES (1, 'admin', 'Administrator', 'admin', now(), 0);

CREATE TABLE IF NOT EXISTS installed_modules (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	enabled TINYINT NOT NULL DEFAULT 1,
	type VARCHAR(50) NOT NULL DEFAULT 'module',
	name VARCHAR(100) NOT NULL DEFAULT '',
	title VARCHAR(250) NOT NULL DEFAULT '',
	version VARCHAR(50) NOT NULL DEFAULT '',
	pack_client VARCHAR(250) NOT NULL DEFAULT '',
	pack_server VARCHAR(250) NOT NULL DEFAULT '',
	client_zip LONGBLOB
);

CREATE TABLE IF NOT EXISTS module (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	config_id INT NOT NULL DEFAULT 0,
	name VARCHAR(100) NOT NULL DEFAULT '',
	title VARCHAR(250) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS service (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	mid INT NOT NULL DEFAULT 0,
	isusing TINYINT NOT NULL DEFAULT 1,
	unit INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS module_config (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	mid INT NOT NULL DEFAULT 0,
	dt DATETIME,
	title VARCHAR(250) NOT NULL DEFAULT '',
	uid INT NOT NULL DEFAULT 0,
	config TEXT,
	active TINYINT NOT NULL DEFAULT 0,
	KEY mid (mid)
);

CREATE TABLE IF NOT EXISTS plugin_config (
	pid INT NOT NULL PRIMARY KEY,
	config TEXT
);

CREATE TABLE IF NOT EXISTS script_classes (
	name VARCHAR(250) NOT NULL PRIMARY KEY,
	data LONGBLOB,
	last_mod BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS script_classes_ifaces (
	name VARCHAR(250) NOT NULL,
	iface VARCHAR(250) NOT NULL,
	KEY name (name),
	KEY iface (iface)
);

CREATE TABLE IF NOT EXISTS contract_module (
	cid INT NOT NULL,
	mid INT NOT NULL,
	PRIMARY KEY (cid, mid)
);

-- core-billing: ServerUtils setup values (get/set/removeSetupValue, e.g. "closed_date_<type>", "20",
-- address directory update time) and data-set modification times (changeLastModificationTime,
-- stored under the name "lm:<name>", value = milliseconds).
CREATE TABLE IF NOT EXISTS `setup` (
  `name` VARCHAR(255) NOT NULL,
  `value` TEXT,
  PRIMARY KEY (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- kernel-a: tables read/written by ScriptEventProcessor's listeners (ScriptEventListener, DynamicScriptEventListener
-- via EventTypeManager, FunctionManager, EventScriptLinkDao, ContractScriptManager) and by the dynamic class manager
-- (DynamicCodeDao / ReadWriteClassManager / DatabaseClassLoader). Columns as used by the existing SQL.
-- log_function_process_YYYYMM is created on demand by FunctionManager.logFunctionProcess.

-- event types for scripts; event_id = event class name [?query] (or a number for old-style ids), mid = module id or p<plugin id>
CREATE TABLE IF NOT EXISTS script_event_type (
  id int(11) NOT NULL AUTO_INCREMENT,
  mid varchar(20) NOT NULL DEFAULT '0',
  event_id varchar(255) NOT NULL DEFAULT '',
  title varchar(255) NOT NULL DEFAULT '',
  event_mode int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY mid_event (mid, event_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- BeanShell event functions of a script (directory "script")
CREATE TABLE IF NOT EXISTS script_function (
  id int(11) NOT NULL AUTO_INCREMENT,
  script_id int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  code longtext,
  user_id int(11) NOT NULL DEFAULT 0,
  change_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY script_id (script_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- function -> event type links ("<mid>_<event_id>")
CREATE TABLE IF NOT EXISTS script_function_event_type (
  fid int(11) NOT NULL,
  mid varchar(20) NOT NULL DEFAULT '0',
  event_id varchar(255) NOT NULL DEFAULT '',
  KEY fid (fid),
  KEY mid_event (mid, event_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- compiled (dynamic class) event handlers; event_key = "<mid or p<pid>>_<event class>[?query]"
CREATE TABLE IF NOT EXISTS event_script_link (
  id int(11) NOT NULL AUTO_INCREMENT,
  class_name varchar(255) NOT NULL DEFAULT '',
  event_key varchar(255) NOT NULL DEFAULT '',
  script_id int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- scripts attached to a contract (checked before a script runs on a contract event); owner: contract area, listed here because the listeners read it
CREATE TABLE IF NOT EXISTS contract_script (
  id int(11) NOT NULL AUTO_INCREMENT,
  cid int(11) NOT NULL,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  script_id int(11) NOT NULL DEFAULT 0,
  comment varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- script directory (admin directory type 15, ActionDirectoryBase) read by ScriptManager; owner: admin directories, listed here because EventScriptService reads it
CREATE TABLE IF NOT EXISTS script (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- kernel-b: tables behind the beans written by kernel-b (columns as used by the existing DAOs' SQL)

-- TariffOption (TariffOptionDao); tariff_ids/depends/incompatible are comma lists (Utils.toString/toIntegerSet)
CREATE TABLE IF NOT EXISTS tariff_option (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  tariff_ids text,
  contract_groups bigint(20) NOT NULL DEFAULT 0,
  comment text,
  description text,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  depends text,
  incompatible text,
  hideForWeb tinyint(1) NOT NULL DEFAULT 0,
  hideForWebContractGroups bigint(20) NOT NULL DEFAULT 0,
  hideForWebContractGroupsMode tinyint(4) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- TariffOptionActivateMode (TariffOptionActivateModeDao)
CREATE TABLE IF NOT EXISTS tariff_option_activate_mode (
  id int(11) NOT NULL AUTO_INCREMENT,
  option_id int(11) NOT NULL,
  title varchar(255) DEFAULT NULL,
  charge_type_id int(11) NOT NULL DEFAULT 0,
  charge_summa decimal(15,5) NOT NULL DEFAULT 0,
  period_mode int(11) NOT NULL DEFAULT 1,
  period_col int(11) NOT NULL DEFAULT 0,
  deactivation_mode tinyint(4) NOT NULL DEFAULT 0,
  reactivation_mode tinyint(4) NOT NULL DEFAULT 0,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  PRIMARY KEY (id),
  KEY option_id (option_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- ContractTariffOption (ContractTariffOptionDao)
CREATE TABLE IF NOT EXISTS contract_tariff_option (
  id int(11) NOT NULL AUTO_INCREMENT,
  cid int(11) NOT NULL,
  option_id int(11) NOT NULL,
  time_from datetime NOT NULL,
  time_to datetime DEFAULT NULL,
  activated_mode int(11) NOT NULL DEFAULT 0,
  activated_time datetime DEFAULT NULL,
  deactivated_time datetime DEFAULT NULL,
  charge_id int(11) NOT NULL DEFAULT 0,
  summa decimal(15,5) DEFAULT NULL,
  uid int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid, time_from)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- ListParamValue (ContractParameterManager, list parameter, type 7)
CREATE TABLE IF NOT EXISTS contract_parameter_type_7 (
  cid int(11) NOT NULL,
  pid int(11) NOT NULL,
  val int(11) NOT NULL DEFAULT 0,
  custom_value varchar(255) DEFAULT NULL,
  PRIMARY KEY (cid, pid),
  KEY val (val)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS contract_parameter_type_7_values (
  id int(11) NOT NULL AUTO_INCREMENT,
  pid int(11) NOT NULL,
  title varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY pid (pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS contract_parameter_type_7_log (
  cid int(11) NOT NULL,
  pid int(11) NOT NULL,
  val int(11) DEFAULT NULL,
  title varchar(255) DEFAULT NULL,
  dt_change datetime NOT NULL,
  user_id int(11) NOT NULL DEFAULT 0,
  KEY cid (cid, pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- PhoneParamValue / PhoneParamItem (ContractParameterManager, phone parameter)
CREATE TABLE IF NOT EXISTS contract_parameter_type_phone (
  cid int(11) NOT NULL,
  pid int(11) NOT NULL,
  value text,
  PRIMARY KEY (cid, pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_item (
  cid int(11) NOT NULL,
  pid int(11) NOT NULL,
  n int(11) NOT NULL,
  phone varchar(255) DEFAULT NULL,
  format varchar(255) DEFAULT NULL,
  comment varchar(255) DEFAULT NULL,
  PRIMARY KEY (cid, pid, n)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- Tables of the server and its administration (MariaDB / MySQL dialect).

-- User groups (admin.bgsecure.bean.GroupManager); columns mirror the user table's cgr/cgr_mode/pids/opids.
CREATE TABLE IF NOT EXISTS bgs_group (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	comment TEXT,
	cgr BIGINT NOT NULL DEFAULT 0,
	cgr_mode INT NOT NULL DEFAULT 0,
	pids VARCHAR(250) NOT NULL DEFAULT '',
	opids VARCHAR(250) NOT NULL DEFAULT ''
);

-- Group membership (UserGroupManager, GroupManager; also read by MessageForUsersDao).
CREATE TABLE IF NOT EXISTS bgs_user_group (
	uid INT NOT NULL,
	gid INT NOT NULL,
	PRIMARY KEY (uid, gid),
	KEY gid (gid)
);

-- Actions allowed to a group / a user (GroupPermitionsManager, UserPermitionsManager):
-- mid = module id or "p<plugin id>", aid = action id; PermissionChecker checks "mid_aid".
CREATE TABLE IF NOT EXISTS bgs_group_action (
	gid INT NOT NULL,
	mid VARCHAR(20) NOT NULL,
	aid INT NOT NULL,
	PRIMARY KEY (gid, mid, aid)
);

CREATE TABLE IF NOT EXISTS bgs_user_action (
	uid INT NOT NULL,
	mid VARCHAR(20) NOT NULL,
	aid INT NOT NULL,
	PRIMARY KEY (uid, mid, aid)
);

-- Client menu restrictions (MenuRestrictManager): menu_id = "menuId" or "menuId.itemId", hide 1/0.
CREATE TABLE IF NOT EXISTS bgs_group_menu (
	gid INT NOT NULL,
	menu_id VARCHAR(250) NOT NULL,
	hide TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (gid, menu_id)
);

CREATE TABLE IF NOT EXISTS bgs_user_menu (
	uid INT NOT NULL,
	menu_id VARCHAR(250) NOT NULL,
	hide TINYINT NOT NULL DEFAULT 1,
	PRIMARY KEY (uid, menu_id)
);

-- SQL statements already run by InstallerModule.initModule: id "0" kernel, "m<mid>" module instance, "<id>" plugin.
CREATE TABLE IF NOT EXISTS installer_sql_hash (
	id VARCHAR(20) NOT NULL,
	hash CHAR(32) NOT NULL,
	PRIMARY KEY (id, hash)
);

-- Errors of periodic calculations (existing admin.errorlog.bean.PeriodicErrorManager).
CREATE TABLE IF NOT EXISTS periodic_errors (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	calc_date DATE,
	subject VARCHAR(250) NOT NULL DEFAULT '',
	text MEDIUMTEXT,
	marker VARCHAR(250) NOT NULL DEFAULT '',
	reg_time DATE,
	KEY calc_date (calc_date)
);

-- contract.bean.ContractNotificationManager (cabinet notifications; no writer elsewhere in the tree)
CREATE TABLE IF NOT EXISTS `contract_notification` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `dt` DATETIME NULL,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `text` TEXT NULL,
  `is_read` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `is_read`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.bean.ContractPatternManager / ContractPattern
CREATE TABLE IF NOT EXISTS `contract_pattern` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `closesumma` FLOAT NOT NULL DEFAULT 0,
  `tpid` VARCHAR(255) NOT NULL DEFAULT '',
  `groups` BIGINT NOT NULL DEFAULT 0,
  `mode` TINYINT NOT NULL DEFAULT 0,
  `pgid` INT NOT NULL DEFAULT 0,
  `fc` TINYINT NOT NULL DEFAULT 0,
  `dtl` INT NOT NULL DEFAULT 0,
  `tgid` VARCHAR(255) NOT NULL DEFAULT '',
  `scrid` VARCHAR(255) NOT NULL DEFAULT '',
  `name_pattern` VARCHAR(255) NULL,
  `data` LONGBLOB NULL,
  `patid` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_pattern_modules` (
  `pid` INT NOT NULL,
  `mid` INT NOT NULL,
  PRIMARY KEY (`pid`, `mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_pattern_services` (
  `pid` INT NOT NULL,
  `sid` INT NOT NULL,
  PRIMARY KEY (`pid`, `sid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.bean.ContractStatusManager / ContractStatusLog
CREATE TABLE IF NOT EXISTS `contract_status_log` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `date` DATETIME NULL,
  `uid` INT NOT NULL DEFAULT 0,
  `status` TINYINT NOT NULL DEFAULT 0,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  `date1` DATE NULL,
  `date2` DATE NULL,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.bean.LimitManager / LimitChangeTask (scheduled limit changes)
CREATE TABLE IF NOT EXISTS `contract_limit_period` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `dt` DATE NULL,
  `uid` INT NOT NULL DEFAULT 0,
  `value` DECIMAL(15,5) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.bean.PersonalTariffManager / PersonalTariff; emid/eid read by kernel TariffModuleTreeSetDao
CREATE TABLE IF NOT EXISTS `contract_tree_link` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `tree_id` INT NOT NULL DEFAULT 0,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `date1` DATE NULL,
  `date2` DATE NULL,
  `pos` INT NOT NULL DEFAULT 0,
  `emid` INT NOT NULL DEFAULT 0,
  `eid` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`),
  KEY `tree_id` (`tree_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.logon.LogonManager / ContractLogonLockCache / BGAuthFilter
CREATE TABLE IF NOT EXISTS `contract_logon_ok` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `dt` DATETIME NOT NULL,
  `ip` VARCHAR(64) NULL,
  `session_id` VARCHAR(128) NULL,
  `user` VARCHAR(64) NULL,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_logon_error` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `login` VARCHAR(255) NULL,
  `dt` DATETIME NOT NULL,
  `ip` VARCHAR(64) NULL,
  `error_code` INT NOT NULL DEFAULT 0,
  `request_data` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_logon_last` (
  `cid` INT NOT NULL,
  `dt` DATETIME NULL,
  `n` INT NOT NULL DEFAULT 0,
  `ip` VARCHAR(64) NULL,
  PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.object.bean.* (old managers) and kernel contract.object DAOs: same tables
CREATE TABLE IF NOT EXISTS `object` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `type_id` INT NOT NULL DEFAULT 0,
  `date1` DATE NULL,
  `date2` DATE NULL,
  `pos` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `pos`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_type` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `name_macros` VARCHAR(255) NULL,
  `comment` VARCHAR(255) NULL,
  `ishidden` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_type_module` (
  `type_id` INT NOT NULL,
  `mid` INT NOT NULL,
  PRIMARY KEY (`type_id`, `mid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- ParamValueManager and the kernel ContractObjectParamDao read (the DAO also writes) `history`.
-- Both columns exist; the triggers below keep history = (flags & 1) whichever side writes.
CREATE TABLE IF NOT EXISTS `object_param` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `type` TINYINT NOT NULL DEFAULT 1,
  `comment` VARCHAR(255) NULL,
  `flags` TINYINT NOT NULL DEFAULT 0,
  `history` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TRIGGER IF NOT EXISTS `object_param_bi` BEFORE INSERT ON `object_param` FOR EACH ROW
  SET NEW.history = IF(NEW.history <> 0 OR (NEW.flags & 1) <> 0, 1, 0),
      NEW.flags = (NEW.flags & 6) | NEW.history;

CREATE TRIGGER IF NOT EXISTS `object_param_bu` BEFORE UPDATE ON `object_param` FOR EACH ROW
  SET NEW.history = IF(NEW.flags <=> OLD.flags, IF(NEW.history <> 0, 1, 0), NEW.flags & 1),
      NEW.flags = (NEW.flags & 6) | NEW.history;

CREATE TABLE IF NOT EXISTS `object_type_param` (
  `type_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `pos` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`type_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_list_value` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `param_id` INT NOT NULL,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`),
  KEY `param_id` (`param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- values: no unique key on (object_id, param_id), because copyObjectParams adds rows with INSERT ... SELECT
CREATE TABLE IF NOT EXISTS `object_param_value_text` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` TEXT NULL,
  KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_date` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` DATE NULL,
  KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_list` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` INT NOT NULL DEFAULT 0,
  KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_flag` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` TINYINT(1) NOT NULL DEFAULT 0,
  KEY `object_param` (`object_id`, `param_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_address` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `hid` INT NOT NULL DEFAULT 0,
  `flat` VARCHAR(10) NOT NULL DEFAULT '',
  `room` VARCHAR(10) NOT NULL DEFAULT '',
  `pod` INT NOT NULL DEFAULT 0,
  `floor` INT NOT NULL DEFAULT 0,
  `address` VARCHAR(255) NOT NULL DEFAULT '',
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  `format_key` VARCHAR(255) NOT NULL DEFAULT '',
  KEY `object_param` (`object_id`, `param_id`),
  KEY `hid` (`hid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- history of object parameter values (ParamValueManager.update*ParamLog / getParameterHistory)
CREATE TABLE IF NOT EXISTS `object_param_value_text_log` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` TEXT NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `object_param` (`object_id`, `param_id`, `dt_change`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_date_log` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` DATE NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `object_param` (`object_id`, `param_id`, `dt_change`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_list_log` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` INT NOT NULL DEFAULT 0,
  `title` VARCHAR(255) NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `object_param` (`object_id`, `param_id`, `dt_change`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_flag_log` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` TINYINT(1) NOT NULL DEFAULT 0,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `object_param` (`object_id`, `param_id`, `dt_change`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `object_param_value_address_log` (
  `object_id` INT NOT NULL,
  `param_id` INT NOT NULL,
  `value` VARCHAR(255) NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `object_param` (`object_id`, `param_id`, `dt_change`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- tariff: tariff plans, trees, groups, labels, time types, voice/phone directories.
-- Columns as the code's SQL uses them (TariffPlanManager, TariffTreeBuilder, AbstractTariffTreeBuilder,
-- TariffGroupManager, TariffLabelManager, TariffModuleTreeSetDao, TimeTypeManger, voice/phone managers).

CREATE TABLE IF NOT EXISTS tariff_plan (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	actual TINYINT NOT NULL DEFAULT 0,
	tree_id INT NOT NULL DEFAULT 0,
	gr BIGINT NOT NULL DEFAULT 0,
	face TINYINT NOT NULL DEFAULT 0,
	pattern VARCHAR(250) DEFAULT NULL,
	lm BIGINT NOT NULL DEFAULT 0,
	KEY tree_id (tree_id)
);

-- a tariff tree (of a plan or a personal tree); parent_tree: inherited tree
CREATE TABLE IF NOT EXISTS tariff_tree (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	parent_tree INT NOT NULL DEFAULT 0
);

-- the part of a tariff tree for one module; lm: last modification (ms), written 8-17 s after an edit
CREATE TABLE IF NOT EXISTS module_tariff_tree (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tree_id INT NOT NULL,
	mid INT NOT NULL,
	parent_tree INT NOT NULL DEFAULT 0,
	lm BIGINT NOT NULL DEFAULT 0,
	KEY tree_mid (tree_id, mid),
	KEY parent_tree (parent_tree)
);

-- nodes of a module tree; parent_node 0: the root; data: "key&value%key&value" or a plain value
CREATE TABLE IF NOT EXISTS mtree_node (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	mtree_id INT NOT NULL,
	parent_node INT NOT NULL DEFAULT 0,
	type VARCHAR(100) NOT NULL DEFAULT '',
	data TEXT,
	pos INT NOT NULL DEFAULT 0,
	KEY mtree_id (mtree_id),
	KEY parent_node (parent_node)
);

-- contract_tariff (cid, tpid, date1, date2, comment, pos, emid, eid, replaced_from) is read here too; its
-- CREATE TABLE is in the contract part's schema.

-- tariff groups (change-tariff rules): tm transfer mode, df days forward
CREATE TABLE IF NOT EXISTS tariff_group (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	tm INT NOT NULL DEFAULT 0,
	df INT NOT NULL DEFAULT 0,
	pos INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tariff_group_tariff (
	tgid INT NOT NULL,
	tpid INT NOT NULL,
	date1 DATE DEFAULT NULL,
	date2 DATE DEFAULT NULL,
	KEY tgid (tgid)
);

-- labels of tariff plans (a tree by parent_id)
CREATE TABLE IF NOT EXISTS tariff_label (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	parent_id INT NOT NULL DEFAULT 0,
	title VARCHAR(250) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS tariff_label_link (
	tariff_id INT NOT NULL,
	label_id INT NOT NULL,
	KEY tariff_id (tariff_id),
	KEY label_id (label_id)
);

-- time types read by TimeTypeCache (TimeTypeManger); data in the TimeLimitSet format
CREATE TABLE IF NOT EXISTS time_type (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	data TEXT
);

-- Tables of one phone module (name "phone": prefix phone_), suffixed with its module id (here 3; a module
-- named voiceip uses the prefix voiceip_, any other name no prefix). Monthly tariff_detail_<mid>_YYYYMM and
-- log_session_<mid>_YYYYMM are created by the code.
CREATE TABLE IF NOT EXISTS phone_tariff_zone_3 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS phone_dest_3 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	KEY title (title)
);

CREATE TABLE IF NOT EXISTS phone_geographic_code_3 (
	code VARCHAR(20) NOT NULL PRIMARY KEY,
	dest_id INT NOT NULL DEFAULT 0,
	start_level TINYINT NOT NULL DEFAULT 0,
	end_level TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS phone_zone_map_3 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(200) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS phone_zone_map_item_3 (
	map_id INT NOT NULL,
	code VARCHAR(20) NOT NULL,
	zone_id INT NOT NULL DEFAULT 0,
	start_level TINYINT NOT NULL DEFAULT 0,
	end_level TINYINT NOT NULL DEFAULT 0,
	UNIQUE KEY map_code (map_id, code),
	KEY zone_id (zone_id)
);

CREATE TABLE IF NOT EXISTS phone_cost_map_3 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS phone_cost_map_item_3 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	map_id INT NOT NULL,
	code VARCHAR(50) NOT NULL,
	cost DECIMAL(15,5) DEFAULT NULL,
	title VARCHAR(250) DEFAULT NULL,
	comment VARCHAR(250) DEFAULT NULL,
	UNIQUE KEY map_code (map_id, code)
);

CREATE TABLE IF NOT EXISTS phone_range_map_3 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS phone_range_map_item_3 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	mapId INT NOT NULL,
	rangeFrom VARCHAR(50) NOT NULL DEFAULT '',
	rangeTo VARCHAR(50) NOT NULL DEFAULT '',
	dateFrom DATE DEFAULT NULL,
	dateTo DATE DEFAULT NULL,
	title VARCHAR(250) DEFAULT NULL,
	comment VARCHAR(250) DEFAULT NULL,
	KEY mapId (mapId)
);

-- joined by TariffOptionActivateModeDao for the title of an activate mode's charge type
CREATE TABLE IF NOT EXISTS contract_charge_types (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	up INT NOT NULL DEFAULT 0,
	type TINYINT NOT NULL DEFAULT 0,
	flag TINYINT NOT NULL DEFAULT 0,
	payback TINYINT NOT NULL DEFAULT 0
);

-- Tables of the administration (address directory, contract parameters, news, module configs, SQL editor ...).

-- Address directory (admin.bean.AddressManager, AddressUtils, kernel.directory.address.AddressDirectoryManager, oss address DAOs)
CREATE TABLE IF NOT EXISTS address_country (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(150) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS address_city (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	country_id INT NOT NULL DEFAULT 0,
	title VARCHAR(150) NOT NULL DEFAULT '',
	pos INT NOT NULL DEFAULT 0,
	KEY country_id (country_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS address_area (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	cityid INT NOT NULL DEFAULT 0,
	title VARCHAR(150) NOT NULL DEFAULT '',
	KEY cityid (cityid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- gid: group of the quarter (register_group, used only with setup key "ufanet")
CREATE TABLE IF NOT EXISTS address_quarter (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	cityid INT NOT NULL DEFAULT 0,
	title VARCHAR(150) NOT NULL DEFAULT '',
	gid INT NOT NULL DEFAULT 0,
	KEY cityid (cityid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS address_street (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	cityid INT NOT NULL DEFAULT 0,
	title VARCHAR(150) NOT NULL DEFAULT '',
	p_index VARCHAR(50) DEFAULT NULL,
	KEY cityid (cityid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS address_house (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	areaid INT NOT NULL DEFAULT 0,
	quarterid INT NOT NULL DEFAULT 0,
	streetid INT NOT NULL DEFAULT 0,
	house INT NOT NULL DEFAULT 0,
	frac VARCHAR(30) NOT NULL DEFAULT '',
	box_index VARCHAR(50) DEFAULT NULL,
	amount INT NOT NULL DEFAULT 0,
	comment TEXT,
	dt DATE DEFAULT NULL,
	pod_diapazon VARCHAR(255) DEFAULT NULL,
	KEY streetid (streetid),
	KEY areaid (areaid),
	KEY quarterid (quarterid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- key/value "extra params" of an address record: table_id is the address table's name
CREATE TABLE IF NOT EXISTS address_config (
	table_id VARCHAR(50) NOT NULL,
	record_id INT NOT NULL,
	`key` VARCHAR(100) NOT NULL,
	value TEXT,
	KEY tr (table_id, record_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract_parameters_pref, contract_parameter_type_2(_log), contract_parameter_group(_name), contract_comment_patterns,
-- contract, contract_group: see schema-contract.sql (same columns as used here).

-- Payment and charge type trees (admin ListDirectory modes 0/1/9, DirectoryList; kernel PaymentTypeDao / ChargeTypeDao)
-- up: parent id; type 1: folder; flag 1: not editable by operators; payback (charges): a refund type
CREATE TABLE IF NOT EXISTS contract_payment_types (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(255) NOT NULL DEFAULT '',
	up INT NOT NULL DEFAULT 0,
	type TINYINT NOT NULL DEFAULT 0,
	flag TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- News for subscribers (admin.news.bean.NewsManager); gr: contract group bitmask
CREATE TABLE IF NOT EXISTS news (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	dt DATE NOT NULL,
	title VARCHAR(255) NOT NULL DEFAULT '',
	txt TEXT,
	gr BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- Per-user table layouts (admin BGTable)
CREATE TABLE IF NOT EXISTS user_tables (
	userId INT NOT NULL,
	table_module VARCHAR(100) NOT NULL,
	table_id VARCHAR(100) NOT NULL,
	widths TEXT,
	positions TEXT,
	hiddens TEXT,
	PRIMARY KEY (userId, table_module, table_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- SQL console templates (sqleditor); user_id -1: shared with all
CREATE TABLE IF NOT EXISTS sql_template (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(255) NOT NULL DEFAULT '',
	text TEXT,
	user_id INT NOT NULL DEFAULT -1
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- call module (dial-up / VoIP operator jobs) and the RADIUS server.
-- Shared tables:
CREATE TABLE IF NOT EXISTS nas_service_link (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	nas_id INT NOT NULL,
	sid INT NOT NULL,
	param1 VARCHAR(250) NOT NULL DEFAULT '',
	param2 VARCHAR(250) NOT NULL DEFAULT '',
	KEY nas_id (nas_id)
);

-- password changes of logins; inserted positionally: VALUES ( now(), uid, mid, lid )
CREATE TABLE IF NOT EXISTS log_login_pswd (
	dt DATETIME NOT NULL,
	uid INT NOT NULL,
	mid INT NOT NULL,
	lid INT NOT NULL,
	KEY lid (lid, mid)
);

-- Tables of one call-type module, suffixed with its module id (here 1; the module installer
-- or the operator creates them for the id the module gets). Monthly tables
-- log_server_<mid>_YYYYMM, log_error_<mid>_YYYYMM and log_session_<mid>_YYYYMM are created by the code.
CREATE TABLE IF NOT EXISTS nas_1 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	identifier VARCHAR(250) NOT NULL DEFAULT '',
	secret VARCHAR(250) NOT NULL DEFAULT '',
	ipaddr BIGINT NOT NULL DEFAULT 0,
	type INT NOT NULL DEFAULT 0,
	comment VARCHAR(250) NOT NULL DEFAULT '',
	date1 DATE,
	date2 DATE,
	config_id INT NOT NULL DEFAULT 0,
	common_config_id VARCHAR(250) NOT NULL DEFAULT '',
	vendor INT NOT NULL DEFAULT 0,
	script TEXT
);

CREATE TABLE IF NOT EXISTS nas_config_1 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	nas_id INT NOT NULL DEFAULT 0,
	dt DATETIME,
	title VARCHAR(250) NOT NULL DEFAULT '',
	uid INT NOT NULL DEFAULT 0,
	config TEXT,
	KEY nas_id (nas_id)
);

CREATE TABLE IF NOT EXISTS user_login_1 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	cid INT NOT NULL,
	login INT NOT NULL,
	pswd VARCHAR(250) NOT NULL DEFAULT '',
	date1 DATE,
	date2 DATE,
	session INT NOT NULL DEFAULT 0,
	status TINYINT NOT NULL DEFAULT 0,
	comment VARCHAR(250) NOT NULL DEFAULT '',
	object_id INT NOT NULL DEFAULT 0,
	rp_mode TINYINT NOT NULL DEFAULT 0,
	realm_group VARCHAR(250) NOT NULL DEFAULT '',
	KEY cid (cid),
	KEY login (login)
);

CREATE TABLE IF NOT EXISTS user_alias_1 (
	login_id INT NOT NULL,
	login_alias VARCHAR(250) NOT NULL,
	KEY login_id (login_id),
	KEY login_alias (login_alias)
);

CREATE TABLE IF NOT EXISTS radius_pair_1 (
	id INT NOT NULL,
	pair_name VARCHAR(250) NOT NULL,
	pair_value VARCHAR(250) NOT NULL DEFAULT '',
	pair_realm VARCHAR(250) NOT NULL DEFAULT '',
	KEY id (id)
);

CREATE TABLE IF NOT EXISTS radius_pair_set_1 (
	id INT NOT NULL,
	set_id INT NOT NULL,
	realm VARCHAR(250) NOT NULL DEFAULT '',
	KEY id (id)
);

CREATE TABLE IF NOT EXISTS radius_pair_ip_1 (
	id INT NOT NULL,
	ip BIGINT NOT NULL,
	realm VARCHAR(250) NOT NULL DEFAULT '',
	KEY id (id)
);

-- type_con: condition type of LC_LoginServiceCondition; sid: services, comma separated
CREATE TABLE IF NOT EXISTS user_login_limit_1 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	lid INT NOT NULL,
	sid VARCHAR(250),
	type_con INT NOT NULL DEFAULT 0,
	param1 VARCHAR(250),
	param2 VARCHAR(250),
	date1 DATE,
	date2 DATE,
	comment VARCHAR(250) NOT NULL DEFAULT '',
	num INT NOT NULL DEFAULT 0,
	KEY lid (lid)
);

-- time masks of a limit: hours, days of week, days of month, months (0 - any)
CREATE TABLE IF NOT EXISTS user_login_condition_1 (
	llid INT NOT NULL,
	hh BIGINT NOT NULL DEFAULT 0,
	dw BIGINT NOT NULL DEFAULT 0,
	dm BIGINT NOT NULL DEFAULT 0,
	mm BIGINT NOT NULL DEFAULT 0,
	KEY llid (llid)
);

-- cards of a card module (card.module.id), read by the RADIUS processor and FreeLogins
CREATE TABLE IF NOT EXISTS card_data_2 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	series_id INT NOT NULL DEFAULT 0,
	card_code BIGINT NOT NULL,
	pin_code VARCHAR(50) NOT NULL DEFAULT '',
	status TINYINT NOT NULL DEFAULT 1,
	type TINYINT NOT NULL DEFAULT 0,
	date1 DATE,
	date2 DATE,
	pattern_id INT NOT NULL DEFAULT 0,
	cid INT NOT NULL DEFAULT 0,
	sid INT NOT NULL DEFAULT 0,
	activated DATETIME,
	UNIQUE KEY card_code (card_code)
);

CREATE TABLE IF NOT EXISTS card_series_2 (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT ''
);

-- container

-- ru.seltevo.bgbilling.server.util.Checker: helpdesk mode of a contract (parameters of the helpdesk module, mid 13)
CREATE TABLE IF NOT EXISTS `helpdesk_param_13` (
  `cid` INT NOT NULL,
  `name` VARCHAR(100) NOT NULL,
  `value` VARCHAR(255) NULL,
  PRIMARY KEY (`cid`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- ru.seltevo.bgbilling.server.util.ContractParameterPhoneConvertor: the old phone parameters (type 9) it moves into
-- contract_parameter_type_phone(_item, _log) and then renames to contract_parameter_type_9_old / _9_log_old
CREATE TABLE IF NOT EXISTS `contract_parameter_type_9` (
  `pid` INT NOT NULL,
  `cid` INT NOT NULL,
  `value` VARCHAR(255) NOT NULL DEFAULT '',
  `phone1` VARCHAR(11) NULL, `phone_format1` VARCHAR(2) NULL, `phone_comm1` VARCHAR(255) NULL,
  `phone2` VARCHAR(11) NULL, `phone_format2` VARCHAR(2) NULL, `phone_comm2` VARCHAR(255) NULL,
  `phone3` VARCHAR(11) NULL, `phone_format3` VARCHAR(2) NULL, `phone_comm3` VARCHAR(255) NULL,
  `phone4` VARCHAR(11) NULL, `phone_format4` VARCHAR(2) NULL, `phone_comm4` VARCHAR(255) NULL,
  `phone5` VARCHAR(11) NULL, `phone_format5` VARCHAR(2) NULL, `phone_comm5` VARCHAR(255) NULL,
  PRIMARY KEY (`pid`, `cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_9_log` (
  `pid` INT NOT NULL,
  `cid` INT NOT NULL,
  `val` VARCHAR(255) NULL,
  `phone1` VARCHAR(11) NULL, `phone_format1` VARCHAR(2) NULL, `phone_comm1` VARCHAR(255) NULL,
  `phone2` VARCHAR(11) NULL, `phone_format2` VARCHAR(2) NULL, `phone_comm2` VARCHAR(255) NULL,
  `phone3` VARCHAR(11) NULL, `phone_format3` VARCHAR(2) NULL, `phone_comm3` VARCHAR(255) NULL,
  `phone4` VARCHAR(11) NULL, `phone_format4` VARCHAR(2) NULL, `phone_comm4` VARCHAR(255) NULL,
  `phone5` VARCHAR(11) NULL, `phone_format5` VARCHAR(2) NULL, `phone_comm5` VARCHAR(255) NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- another module needs the same tables with its own suffix.

-- O1 entity attribute schema (EntitySpecDao, EntitySpecAttrDao, EntitySpecAttrListItemDao)
CREATE TABLE IF NOT EXISTS entity_spec (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  entitySpecTypeId int(11) NOT NULL DEFAULT 0,
  comment text,
  hidden tinyint(1) NOT NULL DEFAULT 0,
  entityTitleMacros varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_spec_attr (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  type int(11) NOT NULL DEFAULT 0,
  comment text,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_spec_attr_link (
  entitySpecId int(11) NOT NULL,
  entitySpecAttrId int(11) NOT NULL,
  pos int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (entitySpecId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_spec_attr_list (
  id int(11) NOT NULL AUTO_INCREMENT,
  entitySpecAttrId int(11) NOT NULL,
  title varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY entitySpecAttrId (entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- entities and their attribute values (AbstractEntityDao, EntityAttr*Dao)
CREATE TABLE IF NOT EXISTS entity (
  id int(11) NOT NULL AUTO_INCREMENT,
  entitySpecId int(11) NOT NULL DEFAULT 0,
  title varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_text (
  entityId int(11) NOT NULL,
  entitySpecAttrId int(11) NOT NULL,
  value text,
  PRIMARY KEY (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_int (
  entityId int(11) NOT NULL,
  entitySpecAttrId int(11) NOT NULL,
  value int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_list (
  entityId int(11) NOT NULL,
  entitySpecAttrId int(11) NOT NULL,
  value int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_date (
  entityId int(11) NOT NULL,
  entitySpecAttrId int(11) NOT NULL,
  value date DEFAULT NULL,
  PRIMARY KEY (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_house (
  entityId int(11) NOT NULL,
  entitySpecAttrId int(11) NOT NULL,
  value int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_address (
  entityId int(11) NOT NULL,
  entitySpecAttrId int(11) NOT NULL,
  houseId int(11) NOT NULL DEFAULT 0,
  pod int(11) NOT NULL DEFAULT 0,
  floor int(11) NOT NULL DEFAULT 0,
  flat varchar(50) DEFAULT NULL,
  room varchar(50) DEFAULT NULL,
  comment varchar(255) DEFAULT NULL,
  format_key varchar(50) DEFAULT NULL,
  value varchar(255) DEFAULT NULL,
  PRIMARY KEY (entityId, entitySpecAttrId),
  KEY houseId (houseId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- value history (written only when an attribute keeps history)
CREATE TABLE IF NOT EXISTS entity_attr_text_log (
  entityId int(11) NOT NULL, entitySpecAttrId int(11) NOT NULL, val text, dt_change datetime, user_id int(11) NOT NULL DEFAULT 0,
  KEY entity (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_int_log (
  entityId int(11) NOT NULL, entitySpecAttrId int(11) NOT NULL, val int(11), dt_change datetime, user_id int(11) NOT NULL DEFAULT 0,
  KEY entity (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_date_log (
  entityId int(11) NOT NULL, entitySpecAttrId int(11) NOT NULL, val date, dt_change datetime, user_id int(11) NOT NULL DEFAULT 0,
  KEY entity (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS entity_attr_list_log (
  entityId int(11) NOT NULL, entitySpecAttrId int(11) NOT NULL, val int(11), title varchar(255), dt_change datetime, user_id int(11) NOT NULL DEFAULT 0,
  KEY entity (entityId, entitySpecAttrId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- O2 product catalogue (ProductSpecDao, ProductSpecActivationModeDao, ProductSpecServiceLinkDao, ProductDao, ProductPeriodDao)
CREATE TABLE IF NOT EXISTS inv_product_spec (
  id int(11) NOT NULL AUTO_INCREMENT,
  entityId int(11) NOT NULL DEFAULT 0,
  moduleId int(11) NOT NULL DEFAULT 0,
  parentId int(11) NOT NULL DEFAULT 0,
  periodic tinyint(1) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  identifier varchar(255) DEFAULT NULL,
  tariffIds text,
  contractGroups bigint(20) NOT NULL DEFAULT 0,
  comment text,
  description text,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  depends text,
  incompatible text,
  hideForCustomer tinyint(1) NOT NULL DEFAULT 0,
  hideForContractGroups bigint(20) NOT NULL DEFAULT 0,
  hideForContractGroupsMode tinyint(4) NOT NULL DEFAULT 0,
  activationByCustomer tinyint(1) NOT NULL DEFAULT 0,
  deactivationByCustomer tinyint(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_product_spec_activation_mode (
  id int(11) NOT NULL AUTO_INCREMENT,
  productSpecId int(11) NOT NULL,
  title varchar(255) NOT NULL DEFAULT '',
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  periodMode int(11) NOT NULL DEFAULT 0,
  periodAmount int(11) NOT NULL DEFAULT 0,
  deactivationMode int(11) NOT NULL DEFAULT 0,
  reactivationMode int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY productSpecId (productSpecId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_product_spec_service_link (
  id int(11) NOT NULL AUTO_INCREMENT,
  productSpecId int(11) NOT NULL,
  serviceSpecId int(11) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  comment varchar(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY productSpecId (productSpecId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_product (
  id int(11) NOT NULL AUTO_INCREMENT,
  contractId int(11) NOT NULL,
  accountId int(11) NOT NULL DEFAULT 0,
  productSpecId int(11) NOT NULL,
  activationModeId int(11) NOT NULL DEFAULT 0,
  timeFrom datetime DEFAULT NULL,
  timeTo datetime DEFAULT NULL,
  activationTime datetime DEFAULT NULL,
  activationPrice decimal(15,5) DEFAULT NULL,
  deactivationTime datetime DEFAULT NULL,
  userId int(11) NOT NULL DEFAULT 0,
  deviceProductId varchar(255) DEFAULT NULL,
  deviceState smallint(6) NOT NULL DEFAULT 0,
  comment varchar(255) DEFAULT NULL,
  description text,
  PRIMARY KEY (id),
  KEY contractId (contractId, timeFrom)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_product_period (
  id int(11) NOT NULL AUTO_INCREMENT,
  contractId int(11) NOT NULL,
  accountId int(11) NOT NULL DEFAULT 0,
  productSpecId int(11) NOT NULL,
  productId int(11) NOT NULL,
  activationTime datetime DEFAULT NULL,
  timeFrom datetime DEFAULT NULL,
  timeTo datetime DEFAULT NULL,
  prolongationTime datetime DEFAULT NULL,
  flags int(11) NOT NULL DEFAULT 0,
  version int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY contractId (contractId, productId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- O4 service specs and contract services (ServiceSpecDao, ServiceDao)
CREATE TABLE IF NOT EXISTS inv_service_spec (
  id int(11) NOT NULL AUTO_INCREMENT,
  entityId int(11) NOT NULL DEFAULT 0,
  parentId int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  moduleId int(11) NOT NULL DEFAULT 0,
  identifier varchar(255) DEFAULT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  comment text,
  description text,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_service (
  id int(11) NOT NULL AUTO_INCREMENT,
  contractId int(11) NOT NULL,
  accountId int(11) NOT NULL DEFAULT 0,
  productId int(11) NOT NULL DEFAULT 0,
  serviceSpecId int(11) NOT NULL,
  timeFrom datetime DEFAULT NULL,
  timeTo datetime DEFAULT NULL,
  deviceState smallint(6) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY contractId (contractId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- O5 VLAN and IP inventory of module 1 (VlanCategoryDao, VlanResourceDao, VlanResourceSubscriptionDao, IpCategoryDao,
-- IpResourceDao, IpResourceSubscriptionDao, IpResourceSubscriptionRealDao)
CREATE TABLE IF NOT EXISTS inv_vlan_category_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  parentId int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_vlan_resource_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  categoryId int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  vlanFrom int(11) NOT NULL,
  vlanTo int(11) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  comment varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_vlan_resource_subscription_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  vlanResId int(11) NOT NULL,
  vlan int(11) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  subscriberId int(11) NOT NULL DEFAULT 0,
  subscriberTitle varchar(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY vlanResId (vlanResId, vlan)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_ip_category_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  parentId int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_ip_resource_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  categoryId int(11) NOT NULL DEFAULT 0,
  addressFrom varbinary(16) NOT NULL,
  addressTo varbinary(16) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  router varchar(255) DEFAULT NULL,
  subnetMask varchar(255) DEFAULT NULL,
  dns varchar(255) DEFAULT NULL,
  config text,
  comment varchar(255) DEFAULT NULL,
  dynamic tinyint(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_ip_resource_subscription_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  ipResourceId int(11) NOT NULL,
  addressFrom varbinary(16) NOT NULL,
  addressTo varbinary(16) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  subscriberId int(11) NOT NULL DEFAULT 0,
  subscriberTitle varchar(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY ipResourceId (ipResourceId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_ip_resource_subscription_real_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  addressFrom varbinary(16) NOT NULL,
  addressTo varbinary(16) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  subscriberId int(11) NOT NULL DEFAULT 0,
  subscriberTitle varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- O6 device ports of module 1 (DevicePortDao, DeviceInterfaceIndexDao, DevicePortSubscriptionDao)
CREATE TABLE IF NOT EXISTS inv_device_port_1 (
  deviceId int(11) NOT NULL,
  port int(11) NOT NULL,
  title varchar(255) DEFAULT NULL,
  status int(11) NOT NULL DEFAULT 1,
  ipCategoryId int(11) NOT NULL DEFAULT 0,
  comment varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (deviceId, port)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_device_interface_index_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  deviceId int(11) NOT NULL,
  interfaceId int(11) NOT NULL,
  timeFrom datetime DEFAULT NULL,
  timeTo datetime DEFAULT NULL,
  ifIndex int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY deviceId (deviceId, interfaceId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_device_port_subscription_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  deviceId int(11) NOT NULL,
  port int(11) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  subscriberId int(11) NOT NULL DEFAULT 0,
  subscriberTitle varchar(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY deviceId (deviceId, port),
  KEY subscriberId (subscriberId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- O7 device groups of module 1 (DeviceGroupDao, DeviceDao group links)
CREATE TABLE IF NOT EXISTS inv_device_group_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  parentId int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  cityId int(11) NOT NULL DEFAULT 0,
  comment varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_device_group_link_1 (
  deviceId int(11) NOT NULL,
  deviceGroupId int(11) NOT NULL,
  PRIMARY KEY (deviceId, deviceGroupId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- O9 subscriptions (SubscriptionDao, SubscriptionModeDao, SubscriptionTypeDao).
CREATE TABLE IF NOT EXISTS inv_subscription (
  id int(11) NOT NULL AUTO_INCREMENT,
  contractId int(11) NOT NULL,
  servId int(11) NOT NULL DEFAULT 0,
  typeId int(11) NOT NULL,
  subscribeMode int(11) NOT NULL DEFAULT 0,
  timeFrom datetime DEFAULT NULL,
  timeTo datetime DEFAULT NULL,
  subscriptionTime datetime DEFAULT NULL,
  unsubscriptionTime datetime DEFAULT NULL,
  userId int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY contractId (contractId, timeFrom)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_subscription_mode (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  typeId int(11) NOT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  periodMode int(11) NOT NULL DEFAULT 0,
  periodValue int(11) NOT NULL DEFAULT 0,
  unsubscribeMode int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY typeId (typeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- The same of module 1 (systems.inventory.subscription/1/SubscriptionService).
CREATE TABLE IF NOT EXISTS inv_subscription_1 LIKE inv_subscription;
CREATE TABLE IF NOT EXISTS inv_subscription_mode_1 LIKE inv_subscription_mode;

-- SubscriptionTypeDao writes and reads its own column names and filters by date1/date2, so it needs these columns beside them.
ALTER TABLE tariff_option
  ADD COLUMN IF NOT EXISTS tariffIds text,
  ADD COLUMN IF NOT EXISTS contractGroups bigint(20) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS dateFrom date DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS dateTo date DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS hideForCustomer tinyint(1) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS hideActivationForCustomer tinyint(1) NOT NULL DEFAULT 0;

-- EntityAttrHouseDao / AbstractEntityAttrDao read the house title as address_house.title (table of the address
-- directory, schema-admin.sql, which has house + frac but no title): the plainest title is the number with its fraction.
ALTER TABLE address_house ADD COLUMN IF NOT EXISTS title varchar(100) AS (CONCAT(house, frac)) VIRTUAL;

-- O7 devices and device types of module 1 (ru.seltevo.oss.systems.inventory.device: InventoryDeviceDao, InventoryDeviceTypeDao)
CREATE TABLE IF NOT EXISTS inv_device_type_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  deviceEntitySpecId int(11) NOT NULL DEFAULT 0,
  deviceManagerClass varchar(255) DEFAULT NULL,
  saHandlerClass varchar(255) DEFAULT NULL,
  protocolHandlerClass varchar(255) DEFAULT NULL,
  serviceActivationType int(11) NOT NULL DEFAULT 0,
  managmentType int(11) NOT NULL DEFAULT 0,
  activeConfigId int(11) NOT NULL DEFAULT 0,
  config text,
  comment text,
  source tinyint(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS inv_device_1 (
  id int(11) NOT NULL AUTO_INCREMENT,
  entityId int(11) NOT NULL DEFAULT 0,
  parentId int(11) NOT NULL DEFAULT 0,
  deviceTypeId int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  host varchar(255) DEFAULT NULL,
  identifier varchar(255) DEFAULT NULL,
  dateFrom date DEFAULT NULL,
  dateTo date DEFAULT NULL,
  username varchar(255) DEFAULT NULL,
  password varchar(255) DEFAULT NULL,
  secret varchar(255) DEFAULT NULL,
  config text,
  comment text,
  uptime varchar(255) DEFAULT NULL,
  uptimeTime datetime DEFAULT NULL,
  orderManagerDisabled tinyint(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY parentId (parentId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- The per-module OSS services (/executer/systems.inventory.resource/1/..., /executer/systems.inventory.device/1/...) run for
-- module 1; the permission checker refuses a module id that has no module row with a catalogue actions/<name>.xml
-- (res-oss/actions/inventory.xml).
INSERT IGNORE INTO module (id, name, title) VALUES (1, 'inventory', 'Inventory');

INSERT IGNORE INTO installed_modules (id, enabled, type, name, title, version, pack_client, pack_server) VALUES (1, 1, 'module', 'inventory', 'Inventory', '1.0', '', 'ru.seltevo.oss.systems.inventory');

-- Tables of rights, register import and resources, MariaDB / MySQL dialect.

-- ===== Operators, rights, audit, messages, web menus =====

-- Legacy operator groups (admin: DeleteGroup, GetChildGroups, UpdateChildGroups, UpdateGroupActions).
CREATE TABLE IF NOT EXISTS user_group (
	gr_code INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	gr_name VARCHAR(250) NOT NULL DEFAULT ''
);

-- Legacy group tree: gr_code is a child of parent_gr_code.
CREATE TABLE IF NOT EXISTS user_group_entry (
	gr_code INT NOT NULL,
	parent_gr_code INT NOT NULL,
	KEY gr_code (gr_code),
	KEY parent_gr_code (parent_gr_code)
);

-- Legacy rights: actions (user_module_action.id) of a group / of a user; group membership.
CREATE TABLE IF NOT EXISTS user_group_access (
	gr_code INT NOT NULL,
	action_id VARCHAR(50) NOT NULL,
	KEY gr_code (gr_code)
);

CREATE TABLE IF NOT EXISTS user_user_access (
	user_id INT NOT NULL,
	action_id VARCHAR(50) NOT NULL,
	KEY user_id (user_id)
);

CREATE TABLE IF NOT EXISTS user_group_member (
	user_id INT NOT NULL,
	gr_code VARCHAR(50) NOT NULL,
	KEY user_id (user_id)
);

-- Legacy action catalogue (admin: ModuleAct, LogViewer, FindQueryLog).
CREATE TABLE IF NOT EXISTS user_module_action (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	description VARCHAR(250) NOT NULL DEFAULT '',
	module VARCHAR(100) NOT NULL DEFAULT '',
	action VARCHAR(100) NOT NULL DEFAULT ''
);

-- The live audit log bgs_query_log_YYYYMM is created by BGSQueryLogDao on first use.

-- Messages to operators (kernel.admin.messages4users): gr / users = comma lists of group / user ids.
CREATE TABLE IF NOT EXISTS message_for_users (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	date_from DATETIME,
	date_to DATETIME,
	title VARCHAR(250) NOT NULL DEFAULT '',
	text TEXT,
	gr VARCHAR(250) NOT NULL DEFAULT '',
	users VARCHAR(250) NOT NULL DEFAULT ''
);

-- Web cabinet menus (kernel.admin.webmenu.WebMenuDao) and their assignment to contracts.
CREATE TABLE IF NOT EXISTS web_menu (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	title VARCHAR(250) NOT NULL DEFAULT '',
	`default` TINYINT NOT NULL DEFAULT 0,
	data TEXT
);

CREATE TABLE IF NOT EXISTS contract_web_menu (
	contract_id INT NOT NULL,
	web_menu_id INT NOT NULL,
	KEY contract_id (contract_id),
	KEY web_menu_id (web_menu_id)
);

-- ===== Register import, resources, file storage =====

-- Payment (type 0) / charge (type 1) registers (admin.integration.bean.RegisterManager); pt is the single payment type of
-- old registers (read by RegisterItemManager to fill the items' ptid). Items: payment_register_item_YYYYMM, created on use.
CREATE TABLE IF NOT EXISTS payment_register (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	type TINYINT NOT NULL DEFAULT 0,
	date DATE,
	title VARCHAR(250) NOT NULL DEFAULT '',
	pt INT NOT NULL DEFAULT 0,
	load_time DATETIME,
	pattern_title VARCHAR(250) NOT NULL DEFAULT '',
	strings_count INT NOT NULL DEFAULT 0,
	error_count INT NOT NULL DEFAULT 0,
	summa DECIMAL(14,2) NOT NULL DEFAULT 0,
	load_log MEDIUMTEXT,
	processed TINYINT NOT NULL DEFAULT 0,
	KEY date (date)
);

--  contract_parameter_type_7*, contract_parameter_type_phone*: schema-kernel-b.sql; contract_script, script: schema-kernel-a.sql)

-- contract.bean.ContractManager, kernel ContractDao, ContractUtils, every contract action
CREATE TABLE IF NOT EXISTS `contract` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `gr` BIGINT NOT NULL DEFAULT 0,
  `title` VARCHAR(150) NOT NULL DEFAULT '',
  `title_pattern_id` INT NOT NULL DEFAULT 0,
  `pswd` VARCHAR(32) NOT NULL DEFAULT '',
  `date1` DATE NULL,
  `date2` DATE NULL,
  `closesumma` DECIMAL(14,2) NOT NULL DEFAULT 0,
  `mode` TINYINT NOT NULL DEFAULT 0,
  `pgid` INT NOT NULL DEFAULT 0,
  `pfid` INT NOT NULL DEFAULT 0,
  `fc` TINYINT NOT NULL DEFAULT 0,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  `del` TINYINT NOT NULL DEFAULT 0,
  `scid` INT NOT NULL DEFAULT 0,
  `sub_list` TEXT NULL,
  `sub_mode` TINYINT NOT NULL DEFAULT 0,
  `status` TINYINT NOT NULL DEFAULT 0,
  `status_date` DATE NULL,
  `last_tariff_change` DATETIME NULL,
  PRIMARY KEY (`id`),
  KEY `title` (`title`),
  KEY `scid` (`scid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.bean.ContractGroupManager (editable) and kernel ContractGroupDao (reads/writes the same "editable" column)
CREATE TABLE IF NOT EXISTS `contract_group` (
  `id` INT NOT NULL,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `enable` TINYINT(1) NOT NULL DEFAULT 0,
  `editable` TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract.bean.ContractMemoManager, ContractUtils, FindContractByMemo, ContractInfo
CREATE TABLE IF NOT EXISTS `contract_comment` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `uid` INT NOT NULL DEFAULT 0,
  `subject` VARCHAR(255) NOT NULL DEFAULT '',
  `comment` TEXT NULL,
  `dt` DATETIME NULL,
  `visibled` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- CommentPatternManager, GetCommentPatterns, ShowPattern
CREATE TABLE IF NOT EXISTS `contract_comment_patterns` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `pat` TEXT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract parameters: directory, groups
CREATE TABLE IF NOT EXISTS `contract_parameters_pref` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `pt` INT NOT NULL DEFAULT 1,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `sort` INT NOT NULL DEFAULT 0,
  `script` TEXT NULL,
  `flags` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_group` (
  `gid` INT NOT NULL,
  `pid` INT NOT NULL,
  PRIMARY KEY (`gid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_group_name` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- type 1: text
CREATE TABLE IF NOT EXISTS `contract_parameter_type_1` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`cid`, `pid`),
  KEY `pid_val` (`pid`, `val`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_1_log` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` VARCHAR(255) NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- type 2: address (hid -> address_house)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_2` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `hid` INT NOT NULL DEFAULT 0,
  `pod` INT NOT NULL DEFAULT 0,
  `flat` VARCHAR(10) NULL DEFAULT '',
  `room` VARCHAR(10) NULL DEFAULT '',
  `floor` INT NULL DEFAULT 0,
  `address` VARCHAR(255) NULL DEFAULT '',
  `comment` VARCHAR(255) NULL DEFAULT '',
  `format_key` VARCHAR(50) NULL DEFAULT '',
  PRIMARY KEY (`cid`, `pid`),
  KEY `hid` (`hid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_2_log` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` VARCHAR(255) NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- type 3: e-mail (id is referenced by contract_parameter_type_3_mail.eid)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_3` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `email` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`),
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_3_log` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` VARCHAR(255) NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_3_mail` (
  `eid` INT NOT NULL,
  `mailid` INT NOT NULL,
  PRIMARY KEY (`eid`, `mailid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- type 4: servicing person by address ("INSERT ... VALUES (cid, pid, val1, val2)")
CREATE TABLE IF NOT EXISTS `contract_parameter_type_4` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val1` INT NOT NULL DEFAULT 0,
  `val2` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- history table every parameter type has (ContractParameterManager.deleteParamLogForContract / clearParameterHistory)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_4_log` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` VARCHAR(255) NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_4_directory` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- type 5: flag
CREATE TABLE IF NOT EXISTS `contract_parameter_type_5` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_5_log` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` TINYINT NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- type 6: date
CREATE TABLE IF NOT EXISTS `contract_parameter_type_6` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` DATE NULL,
  PRIMARY KEY (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_6_log` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` DATE NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- type 8: link to another contract (val = contract id)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_8` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`cid`, `pid`),
  KEY `val` (`val`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_parameter_type_8_log` (
  `cid` INT NOT NULL,
  `pid` INT NOT NULL,
  `val` INT NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- history of the phone parameter (ContractParameterManager: pid, cid, val, data, dt_change, user_id)
CREATE TABLE IF NOT EXISTS `contract_parameter_type_phone_log` (
  `pid` INT NOT NULL,
  `cid` INT NOT NULL,
  `val` VARCHAR(255) NULL,
  `data` TEXT NULL,
  `dt_change` DATETIME NOT NULL,
  `user_id` INT NOT NULL DEFAULT 0,
  KEY `cid_pid` (`cid`, `pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- services, tariffs, tariff groups, status periods of a contract
CREATE TABLE IF NOT EXISTS `contract_service` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `sid` INT NOT NULL,
  `date1` DATE NULL,
  `date2` DATE NULL,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `sid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_tariff` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `tpid` INT NOT NULL,
  `date1` DATE NULL,
  `date2` DATE NULL,
  `comment` VARCHAR(255) NULL DEFAULT '',
  `pos` INT NOT NULL DEFAULT 0,
  `emid` INT NOT NULL DEFAULT 0,
  `eid` INT NOT NULL DEFAULT 0,
  `replaced_from` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`),
  KEY `tpid` (`tpid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- tariff_plan: schema-tariff.sql

CREATE TABLE IF NOT EXISTS `contract_tariff_group` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `gid` INT NOT NULL,
  `date1` DATE NULL,
  `date2` DATE NULL,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_status` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cid` INT NOT NULL,
  `status` TINYINT NOT NULL DEFAULT 0,
  `date1` DATE NULL,
  `date2` DATE NULL,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`),
  KEY `cid` (`cid`, `date1`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- month balance of a contract (BalanceUtils, kernel BalanceDao): summa1 incoming, 2 payments, 3 accounts, 4 charges
CREATE TABLE IF NOT EXISTS `contract_balance` (
  `yy` INT NOT NULL,
  `mm` INT NOT NULL,
  `cid` INT NOT NULL,
  `summa1` DECIMAL(14,5) NOT NULL DEFAULT 0,
  `summa2` DECIMAL(14,5) NOT NULL DEFAULT 0,
  `summa3` DECIMAL(14,5) NOT NULL DEFAULT 0,
  `summa4` DECIMAL(14,5) NOT NULL DEFAULT 0,
  PRIMARY KEY (`cid`, `yy`, `mm`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- payments, charges, service accounts (kernel PaymentDao, ChargeDao, BalanceUtils); the card sums them
CREATE TABLE IF NOT EXISTS `contract_payment` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `dt` DATE NOT NULL,
  `cid` INT NOT NULL,
  `pt` INT NOT NULL DEFAULT 0,
  `uid` INT NOT NULL DEFAULT 0,
  `summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  `lm` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `cid_dt` (`cid`, `dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_charge` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `dt` DATE NOT NULL,
  `cid` INT NOT NULL,
  `pt` INT NOT NULL DEFAULT 0,
  `uid` INT NOT NULL DEFAULT 0,
  `summa` DECIMAL(14,2) NOT NULL DEFAULT 0,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  `payback` TINYINT(1) NOT NULL DEFAULT 0,
  `lm` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `cid_dt` (`cid`, `dt`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- positional INSERT VALUES ( cid, sid, yy, mm, summa )
CREATE TABLE IF NOT EXISTS `contract_account` (
  `cid` INT NOT NULL,
  `sid` INT NOT NULL,
  `yy` INT NOT NULL,
  `mm` INT NOT NULL,
  `summa` DECIMAL(14,5) NOT NULL DEFAULT 0,
  PRIMARY KEY (`cid`, `sid`, `yy`, `mm`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- log of the balance mode / person type edits: positional INSERT VALUES ( now(), uid, value, cid )
CREATE TABLE IF NOT EXISTS `log_contract_mode` (
  `dt` DATETIME NOT NULL,
  `uid` INT NOT NULL DEFAULT 0,
  `value` TINYINT NOT NULL DEFAULT 0,
  `cid` INT NOT NULL,
  KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `log_contract_face` (
  `dt` DATETIME NOT NULL,
  `uid` INT NOT NULL DEFAULT 0,
  `value` TINYINT NOT NULL DEFAULT 0,
  `cid` INT NOT NULL,
  KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- kernel ContractPasswordLogDao
CREATE TABLE IF NOT EXISTS `log_contract_pswd` (
  `dt` DATETIME NOT NULL,
  `uid` INT NOT NULL DEFAULT 0,
  `cid` INT NOT NULL,
  KEY `cid` (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- cleaning rules (UpdateDelete{Money,Time}, GetRule*, MoveRule*, CopyRule*; read by the cleaner task)
CREATE TABLE IF NOT EXISTS `contract_delete_money` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `date1` DATE NULL,
  `date2` DATE NULL,
  `time` INT NOT NULL DEFAULT 0,
  `gr` BIGINT NOT NULL DEFAULT 0,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  `money` DECIMAL(14,2) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `contract_delete_time` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `date1` DATE NULL,
  `date2` DATE NULL,
  `time` INT NOT NULL DEFAULT 0,
  `gr` BIGINT NOT NULL DEFAULT 0,
  `comment` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- mailing lists and templates (GetEmailTree, GetEmailInfo, GetEmailTemp, UpdateMailTemp)
CREATE TABLE IF NOT EXISTS `mail_list` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `up` INT NOT NULL DEFAULT 0,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `flag` TINYINT NOT NULL DEFAULT 0,
  `type` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `mail_list_message` (
  `id` INT NOT NULL,
  `subject` VARCHAR(255) NOT NULL DEFAULT '',
  `text` TEXT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `mail_temp` (
  `id` INT NOT NULL,
  `eid` INT NOT NULL,
  `dt` DATETIME NULL,
  KEY `id` (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- cabinet request counter / per-contract limit (server WebRequestCounter; operator WebRequestLimit of a contract)
CREATE TABLE IF NOT EXISTS `web_request_count` (
  `cid` INT NOT NULL,
  `date` DATE NULL,
  `count` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `web_request_limit` (
  `cid` INT NOT NULL,
  `lim` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`cid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- Tables of money: balance reserves (kernel.contract.balance ReserveDao, ReserveTypeDao).
-- contract_reserve: ReserveDao inserts positionally VALUES(0,cid,typeId,sum,NOW(),dateTo,dateClose,comment).
CREATE TABLE IF NOT EXISTS contract_reserve (
  id INT NOT NULL AUTO_INCREMENT,
  cid INT NOT NULL,
  typeId INT NOT NULL DEFAULT 0,
  sum DECIMAL(15,2) NOT NULL DEFAULT 0.00,
  dateCreate DATETIME NOT NULL,
  dateTo DATETIME DEFAULT NULL,
  dateClose DATETIME DEFAULT NULL,
  comment VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract_reserve_total: current reserved sum per contract (INSERT ... ON DUPLICATE KEY UPDATE by cid).
CREATE TABLE IF NOT EXISTS contract_reserve_total (
  cid INT NOT NULL,
  sum DECIMAL(15,2) NOT NULL DEFAULT 0.00,
  PRIMARY KEY (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- contract_reserve_types: (id, title, used), INSERT ... ON DUPLICATE KEY UPDATE by id.
CREATE TABLE IF NOT EXISTS contract_reserve_types (
  id INT NOT NULL AUTO_INCREMENT,
  title VARCHAR(255) NOT NULL DEFAULT '',
  used TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- masks: 0 = any; min is a bitmask of minutes 0-59; status 1 = active; class overrides scheduled_class.class
CREATE TABLE IF NOT EXISTS scheduled_tasks (
  id int(11) NOT NULL AUTO_INCREMENT,
  mm int(11) NOT NULL DEFAULT 0,
  dm int(11) NOT NULL DEFAULT 0,
  dw int(11) NOT NULL DEFAULT 0,
  hh int(11) NOT NULL DEFAULT 0,
  min bigint(20) NOT NULL DEFAULT 0,
  prior int(11) NOT NULL DEFAULT 0,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  status tinyint(4) NOT NULL DEFAULT 1,
  class_id int(11) NOT NULL DEFAULT -1,
  class varchar(255) DEFAULT NULL,
  module_id varchar(20) NOT NULL DEFAULT '0',
  comment varchar(255) NOT NULL DEFAULT '',
  params text,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- task classes registered by installed modules (AddSchedulerTasks, TaskConverter)
CREATE TABLE IF NOT EXISTS scheduled_class (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  class varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- queue of one-off tasks (serialized RunTask objects), polled by TaskRunProcessor; a task's description may be null
CREATE TABLE IF NOT EXISTS scheduled_task_run (
  id int(11) NOT NULL AUTO_INCREMENT,
  data longblob,
  description varchar(255) DEFAULT NULL,
  executed tinyint(4) NOT NULL DEFAULT 0,
  start_time datetime DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- periodic tasks running now (TaskBase counts amount up and down)
CREATE TABLE IF NOT EXISTS scheduled_periodic_run (
  id int(11) NOT NULL,
  description varchar(255) DEFAULT NULL,
  amount int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- script libraries (ScriptLibraryManager); the name is unique ("Библиотека с таким именем уже существует.")
CREATE TABLE IF NOT EXISTS script_lib (
  id int(11) NOT NULL AUTO_INCREMENT,
  name varchar(100) NOT NULL DEFAULT '',
  title varchar(255) NOT NULL DEFAULT '',
  script longtext,
  user_id int(11) NOT NULL DEFAULT 0,
  change_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- script backups (ScriptBackupManager); type 0 global script, 1 event function, 2 library
CREATE TABLE IF NOT EXISTS script_backup (
  id int(11) NOT NULL AUTO_INCREMENT,
  script_id int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  script longtext,
  user_id int(11) NOT NULL DEFAULT 0,
  comment varchar(255) NOT NULL DEFAULT '',
  type tinyint(4) NOT NULL DEFAULT 0,
  change_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY script_type_title (script_id, type, title)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- global BGBS scripts (GlobalScriptManager), run by the GlobalScriptTimer task
CREATE TABLE IF NOT EXISTS global_script (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  script longtext,
  user_id int(11) NOT NULL DEFAULT 0,
  change_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- global scripts as dynamic classes (GlobalScriptLinkDao)
CREATE TABLE IF NOT EXISTS global_script_link (
  id int(11) NOT NULL AUTO_INCREMENT,
  title varchar(255) NOT NULL DEFAULT '',
  class_name varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- kernel event types offered to event-script functions (mode 1, ActionEventTypeList; "<mid>_<event_id>" links in
-- script_function_event_type); rows are added once
INSERT INTO script_event_type (mid, event_id, title, event_mode)
SELECT * FROM (
  SELECT '0' AS mid, 'ru.seltevo.bgbilling.kernel.event.events.TimerEvent' AS event_id, 'Событие таймера' AS title, 1 AS event_mode UNION ALL
  SELECT '0', 'ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent', 'Изменение параметра договора', 1 UNION ALL
  SELECT '0', 'ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent', 'Изменение статуса договора', 1 UNION ALL
  SELECT '0', 'ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent', 'Создание договора', 1 UNION ALL
  SELECT '0', 'ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent', 'Изменение тарифа договора', 1 UNION ALL
  SELECT '0', 'ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent', 'Изменение лимита договора', 1
) AS t
WHERE NOT EXISTS (SELECT 1 FROM script_event_type s WHERE s.mid = t.mid AND s.event_id = t.event_id);

-- credit-limit tables of LimitManager, used by the LimitRestorer task (columns as LimitManager's SQL uses them)
CREATE TABLE IF NOT EXISTS log_contract_limit (
  id int(11) NOT NULL AUTO_INCREMENT,
  dt datetime NOT NULL,
  uid int(11) NOT NULL DEFAULT 0,
  nvalue decimal(14,2) NOT NULL DEFAULT 0.00,
  cid int(11) NOT NULL,
  comment varchar(255) NOT NULL DEFAULT '',
  days varchar(50) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS contract_limit_manage (
  id int(11) NOT NULL AUTO_INCREMENT,
  cid int(11) NOT NULL,
  clp_id int(11) DEFAULT NULL,
  summ decimal(14,2) NOT NULL DEFAULT 0.00,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  status tinyint(4) NOT NULL DEFAULT 0,
  pids varchar(255) NOT NULL DEFAULT '',
  rest decimal(14,2) NOT NULL DEFAULT 0.00,
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY clp_id (clp_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS contract_limit_manage_mode (
  cid int(11) NOT NULL,
  mode tinyint(4) NOT NULL DEFAULT 0,
  cnt int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS log_contract_limit_manage_mode (
  dt datetime NOT NULL,
  uid int(11) NOT NULL DEFAULT 0,
  mode tinyint(4) NOT NULL DEFAULT 0,
  cid int(11) NOT NULL,
  KEY cid (cid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- data-loader queue filled by the TaskGenerator task (K12) and read by DataLoader (columns as TaskGenerator,
-- DataLoader and load.bean.SourceManager use them); source_type 1 = FTP, 2 = local folder
CREATE TABLE IF NOT EXISTS source (
  id int(11) NOT NULL AUTO_INCREMENT,
  mid int(11) NOT NULL DEFAULT 0,
  title varchar(255) NOT NULL DEFAULT '',
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  comment varchar(255) NOT NULL DEFAULT '',
  source_type tinyint(4) NOT NULL DEFAULT 0,
  host_or_dir varchar(255) NOT NULL DEFAULT '',
  user varchar(100) NOT NULL DEFAULT '',
  pswd varchar(100) NOT NULL DEFAULT '',
  config text,
  PRIMARY KEY (id),
  KEY mid (mid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS task_load (
  id int(11) NOT NULL AUTO_INCREMENT,
  dt datetime NOT NULL,
  param int(11) NOT NULL DEFAULT 0,
  count int(11) NOT NULL DEFAULT 3,
  le datetime NOT NULL DEFAULT '2000-01-01 00:00:00',
  PRIMARY KEY (id),
  KEY dt_param (dt, param)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS task_proccess (
  id int(11) NOT NULL AUTO_INCREMENT,
  mid int(11) NOT NULL DEFAULT 0,
  dt datetime NOT NULL,
  param int(11) NOT NULL DEFAULT 0,
  start_process_time datetime DEFAULT NULL,
  PRIMARY KEY (id),
  KEY mid_dt_param (mid, dt, param)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- subscriber cabinet and public pages

-- contract.bean.PasswordManager: one-time passwords of the password recovery (pub PasswordForgot, BGAuthFilter passwordOnce)
CREATE TABLE IF NOT EXISTS `contract_password_once` (
  `dt` DATETIME NOT NULL,
  `contract_title` VARCHAR(150) NOT NULL,
  `password` VARCHAR(50) NOT NULL,
  KEY `password` (`password`),
  KEY `contract_title` (`contract_title`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
