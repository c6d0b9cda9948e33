#!/usr/bin/env bash
# Starts a MIDlet of the game in MicroEmulator at 240 x 320 with the JAD's attributes:
#   ./start.sh             RockNRoll, the game itself (behind the licence check)
#   ./start.sh DRMMidlet   the shipped MIDlet, whose licence stand-in refuses
# Builds the jar first when it is missing; runs under Xvfb when there is no display.
set -eu
cd "$(dirname "$0")"
midlet=${1:-RockNRoll}
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 480x640x24" "$0" "$@"
fi
[ -f target/rocknroll.jar ] || mvn -q package -DskipTests
[ -f target/microemulator-2.0.4.jar ] || mvn -q -B dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
exec java -cp target/microemulator-2.0.4.jar:target/rocknroll.jar org.microemu.app.Main \
  --resizableDevice 240 320 --propertiesjad target/rocknroll.jad --quit "$midlet"
