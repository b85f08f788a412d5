-- Stand-in for the content server: guide 2 "Universidad de Alcalá", a guide without a map
-- (metadata map -1): it opens on its default card. Texts carry the suffix of 'es-ES' ("ES").
-- BLOB values written 'file:<path>' are read from content/<path>; other text is stored as UTF-8.

INSERT INTO metadata VALUES ('idguia', '2');
INSERT INTO metadata VALUES ('map', '-1');
INSERT INTO metadata VALUES ('tipo', '0');
INSERT INTO metadata VALUES ('defaultcard', 'c_rectorado');
INSERT INTO metadata VALUES ('perfil', '0');
INSERT INTO metadata VALUES ('showperfil', '0');

INSERT INTO languages VALUES (1, 'es-ES');

INSERT INTO iconos VALUES ('edificio', 201, 0, 14, 0, 0, 32);

INSERT INTO pois VALUES ('p_rectorado', 'Rectorado', 'Plaza de San Diego', 1, -1, 1, 'c_rectorado', 0, 1, 0, 0, 0,
  'edificio', '', '', 'edificio', 'edificio', '', '', 'edificio', 'edificio', 0, 0, 0, -1,
  -374345.2, 4936322.2, 590, 0, 0, -1, '', 0, 28, 0, 0, 220);

INSERT INTO pois_metadata VALUES ('m_rectorado', 1, 0, 230);

INSERT INTO pois_fichas VALUES ('c_rectorado', 'vistaficha', 590, 1, -3.3628, 40.4826, 'edificio', 210,
  'Rectorado de la Universidad', 'Edificio', 'Universidad', 'm_rectorado', '',
  '<imagenes tituloes="Universidad de Alcalá"><img id_imagen="i_rectorado_1"/><img id_imagen="i_rectorado_2"/></imagenes>',
  '', 2, 0);

INSERT INTO pois_imagenes VALUES ('i_rectorado_1', 220, 'Rectorado', 'Patio del Rectorado', 'Visita Alcalá', '', '', '-3.3628;40.4826');
INSERT INTO pois_imagenes VALUES ('i_rectorado_2', 221, 'Paraninfo', 'Artesonado del Paraninfo', 'Visita Alcalá', '', '', '-3.3627;40.4827');

INSERT INTO resources VALUES (201, 0, 0, 1.0, 0, 'file:res/img/icono_edificio.png');
INSERT INTO resources VALUES (210, 1, 0, 1.0, 0, 'file:res/audio/locucion.wav');
INSERT INTO resources VALUES (220, 0, 0, 1.0, 0, 'file:res/img/rectorado_1.png');
INSERT INTO resources VALUES (221, 0, 0, 1.0, 0, 'file:res/img/rectorado_2.png');
INSERT INTO resources VALUES (230, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><p>El <b>Rectorado</b> ocupa el Colegio Mayor; en su Paraninfo se entrega cada año el Premio Cervantes.</p><p><a href="showimage://i_rectorado_2">Ver el Paraninfo</a></p></body></html>');
