#!/usr/bin/env bash
# Stand-in for the help-desk server's launcher: runs one of the tools (MAIN_CLASS [ARGS]) against a
# working copy of the sample installation (stubs/home), as the installed server would.
#   SDP_HOME       the working installation (default ${TMPDIR:-/tmp}/sdp-home; copied from stubs/home when absent)
#   SDP_BUILD_DIR  the build folder holding classes/ and lib/ (default <repo>/target; built when classes/ is missing)
set -eu
REPO="$(cd "$(dirname "$0")/.." && pwd)"
BUILD="${SDP_BUILD_DIR:-$REPO/target}"
SDP_HOME="${SDP_HOME:-${TMPDIR:-/tmp}/sdp-home}"
SDP_HOME="${SDP_HOME%/}"
if [ $# -lt 1 ]; then
  echo "usage: $0 MAIN_CLASS [ARGS]" >&2
  exit 2
fi
if [ ! -d "$BUILD/classes" ]; then
  (cd "$REPO" && mvn -B -q package -DskipTests -Dsdp.build.dir="$BUILD")
fi
"$REPO/stubs/pg.sh" start >/dev/null
if [ ! -d "$SDP_HOME" ]; then
  mkdir -p "$(dirname "$SDP_HOME")"
  cp -r "$REPO/stubs/home" "$SDP_HOME"
fi
# The installation's bundled database folder is pg.sh's cluster.
ln -sfn "${SDP_PGSQL:-${TMPDIR:-/tmp}/sdp-pgsql}" "$SDP_HOME/pgsql"
# The tools run from the installation's bin folder (their logs land there).
mkdir -p "$SDP_HOME/bin"
cd "$SDP_HOME/bin"
JAVA_OPTS=(-Dserver.home="$SDP_HOME/" -Dserver.dir="$SDP_HOME/" --add-opens java.base/java.nio.charset=ALL-UNNAMED
  -cp "$BUILD/classes:$BUILD/lib/*")
java "${JAVA_OPTS[@]}" com.adventnet.mfw.Starter
exec java "${JAVA_OPTS[@]}" "$@"
