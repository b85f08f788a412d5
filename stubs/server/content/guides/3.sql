-- Stand-in for the content server: guide 3 "Ruta cervantina", a paid guide (covered by package
-- "premium" of the catalog) without a map (metadata map -1): it opens on its default card.
-- Texts carry the suffix of 'es-ES' ("ES").
-- BLOB values written 'file:<path>' are read from content/<path>; other text is stored as UTF-8.

CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('idguia', '3');
INSERT INTO metadata VALUES ('map', '-1');
INSERT INTO metadata VALUES ('tipo', '0');
INSERT INTO metadata VALUES ('defaultcard', 'c_corral');
INSERT INTO metadata VALUES ('perfil', '0');
INSERT INTO metadata VALUES ('showperfil', '0');

CREATE TABLE languages (id_lang INTEGER PRIMARY KEY, code TEXT);
INSERT INTO languages VALUES (1, 'es-ES');

CREATE TABLE iconos (id TEXT PRIMARY KEY, image_res INTEGER, offsetX REAL, offsetY REAL, rotate INTEGER, gl BOOL, height INTEGER);
INSERT INTO iconos VALUES ('edificio', 301, 0, 14, 0, 0, 32);

CREATE TABLE pois (id TEXT PRIMARY KEY, descripES TEXT, infoES TEXT, grupo INTEGER, routeId INTEGER, showFicha BOOL,
  ficha TEXT, hidden BOOL, showGPS BOOL, showAR BOOL, showRef BOOL, miniFlags INTEGER, icono TEXT, icono_gl TEXT,
  icono_gl_selec TEXT, icono_desp TEXT, icono_ref TEXT, icono_ar TEXT, icono_ar_selec TEXT, icono_ficha TEXT,
  icono_brujula TEXT, insideAR BOOL, outsideAR BOOL, ar_min REAL, ar_max REAL, xp REAL, yp REAL, zp REAL,
  origX REAL, origY REAL, origZ REAL, intervalos TEXT, zoom_min REAL, zoom_max REAL, nameES_res INTEGER,
  autoguideES_res INTEGER, image_ficha_res INTEGER);
INSERT INTO pois VALUES ('p_corral', 'Corral de Comedias', 'Plaza de Cervantes, 15', 1, -1, 1, 'c_corral', 0, 1, 0, 0, 0,
  'edificio', '', '', 'edificio', 'edificio', '', '', 'edificio', 'edificio', 0, 0, 0, -1,
  -374601.2, 4936263.7, 590, 0, 0, -1, '', 0, 28, 0, 0, 320);

CREATE TABLE pois_metadata (id TEXT PRIMARY KEY, emptyHead BOOL, head_res INTEGER, html_res INTEGER);
INSERT INTO pois_metadata VALUES ('m_corral', 1, 0, 330);

CREATE TABLE pois_fichas (id TEXT PRIMARY KEY, ficha TEXT, altura REAL, useLocation BOOL, longitud REAL, latitud REAL,
  icono TEXT, audioES_res INTEGER, tituloES TEXT, tipoES TEXT, categoriaES TEXT, metadataES TEXT, pano TEXT,
  imagenes TEXT, videos TEXT, imageCount INTEGER, panoCount INTEGER);
INSERT INTO pois_fichas VALUES ('c_corral', 'vistaficha', 590, 1, -3.3651, 40.4822, 'edificio', 310,
  'Corral de Comedias', 'Teatro', 'Teatros', 'm_corral', '',
  '<imagenes tituloes="Corral de Comedias"><img id_imagen="i_corral_1"/></imagenes>',
  '', 1, 0);

CREATE TABLE pois_imagenes (id TEXT PRIMARY KEY, image_res INTEGER, tituloES TEXT, descripES TEXT, autorES TEXT,
  masinfoES TEXT, metadataES TEXT, gps TEXT);
INSERT INTO pois_imagenes VALUES ('i_corral_1', 320, 'Corral de Comedias', 'Uno de los teatros más antiguos de Europa', 'Visita Alcalá', '', '', '-3.3651;40.4822');

CREATE TABLE resources (id_resource INTEGER PRIMARY KEY, type INTEGER, dataSize INTEGER, scale REAL, downloable BOOL, data BLOB);
INSERT INTO resources VALUES (301, 0, 0, 1.0, 0, 'file:res/img/icono_edificio.png');
INSERT INTO resources VALUES (310, 1, 0, 1.0, 0, 'file:res/audio/locucion.wav');
INSERT INTO resources VALUES (320, 0, 0, 1.0, 0, 'file:res/img/corral_1.png');
INSERT INTO resources VALUES (330, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><p>El <b>Corral de Comedias</b>, de 1601, es uno de los teatros de su tiempo mejor conservados.</p></body></html>');
