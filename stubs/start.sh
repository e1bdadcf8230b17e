#!/usr/bin/env bash
# Starts Bodenbilder (target/bodenbilder.jar) in the current work folder, with the stand-in tile server
# stubs/KachelServer.java as its proxy; the stand-in ends when the program ends.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
store="$stubs/kachelserver.p12"; pass=kachelserver
coproc KACHEL { exec java "$stubs/KachelServer.java" 0 "$store" "$pass"; }
trap 'kill $KACHEL_PID 2>/dev/null || true' EXIT
read -r port <&"${KACHEL[0]}"
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" \
  -Djavax.net.ssl.trustStore="$store" -Djavax.net.ssl.trustStorePassword="$pass" -jar "$stubs/../target/bodenbilder.jar" "$@"
