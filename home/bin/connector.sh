#!/bin/sh
# Starts the connector from the jars in home/lib; Main takes home as the parent of that folder.
# JAVA_OPTS may add JVM options, e.g. -Dlog4j.configurationFile=conf/log4j2.xml
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
exec java --add-exports java.base/sun.nio.fs=ALL-UNNAMED $JAVA_OPTS -cp "$HOME_DIR/lib/*" com.alsarel.connector.Main "$@"
