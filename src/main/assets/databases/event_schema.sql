-- Schema of an event database: every table, view and column the app queries.
--
-- The one definition of it: the server stand-in builds event databases from it, and the app runs it on an
-- event database before opening the event (EventDatabaseMigrationUtility.migrateDatabaseTo300), which adds
-- what an older database lacks. So every statement can be run again (IF NOT EXISTS, INSERT OR IGNORE).
-- Statements end with ";" at the end of a line (de.greenrobot.dao.executeSqlScript).
--
-- Tables of a model class have the model's columns (propertyNamesAndTypes) after the columns every model has.
-- Dates are text "yyyy-MM-dd HH:mm:ss.SSS": UTC for created_at/updated_at/last_sync, event time for the rest.

CREATE TABLE IF NOT EXISTS activities (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  session_description text,
  session_code varchar(255),
  start_datetime datetime,
  end_datetime datetime,
  location_oid varchar(255),
  location_name varchar(255),
  track_oid varchar(255),
  icon_name varchar(255),
  parent_session_oid varchar(255),
  capacity_type varchar(255),
  session_state varchar(255),
  external_ref varchar(255),
  external_source varchar(255),
  featured boolean
);

CREATE TABLE IF NOT EXISTS assets (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  asset_type varchar(255),
  asset_url varchar(255),
  asset_path varchar(255),
  thumbnail_url varchar(255),
  thumbnail_path varchar(255),
  caption varchar(255)
);

CREATE TABLE IF NOT EXISTS attendees (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  is_public boolean,
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  account_email varchar(255),
  display_email varchar(255),
  bio text,
  compass_url varchar(255),
  organization_oid varchar(255),
  organization_name varchar(255),
  job_title varchar(255),
  avatar_url varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  website varchar(255),
  website_2 varchar(255),
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  custom_fields text,
  custom_fields_search_data text,
  is_linkedin_connection boolean DEFAULT ('f'),
  visible_on_attendee_list boolean DEFAULT ('t'),
  sort_key varchar(255),
  sort_index varchar(255),
  ident varchar(255),
  contact_id varchar(255),
  messaging_id varchar(255),
  generation varchar(255),
  is_confirmed varchar(255),
  messaging_activated varchar(255)
);

CREATE TABLE IF NOT EXISTS banners (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  name varchar(255),
  caption varchar(255),
  asset_url varchar(255),
  asset_path varchar(255),
  asset_tablet_path varchar(255),
  asset_tablet_url varchar(255),
  url varchar(255),
  banner_interval_seconds integer
);

CREATE TABLE IF NOT EXISTS beacon_triggers (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  proximity varchar(255),
  beacon_id_uuid varchar(255),
  beacon_id_major integer,
  beacon_id_minor integer,
  start_at datetime,
  end_at datetime,
  url varchar(255),
  notify_when varchar(255)
);

CREATE TABLE IF NOT EXISTS bookmarks (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS compass_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  share_type varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  message text,
  image_url varchar(255),
  attachment_path varchar(255),
  attachment_status varchar(255),
  status varchar(255)
);

CREATE TABLE IF NOT EXISTS contacts (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  is_public boolean,
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  account_email varchar(255),
  display_email varchar(255),
  bio text,
  compass_url varchar(255),
  organization_name varchar(255),
  job_title varchar(255),
  avatar_url varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  website varchar(255),
  website_2 varchar(255),
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  custom_fields text,
  custom_fields_search_data text,
  is_linkedin_connection boolean DEFAULT ('f'),
  display_name varchar(255),
  status varchar(255),
  shared_or_received varchar(255),
  source varchar(255)
);

CREATE TABLE IF NOT EXISTS deleted_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS entity_policies (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  policy_type varchar(255),
  parameters text
);

CREATE TABLE IF NOT EXISTS event_settings (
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

CREATE TABLE IF NOT EXISTS feed_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  verb varchar(255),
  published varchar(255),
  actor text,
  object text,
  target text
);

