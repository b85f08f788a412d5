-- Stand-in for the content server: guide 3 "Ruta cervantina", a paid guide (covered by package
-- "premium" of the catalog) without a map (metadata map -1): it opens on its default card.
-- Texts carry the suffix of 'es-ES' ("ES").
-- BLOB values written 'file:<path>' are read from content/<path>; other text is stored as UTF-8.

INSERT INTO metadata VALUES ('idguia', '3');
INSERT INTO metadata VALUES ('map', '-1');
INSERT INTO metadata VALUES ('tipo', '0');
INSERT INTO metadata VALUES ('defaultcard', 'c_corral');
INSERT INTO metadata VALUES ('perfil', '0');
INSERT INTO metadata VALUES ('showperfil', '0');

INSERT INTO languages VALUES (1, 'es-ES');

INSERT INTO iconos VALUES ('edificio', 301, 0, 14, 0, 0, 32);

INSERT INTO pois VALUES ('p_corral', 'Corral de Comedias', 'Plaza de Cervantes, 15', 1, -1, 1, 'c_corral', 0, 1, 0, 0, 0,
  'edificio', '', '', 'edificio', 'edificio', '', '', 'edificio', 'edificio', 0, 0, 0, -1,
  -374601.2, 4936263.7, 590, 0, 0, -1, '', 0, 28, 0, 0, 320);

INSERT INTO pois_metadata VALUES ('m_corral', 1, 0, 330);

INSERT INTO pois_fichas VALUES ('c_corral', 'vistaficha', 590, 1, -3.3651, 40.4822, 'edificio', 310,
  'Corral de Comedias', 'Teatro', 'Teatros', 'm_corral', '',
  '<imagenes tituloes="Corral de Comedias"><img id_imagen="i_corral_1"/></imagenes>',
  '', 1, 0);

INSERT INTO pois_imagenes VALUES ('i_corral_1', 320, 'Corral de Comedias', 'Uno de los teatros más antiguos de Europa', 'Visita Alcalá', '', '', '-3.3651;40.4822');

INSERT INTO resources VALUES (301, 0, 0, 1.0, 0, 'file:res/img/icono_edificio.png');
INSERT INTO resources VALUES (310, 1, 0, 1.0, 0, 'file:res/audio/locucion.wav');
INSERT INTO resources VALUES (320, 0, 0, 1.0, 0, 'file:res/img/corral_1.png');
INSERT INTO resources VALUES (330, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><p>El <b>Corral de Comedias</b>, de 1601, es uno de los teatros de su tiempo mejor conservados.</p></body></html>');
