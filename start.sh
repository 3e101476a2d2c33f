#!/usr/bin/env bash
# Builds the plug-in and the example bundle and starts them in Debian's Eclipse 4.26 IDE workbench,
# on the screen at hand or under xvfb-run where there is none.
#   ./start.sh        start the workbench
#   ./start.sh test   run the Maven tests, then the Diagnostics view test in the workbench
set -euo pipefail
cd "$(dirname "$0")"
MODE=${1:-start}
ROOT=$(pwd)
J=/usr/share/java
E=$ROOT/target/eclipse

PACKAGES="openjdk-17-jdk-headless maven python3 libeclipse-ui-ide-application-java libequinox-launcher-java
 libeclipse-ui-views-java libeclipse-ui-navigator-resources-java libeclipse-e4-ui-swt-gtk-java libeclipse-emf-edit-java
 libswt-gtk-4-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni libfelix-scr-java libequinox-event-java libbatik-java
 libcommons-jxpath-java libservlet-api-java xvfb xauth"
if ! dpkg -s $PACKAGES >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $PACKAGES
fi
SCREEN=()
if [ -z "${DISPLAY:-}" ]; then
	SCREEN=(xvfb-run -a -s "-screen 0 1280x900x24")
fi
export NO_AT_BRIDGE=1

# Build: the plug-in (with its tests in test mode), the example and, in test mode, the workbench test
if [ "$MODE" = test ]; then
	"${SCREEN[@]}" mvn -B install
else
	mvn -B -q install -DskipTests
