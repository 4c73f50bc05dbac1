-- Schema of the app database (tumbleweed.sqlite3): the app's settings, the events of the directory, the user's
-- profiles. tools/build_app_db.py builds the bundled database from it; AppDatabaseOpenHelper runs it on an older
-- app database, so every statement can be run again.

CREATE TABLE IF NOT EXISTS app_settings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  attribute_name varchar(255),
  attribute_value text,
  is_user_setting boolean
);

CREATE TABLE IF NOT EXISTS events (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  short_name varchar(255),
  start_date varchar(255),
  end_date varchar(255),
  time_zone varchar(255),
  locality varchar(255),
  icon_url varchar(255),
  type varchar(255),
  published boolean,
  is_hidden boolean,
  is_private boolean,
  is_downloaded boolean,
  event_secret varchar(255),
  database_url varchar(255),
  sync_url varchar(255),
  game_settings_url varchar(255),
  attendee_attachments_api varchar(255),
  default_home varchar(255),
  content_mode varchar(255),
  appointment_mode varchar(255),
  features text,
  compliance_features text,
  cc_branding boolean,
  invite_only boolean,
  login_required boolean,
  inactive_limit_seconds integer,
  my_schedule_enabled boolean,
  session_scheduling_enabled boolean,
  session_capacity_integration_enabled boolean,
  asset_packages text,
  feeds text
);

CREATE TABLE IF NOT EXISTS users (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  event_oid varchar(255),
  access_token text,
  user_json text,
  last_user_json text,
  associated_events varchar(255),
  ident varchar(255)
);
