#!/bin/bash
# Starts the database, builds the plugin jar and starts the stand-in proxy of stubs/ with that jar
# in its plugins folder (target/proxy/plugins). The players' lines come from standard input.
set -e
cd "$(dirname "$0")"
bash db.sh
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath
mkdir -p target/proxy/plugins
cp target/EssentialBungeeReport.jar target/proxy/plugins/
cd target/proxy
exec java -cp "../test-classes:$(cat ../classpath)" StandInProxy
