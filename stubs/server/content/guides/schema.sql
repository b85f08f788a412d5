-- Stand-in for the content server: the tables that every guide file has; ContentStore runs it
-- before each guides/<id>.sql.

CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);

CREATE TABLE languages (id_lang INTEGER PRIMARY KEY, code TEXT);

CREATE TABLE iconos (id TEXT PRIMARY KEY, image_res INTEGER, offsetX REAL, offsetY REAL, rotate INTEGER, gl BOOL, height INTEGER);

CREATE TABLE pois (id TEXT PRIMARY KEY, descripES TEXT, infoES TEXT, grupo INTEGER, routeId INTEGER, showFicha BOOL,
  ficha TEXT, hidden BOOL, showGPS BOOL, showAR BOOL, showRef BOOL, miniFlags INTEGER, icono TEXT, icono_gl TEXT,
  icono_gl_selec TEXT, icono_desp TEXT, icono_ref TEXT, icono_ar TEXT, icono_ar_selec TEXT, icono_ficha TEXT,
  icono_brujula TEXT, insideAR BOOL, outsideAR BOOL, ar_min REAL, ar_max REAL, xp REAL, yp REAL, zp REAL,
  origX REAL, origY REAL, origZ REAL, intervalos TEXT, zoom_min REAL, zoom_max REAL, nameES_res INTEGER,
  autoguideES_res INTEGER, image_ficha_res INTEGER);

CREATE TABLE pois_metadata (id TEXT PRIMARY KEY, emptyHead BOOL, head_res INTEGER, html_res INTEGER);

CREATE TABLE pois_fichas (id TEXT PRIMARY KEY, ficha TEXT, altura REAL, useLocation BOOL, longitud REAL, latitud REAL,
  icono TEXT, audioES_res INTEGER, tituloES TEXT, tipoES TEXT, categoriaES TEXT, metadataES TEXT, pano TEXT,
  imagenes TEXT, videos TEXT, imageCount INTEGER, panoCount INTEGER);

CREATE TABLE pois_imagenes (id TEXT PRIMARY KEY, image_res INTEGER, tituloES TEXT, descripES TEXT, autorES TEXT,
  masinfoES TEXT, metadataES TEXT, gps TEXT);

CREATE TABLE resources (id_resource INTEGER PRIMARY KEY, type INTEGER, dataSize INTEGER, scale REAL, downloable BOOL, data BLOB);
