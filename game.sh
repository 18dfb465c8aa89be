#!/usr/bin/env bash
# Starts the game stand-in (integrated server, one client, the console) with both mods loaded.
# Usage: ./game.sh [gameDir (default run)] [scriptFile]; lines are read from stdin without a script.
# Needs a prior `mvn -B -ntp install` (README).
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -B -q -f mods/pom.xml dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt >/dev/null 2>&1 \
	|| { echo "game.sh: build first (README: mvn -B -ntp install)" >&2; exit 1; }
exec "$JAVA_HOME/bin/java" -cp "mods/target/classes:$(cat mods/target/cp.txt)" standin.launch.Main "${1:-run}" "${@:2}"
