#!/usr/bin/env bash
# The start here: the fleet-server replacement on 127.0.0.1, then the app under Robolectric
# pointed at it by the server-address setting.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${1:-10255}"
java stubs/server/fleetserver/FleetServer.java "$port" < /dev/null &
server=$!
trap 'kill $server' EXIT
mvn -B -ntp -q test -Dtest=StartApp -Dtmt.server.host=127.0.0.1 -Dtmt.server.port="$port"
