-- datosAplicacion.db (DatabaseManager type 0): installation, users, downloads and installed
-- guides, at schema version 7 (= appData.plist dataVersion, so ProjectManager runs no upgrade).

CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT);
-- idinstall '0' marks an install not yet registered with the server.
INSERT INTO metadata (id, value) VALUES ('idinstall', '0');
INSERT INTO metadata (id, value) VALUES ('appversion', '1.0');
INSERT INTO metadata (id, value) VALUES ('iduser', '0');
INSERT INTO metadata (id, value) VALUES ('version', '7');

-- lastLogin in seconds; suscription and purchases hold the server's XML lists.
CREATE TABLE users (
    idUser INTEGER PRIMARY KEY,
    login TEXT,
    pass TEXT,
    lastLogin REAL DEFAULT 0,
    suscription TEXT DEFAULT '',
    purchases TEXT DEFAULT '');
-- The guest: login = plist invitadoLogin; an empty pass logs in with plist invitadoPass.
INSERT INTO users (idUser, login, pass, lastLogin, suscription, purchases)
    VALUES (0, 'invitado', '', 0, '', '');

CREATE TABLE favorites (
    id_guia INTEGER NOT NULL,
    id_user INTEGER NOT NULL,
    PRIMARY KEY (id_guia, id_user));

-- created in seconds; fromVersion -1 = full download; extraSize -1 none, -2 unknown.
CREATE TABLE download (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    idUser INTEGER,
    idItem INTEGER,
    type INTEGER DEFAULT 0,
    priority INTEGER,
    created REAL,
    fromVersion INTEGER,
    toVersion INTEGER,
    codDownload TEXT DEFAULT '',
    size INTEGER DEFAULT 0,
    downloadedData BOOL DEFAULT 0,
    downloadedExtra BOOL DEFAULT 0,
    retainedExtra BOOL DEFAULT 0,
    canceled BOOL DEFAULT 0,
    programId TEXT,
    areaId TEXT,
    routeData INTEGER DEFAULT 0,
    connection INTEGER DEFAULT 0,
    extraSize INTEGER DEFAULT 0,
    purchasesSize INTEGER DEFAULT 0,
    purchases TEXT DEFAULT '',
    pendingPurchases TEXT DEFAULT '',
    downloadedPurchases BOOL DEFAULT 1,
    action TEXT DEFAULT '');

-- Installed guides. area is the areas XML; map is the map database id (< 0 none); base is the
-- guide database file name. id_guia has no key: a reinstall whose old file is gone inserts a
-- second row, and the last one read wins.
CREATE TABLE guias (
    id_guia INTEGER NOT NULL,
    zMin REAL,
    zMax REAL,
    zOrig REAL,
    xOrig REAL,
    yOrig REAL,
    tipo INTEGER,
    area TEXT,
    map INTEGER,
    timeStamp REAL,
    dataVersion INTEGER,
    defaultPerfil BOOL,
    showPerfil BOOL,
    base TEXT,
    added BOOL,
    removable BOOL,
    retainedTiles BOOL,
    lastAccess REAL,
    removed BOOL DEFAULT 0,
    card TEXT DEFAULT '',
    openType INTEGER DEFAULT 0,
    cardType INTEGER DEFAULT 0,
    deferred BOOL DEFAULT 0);

CREATE TABLE packages (
    id_guia INTEGER NOT NULL,
    id_package TEXT NOT NULL,
    size INTEGER NOT NULL,
    downloaded BOOL NOT NULL,
    PRIMARY KEY (id_guia, id_package));
