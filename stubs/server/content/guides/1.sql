-- Stand-in for the content server: guide 1 "Alcalá histórica", the guide file it hands out with
-- getDownloadInfoGuide/downloadGuide. It has a map (metadata map 1, tipo 1): the stand-in serves
-- the tiles of content/tiles/1 inside the areas below. Coordinates are Web-Mercator metres.
-- Texts carry the suffix of the guide's language 'es-ES' ("ES"). BLOB values written
-- 'file:<path>' are read from content/<path>; other text in a BLOB column is stored as UTF-8.

INSERT INTO metadata VALUES ('idguia', '1');
INSERT INTO metadata VALUES ('map', '1');
INSERT INTO metadata VALUES ('tipo', '1');
INSERT INTO metadata VALUES ('area', '<areas><area xmin="-375260" ymin="4935575" xmax="-373810" ymax="4936895" radio="0" zmin="13" zmax="17" clip="1"/></areas>');
INSERT INTO metadata VALUES ('zmin', '13');
INSERT INTO metadata VALUES ('zmax', '19');
INSERT INTO metadata VALUES ('zorig', '16');
INSERT INTO metadata VALUES ('xorig', '-374534.4');
INSERT INTO metadata VALUES ('yorig', '4936234.4');
INSERT INTO metadata VALUES ('perfil', '0');
INSERT INTO metadata VALUES ('showperfil', '0');

INSERT INTO languages VALUES (1, 'es-ES');

INSERT INTO iconos VALUES ('monumento', 101, 0, 14, 0, 0, 32);
INSERT INTO iconos VALUES ('museo', 102, 0, 14, 0, 0, 32);
INSERT INTO iconos VALUES ('acceso', 103, 0, 14, 0, 0, 32);
INSERT INTO iconos VALUES ('ra_final', 104, 0, 0, 0, 1, 48);
INSERT INTO iconos VALUES ('ra_final_selec', 105, 0, 0, 0, 1, 48);
INSERT INTO iconos VALUES ('ra_base_textos', 106, 0, 0, 0, 1, 32);
INSERT INTO iconos VALUES ('ra_base_textos_selec', 107, 0, 0, 0, 1, 32);

CREATE TABLE pois_grupos (id INTEGER PRIMARY KEY, range INTEGER, descripES TEXT, keysES TEXT, descrip_shortES TEXT);
INSERT INTO pois_grupos VALUES (1, 0, 'Monumentos', 'monumentos catedral universidad plaza', 'Monumentos');
INSERT INTO pois_grupos VALUES (10, 0, 'Museos', 'museos cervantes', 'Museos');

INSERT INTO pois VALUES ('p_catedral', 'Catedral Magistral', 'Catedral de los Santos Justo y Pastor', 1, 1, 1,
  'c_catedral', 0, 1, 1, 1, 0, 'monumento', 'ra_final', 'ra_final_selec', 'monumento', 'monumento', 'ra_final',
  'ra_final_selec', 'monumento', 'monumento', 1, 1, 0, 500, -374489.9, 4936044.2, 589, 0, 0, -1, '', 13, 19,
  110, 0, 120);
INSERT INTO pois VALUES ('p_universidad', 'Colegio Mayor de San Ildefonso', 'Sede histórica de la Universidad', 1, 1, 1,
  'c_universidad', 0, 1, 1, 1, 0, 'monumento', 'ra_final', 'ra_final_selec', 'monumento', 'monumento', 'ra_final',
  'ra_final_selec', 'monumento', 'monumento', 1, 1, 0, 500, -374345.2, 4936322.2, 590, 0, 0, -1, '', 13, 19,
  0, 0, 122);
INSERT INTO pois VALUES ('p_cervantes', 'Museo Casa Natal de Cervantes', 'Calle Mayor, 48', 10, 1, 1,
  'c_cervantes', 0, 1, 1, 1, 0, 'museo', 'ra_final', 'ra_final_selec', 'museo', 'museo', 'ra_final',
  'ra_final_selec', 'museo', 'museo', 1, 1, 0, 500, -374835.0, 4936219.8, 588, 0, 0, -1, '', 14, 19,
  0, 110, 123);