CREATE TABLE IF NOT EXISTS group_restrictions (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  group_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS locations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  location_description text,
  map_oid varchar(255),
  latitude real,
  longitude real,
  x real,
  y real,
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  zipcode varchar(255),
  country varchar(255),
  email varchar(255),
  email_2 varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  website varchar(255),
  website_2 varchar(255)
);

CREATE TABLE IF NOT EXISTS maps (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  map_type varchar(255),
  tile_package_url varchar(255),
  settings text,
  sort_index integer
);

CREATE TABLE IF NOT EXISTS md_entities (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  db_table_name varchar(255),
  model_class_base_name varchar(255),
  singular_display_name varchar(255),
  plural_display_name varchar(255)
);

CREATE TABLE IF NOT EXISTS md_views (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  view_name varchar(255),
  entity_table_name varchar(255)
);

CREATE TABLE IF NOT EXISTS notifications (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  message text,
  nx_url varchar(255),
  published_at varchar(255),
  notification_state integer
);

CREATE TABLE IF NOT EXISTS organizations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  organization_name varchar(255),
  org_description text,
  location_oid varchar(255),
  location_name varchar(255),
  is_sponsor boolean,
  featured boolean,
  sponsorship_level_oid varchar(255),
  lead_retrieval_survey_oid varchar(255),
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  zipcode varchar(255),
  country varchar(255),
  email varchar(255),
  email_2 varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  website varchar(255),
  website_2 varchar(255),
  sort_index varchar(255)
);

CREATE TABLE IF NOT EXISTS pages (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  description text
);

CREATE TABLE IF NOT EXISTS people (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  first_name varchar(255),
  last_name varchar(255),
  display_name varchar(255),
  title varchar(255),
  bio text,
  organization_oid varchar(255),
  organization_name varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  phone_work varchar(255),
  phone_mobile varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  email varchar(255),
  email_2 varchar(255),
  website varchar(255),
  website_2 varchar(255),
  twitter_url varchar(255),
  facebook_url varchar(255),
  linkedin_url varchar(255),
  role_list text,
  featured boolean
);

CREATE TABLE IF NOT EXISTS presenters (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  person_oid varchar(255),
  activity_oid varchar(255),
  role varchar(255),
  sort_order_key integer
);

CREATE TABLE IF NOT EXISTS ratings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  rating integer
);

CREATE TABLE IF NOT EXISTS reminders (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  event_oid varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  start_datetime datetime,
  fire_date datetime,
  reminder_title varchar(255),
  reminder_text text
);

CREATE TABLE IF NOT EXISTS schedule_item_invitees (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  schedule_item_oid varchar(255),
  ident varchar(255),
  state varchar(255),
  is_organizer boolean
);

CREATE TABLE IF NOT EXISTS schedule_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  name varchar(255),
  location varchar(255),
  note text,
  start_datetime datetime,
  end_datetime datetime,
  status varchar(255),
  registration_status varchar(255),
  registration_status_url varchar(255),
  appointment_type varchar(255),
  available_actions text,
  is_mandatory boolean,
  is_user_updated boolean
);

CREATE TABLE IF NOT EXISTS socialwall_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  published varchar(255),
  object text
);

CREATE TABLE IF NOT EXISTS surveys (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  cvent_survey_id integer,
  survey_type varchar(255),
  is_live boolean,
  context_uuid_generator_type varchar(255)
);

CREATE TABLE IF NOT EXISTS tags (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  tag_type varchar(255)
);

CREATE TABLE IF NOT EXISTS themes (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  theme_json text
);

CREATE TABLE IF NOT EXISTS tracks (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  color varchar(255),
  sort_index integer
);

CREATE TABLE IF NOT EXISTS user_groups (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255)
);

-- ---------------------------------------------------------------------------------------------
-- Tables without a model class of their own.
-- ---------------------------------------------------------------------------------------------

