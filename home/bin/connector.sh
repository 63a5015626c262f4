#!/bin/sh
# Starts the connector from the jars in home/lib; Main takes home as the parent of that folder.
# Logging follows conf/log4j2.xml; JAVA_OPTS may add JVM options.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
exec java --add-exports java.base/sun.nio.fs=ALL-UNNAMED -Dlog4j.configurationFile="$HOME_DIR/conf/log4j2.xml" $JAVA_OPTS \
	-cp "$HOME_DIR/lib/*" com.alsarel.connector.Main "$@"
