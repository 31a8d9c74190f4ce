#!/usr/bin/env bash
# Starts the stand-ins (Temu Open Platform on 18080, Wemakeprice on 18081) and the service on 8082 wired to them.
set -euo pipefail
cd "$(dirname "$0")/.."
APP_KEY=stub-app-key
APP_SECRET=stub-app-secret-0123456789
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/stubs.classpath
CP="target/test-classes:target/classes:$(cat target/stubs.classpath)"
java -cp "$CP" qualevex.mllink.stubs.TemuOpenPlatformStub 18080 "$APP_KEY" "$APP_SECRET" stub-manual-token &
java -cp "$CP" qualevex.mllink.stubs.WemakepriceStub 18081 stub-api-key stubs/wemakeprice-qna.json &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -B -q spring-boot:run \
  -Dspring-boot.run.jvmArguments="-Dwemarket.host=http://127.0.0.1:18081" \
  -Dspring-boot.run.arguments="--temu.gateway-url=http://127.0.0.1:18080/openapi/router --temu.app-key=$APP_KEY --temu.app-secret=$APP_SECRET"
