#!/usr/bin/env bash
# The host for the plug-in: a real Eclipse 4.26 IDE assembled from Debian's packages and made
# p2-managed, into which the plug-in's feature is installed from its update site with p2's
# director, as users get it.
#
#   ide/eclipse-host.sh assemble [SOURCE IU]  platform (once), update site, fresh IDE with the feature;
#                                             SOURCE/IU: another p2 source folder and feature to install too
#   ide/eclipse-host.sh launch [ARGS...]      runs the assembled IDE (extra ARGS go to Eclipse)
#   ide/eclipse-host.sh start                 backend stand-in, assemble, launch; under Xvfb without a display
#
# Needs `mvn -B install -DskipTests` first (the plug-in's site sources and the stand-ins).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$HERE")
T=$HERE/tools; J=/usr/share/java
OUT=${ECLIPSE_HOST_DIR:-$ROOT/002_eclipse/target/eclipse-host}
SITE_SRC=$ROOT/002_eclipse/target/site-src
JAVA=$(readlink -f "$(command -v java)")
ARCH=$(dpkg --print-architecture); P2ARCH=$([ "$ARCH" = arm64 ] && echo aarch64 || echo x86_64)
CLIENT_IU=com.solmerix.hq.eclipse.client.feature.feature.group
BACKEND_PORT=${BACKEND_PORT:-17080}

tools_runner() { "$JAVA" -jar "$OUT"/stage/plugins/org.eclipse.equinox.launcher_*.jar -nosplash -consoleLog "$@"; }