-- Tags of entities (and of surveys, which belong to the entities sharing a tag).
CREATE TABLE IF NOT EXISTS taggings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  tag_oid varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS entity_policy_memberships (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_policy_oid varchar(255),
  entity_oid varchar(255),
  entity_type varchar(255)
);

CREATE TABLE IF NOT EXISTS sponsorship_levels (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  sort_index integer
);

-- Buttons of the event's home screen and menu.
CREATE TABLE IF NOT EXISTS launch_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  display_name varchar(255),
  url text,
  app_url text,
  icon_name varchar(255),
  asset_url text,
  asset_path text,
  launch_type varchar(255),
  is_locked boolean,
  sort_index integer
);

-- JavaScript templates of the multi-level lists (one per list name and level).
CREATE TABLE IF NOT EXISTS list_templates (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  list_name varchar(255),
  list_level integer,
  title varchar(255),
  javascript_template text,
  bind_variables text
);

CREATE TABLE IF NOT EXISTS custom_list_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  list_name varchar(255),
  sort_index integer,
  section varchar(255),
  list_item_name text,
  subtitle text,
  url text,
  asset_url text,
  asset_path text
);

CREATE TABLE IF NOT EXISTS translations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  locale varchar(255),
  translation_key varchar(255),
  translation_value text
);

-- Requests to repeat when the server can be reached again (HttpRetryContentProvider).
CREATE TABLE IF NOT EXISTS http_retry (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  httpMethod integer,
  url text,
  body text,
  context text,
  callbackClassName varchar(255)
);

-- The user's attachments, e.g. travel data (AttachmentsContentProvider).
CREATE TABLE IF NOT EXISTS attachments (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) UNIQUE,
  disposition varchar(255),
  kind varchar(255),
  content_length integer,
  content_url text,
  content_checksum varchar(255),
  content text,
  created_at datetime,
  updated_at datetime,
  deleted_at datetime,
  last_sync datetime
);

-- Keys of the encrypted message history files (SecureKey).
CREATE TABLE IF NOT EXISTS message_history (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  key_name varchar(255) UNIQUE,
  key_value text
);

-- Full text search over the entities' titles and texts; rank orders the results. FTS4: the platform SQLite
-- (and so the SQLCipher stand-in) has no FTS5.
CREATE VIRTUAL TABLE IF NOT EXISTS full_text_search USING fts4(entity_table_name, entity_record_oid, title, content, rank,
  notindexed=entity_table_name, notindexed=entity_record_oid, notindexed=rank);

-- Versions reached by the migration lines (MigrationSpec).
CREATE TABLE IF NOT EXISTS schema_migrations (
  version integer
);
INSERT INTO schema_migrations (version) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM schema_migrations);

CREATE TABLE IF NOT EXISTS native_schema_migrations (
  version integer
);
INSERT INTO native_schema_migrations (version) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM native_schema_migrations);

-- ---------------------------------------------------------------------------------------------
-- Views the lists query. An entity with group restrictions is left out unless the user is in one
-- of its groups (user_groups).
-- ---------------------------------------------------------------------------------------------

CREATE VIEW IF NOT EXISTS v_all_activities AS
SELECT a.pk AS _id, a.*, a.name AS activity_name, a.session_description AS description,
  t.name AS track, t.name AS track_name, t.color AS track_color,
  COALESCE(l.name, a.location_name) AS location,
  img.asset_url AS asset_url, img.asset_path AS asset_path
FROM activities a
LEFT JOIN tracks t ON t.oid = a.track_oid
LEFT JOIN locations l ON l.oid = a.location_oid
LEFT JOIN assets img ON img.entity_table_name = 'activities' AND img.entity_record_oid = a.oid AND img.asset_type = 'IMAGE_MAIN'
WHERE NOT EXISTS (SELECT 1 FROM group_restrictions gr WHERE gr.entity_table_name = 'activities' AND gr.entity_record_oid = a.oid)
  OR EXISTS (SELECT 1 FROM group_restrictions gr JOIN user_groups g ON g.oid = gr.group_oid
             WHERE gr.entity_table_name = 'activities' AND gr.entity_record_oid = a.oid);

