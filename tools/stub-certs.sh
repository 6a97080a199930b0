#!/usr/bin/env bash
# Makes the stand-in HTTPS host's certificate (target/stubs.p12) and a trust store with it
# (target/trust.p12) that the start command's and the tests' JVM trust.
set -euo pipefail
cd "$1"
[ -f stubs.p12 ] && [ -f trust.p12 ] && exit 0
rm -f stubs.p12 trust.p12 stubs.cer
keytool -genkeypair -alias stubs -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 3650 \
  -storetype PKCS12 -keystore stubs.p12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
keytool -exportcert -alias stubs -keystore stubs.p12 -storepass stubpass -file stubs.cer >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file stubs.cer -storetype PKCS12 -keystore trust.p12 \
  -storepass stubpass >/dev/null 2>&1
