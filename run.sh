#!/usr/bin/env bash
# Starts the stand-in servers of stubs/ and launches the app under Robolectric from its launcher,
# printing each screen it reaches. Usage: ./run.sh [E-MAIL PASSWORD]  (an account stored as by an
# earlier sign-in). APP_LOCATION=LAT,LNG lets the app use location and puts the device there;
# APP_LINK=URI starts the app from that link (a deep link) instead of the launcher; APP_COMPANY=ID
# APP_RE=RE store a corporate account (with no password unless given), as a sign-out leaves one.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B -q test -Dtest=AppRun -Dapp.account="${1:-}" -Dapp.password="${2:-}" -Dapp.location="${APP_LOCATION:-}" -Dapp.link="${APP_LINK:-}" -Dapp.company="${APP_COMPANY:-}" -Dapp.re="${APP_RE:-}" -DtrimStackTrace=false
