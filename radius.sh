#!/bin/sh
# Starts the RADIUS server, or sends a command to the running one through its admin port.
#   ./radius.sh start [setup]       runs seltevo.billing.server.radius.Radius in the background
#                                   (setup bundle, default "radius" = radius.properties; log: log/radius.log, log/radius.out)
#   ./radius.sh stop|status|gc|ps|kill -nas <id> -login <login>|banlist|enable_radius_log|disable_radius_log|conpool|sysvar|javavar|help
# Needs dictionary.xml in this directory. Build first: mvn -q -DskipTests package.
cd "$(dirname "$0")" || exit 1
if [ ! -f target/classpath.txt ]; then
	echo "target/classpath.txt is missing: build with 'mvn -DskipTests package' first" >&2
	exit 1
fi
CP="target/classes:$(cat target/classpath.txt):."
# the TLS master secret of EAP tunnels is read from the JDK session (MPPE keys of EAP-TLS/PEAP/TTLS)
JAVA_OPTS=${JAVA_OPTS:-"-Xmx512m -Dfile.encoding=UTF-8"}
JAVA_OPTS="$JAVA_OPTS --add-opens java.base/sun.security.ssl=ALL-UNNAMED -Dlog.dir.path=log/ -Dlog4j.configuration=file:log4j_radius.xml"
mkdir -p log
if [ "$1" = "start" ]; then
	nohup java $JAVA_OPTS -cp "$CP" seltevo.billing.server.radius.Radius "$@" > log/radius.out 2>&1 &
	echo "started, pid $!"
else
	exec java -Dlog4j.configuration=file:log4j_radius.xml -Dlog.dir.path=log/ -cp "$CP" seltevo.billing.server.radius.Radius "$@"
fi
