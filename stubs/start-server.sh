#!/usr/bin/env bash
# STAND-IN launcher script: builds the game client stand-in into target/stub-downloads/preisto-client.jar,
# then starts the game server stand-in on localhost, with Gson from target/lib (run the README's build first).
# Usage: stubs/start-server.sh [port=8080]
set -euo pipefail
cd "$(dirname "$0")/.."
bin="${JAVA_HOME:+$JAVA_HOME/bin/}"
downloads=target/stub-downloads
mkdir -p target/stub-client "$downloads"
"${bin}javac" --release 17 -d target/stub-client stubs/GameClientStub.java
"${bin}jar" --create --file "$downloads/preisto-client.jar" --main-class GameClientStub -C target/stub-client .
exec "${bin}java" -cp "target/lib/*" stubs/GameServerStub.java "${1:-8080}" "$downloads" stubs/news.json
