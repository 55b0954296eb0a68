#!/bin/sh
# Starts the data loader (seltevo.billing.server.DataLoader), or sends a command to the running one through its TCP port.
#   ./data_loader.sh -estart [-p<port>]   runs the loader in the background (output: log/dataloader.out, log: log/dataloader.log)
#   ./data_loader.sh [-h<host>] [-p<port>] -estatus|-estop|-eload=yyyy-MM-dd-HH-<source_id>|-esysvar|-ejavavar
# Port: 9033 by default. Uses the server's settings (data/data.properties) and joins its event broker (mq.url, the server's TCP connector).
# The loader fetches the hour files of the sources (table source: type 1 FTP, type 2 folder) named by task_load; the records are read and
# processed by the module's <pack_server>.BaseLoader / DataProcess classes, which come with the usage modules.
# Build first: mvn -q -DskipTests package (gives target/classes and target/classpath.txt).
cd "$(dirname "$0")" || exit 1
mkdir -p log tmp dyn archive
if [ ! -f target/classpath.txt ]; then
	echo "target/classpath.txt is missing: build with 'mvn -DskipTests package' first" >&2
	exit 1
fi
# The settings are the server's, except that the loader joins the server's broker over its TCP connector:
# mq.url=vm:(broker:(tcp://HOST:PORT)...) becomes mq.url=tcp://HOST:PORT in tmp/dataloader/data/data.properties.
mkdir -p tmp/dataloader/data
MQ=$(sed -n 's/^mq\.url=vm:(broker:(\(tcp:\/\/[^)?]*\).*/\1/p' data/data.properties)
if [ -n "$MQ" ]; then
	sed "s|^mq\.url=.*|mq.url=$MQ|" data/data.properties > tmp/dataloader/data/data.properties
else
	cp data/data.properties tmp/dataloader/data/data.properties
fi
CP="target/classes:$(cat target/classpath.txt):tmp/dataloader:."
JAVA_OPTS=${JAVA_OPTS:-"-Xmx512m -Dfile.encoding=UTF-8"}
JAVA_OPTS="$JAVA_OPTS -Dlog.dir.path=log/ -Dlog4j.configuration=file:log4j_dataloader.xml"
case " $* " in
	*" -estart "*)
		nohup java $JAVA_OPTS -cp "$CP" seltevo.billing.server.DataLoader "$@" > log/dataloader.out 2>&1 &
		echo "started, pid $!"
		;;
	*)
		exec java -Dlog4j.configuration=file:log4j_dataloader.xml -Dlog.dir.path=log/ -cp "$CP" seltevo.billing.server.DataLoader "$@"
		;;
esac