-- Sessions that are no part of another session.
CREATE VIEW IF NOT EXISTS v_activities AS
SELECT * FROM v_all_activities WHERE parent_session_oid IS NULL OR parent_session_oid = '';

-- Sessions with their track and the user's schedule item: the "activity-tracks" list.
CREATE VIEW IF NOT EXISTS v_activity_tracks AS
SELECT v._id, v.oid, v.oid AS activity_oid, v.name, v.description, v.session_code, v.start_datetime, v.end_datetime,
  v.location_oid, v.location AS location_name, v.track_oid, v.track_name, v.track_color, v.icon_name, v.featured,
  v.capacity_type, v.session_state, v.external_source AS session_external_source, v.parent_session_oid,
  v.asset_url, v.asset_path,
  si.oid AS schedule_item_oid, si.registration_status, si.appointment_type
FROM v_all_activities v
LEFT JOIN schedule_items si ON si.entity_table_name = 'activities' AND si.entity_record_oid = v.oid
  AND IFNULL(si.status, '') != 'deleted';

CREATE VIEW IF NOT EXISTS v_activities_people AS
SELECT v.*, p.person_oid AS person_oid
FROM v_all_activities v JOIN presenters p ON p.activity_oid = v.oid;

CREATE VIEW IF NOT EXISTS v_activity_topic_tags AS
SELECT v.*, tg.tag_oid AS tag_oid
FROM v_all_activities v JOIN taggings tg ON tg.entity_table_name = 'activities' AND tg.entity_record_oid = v.oid;

CREATE VIEW IF NOT EXISTS v_organizations AS
SELECT o.pk AS _id, o.*, img.asset_url AS asset_url, img.asset_path AS asset_path
FROM organizations o
LEFT JOIN assets img ON img.entity_table_name = 'organizations' AND img.entity_record_oid = o.oid AND img.asset_type = 'IMAGE_MAIN'
WHERE NOT EXISTS (SELECT 1 FROM group_restrictions gr WHERE gr.entity_table_name = 'organizations' AND gr.entity_record_oid = o.oid)
  OR EXISTS (SELECT 1 FROM group_restrictions gr JOIN user_groups g ON g.oid = gr.group_oid
             WHERE gr.entity_table_name = 'organizations' AND gr.entity_record_oid = o.oid);

CREATE VIEW IF NOT EXISTS v_organization_category_tags AS
SELECT v.*, tg.tag_oid AS tag_oid
FROM v_organizations v JOIN taggings tg ON tg.entity_table_name = 'organizations' AND tg.entity_record_oid = v.oid;

CREATE VIEW IF NOT EXISTS v_people AS
SELECT p.pk AS _id, p.*, img.asset_url AS asset_url, img.asset_path AS asset_path
FROM people p
LEFT JOIN assets img ON img.entity_table_name = 'people' AND img.entity_record_oid = p.oid AND img.asset_type = 'IMAGE_MAIN'
WHERE NOT EXISTS (SELECT 1 FROM group_restrictions gr WHERE gr.entity_table_name = 'people' AND gr.entity_record_oid = p.oid)
  OR EXISTS (SELECT 1 FROM group_restrictions gr JOIN user_groups g ON g.oid = gr.group_oid
             WHERE gr.entity_table_name = 'people' AND gr.entity_record_oid = p.oid);

-- People who present a session.
CREATE VIEW IF NOT EXISTS v_presenters AS
SELECT v.* FROM v_people v WHERE EXISTS (SELECT 1 FROM presenters pr WHERE pr.person_oid = v.oid);

-- ---------------------------------------------------------------------------------------------
-- Metadata: the model class of each table (EntityMetadata) and the table each view shows.
-- ---------------------------------------------------------------------------------------------

