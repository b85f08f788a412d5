-- datosProyectos.db (DatabaseManager type 1): the catalog of programs, areas and routes. It ships
-- empty (timestamp 0), so the first run takes the catalog from the server. Text columns carry the
-- language suffix of Languages_v2 (es-ES gives ES); *_res columns hold resources_ext ids (0 none).

CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata (id, value) VALUES ('timestamp', '0');

CREATE TABLE Languages_v2 (code TEXT, onlyUI INTEGER DEFAULT 0);
INSERT INTO Languages_v2 (code, onlyUI) VALUES ('es-ES', 0);

-- Routes (guides). status: 0 none, 1 preview, 4 installed and current, 5 installed and older.
CREATE TABLE Senda (
    id_senda INTEGER PRIMARY KEY,
    id_header INTEGER DEFAULT 0,
    textES TEXT DEFAULT '',
    titleES TEXT DEFAULT '',
    areaTextES TEXT DEFAULT '',
    descripES TEXT DEFAULT '',
    id_areaText INTEGER DEFAULT 0,
    defaultProgram INTEGER DEFAULT 0,
    flags INTEGER DEFAULT 0,
    valoracion REAL DEFAULT 0,
    dificultad INTEGER DEFAULT 0,
    recorridoKm REAL DEFAULT 0,
    recorridoMin INTEGER DEFAULT 0,
    pendiente REAL DEFAULT 0,
    cotaMinima REAL DEFAULT 0,
    cotaMaxima REAL DEFAULT 0,
    pois_count INTEGER DEFAULT 0,
    text_count INTEGER DEFAULT 0,
    audio_count INTEGER DEFAULT 0,
    image_count INTEGER DEFAULT 0,
    pano_count INTEGER DEFAULT 0,
    status INTEGER DEFAULT 0,
    extraData BOOL DEFAULT 0,
    extraDataType INTEGER DEFAULT 0,
    esconderSiCaduca BOOL DEFAULT 0,
    dataVersion INTEGER DEFAULT 0,
    compatibleVersion INTEGER DEFAULT 0,
    hasPreview BOOL DEFAULT 0,
    preview TEXT DEFAULT '',
    classThumb TEXT DEFAULT '',
    imagen_res INTEGER DEFAULT 0);

-- relevantES bits: 1 profile, 2 info, 4 description, 8 audio, 16 images.
CREATE TABLE Senda_Preview (
    id_senda INTEGER PRIMARY KEY,
    relevantES INTEGER DEFAULT 255,
    showPerfil BOOL DEFAULT 0,
    perfil_res INTEGER DEFAULT 0,
    audioES_res INTEGER DEFAULT 0,
    descripES_res INTEGER DEFAULT 0,
    titleES TEXT DEFAULT '',
    showInfo BOOL DEFAULT 0,
    infoES TEXT DEFAULT '');

CREATE TABLE Senda_Images (
    id_senda INTEGER,
    id_image INTEGER,
    orden INTEGER DEFAULT 0,
    zoom REAL DEFAULT 0,
    image_res INTEGER DEFAULT 0);

CREATE TABLE HeaderSenda (id_header INTEGER PRIMARY KEY, orden INTEGER DEFAULT 0);

CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER DEFAULT 0);

-- codArea 'AD-FAV' is the favourites area.
CREATE TABLE Area (
    id_area INTEGER PRIMARY KEY,
    codArea TEXT DEFAULT '',
    textES TEXT DEFAULT '',
    textShortES TEXT DEFAULT '',
    titleES TEXT DEFAULT '',
    esconderSiCaduca BOOL DEFAULT 0,
    icnES_res INTEGER DEFAULT 0,
    btnES_res INTEGER DEFAULT 0);

-- id_parent: 0 root, -2 header, -3 footer. textES may be "title|short".
CREATE TABLE Program (
    id_program INTEGER PRIMARY KEY,
    id_parent INTEGER DEFAULT 0,
    orden INTEGER DEFAULT 0,
    textES TEXT DEFAULT '',
    textShortES TEXT DEFAULT '',
    class TEXT DEFAULT '',
    classHead TEXT DEFAULT '',
    color INTEGER DEFAULT 0,
    textColor INTEGER DEFAULT 0,
    inLinks BOOL DEFAULT 1,
    icon_res INTEGER DEFAULT 0,
    back_res INTEGER DEFAULT 0,
    backOn_res INTEGER DEFAULT 0);

CREATE TABLE Program_Area (id_program INTEGER, id_area INTEGER, orden INTEGER DEFAULT 0);

-- action is a JGUrl string, e.g. showpackage://12.
CREATE TABLE links (
    id_link INTEGER PRIMARY KEY,
    groupId TEXT DEFAULT '',
    orden INTEGER DEFAULT 0,
    textES TEXT DEFAULT '',
    imageES_res INTEGER DEFAULT 0,
    action TEXT DEFAULT '');

CREATE TABLE paquetes (
    paqueteId TEXT PRIMARY KEY,
    titleES TEXT DEFAULT '',
    shortTextES TEXT DEFAULT '',
    largeTextES TEXT DEFAULT '',
    productId TEXT DEFAULT '',
    suscriptions TEXT DEFAULT '',
    smallImage_res INTEGER DEFAULT 0,
    image_res INTEGER DEFAULT 0);

-- Blobs of the catalog; external = 1 rows live in datosProyectos_res/<id_resource>.
CREATE TABLE resources_ext (
    id_resource INTEGER PRIMARY KEY,
    type INTEGER,
    dataSize INTEGER,
    scale REAL,
    downloadable BOOL DEFAULT 0,
    external BOOL DEFAULT 0,
    data BLOB);
