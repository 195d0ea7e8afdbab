#!/usr/bin/env bash
# The start: builds the app and its stand-ins, then runs it on Robolectric (stubs/java/stubs/AppStart.java).
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore stubs.AppStart 2> >(grep -v "Matching wrappers" >&2)
