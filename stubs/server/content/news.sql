-- Stand-in for the content server: the news database (datosActualidad.db) it hands out with
-- updateInfoNews/downloadNews. Its version is metadata 'timestamp' (seconds); 'version' is the
-- column style (2 = with bannerType<L>); 'languages' picks the text suffix ("ES").
-- BLOB values written 'file:<path>' are read from content/<path> when the stand-in builds it.

CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('version', '2');
INSERT INTO metadata VALUES ('timestamp', '1700000000');
INSERT INTO metadata VALUES ('languages', 'es-ES');

-- inicio/fin in seconds; fin far ahead so the app does not drop the rows as expired.
CREATE TABLE Fondo (id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT BOOL, textES TEXT, catES TEXT,
  prioridad INTEGER, urlES TEXT, infoES TEXT, btnES TEXT, style INTEGER, bannerTypeES TEXT,
  image BLOB, imageBtnES BLOB, imageBtnOnES BLOB);
INSERT INTO Fondo VALUES (1, 0, 4102444800, 1, '<b>Bienvenido a Alcalá de Henares</b><br/>Ciudad Patrimonio de la Humanidad.',
  'Noticias', 1, '', '', '', 0, '', 'file:res/news/fondo_1.png', NULL, NULL);
INSERT INTO Fondo VALUES (2, 0, 4102444800, 1, '<b>Semana Cervantina</b><br/>Recorre los lugares de Cervantes.',
  'Eventos%$100', 2, 'showguide://1', 'Descubre la ruta', 'Ver ruta', 1, 'banner_evento',
  'file:res/news/fondo_2.png', 'file:res/news/boton_on.png', 'file:res/news/boton_off.png');
