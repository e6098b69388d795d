#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric: the backend stand-in (stubs/server) runs as a
# process on this machine, the app's settings point at it, MyApplication and the launcher
# SplashActivity start, and a PNG screenshot of the screen (dialogs included) is saved to
# target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")"
./build.sh -q test-compile
port=${PORT:-18080}
java -cp "target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar" \
  com.welrovel.zhixia.backend.BackendStub "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
url="http://127.0.0.1:$port/"
./build.sh -q surefire:test -Dtest='AppStartTest#firstStart*' \
  -Dzhixia.api="$url"
echo "screenshot: target/screenshots/start.png"