# Debian's Eclipse bundles, fixed where they need it, staged as a tools runtime and published
# with one platform feature.
platform() {
  [ -f "$OUT/platform-repo/content.jar" ] && return 0
  rm -rf "$OUT/stage" "$OUT/platform-src" "$OUT/platform-repo"
  local S=$OUT/stage/plugins
  mkdir -p "$S" "$OUT/platform-src/plugins" "$OUT/platform-src/features/debide.platform"
  for f in /usr/lib/eclipse/plugins/*.jar; do
    case $f in *org.eclipse.osgi.services_*|*org.eclipse.equinox.console_*) continue;; esac
    cp "$(readlink -f "$f")" "$S/$(basename "$f")"
  done
  for x in atinject-jsr330-api-1.0 jna-5.13.0 jna-platform-5.13.0 org.ow2.sat4j.core-2.3.5 org.ow2.sat4j.pb-2.3.5 xz-1.9 \
           xml-apis-ext-1.4.01 batik-css batik-util batik-i18n batik-xml batik-gui-util geronimo-annotation-1.3-spec \
           org.apache.felix.scr icu4j; do
    cp "$(readlink -f "$J/$x.jar")" "$S/$x.jar"
  done
  python3 "$T/swt.py" "$J/org.eclipse.swt-4.x.jar" "$S/org.eclipse.swt.jar"
  python3 "$T/patchmf.py" "$(readlink -f "$J/commons-jxpath.jar")" "$S/commons-jxpath.jar" --optional-imports javax.servlet,javax.servlet.http
  # JDT's debug model names a jdimodel.jar on its Bundle-ClassPath that Debian's jar lacks: its classes sit at the root
  local jdi; jdi=$(echo /usr/lib/eclipse/plugins/org.eclipse.jdt.debug_*.jar)
  python3 "$T/patchmf.py" "$(readlink -f "$jdi")" "$S/$(basename "$jdi")" --set 'Bundle-ClassPath: .'
  local C=$J/osgi.cmpn-7.0.0.jar
  python3 "$T/wrap.py" "$S/osgi.event.jar" org.osgi.service.event 1.4.0 "$C" org.osgi.service.event
  python3 "$T/wrap.py" "$S/osgi.prefs.jar" org.osgi.service.prefs 1.1.1 "$C" org.osgi.service.prefs
  python3 "$T/wrap.py" "$S/osgi.promise.jar" org.osgi.util.promise 1.1.1 "$C" org.osgi.util.promise
  python3 "$T/wrap.py" "$S/osgi.function.jar" org.osgi.util.function 1.1.0 "$C" org.osgi.util.function
  python3 "$T/wrap.py" "$S/bcprov.jar" bcprov 1.72.0 "$J/bcprov-1.72.jar" '*'
  python3 "$T/wrap.py" "$S/bcpg.jar" bcpg 1.72.0 "$J/bcpg-1.72.jar" '*' --require bcprov
  python3 "$T/wrap.py" "$S/batik-constants.jar" org.apache.batik.constants 1.16.0 "$(readlink -f "$J/batik-constants.jar")" '*'
  # canonical <bsn>_<version>.jar names, and the platform feature listing every bundle
  python3 - "$S" "$OUT/platform-src/features/debide.platform/feature.xml" "$T" <<'PY'
import sys, os, glob
sys.path.insert(0, sys.argv[3]); from mf import read_mf
ids = []
for f in glob.glob(sys.argv[1] + '/*.jar'):
    m = read_mf(f); b = m['Bundle-SymbolicName'].split(';')[0].strip(); v = m.get('Bundle-Version', '0.0.0')
    os.rename(f, os.path.join(sys.argv[1], '%s_%s.jar' % (b, v))); ids.append(b)
open(sys.argv[2], 'w').write('<?xml version="1.0" encoding="UTF-8"?>\n<feature id="debide.platform" label="Debian Eclipse 4.26 platform" version="1.0.0">\n'
    + ''.join('  <plugin id="%s" version="0.0.0" unpack="false"/>\n' % i for i in sorted(ids)) + '</feature>\n')
PY
  python3 "$T/mkinfo.py" "$OUT/stage"
  cat > "$OUT/stage/configuration/config.ini" <<INI
osgi.bundles=reference\:file\:$(basename "$S"/org.eclipse.equinox.simpleconfigurator_*.jar)@1\:start
org.eclipse.equinox.simpleconfigurator.configUrl=file\:org.eclipse.equinox.simpleconfigurator/bundles.info
osgi.bundles.defaultStartLevel=4
osgi.framework=file\:plugins/$(basename "$S"/org.eclipse.osgi_*.jar)
INI
  cp "$S"/*.jar "$OUT/platform-src/plugins/"
  cp "$HERE/platform/p2.inf" "$OUT/platform-src/features/debide.platform/"
  publish "$OUT/platform-src" "$OUT/platform-repo"
}

publish() {
  rm -rf "$2"
  tools_runner -application org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher \
    -metadataRepository "file:$2" -artifactRepository "file:$2" -source "$1" -publishArtifacts -configs "gtk.linux.$P2ARCH"
}

director() {
  tools_runner -application org.eclipse.equinox.p2.director -destination "$OUT/ide" -bundlepool "$OUT/ide" -profile DebIDE \
    -profileProperties org.eclipse.update.install.features=true -p2.os linux -p2.ws gtk -p2.arch "$P2ARCH" -roaming "$@"
}

assemble() {
  [ -d "$SITE_SRC/plugins" ] || { echo "No $SITE_SRC: run mvn -B install -DskipTests first" >&2; exit 1; }
  platform
  publish "$SITE_SRC" "$ROOT/002_eclipse/target/update-site"
  rm -rf "$OUT/ide"
  director -repository "file:$OUT/platform-repo,file:$HERE/jre-repo" -installIU debide.platform.feature.group
  local repos="file:$ROOT/002_eclipse/target/update-site" ius=$CLIENT_IU
  if [ $# -ge 2 ]; then
    publish "$1" "$OUT/extra-repo"; repos="$repos,file:$OUT/extra-repo"; ius="$ius,$2"
  fi
  director -repository "$repos,file:$OUT/platform-repo,file:$HERE/jre-repo" -installIU "$ius"
  # Debian's JDT launching lacks the java agent of advanced source lookup, without which every Java launch fails
  mkdir -p "$OUT/ide/configuration/.settings"
  echo org.eclipse.jdt.debug.enable_advanced_sourcelookup=false > "$OUT/ide/configuration/.settings/org.eclipse.jdt.debug.prefs"
}

launch() {
  mkdir -p "$OUT/workspace"
  exec "$JAVA" -Djava.library.path=/usr/lib/jni ${IDE_VMARGS:-} -jar "$OUT"/ide/plugins/org.eclipse.equinox.launcher_*.jar \
    -consoleLog -nosplash -data "${IDE_WORKSPACE:-$OUT/workspace}" "$@"
}

start() {
  pids=()
  trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
  "$JAVA" -Dbackend.port="$BACKEND_PORT" -Dbackend.dir="$ROOT/stubs/target/backend" \
    -Djavax.net.ssl.trustStore="$ROOT/001_hq/src/main/resources/com/solmerix/hq/server/localhost.p12" -Djavax.net.ssl.trustStorePassword=solmerix \
    -cp "$ROOT/stubs/target/solmerix-stubs.jar" com.solmerix.hq.stubs.BackendStub &
  pids+=($!)
  assemble
  if [ -z "${DISPLAY:-}" ]; then
    Xvfb :91 -screen 0 1600x1000x24 -nolisten tcp & pids+=($!)
    export DISPLAY=:91
  fi
  (launch "$@") & pids+=($!)
  wait "${pids[-1]}"
}

cmd=${1:-start}; shift || true
case $cmd in
  assemble|launch|start) "$cmd" "$@";;
  *) echo "usage: $0 assemble [SOURCE IU] | launch [ARGS] | start" >&2; exit 2;;
esac