INSERT INTO pois VALUES ('p_plaza', 'Plaza de Cervantes', 'Centro de la ciudad', 1, 1, 0,
  '', 0, 1, 1, 1, 0, 'monumento', 'ra_final', 'ra_final_selec', 'monumento', 'monumento', 'ra_final',
  'ra_final_selec', 'monumento', 'monumento', 1, 1, 0, 500, -374556.7, 4936263.7, 588, 0, 0, -1, '', 15, 19,
  0, 0, 0);

INSERT INTO pois_metadata VALUES ('m_catedral', 0, 130, 131);
INSERT INTO pois_metadata VALUES ('m_universidad', 0, 132, 133);
INSERT INTO pois_metadata VALUES ('m_cervantes', 1, 0, 134);

-- imagenes/pano/videos hold the card's media lists (XML); imageCount and panoCount are read by the map.
INSERT INTO pois_fichas VALUES ('c_catedral', 'vistaficha', 589, 1, -3.3641, 40.4807, 'monumento', 110,
  'Catedral Magistral', 'Monumento', 'Patrimonio', 'm_catedral', '',
  '<imagenes tituloes="Catedral Magistral"><img id_imagen="i_catedral_1"/><img id_imagen="i_catedral_2" descripes="La puerta principal"/></imagenes>',
  '', 2, 0);
INSERT INTO pois_fichas VALUES ('c_universidad', 'vistaficha', 590, 1, -3.3628, 40.4826, 'monumento', 0,
  'Colegio Mayor de San Ildefonso', 'Monumento', 'Universidad', 'm_universidad',
  '<panoramicas tituloes="Patio de Santo Tomás de Villanueva" descripes="Vista de 360 grados del patio"><pano id="pn_patio" tipopoi="0" pois="p_catedral,p_plaza" fov="75" hangle="0" vangle="0"><poi id="p_catedral" factorx="1" factorz="1" offsetx="0" offsety="0" offsetz="0" totem="1" ficha="1" text="1" use3d="0"/><poi id="p_plaza" factorx="1" factorz="1" offsetx="0" offsety="0" offsetz="0" totem="1" ficha="0" text="1" use3d="0"/></pano><pano id="pn_claustro" tipopoi="1" pois="p_universidad" fov="60" fovmin="30" fovmax="90" hangle="90" vangle="10" hanglemin="0" hanglemax="170" vanglemin="-30" vanglemax="30"/></panoramicas>',
  '<imagenes><img id_imagen="i_universidad_1"/></imagenes>',
  '', 1, 2);
INSERT INTO pois_fichas VALUES ('c_cervantes', 'vistaficha', 588, 1, -3.3672, 40.4819, 'museo', 110,
  'Museo Casa Natal de Cervantes', 'Museo', 'Museos', 'm_cervantes', '',
  '<imagenes><img id_imagen="i_cervantes_1" autores="Ayuntamiento de Alcalá"/></imagenes>',
  '<videos><video id_video="v_cervantes"/></videos>', 1, 0);

INSERT INTO pois_imagenes VALUES ('i_catedral_1', 120, 'Catedral Magistral', 'Fachada de la catedral', 'Visita Alcalá', '', '', '-3.3641;40.4807');
INSERT INTO pois_imagenes VALUES ('i_catedral_2', 121, 'Puerta de la Catedral', 'Portada gótica', 'Visita Alcalá', '', '', '-3.3641;40.4806');
INSERT INTO pois_imagenes VALUES ('i_universidad_1', 122, 'San Ildefonso', 'Fachada plateresca', 'Visita Alcalá', '', '', '-3.3628;40.4826');
INSERT INTO pois_imagenes VALUES ('i_cervantes_1', 123, 'Casa de Cervantes', 'Patio de la casa natal', 'Visita Alcalá', '', '', '-3.3672;40.4819');

CREATE TABLE pois_videos (id TEXT PRIMARY KEY, video_url TEXT, video_res INTEGER, tituloES TEXT, descripES TEXT,
  autorES TEXT, masinfoES TEXT, metadataES TEXT, gps TEXT);
INSERT INTO pois_videos VALUES ('v_cervantes', 'http://127.0.0.1:18765/rutando/video/casa_natal.mp4', 0, 'La casa natal',
  'Recorrido por la casa', 'Visita Alcalá', '', '', '-3.3672;40.4819');

