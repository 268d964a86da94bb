// Shared by the acompanhar_pedido_<type>.html pages, which set MAP_TYPE first.
var key = null, passenger = null, taxi = null, taxiStatus = '', destination = null;

function point(p) { return p ? p[0].toFixed(6) + ', ' + p[1].toFixed(6) : '-'; }

function draw() {
  document.getElementById('map').textContent = MAP_TYPE + ' | passageiro: ' + point(passenger)
      + ' | táxi: ' + point(taxi) + (taxi ? ' (' + taxiStatus + ')' : '') + ' | destino: ' + point(destination);
}

function loadMap(k, platform) {
  key = k;
  draw();
  jsInterface.mapOnLoad();
}

function exibirPassageiro(lat, lng) { passenger = [lat, lng]; draw(); }
function esconderPassageiro() { passenger = null; draw(); }
function exibirTaxi(lat, lng, status) { taxi = [lat, lng]; taxiStatus = status; draw(); }
function esconderTaxi() { taxi = null; draw(); }
function exibirDestino(lat, lng) { destination = [lat, lng]; draw(); }
