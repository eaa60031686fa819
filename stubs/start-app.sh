#!/usr/bin/env bash
# The start command (a stand-in for installing and tapping the app on a device): starts the stand-in
# tracking server on the port of the api_domain string, runs the stand-in launcher (stubs/launcher) that
# opens the app under Robolectric and saves the front screen to target/screen.png, then stops the server.
# Run from the project root: bash stubs/start-app.sh
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(grep -o 'name="api_domain">[^<]*' src/main/res/values/strings.xml | sed -E 's#.*:([0-9]+)/.*#\1#')
java stubs/java/stubserver/TrackingServer.java stubs/tracker-data.txt "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1 60); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then break; fi
    if ! kill -0 $server 2>/dev/null; then echo "server did not start" >&2; exit 1; fi
    sleep 1
done
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
