#!/usr/bin/env bash
# Links the app's resources with Debian's aapt and unpacks the Android libraries (AARs):
#   - each AAR's classes.jar goes to the class path (target/classes; androidx.test's to aar-test-classes),
#   - its res/ is linked beside src/main/res into target/resources.ap_, and R is generated for the app
#     and for every library package,
#   - Robolectric finds the manifest, resources and assets through test_config.properties.
# Usage: build/aapt.sh <build dir> <framework-res.apk>
set -euo pipefail
T=$(readlink -f "$1"); FW=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aar-x; GEN=$T/generated-sources/r
mkdir -p "$X" "$T/classes" "$T/aar-test-classes" "$T/test-classes/com/android/tools"
args=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); d=$X/$name
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    case "$name" in monitor-*|espresso-*) out=$T/aar-test-classes ;; *) out=$T/classes ;; esac
    if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
    if [ -d "$d/res" ]; then
      # aapt v1 does not take these aapt2-isms
      find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  fi
done
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${args[@]}" \
  "${assets[@]}" -I "$FW" -F "$T/resources.ap_" -J "$GEN" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalvivex.app
P
