-- Configuration schema: what the portal sends (forms, premises and their links) and the local users.
-- Ids of portal rows are the portal's ids. Booleans are 0 or 1, temperatures REAL (Celsius),
-- dates epoch milliseconds, schedule times HH:mm text.
-- DatabaseHelper splits this file on every semicolon, so none may appear inside a comment.

CREATE TABLE form (
	form_id INTEGER PRIMARY KEY,
	version_number INTEGER,
	name TEXT,
	form_type TEXT
);

CREATE TABLE premise (
	premise_id INTEGER PRIMARY KEY,
	name TEXT,
	timezone TEXT
);

CREATE TABLE form_premise (
	form_premise_id INTEGER PRIMARY KEY,
	form_id INTEGER,
	premise_id INTEGER,
	last_completed_date INTEGER
);

CREATE TABLE user_premise (
	user_premise_id INTEGER PRIMARY KEY,
	username TEXT,
	premise_id INTEGER
);

CREATE TABLE user (
	user_id INTEGER PRIMARY KEY,
	username TEXT,
	first_name TEXT,
	last_name TEXT,
	password TEXT,
	measurement_system TEXT,
	enabled INTEGER
);

CREATE TABLE schedule (
	schedule_id INTEGER PRIMARY KEY,
	form_id INTEGER,
	start_utc TEXT,
	end_utc TEXT,
	timezone TEXT,
	days INTEGER,
	warning_minutes INTEGER,
	use_premise_time_zone INTEGER
);

CREATE TABLE schedule_premise (
	schedule_premise_id INTEGER PRIMARY KEY,
	schedule_id INTEGER,
	premise_id INTEGER
);

CREATE TABLE checklist_item (
	checklist_item_id INTEGER PRIMARY KEY,
	form_id INTEGER,
	name TEXT,
	alias TEXT,
	checklist_item_type TEXT,
	_order INTEGER
);

CREATE TABLE checklist_item_parameter (
	checklist_item_parameter_id INTEGER PRIMARY KEY,
	checklist_item_id INTEGER,
	int_value INTEGER,
	string_value TEXT,
	checklist_item_parameter_type TEXT
);

CREATE TABLE temperature_item (
	temperature_item_id INTEGER PRIMARY KEY,
	checklist_item_id INTEGER,
	temperature_range_id INTEGER
);

CREATE TABLE temperature_range (
	temperature_range_id INTEGER PRIMARY KEY,
	form_id INTEGER,
	name TEXT
);

CREATE TABLE temperature_range_part (
	temperature_range_part_id INTEGER PRIMARY KEY,
	temperature_range_id INTEGER,
	start_temperature REAL,
	end_temperature REAL,
	in_range INTEGER,
	action_id INTEGER
);

CREATE TABLE action (
	action_id INTEGER PRIMARY KEY,
	form_id INTEGER,
	name TEXT,
	action_type TEXT
);

CREATE TABLE action_parameter (
	action_parameter_id INTEGER PRIMARY KEY,
	action_id INTEGER,
	key TEXT,
	value TEXT,
	link_action_id INTEGER
);

CREATE TABLE configuration_xml (
	configuration_xml_id INTEGER PRIMARY KEY,
	xml TEXT
);
