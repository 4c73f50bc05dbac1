#!/usr/bin/env python3
"""Builds the bundled app database src/main/assets/databases/tumbleweed.sqlite3 from
src/main/assets/databases/app_schema.sql (plain SQLite, at app database version 1131).
usage: python3 tools/build_app_db.py"""
import os
import sqlite3

APP_DB_VERSION = 1131  # AppDatabaseOpenHelper.APP_DB_VERSION
base = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'databases')
target = os.path.join(base, 'tumbleweed.sqlite3')
if os.path.exists(target):
    os.remove(target)
db = sqlite3.connect(target)
with open(os.path.join(base, 'app_schema.sql'), encoding='utf-8') as schema:
    db.executescript(schema.read())
db.execute('PRAGMA user_version = %d' % APP_DB_VERSION)
db.commit()
db.execute('VACUUM')
db.close()
print('wrote', os.path.normpath(target))
