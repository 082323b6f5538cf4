#!/bin/bash
# Starts the school server's stand-in (stubs/server.py) on port ${PORT:-8080} and then the app
# under Robolectric, from Splash, printing the screen it lands on. PREFIX picks the server
# address's path, e.g. PREFIX=campus-a.example/api/parents/ bash start.sh
cd "$(dirname "$0")"
port=${PORT:-8080}
python3 stubs/server.py "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
STUB_SERVER="http://127.0.0.1:$port/${PREFIX:-api/parents/}" mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
