#!/bin/sh
# Installs a module or plugin zip, updates the installed modules, or clears a module's SQL hash:
#   ./bg_installer.sh <module zip>      installs the zip (its module.xml: files, scheduler classes, installed_modules row); restart the server after
#   ./bg_installer.sh update [<set>]    installs again every installed module whose zip is in update/ (update/<set>/ for a set)
#   ./bg_installer.sh killhash <id>     forgets the SQL statements run for <id>: m<mid> - module instance, <id> - plugin, 0 - kernel
#   ./bg_installer.sh libupdate         (client side) takes the changed jars of the running server's lib/app into lib.app.update
# Uses the server's settings (data/data.properties); joins the server's event broker over its TCP connector.
# Build first: mvn -q -DskipTests package (gives target/classes and target/classpath.txt).
DIR="$(cd "$(dirname "$0")" && pwd)" || exit 1
# the zip may be named relative to the caller's folder
if [ -n "$1" ] && [ -f "$1" ]; then
	set -- "$(cd "$(dirname "$1")" && pwd)/$(basename "$1")" 
fi
cd "$DIR" || exit 1
mkdir -p log tmp
if [ ! -f target/classpath.txt ]; then
	echo "target/classpath.txt is missing: build with 'mvn -DskipTests package' first" >&2
	exit 1
fi
# mq.url=vm:(broker:(tcp://HOST:PORT)...) becomes mq.url=tcp://HOST:PORT in tmp/installer/data/data.properties
mkdir -p tmp/installer/data
MQ=$(sed -n 's/^mq\.url=vm:(broker:(\(tcp:\/\/[^)?]*\).*/\1/p' data/data.properties)
if [ -n "$MQ" ]; then
	sed "s|^mq\.url=.*|mq.url=$MQ|" data/data.properties > tmp/installer/data/data.properties
else
	cp data/data.properties tmp/installer/data/data.properties
fi
CP="target/classes:$(cat target/classpath.txt):tmp/installer:."
JAVA_OPTS=${JAVA_OPTS:-"-Xmx256m -Dfile.encoding=UTF-8"}
JAVA_OPTS="$JAVA_OPTS -Dlog.dir.path=log/ -Dlog4j.configuration=file:log4j_installer.xml"
if [ "$1" = "libupdate" ]; then
	mkdir -p lib/app lib.app.update
	exec java $JAVA_OPTS -Dsetup.name=data.data -cp "$CP" seltevo.billing.server.installer.library.LibraryUpdate < /dev/null
fi
exec java $JAVA_OPTS -cp "$CP" seltevo.billing.server.installer.ModuleInstaller "$@"
