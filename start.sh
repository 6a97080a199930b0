#!/usr/bin/env bash
# Starts the stand-in servers of stubs/ on 127.0.0.1, then opens the app (MainActivity) under
# Robolectric. Each argument is the text of a view to tap, in order; "Hint=value" types into the
# field with that hint. It prints the texts on screen and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/cp.txt)"
PORT=${STUBS_PORT:-18080}
TLS_PORT=${STUBS_TLS_PORT:-18443}
java -cp "$CP" -Dstubs.config="${STUBS_CONFIG:-config.json}" stubs.StubServer "$PORT" "$TLS_PORT" target/stubs.p12 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
java -cp "$CP" --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dsettle="${SETTLE:-2500}" \
  -Dcaltevik.panel="http://127.0.0.1:$PORT" -Dcaltevik.espn="http://127.0.0.1:$PORT" \
  -Dcaltevik.video="http://127.0.0.1:$PORT" -Dcaltevik.lan=127.0.0.1 \
  -Djavax.net.ssl.trustStore=target/trust.p12 -Djavax.net.ssl.trustStorePassword=stubpass \
  com.caltevik.mobile.Launch "$@"
