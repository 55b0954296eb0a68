#!/bin/sh
# Starts the billing server, or sends a command to the running one through its admin port.
#   ./server.sh start                         runs seltevo.billing.server.Server in the background (output: log/server.out)
#   ./server.sh stop|status|sysvar|javavar|gc|conpool
# Build first: mvn -q -DskipTests package (gives target/classes and target/classpath.txt).
cd "$(dirname "$0")" || exit 1
if [ ! -f target/classpath.txt ]; then
	echo "target/classpath.txt is missing: build with 'mvn -DskipTests package' first" >&2
	exit 1
fi
CP="target/classes:$(cat target/classpath.txt):."
JAVA_OPTS=${JAVA_OPTS:-"-Xmx1g -Dfile.encoding=UTF-8"}
mkdir -p log tmp dyn archive
if [ "$1" = "start" ]; then
	nohup java $JAVA_OPTS -cp "$CP" seltevo.billing.server.Server start > log/server.out 2>&1 &
	echo "started, pid $!"
else
	exec java -cp "$CP" seltevo.billing.server.Server "$@"
fi
