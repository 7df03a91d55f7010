#!/usr/bin/env bash
# Starts the content library server from the built tree (run `mvn -B package -DskipTests` first).
# Usage: ./start.sh <vcde.home folder> [port] [database]
# The database (default cls) must exist on the PostgreSQL server at 127.0.0.1:5432.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
home=${1:?usage: ./start.sh <vcde.home folder> [port] [database]}
port=${2:-8080}
db=${3:-cls}
mkdir -p "$home"
home=$(cd "$home" && pwd)
[ -f "$home/cls.properties" ] || cp "$here/target/classes/cls.properties" "$home/cls.properties"
# The share mount scripts the service runs from ${vcde.home}/support/scripts/cls.
mkdir -p "$home/support/scripts/cls"
cp "$here"/target/classes/support/scripts/cls/*.sh "$home/support/scripts/cls/"
chmod +x "$home"/support/scripts/cls/*.sh
exec java --add-opens java.base/java.lang=ALL-UNNAMED \
   -Dvcde.home="$home" -Dvcde.cfg.dir="$home" -DhttpServerEndpoint.port="$port" \
   -Ddb.url="jdbc:postgresql://127.0.0.1:5432/$db" \
   -cp "$here/target/classes:$here/target/lib/*" com.vmware.cl.server.ContentLibraryServerMain