-- Panorama: angles of the row in radians (the pano XML gives degrees); level 0 holds the six cube faces.
CREATE TABLE pano (id_pano TEXT PRIMARY KEY, tipo INTEGER, distance REAL, fov REAL, fovMin REAL, fovMax REAL,
  hAngle REAL, hAngleMin REAL, hAngleMax REAL, vAngle REAL, vAngleMin REAL, vAngleMax REAL, offsetN REAL,
  x REAL, y REAL, xMinRef REAL, yMinRef REAL, xMaxRef REAL, yMaxRef REAL, tituloES TEXT, descripES TEXT);
INSERT INTO pano VALUES ('pn_patio', 0, 300, 1.3089969, -1, -1, 0, -3.1415927, 3.1415927, 0, -1.5707964, 1.5707964, 0,
  -374311.8, 4936366.1, -374811.8, 4935866.1, -373811.8, 4936866.1, 'Patio de Santo Tomás de Villanueva', 'Patio del Colegio Mayor');
-- Type 1: every POI except those its XML lists; a 150 m range leaves p_cervantes out of sight.
INSERT INTO pano VALUES ('pn_claustro', 1, 150, 1.0471976, 0.5235988, 1.5707964, 1.5707964, 0, 3.1415927, 0.17453292, -0.5235988, 0.5235988, 0,
  -374600.0, 4936150.0, -375100.0, 4935650.0, -374100.0, 4936650.0, 'Plaza de San Diego', 'Plaza de San Diego');

CREATE TABLE pano_levels (id_pano TEXT, level INTEGER, front_res INTEGER, right_res INTEGER, back_res INTEGER,
  left_res INTEGER, top_res INTEGER, bottom_res INTEGER, PRIMARY KEY (id_pano, level));
INSERT INTO pano_levels VALUES ('pn_patio', 0, 150, 151, 152, 153, 154, 155);
INSERT INTO pano_levels VALUES ('pn_claustro', 0, 156, 157, 158, 159, 160, 161);

CREATE TABLE accesos (id INTEGER PRIMARY KEY, textoES TEXT, ficha TEXT, image_res INTEGER, id_poi TEXT);
INSERT INTO accesos VALUES (1, 'Entrada por la Catedral Magistral', 'c_catedral', 108, 'p_catedral');
INSERT INTO accesos VALUES (2, 'Entrada por la Plaza de Cervantes', '', 108, 'p_plaza');

CREATE TABLE mapRef (id INTEGER PRIMARY KEY, xmin_ref REAL, ymin_ref REAL, xmax_ref REAL, ymax_ref REAL, routeId INTEGER,
  mapa_ref_res INTEGER, [default] BOOL);
INSERT INTO mapRef VALUES (1, -375260, 4935575, -373810, 4936895, 1, 109, 1);

-- A route: recorrido_res (track points), niveles_res (points per zoom), infos_res (its stops).
CREATE TABLE sendas (id INTEGER PRIMARY KEY, color INTEGER, escalas TEXT, infos_res INTEGER, recorrido_res INTEGER, niveles_res INTEGER);
INSERT INTO sendas VALUES (1, 12597547, '3|13;6|16;10|18', 140, 141, 142);

