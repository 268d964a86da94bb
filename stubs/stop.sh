#!/usr/bin/env bash
# Stops the stand-in server that stubs/start.sh started, by the pid in the work dir (default target/stubs).
set -euo pipefail

cd "$(dirname "$0")/.."
WORK="${1:-target/stubs}"
PIDFILE="$WORK/server.pid"

if [ ! -f "$PIDFILE" ]; then
  echo "no stand-in server pid in $PIDFILE"
  exit 0
fi
PID="$(cat "$PIDFILE")"
# Only our own process: the pid must still be the stand-in's java.
if ps -p "$PID" -o args= 2>/dev/null | grep -q StandInServer; then
  kill "$PID"
  for _ in $(seq 1 50); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.1
  done
  if kill -0 "$PID" 2>/dev/null; then
    kill -9 "$PID"
  fi
  echo "stand-in server stopped (pid $PID)"
else
  echo "stand-in server (pid $PID) was not running"
fi
rm -f "$PIDFILE"
