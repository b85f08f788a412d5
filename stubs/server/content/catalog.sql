-- Stand-in for the content server: the project catalog (datosProyectos.db) it hands out with
-- updateInfoData/downloadData. Its version is metadata 'timestamp'. Texts carry the suffix of
-- Languages_v2 'es-ES' ("ES"). BLOB values written 'file:<path>' are read from content/<path>
-- when the stand-in builds the database; other text in a BLOB column is stored as UTF-8 bytes.

CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('timestamp', '100');

CREATE TABLE Languages_v2 (code TEXT PRIMARY KEY, onlyUI INTEGER);
INSERT INTO Languages_v2 VALUES ('es-ES', 0);

CREATE TABLE Program (id_program INTEGER PRIMARY KEY, id_parent INTEGER, orden INTEGER, textES TEXT,
  textShortES TEXT, class TEXT, classHead TEXT, color INTEGER, textColor INTEGER, inLinks BOOL,
  icon_res INTEGER, back_res INTEGER, backOn_res INTEGER);
INSERT INTO Program VALUES (1, 0, 1, 'Rutas y visitas por Alcalá de Henares', 'Visita Alcalá|Rutas',
  'prg_main', 'head_main', -7726566, -1, 1, 11, 12, 12);

CREATE TABLE Area (id_area INTEGER PRIMARY KEY, codArea TEXT, textES TEXT, textShortES TEXT, titleES TEXT,
  esconderSiCaduca BOOL, icnES_res INTEGER, btnES_res INTEGER);
INSERT INTO Area VALUES (1, 'RUTAS', 'Rutas guiadas por el casco histórico', 'Rutas', 'Rutas por Alcalá', 0, 13, 0);
INSERT INTO Area VALUES (2, 'PREMIUM', 'Rutas exclusivas para suscriptores', 'Premium', 'Alcalá Premium', 0, 17, 0);
INSERT INTO Area VALUES (3, 'AD-FAV', 'Tus guías favoritas', 'Favoritas', 'Favoritas', 0, 13, 0);

CREATE TABLE Program_Area (id_program INTEGER, id_area INTEGER, orden INTEGER, PRIMARY KEY (id_program, id_area));
INSERT INTO Program_Area VALUES (1, 1, 1);
INSERT INTO Program_Area VALUES (1, 2, 2);
INSERT INTO Program_Area VALUES (1, 3, 3);

CREATE TABLE HeaderSenda (id_header INTEGER PRIMARY KEY, orden INTEGER);
INSERT INTO HeaderSenda VALUES (1, 1);

CREATE TABLE Senda (id_senda INTEGER PRIMARY KEY, textES TEXT, titleES TEXT, areaTextES TEXT, id_areaText INTEGER,
  defaultProgram INTEGER, flags INTEGER, valoracion REAL, dificultad INTEGER, recorridoKm REAL, recorridoMin INTEGER,
  pendiente REAL, cotaMinima REAL, cotaMaxima REAL, pois_count INTEGER, text_count INTEGER, audio_count INTEGER,
  image_count INTEGER, pano_count INTEGER, status INTEGER, extraData BOOL, extraDataType INTEGER,
  esconderSiCaduca BOOL, dataVersion INTEGER, compatibleVersion INTEGER, hasPreview BOOL, preview TEXT,
  classThumb TEXT, imagen_res INTEGER, descripES TEXT, id_header INTEGER);
-- dataVersion is the version of the guide file the stand-in serves for that guide.
INSERT INTO Senda VALUES (1, 'Alcalá histórica', 'Alcalá histórica', 'Casco histórico', 1, 1, 0, 4.5, 1, 2.1, 60,
  1.0, 585, 595, 4, 3, 1, 4, 1, 0, 1, 0, 0, 3, 1, 0, 'preview_level1', 'guide_text', 14,
  '<font size=''16''>Paseo por la catedral, la universidad y la casa natal de Cervantes.</font>', 1);
INSERT INTO Senda VALUES (2, 'Universidad de Alcalá', 'Universidad de Alcalá', 'Casco histórico', 1, 1, 0, 4.0, 1, 0.0, 30,
  0.0, 590, 590, 1, 1, 1, 2, 0, 0, 1, 0, 0, 2, 1, 0, 'preview_level1', 'guide_text', 15,
  '<font size=''16''>El Rectorado y el Paraninfo de la universidad cisneriana.</font>', 1);
INSERT INTO Senda VALUES (3, 'Ruta cervantina', 'Ruta cervantina', 'Premium', 2, 1, 0, 5.0, 1, 1.2, 45,
  0.5, 588, 592, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 0, 'preview_level1', 'guide_text', 16,
  '<font size=''16''>Los lugares de Cervantes: el Corral de Comedias y la calle Mayor.</font>', 1);

CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER, PRIMARY KEY (id_area, id_senda));
INSERT INTO Area_Senda VALUES (1, 1, 1);
INSERT INTO Area_Senda VALUES (1, 2, 2);
INSERT INTO Area_Senda VALUES (2, 3, 1);

CREATE TABLE Senda_Preview (id_senda INTEGER PRIMARY KEY, relevantES INTEGER, showPerfil BOOL, perfil_res INTEGER,
  audioES_res INTEGER, descripES_res INTEGER, titleES TEXT, showInfo BOOL, infoES TEXT);
INSERT INTO Senda_Preview VALUES (1, 255, 0, 0, 19, 20, 'Alcalá histórica', 1, 'Ruta a pie de unas dos horas.');
INSERT INTO Senda_Preview VALUES (2, 255, 0, 0, 0, 21, 'Universidad de Alcalá', 1, 'Visita de unos treinta minutos.');
INSERT INTO Senda_Preview VALUES (3, 255, 0, 0, 0, 22, 'Ruta cervantina', 1, 'Incluida en Alcalá Premium.');

CREATE TABLE Senda_Images (id_senda INTEGER, id_image INTEGER, orden INTEGER, zoom REAL, image_res INTEGER,
  PRIMARY KEY (id_senda, id_image));
INSERT INTO Senda_Images VALUES (1, 1, 1, 1.0, 14);
INSERT INTO Senda_Images VALUES (1, 2, 2, 1.0, 15);
INSERT INTO Senda_Images VALUES (2, 3, 1, 1.0, 15);
INSERT INTO Senda_Images VALUES (3, 4, 1, 1.0, 16);

CREATE TABLE links (id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, textES TEXT, imageES_res INTEGER, action TEXT);
INSERT INTO links VALUES (1, 'main', 1, 'Alcalá histórica', 14, 'showguide://1');
INSERT INTO links VALUES (2, 'main', 2, 'La Catedral Magistral', 14, 'showcard://c_catedral?guide=1');
INSERT INTO links VALUES (3, 'main', 3, 'Alcalá Premium', 18, 'showpackage://2');

-- A guide covered by a package is sold: the stand-in refuses its download (cod 21) to a user
-- without an active subscription or purchase covering it.
CREATE TABLE paquetes (paqueteId TEXT PRIMARY KEY, titleES TEXT, shortTextES TEXT, largeTextES TEXT, productId TEXT,
  suscriptions TEXT, smallImage_res INTEGER, image_res INTEGER);
INSERT INTO paquetes VALUES ('premium', 'Alcalá Premium', 'Rutas exclusivas', 'Acceso a la Ruta cervantina y a las próximas rutas premium.',
  'com.meldetec.valcala.premium', '<suscripciones><suscripcion guia="3"/></suscripciones>', 17, 18);

CREATE TABLE resources (id_resource INTEGER PRIMARY KEY, type INTEGER, dataSize INTEGER, scale REAL, downloable BOOL, data BLOB);
INSERT INTO resources VALUES (11, 0, 0, 1.0, 0, 'file:res/img/programa_icono.png');
INSERT INTO resources VALUES (12, 0, 0, 1.0, 0, 'file:res/img/programa_fondo.png');
INSERT INTO resources VALUES (13, 0, 0, 1.0, 0, 'file:res/img/area_icono.png');
INSERT INTO resources VALUES (14, 0, 0, 1.0, 0, 'file:res/img/ruta_1.png');
INSERT INTO resources VALUES (15, 0, 0, 1.0, 0, 'file:res/img/ruta_2.png');
INSERT INTO resources VALUES (16, 0, 0, 1.0, 0, 'file:res/img/ruta_3.png');
INSERT INTO resources VALUES (17, 0, 0, 1.0, 0, 'file:res/img/paquete_icono.png');
INSERT INTO resources VALUES (18, 0, 0, 1.0, 0, 'file:res/img/paquete.png');
INSERT INTO resources VALUES (19, 1, 0, 1.0, 0, 'file:res/audio/locucion.wav');
INSERT INTO resources VALUES (20, 2, 0, 1.0, 0, '<p>Un paseo por el <b>casco histórico</b>: la Catedral Magistral, el Colegio Mayor de San Ildefonso y la casa natal de Cervantes.</p>');
INSERT INTO resources VALUES (21, 2, 0, 1.0, 0, '<p>La <b>Universidad de Alcalá</b>, fundada por el cardenal Cisneros en 1499.</p>');
INSERT INTO resources VALUES (22, 2, 0, 1.0, 0, '<p>Tras los pasos de <b>Miguel de Cervantes</b>, nacido en Alcalá en 1547.</p>');