INSERT INTO resources VALUES (101, 0, 0, 1.0, 0, 'file:res/img/icono_monumento.png');
INSERT INTO resources VALUES (102, 0, 0, 1.0, 0, 'file:res/img/icono_museo.png');
INSERT INTO resources VALUES (103, 0, 0, 1.0, 0, 'file:res/img/icono_acceso.png');
INSERT INTO resources VALUES (104, 0, 0, 1.0, 0, 'file:res/img/ra_final.png');
INSERT INTO resources VALUES (105, 0, 0, 1.0, 0, 'file:res/img/ra_final_selec.png');
INSERT INTO resources VALUES (106, 0, 0, 1.0, 0, 'file:res/img/ra_base_textos.png');
INSERT INTO resources VALUES (107, 0, 0, 1.0, 0, 'file:res/img/ra_base_textos_selec.png');
INSERT INTO resources VALUES (108, 0, 0, 1.0, 0, 'file:res/img/acceso.png');
INSERT INTO resources VALUES (109, 0, 0, 1.0, 0, 'file:res/img/mapa_ref.png');
INSERT INTO resources VALUES (110, 1, 0, 1.0, 0, 'file:res/audio/locucion.wav');
INSERT INTO resources VALUES (120, 0, 0, 1.0, 0, 'file:res/img/catedral_1.png');
INSERT INTO resources VALUES (121, 0, 0, 1.0, 0, 'file:res/img/catedral_2.png');
INSERT INTO resources VALUES (122, 0, 0, 1.0, 0, 'file:res/img/universidad_1.png');
INSERT INTO resources VALUES (123, 0, 0, 1.0, 0, 'file:res/img/cervantes_1.png');
INSERT INTO resources VALUES (130, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><h1>Catedral Magistral</h1></body></html>');
INSERT INTO resources VALUES (131, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><p>La <b>Catedral Magistral</b> de los Santos Justo y Pastor es una de las dos únicas iglesias magistrales del mundo.</p><p><a href="showimage://i_catedral_2">Ver la portada</a></p></body></html>');
INSERT INTO resources VALUES (132, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><h1>Colegio Mayor de San Ildefonso</h1></body></html>');
INSERT INTO resources VALUES (133, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><p>Fundado por el cardenal Cisneros en 1499, su fachada plateresca es de Rodrigo Gil de Hontañón.</p></body></html>');
INSERT INTO resources VALUES (134, 5, 0, 1.0, 0, '<html><head><meta charset="utf-8"/><script>function changeFontSize(p){document.body.style.fontSize=p+"%";}function calculateMenu(p){}</script><!--template--></head><body><p>Museo en la casa donde, según la tradición, nació <b>Miguel de Cervantes</b> en 1547.</p></body></html>');
INSERT INTO resources VALUES (140, 9, 0, 1.0, 0, '<infos><pt p="p_plaza" d="0"/><pt p="p_universidad" d="220"/><pt p="p_catedral" d="535"/><pt p="p_cervantes" d="922"/></infos>');
INSERT INTO resources VALUES (141, 8, 0, 1.0, 0, '<recorrido nver="7" v="1" minV="0.5" maxV="5">
<pt x="-374556.7" y="4936263.7" z="588" dh="0.0" d="-1" p="0" a="76.2"/>
<pt x="-374450.0" y="4936290.0" z="589" dh="109.9" d="-1" p="0" a="72.9"/>
<pt x="-374345.2" y="4936322.2" z="590" dh="219.5" d="-1" p="0" a="-158.9"/>
<pt x="-374400.0" y="4936180.0" z="588" dh="371.9" d="-1" p="0" a="-146.5"/>
<pt x="-374489.9" y="4936044.2" z="589" dh="534.8" d="-1" p="0" a="-61.8"/>
<pt x="-374650.0" y="4936130.0" z="590" dh="716.4" d="-1" p="0" a="-64.1"/>
<pt x="-374835.0" y="4936219.8" z="588" dh="922.1" d="-1" p="0" a="-64.1"/>
</recorrido>');
INSERT INTO resources VALUES (142, 10, 0, 1.0, 0, '<niveles><niv zoom="13" nver="4"><pt i="0"/><pt i="2"/><pt i="4"/><pt i="6"/></niv><niv zoom="16" nver="7"><pt i="0"/><pt i="1"/><pt i="2"/><pt i="3"/><pt i="4"/><pt i="5"/><pt i="6"/></niv></niveles>');
INSERT INTO resources VALUES (150, 0, 0, 1.0, 0, 'file:res/pano/patio_front.png');
INSERT INTO resources VALUES (151, 0, 0, 1.0, 0, 'file:res/pano/patio_right.png');
INSERT INTO resources VALUES (152, 0, 0, 1.0, 0, 'file:res/pano/patio_back.png');
INSERT INTO resources VALUES (153, 0, 0, 1.0, 0, 'file:res/pano/patio_left.png');
INSERT INTO resources VALUES (154, 0, 0, 1.0, 0, 'file:res/pano/patio_top.png');
INSERT INTO resources VALUES (155, 0, 0, 1.0, 0, 'file:res/pano/patio_bottom.png');
INSERT INTO resources VALUES (156, 0, 0, 1.0, 0, 'file:res/pano/patio_front.png');
INSERT INTO resources VALUES (157, 0, 0, 1.0, 0, 'file:res/pano/patio_right.png');
INSERT INTO resources VALUES (158, 0, 0, 1.0, 0, 'file:res/pano/patio_back.png');
INSERT INTO resources VALUES (159, 0, 0, 1.0, 0, 'file:res/pano/patio_left.png');
INSERT INTO resources VALUES (160, 0, 0, 1.0, 0, 'file:res/pano/patio_top.png');
INSERT INTO resources VALUES (161, 0, 0, 1.0, 0, 'file:res/pano/patio_bottom.png');
