-- Profile database ("profile", version 3): the history and favourites of places and journeys.
-- Points are stored as JSON; *_key is the point's identity (type and EFA parameters).
CREATE TABLE last_odvs (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	odv_key TEXT NOT NULL UNIQUE,
	odv TEXT NOT NULL,
	used INTEGER NOT NULL
);
CREATE TABLE last_trips (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	origin_key TEXT NOT NULL,
	destination_key TEXT NOT NULL,
	origin TEXT NOT NULL,
	destination TEXT NOT NULL,
	used INTEGER NOT NULL,
	UNIQUE (origin_key, destination_key)
);
CREATE TABLE favorite_odvs (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	odv_key TEXT NOT NULL UNIQUE,
	odv TEXT NOT NULL,
	alias TEXT,
	position INTEGER NOT NULL
);
CREATE TABLE favorite_trips (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	origin_key TEXT NOT NULL,
	destination_key TEXT NOT NULL,
	origin TEXT NOT NULL,
	destination TEXT NOT NULL,
	alias TEXT,
	pinned INTEGER NOT NULL DEFAULT 0,
	position INTEGER NOT NULL,
	UNIQUE (origin_key, destination_key)
);
