-- Results schema: the procedure logs filled in on the device, their photos, and the pushed
-- outstanding messages. Booleans are 0 or 1, temperatures REAL (Celsius), dates epoch milliseconds.
-- DatabaseHelper splits this file on every semicolon, so none may appear inside a comment.

CREATE TABLE procedure_log (
	procedure_log_id INTEGER PRIMARY KEY,
	form_id INTEGER,
	form_version INTEGER,
	premise_id INTEGER,
	instance_id TEXT,
	start_date INTEGER,
	end_date INTEGER,
	upload_date INTEGER,
	state_type TEXT
);

CREATE TABLE procedure_log_entry (
	procedure_log_entry_id INTEGER PRIMARY KEY,
	procedure_log_id INTEGER,
	checklist_item_id INTEGER,
	instance_id TEXT,
	entry_date INTEGER,
	username TEXT
);

CREATE TABLE temperature_item_read (
	temperature_item_read_id INTEGER PRIMARY KEY,
	procedure_log_entry_id INTEGER,
	temperature_item_id INTEGER
);

CREATE TABLE temperature_read_value (
	temperature_read_value_id INTEGER PRIMARY KEY,
	temperature_item_read_id INTEGER,
	temperature REAL,
	reading_date INTEGER,
	in_range INTEGER,
	discarded INTEGER,
	action_id INTEGER,
	action_parameter_id INTEGER,
	skip_reason TEXT,
	note TEXT,
	source TEXT
);

CREATE TABLE checklist_item_state (
	checklist_item_state_id INTEGER PRIMARY KEY,
	procedure_log_entry_id INTEGER,
	checklist_item_state_value TEXT
);

CREATE TABLE image (
	image_id INTEGER PRIMARY KEY,
	image_name TEXT,
	procedure_log_instance_id TEXT,
	procedure_log_entry_instance_id TEXT,
	uploaded INTEGER
);

CREATE TABLE outstanding_message (
	outstanding_message_id INTEGER PRIMARY KEY,
	form_id INTEGER,
	premise_id INTEGER,
	key TEXT,
	message TEXT,
	message_level TEXT,
	received_date INTEGER,
	expiry_date INTEGER
);
