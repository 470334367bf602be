#!/usr/bin/env bash
# Starts what the program needs, builds the jar if it is missing, then runs the service.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/services.sh
jar=target/mirevo-pay-1.0.0-SNAPSHOT.jar
[ -f "$jar" ] || mvn -B -q -DskipTests package
exec java -jar "$jar" "$@"
