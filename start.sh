#!/usr/bin/env bash
# Starts the content library server from the built tree (run `mvn -B package -DskipTests` first).
# Usage: ./start.sh <vcde.home folder> [port]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
home=${1:?usage: ./start.sh <vcde.home folder> [port]}
port=${2:-8080}
mkdir -p "$home"
exec java --add-opens java.base/java.lang=ALL-UNNAMED \
   -Dvcde.home="$(cd "$home" && pwd)" -DhttpServerEndpoint.port="$port" \
   -cp "$here/target/classes:$here/target/lib/*" com.vmware.cl.server.ContentLibraryServerMain
