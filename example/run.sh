#!/usr/bin/env bash
# Starts the portal stand-in (stubs/PortalStandIn.java) and the example game in MicroEmulator,
# with the proxy settings that send every request to the stand-in.
#   example/run.sh                                   Swing window (no display: xvfb-run example/run.sh)
#   example/run.sh --device org/microemu/device/default/keypad.xml   a keypad phone: inline T9
#   example/run.sh headless                          org.microemu.app.Headless, no window
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-18080}
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/run.classpath
MAIN=org.microemu.app.Main
RMS="--rms file"
if [ "$1" = headless ]; then MAIN=org.microemu.app.Headless; RMS=; shift; fi
java -cp target/test-classes stubs.PortalStandIn "$PORT" example/ExampleGame.jad &
STANDIN=$!
trap 'kill $STANDIN' EXIT
sleep 1
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/test-classes:target/classes:$(cat target/run.classpath)" \
  $MAIN $RMS --appclassloader system --propertiesjad example/ExampleGame.jad "$@" example.ExampleGame
