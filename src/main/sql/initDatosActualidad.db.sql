-- initDatosActualidad.db (DatabaseManager type 4): news shipped with the app, shown by the intro
-- until the server sends newer ones. Columns carry the news language suffix (es-ES gives ES).
-- Images are read from assets/initdatosactualidad_res/: f_<id_fondo>, b_<id_fondo>_<lang>_on/_off.
-- Dates are in seconds; bannerTypeES names a drawable (empty: none).

CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata (id, value) VALUES ('version', '2');
INSERT INTO metadata (id, value) VALUES ('timestamp', '0');
INSERT INTO metadata (id, value) VALUES ('languages', 'es-ES');

CREATE TABLE Fondo (
    id_fondo INTEGER PRIMARY KEY,
    inicio REAL,
    fin REAL,
    isGMT BOOL DEFAULT 1,
    textES TEXT DEFAULT '',
    catES TEXT DEFAULT '',
    prioridad INTEGER DEFAULT 0,
    urlES TEXT DEFAULT '',
    infoES TEXT DEFAULT '',
    btnES TEXT DEFAULT '',
    style INTEGER DEFAULT 0,
    bannerTypeES TEXT DEFAULT '',
    image BLOB,
    imageBtnES BLOB,
    imageBtnOnES BLOB);
-- From 2020 to 2100.
INSERT INTO Fondo (id_fondo, inicio, fin, isGMT, textES, catES, prioridad, urlES, infoES, btnES,
                   style, bannerTypeES)
    VALUES (1, 1577836800, 4102444800, 1, 'Bienvenido a Alcalá de Henares', 'Alcalá', 0, '', '',
            '', 0, '');

-- Packages that hide news (type 0 package row, 1 item row); empty.
CREATE TABLE paquetes (type INTEGER, id_paquete INTEGER, id_item INTEGER, activo INTEGER);
CREATE TABLE paquetes_idx (id_paquete INTEGER, cod_paquete TEXT, prioridad INTEGER DEFAULT 0);
