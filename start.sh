#!/usr/bin/env bash
# The start: builds, then runs the app under Robolectric (com.chinamobile.qt.Start) beside its MQTT
# broker and the stub backend. It reads the page's calls from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.chinamobile.qt.Start
