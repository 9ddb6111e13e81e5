#!/usr/bin/env bash
# Starts the example host on the connector folder example/. The arguments are the connection
# properties (key=value); without any, it opens example/data.sql in an H2 in-memory database.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
[ $# -gt 0 ] || set -- "Server=jdbc:h2:mem:demo;INIT=RUNSCRIPT FROM 'example/data.sql'"
java -Xshare:off --add-opens java.base/java.net=ALL-UNNAMED \
  -Djava.system.class.loader=com.ralvaza.connectors.HostClassLoader \
  -Dcom.ralvaza.connectors.jdbcwrapper.workingFolder=example \
  -cp "target/classes:$(cat target/classpath.txt)" com.ralvaza.connectors.ExampleHost "$@"
