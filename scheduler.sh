#!/bin/sh
# Starts the scheduler (seltevo.billing.server.TaskExecuter), or sends a command to the running one through its TCP port.
#   ./scheduler.sh -estart [-p<port>]   runs the scheduler in the background (output: log/scheduler.out, log: log/scheduler.log)
#   ./scheduler.sh [-p<port>] -estatus|-epause|-eresume|-ereload|-estop|-egc|-edebug=on|-edebug=off|-esysvar|-ejavavar|-econpool
#   ./scheduler.sh run <main class> [args]   runs a one-shot program with the scheduler's settings, e.g.
#                                            ru.seltevo.bgbilling.kernel.task.server.TaskConverter (fills scheduled_tasks.class/module_id)
# Uses the server's settings (data/data.properties) and joins its event broker (mq.url, the server's TCP connector).
# Build first: mvn -q -DskipTests package (gives target/classes and target/classpath.txt).
cd "$(dirname "$0")" || exit 1
mkdir -p log tmp dyn archive
if [ ! -f target/classpath.txt ]; then
	echo "target/classpath.txt is missing: build with 'mvn -DskipTests package' first" >&2
	exit 1
fi
# The settings are the server's (data/data.properties), except that the scheduler joins the server's broker over
# its TCP connector: mq.url=vm:(broker:(tcp://HOST:PORT)...) becomes mq.url=tcp://HOST:PORT in tmp/scheduler/data/data.properties.
mkdir -p tmp/scheduler/data
MQ=$(sed -n 's/^mq\.url=vm:(broker:(\(tcp:\/\/[^)?]*\).*/\1/p' data/data.properties)
if [ -n "$MQ" ]; then
	sed "s|^mq\.url=.*|mq.url=$MQ|" data/data.properties > tmp/scheduler/data/data.properties
else
	cp data/data.properties tmp/scheduler/data/data.properties
fi
CP="target/classes:$(cat target/classpath.txt):tmp/scheduler:."
JAVA_OPTS=${JAVA_OPTS:-"-Xmx512m -Dfile.encoding=UTF-8"}
JAVA_OPTS="$JAVA_OPTS -Dlog.dir.path=log/ -Dlog4j.configuration=file:log4j_scheduler.xml"
if [ "$1" = "run" ]; then
	# a one-shot program ends with its main: its broker connection runs on daemon threads
	shift
	mkdir -p tmp/run/data
	sed 's|^\(mq\.url=tcp://[^?]*\)$|\1?daemon=true|' tmp/scheduler/data/data.properties > tmp/run/data/data.properties
	exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt):tmp/run:." "$@"
fi
case " $* " in
	*" -estart "*)
		nohup java $JAVA_OPTS -cp "$CP" seltevo.billing.server.TaskExecuter "$@" > log/scheduler.out 2>&1 &
		echo "started, pid $!"
		;;
	*)
		exec java -Dlog4j.configuration=file:log4j_scheduler.xml -Dlog.dir.path=log/ -cp "$CP" seltevo.billing.server.TaskExecuter "$@"
		;;
esac