INSERT OR IGNORE INTO md_entities (oid, db_table_name, model_class_base_name, singular_display_name, plural_display_name) VALUES
  ('md-activities', 'activities', 'Activity', 'Session', 'Sessions'),
  ('md-people', 'people', 'Person', 'Speaker', 'Speakers'),
  ('md-presenters', 'presenters', 'Presenter', 'Presenter', 'Presenters'),
  ('md-organizations', 'organizations', 'Organization', 'Organization', 'Organizations'),
  ('md-locations', 'locations', 'Location', 'Location', 'Locations'),
  ('md-maps', 'maps', 'Map', 'Map', 'Maps'),
  ('md-pages', 'pages', 'Page', 'Page', 'Pages'),
  ('md-tracks', 'tracks', 'Track', 'Track', 'Tracks'),
  ('md-tags', 'tags', 'Tag', 'Tag', 'Tags'),
  ('md-assets', 'assets', 'Asset', 'Asset', 'Assets'),
  ('md-surveys', 'surveys', 'Survey', 'Survey', 'Surveys'),
  ('md-attendees', 'attendees', 'Attendee', 'Attendee', 'Attendees'),
  ('md-contacts', 'contacts', 'Contact', 'Contact', 'Contacts'),
  ('md-banners', 'banners', 'Banner', 'Banner', 'Banners'),
  ('md-beacon_triggers', 'beacon_triggers', 'BeaconTrigger', 'Beacon Trigger', 'Beacon Triggers'),
  ('md-launch_items', 'launch_items', 'LaunchItem', 'Launch Item', 'Launch Items'),
  ('md-list_templates', 'list_templates', 'ListTemplate', 'List Template', 'List Templates'),
  ('md-group_restrictions', 'group_restrictions', 'GroupRestriction', 'Group Restriction', 'Group Restrictions'),
  ('md-entity_policies', 'entity_policies', 'EntityPolicy', 'Entity Policy', 'Entity Policies'),
  ('md-event_settings', 'event_settings', 'EventSetting', 'Event Setting', 'Event Settings'),
  ('md-themes', 'themes', 'Theme', 'Theme', 'Themes'),
  ('md-bookmarks', 'bookmarks', 'Bookmark', 'Bookmark', 'Bookmarks'),
  ('md-ratings', 'ratings', 'Rating', 'Rating', 'Ratings'),
  ('md-reminders', 'reminders', 'Reminder', 'Reminder', 'Reminders'),
  ('md-compass_items', 'compass_items', 'CompassItem', 'Note', 'Notes'),
  ('md-schedule_items', 'schedule_items', 'ScheduleItem', 'Schedule Item', 'Schedule Items'),
  ('md-schedule_item_invitees', 'schedule_item_invitees', 'ScheduleItemInvitee', 'Invitee', 'Invitees'),
  ('md-deleted_items', 'deleted_items', 'DeletedItem', 'Deleted Item', 'Deleted Items'),
  ('md-notifications', 'notifications', 'Notification', 'Notification', 'Notifications');

INSERT OR IGNORE INTO md_views (oid, view_name, entity_table_name) VALUES
  ('mv-v_all_activities', 'v_all_activities', 'activities'),
  ('mv-v_activities', 'v_activities', 'activities'),
  ('mv-v_activity_tracks', 'v_activity_tracks', 'activities'),
  ('mv-v_activities_people', 'v_activities_people', 'activities'),
  ('mv-v_activity_topic_tags', 'v_activity_topic_tags', 'activities'),
  ('mv-v_organizations', 'v_organizations', 'organizations'),
  ('mv-v_organization_category_tags', 'v_organization_category_tags', 'organizations'),
  ('mv-v_people', 'v_people', 'people'),
  ('mv-v_presenters', 'v_presenters', 'people'),
  ('mv-activitys', 'activitys', 'activities'),
  ('mv-persons', 'persons', 'people');
