#!/usr/bin/env bash
# Runs the jsoup Wikipedia example against the stand-in front page on 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/cp.txt)"
PORT=${STUBS_PORT:-18080}
java -cp "$CP" stubs.StubServer "$PORT" >/dev/null &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
java -cp "$CP" org.jsoup.examples.Wikipedia "http://127.0.0.1:$PORT/wiki/"
