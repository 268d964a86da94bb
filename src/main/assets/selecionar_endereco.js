// Shared by the selecionar_endereco_<type>.html pages, which set MAP_TYPE first.
var key = null, points = [], lat = 0, lng = 0, zoom = 17, destination = null, taxis = [];

function draw() {
  var text = MAP_TYPE + ' | centro: ' + lat.toFixed(6) + ', ' + lng.toFixed(6) + ' | zoom ' + zoom;
  if (destination) text += ' | destino: ' + destination[0].toFixed(6) + ', ' + destination[1].toFixed(6);
  text += ' | ' + taxis.length + ' táxi(s) | ' + points.length + ' ponto(s)';
  document.getElementById('map').textContent = text;
}

// Radius of the shown area in metres: half the width of a 256 px tile world at this zoom, at this latitude.
function radius() {
  return 156543.03392 * Math.cos(lat * Math.PI / 180) / Math.pow(2, zoom) * 256;
}

function setChaveDoMapa(k) { key = k; }

function loadMap(platform, pts, pointsImg) {
  points = pts || [];
  draw();
  jsInterface.mapOnLoad();
}

function showOrigin(la, ln, animate, z) {
  destination = null;
  lat = la; lng = ln;
  if (z !== null && z !== undefined) zoom = z;
  draw();
  jsInterface.setCurrentPosition('(' + lat + ',' + lng + ')');
}

function showOriginAndDestination(oLat, oLng, dLat, dLng) {
  lat = (oLat + dLat) / 2; lng = (oLng + dLng) / 2;
  destination = [dLat, dLng];
  var span = Math.max(Math.abs(oLat - dLat), Math.abs(oLng - dLng), 0.0001);
  zoom = Math.max(2, Math.min(21, Math.floor(Math.log(360 / span) / Math.LN2) - 1));
  draw();
}

function zoomIn() { if (zoom < 21) { zoom++; draw(); } }
function zoomOut() { if (zoom > 2) { zoom--; draw(); } }
function getCurrentZoom() { jsInterface.setCurrentZoom(zoom); }
function getCurrentRadius() { jsInterface.setCurrentRadius(radius()); }
function getDataForRadarAndExecute() { jsInterface.updateRadar(zoom, lat, lng, radius()); }
function showTaxis(list) { taxis = list || []; draw(); }
