#!/usr/bin/env bash
# Starts the stand-in for the company's dispatch server and the web hosts the app names (stubs/server),
# with its key pair, trust store and hosts file, in the work dir (default target/stubs, from the repo root).
set -euo pipefail
trap 'echo "stubs/start.sh failed at line $LINENO" >&2' ERR

# Host names the stand-in answers for over HTTPS: in the certificate's SAN and in the hosts file.
HOSTS="config.example"
HOSTS="$HOSTS maps.googleapis.com reverse.geocoder.api.here.com places.api.here.com api.foursquare.com nominatim.openstreetmap.org"
HOSTS="$HOSTS route.api.here.com fare-lookup.example"
HOSTS="$HOSTS app.example taxi-service.example"
HOSTS="$HOSTS api.ipag.com.br api.paypal.com api-3t.paypal.com"
HTTP_PORT="${STUBS_HTTP_PORT:-8887}"
HTTPS_PORT="${STUBS_HTTPS_PORT:-443}"
# Loopback address the stand-ins listen on; the hosts file sends every name there (localhost too).
ADDR="${STUBS_ADDR:-127.0.0.1}"
PASS=changeit

cd "$(dirname "$0")/.."
WORK="${1:-target/stubs}"
mkdir -p "$WORK"
WORK="$(cd "$WORK" && pwd)"

# A running stand-in is stopped first, so a re-run restarts it.
bash stubs/stop.sh "$WORK" >/dev/null

# Key pair and trust store, made anew each time so that they follow HOSTS.
SAN=""
for h in $HOSTS; do SAN="${SAN:+$SAN,}dns:$h"; done
rm -f "$WORK/server.p12" "$WORK/server.crt" "$WORK/truststore.jks" "$WORK/keytool.log"
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
  -ext "SAN=$SAN" -storetype PKCS12 -keystore "$WORK/server.p12" -storepass "$PASS" -keypass "$PASS" >> "$WORK/keytool.log" 2>&1
keytool -exportcert -rfc -alias stand-in -keystore "$WORK/server.p12" -storepass "$PASS" -file "$WORK/server.crt" >> "$WORK/keytool.log" 2>&1
keytool -importcert -noprompt -alias stand-in -file "$WORK/server.crt" \
  -storetype JKS -keystore "$WORK/truststore.jks" -storepass "$PASS" >> "$WORK/keytool.log" 2>&1

# Hosts file for -Djdk.net.hosts.file (the JVM then resolves names from it alone, so localhost too).
{
  echo "$ADDR localhost"
  for h in $HOSTS; do echo "$ADDR $h"; done
} > "$WORK/hosts"

rm -rf "$WORK/classes"
javac -encoding UTF-8 -d "$WORK/classes" stubs/server/*.java

nohup java -Dfile.encoding=UTF-8 -Dstubs.address="$ADDR" -Dstubs.http.port="$HTTP_PORT" -Dstubs.https.port="$HTTPS_PORT" \
  -Dstubs.dir="$PWD/stubs/server" -Dstubs.keystore="$WORK/server.p12" -Dstubs.keystore.password="$PASS" \
  -cp "$WORK/classes" StandInServer > "$WORK/server.log" 2>&1 &
echo $! > "$WORK/server.pid"

# Waits (at most 20 s) until the server says it listens and both ports answer.
for _ in $(seq 1 100); do
  if ! kill -0 "$(cat "$WORK/server.pid")" 2>/dev/null; then
    echo "stand-in server exited at start; see $WORK/server.log:" >&2
    tail -n 20 "$WORK/server.log" >&2
    rm -f "$WORK/server.pid"
    exit 1
  fi
  if grep -q "stand-in server: http on" "$WORK/server.log" \
      && (exec 3<>"/dev/tcp/$ADDR/$HTTP_PORT") 2>/dev/null && (exec 3<>"/dev/tcp/$ADDR/$HTTPS_PORT") 2>/dev/null; then
    echo "stand-in server running (pid $(cat "$WORK/server.pid"), http $HTTP_PORT, https $HTTPS_PORT, work dir $WORK)"
    exit 0
  fi
  sleep 0.2
done
echo "stand-in server did not open ports $HTTP_PORT and $HTTPS_PORT within 20 s; see $WORK/server.log" >&2
bash stubs/stop.sh "$WORK" >&2
exit 1