fi
mvn -B -q -f example/pom.xml install
BUNDLES=("$ROOT"/target/com.ixrorex.emf.validation.adapter-*.jar "$ROOT"/example/target/*.jar)
if [ "$MODE" = test ]; then
	mvn -B -q -f tests/workbench/pom.xml package
	BUNDLES+=("$ROOT"/tests/workbench/target/*.jar)
fi

# Bundles that Debian lacks, from Maven Central
rm -rf "$E"
mkdir -p "$E/plugins" "$E/configuration"
for artifact in org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.prefs:1.1.2 \
		org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 \
		org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72 \
		org.eclipse.emf.edit:ui:2.3.0-v200706262000 org.eclipse.emf.common:ui:2.3.0-v200706262000 log4j:log4j:1.2.17; do
	mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="$E/plugins" -Dmdep.prependGroupId=true
done

# Debian's SWT jar says Bundle-Version 3.114.100; jface.text needs the 3.122 of Eclipse 4.26
python3 - "$J/org.eclipse.swt-4.x.jar" "$E/plugins/org.eclipse.swt.jar" <<'EOF'
import sys, zipfile
source = zipfile.ZipFile(sys.argv[1])
with zipfile.ZipFile(sys.argv[2], 'w', zipfile.ZIP_DEFLATED) as target:
	for item in source.infolist():
		data = source.read(item.filename)
		if item.filename == 'META-INF/MANIFEST.MF':
			data = data.replace(b'Bundle-Version: 3.114.100', b'Bundle-Version: 3.122.0')
		target.writestr(item, data)
EOF

# The launch configuration: Debian's workbench bundles, the ones above, this plug-in and the example
DEBIAN_BUNDLES="icu4j-60.2 jna-5.13.0 jna-platform-5.13.0 atinject-jsr330-api-1.0 servlet-api batik-css batik-i18n
 batik-util batik-gui-util commons-jxpath geronimo-annotation-1.3-spec xz-1.9 xml-apis-ext-1.4.01
 eclipse-compare-3.8.500 eclipse-compare-core-3.7.100 eclipse-core-commands-3.10.300 eclipse-core-contenttype-3.8.200
 eclipse-core-databinding-1.11.200 eclipse-core-databinding-observable-1.12.100 eclipse-core-databinding-property-1.9.100
 eclipse-core-expressions-3.8.200 eclipse-core-filebuffers-3.7.200 eclipse-core-filesystem-1.9.500
 eclipse-core-jobs-3.13.200 eclipse-core-net-1.4.0 eclipse-core-resources-3.18.100 eclipse-e4-core-commands-1.0.300
 eclipse-e4-core-contexts-1.11.0 eclipse-e4-core-di-1.8.300 eclipse-e4-core-di-annotations-1.7.200
 eclipse-e4-core-di-extensions-0.17.200 eclipse-e4-core-di-extensions-supplier-0.16.400 eclipse-e4-core-services-2.3.400
 eclipse-e4-emf-xpath-0.3.100 eclipse-e4-ui-bindings-0.13.200 eclipse-e4-ui-css-core-0.13.400
 eclipse-e4-ui-css-swt-0.14.700 eclipse-e4-ui-css-swt-theme-0.13.200 eclipse-e4-ui-di-1.4.100
 eclipse-e4-ui-dialogs-1.3.400 eclipse-e4-ui-ide-3.16.200 eclipse-e4-ui-model-workbench-2.2.300
 eclipse-e4-ui-services-1.5.100 eclipse-e4-ui-swt-gtk-1.1.200 eclipse-e4-ui-widgets-1.3.100
 eclipse-e4-ui-workbench-1.14.0 eclipse-e4-ui-workbench-addons-swt-1.4.500 eclipse-e4-ui-workbench-renderers-swt-0.15.700
 eclipse-e4-ui-workbench-swt-0.16.700 eclipse-e4-ui-workbench3-0.16.100 eclipse-emf-common-2.27.0
 eclipse-emf-ecore-2.29.0 eclipse-emf-ecore-change-2.14.0 eclipse-emf-ecore-xmi-2.17.0 eclipse-emf-edit-2.17.0
 equinox-app-1.6.200 equinox-bidi-1.4.200 equinox-p2-artifact-repository-1.4.600 equinox-p2-core-2.9.200
 equinox-p2-engine-2.7.500 equinox-p2-jarprocessor-1.2.300 equinox-p2-metadata-2.6.300
 equinox-p2-metadata-repository-1.4.100 equinox-p2-repository-2.6.300 equinox-preferences-3.10.100
 equinox-registry-3.11.200 equinox-security-1.3.1000 eclipse-help-3.9.100 eclipse-jface-3.28.0
 eclipse-jface-databinding-1.14.0 eclipse-jface-text-3.22.0 eclipse-ltk-core-refactoring-3.13.0
 eclipse-ltk-ui-refactoring-3.12.200 eclipse-team-core-3.9.600 eclipse-team-ui-3.9.500 eclipse-text-3.12.300
 eclipse-ui-3.201.200 eclipse-ui-editors-3.14.400 eclipse-ui-forms-3.11.500 eclipse-ui-ide-3.20.0
 eclipse-ui-ide-application-1.4.600 eclipse-ui-navigator-3.10.400 eclipse-ui-navigator-resources-3.8.500
 eclipse-ui-views-3.11.300 eclipse-ui-views-properties-tabbed-3.9.300 eclipse-ui-workbench-3.127.0
 eclipse-ui-workbench-texteditor-3.16.600 eclipse-urischeme-1.2.200"
LIST="reference:file:$J/org.apache.felix.scr.jar@2:start,reference:file:$J/equinox-common-3.17.0.jar@2:start"
LIST+=",reference:file:$J/equinox-event-1.6.100.jar@2:start,reference:file:$J/eclipse-core-runtime-3.26.100.jar@start"
for bundle in $DEBIAN_BUNDLES; do
	LIST+=",reference:file:$J/$bundle.jar"
done
for bundle in "$E"/plugins/*.jar "${BUNDLES[@]}"; do
	LIST+=",reference:file:$bundle"
done
cat > "$E/configuration/config.ini" <<EOF
osgi.framework=file:$J/eclipse-osgi-3.18.200.jar
osgi.bundles=$LIST
osgi.bundles.defaultStartLevel=4
EOF

WORKSPACE=$ROOT/target/workspace
RESULT=$ROOT/target/workbench-test.txt
LIMIT=()
if [ "$MODE" = test ]; then
	WORKSPACE=$ROOT/target/test-workspace
	rm -rf "$WORKSPACE" "$RESULT"
	LIMIT=(timeout 600)
fi
"${SCREEN[@]}" "${LIMIT[@]}" java -Dosgi.framework=file:$J/eclipse-osgi-3.18.200.jar -Djava.library.path=/usr/lib/jni \
	-Dworkbench.test.result="$RESULT" \
	-jar $J/equinox-launcher.jar -configuration "$E/configuration" -data "$WORKSPACE" \
	-application org.eclipse.ui.ide.workbench -consoleLog -nosplash -clearPersistedState
if [ "$MODE" = test ]; then
	# The workbench test writes "N passed, N failed"; no file means it never ran to its end
	cat "$RESULT"
	grep -q " 0 failed" "$RESULT"
fi
