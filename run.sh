#!/usr/bin/env bash
# Builds rh.Intra into the Robocode home target/robocode and starts Robocode there on
# battles/intra.battle. Robocode's own options pass through, e.g. -nodisplay -results FILE.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
# Java 17 needs the opens for Robocode's robot repository, and the export for robots in its window.
exec java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED \
    --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-exports=java.desktop/sun.awt=ALL-UNNAMED \
    -cp "target/robocode/libs/*" robocode.Robocode \
    -cwd target/robocode -battle "$PWD/battles/intra.battle" "$@"
