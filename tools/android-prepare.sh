#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources (see pom.xml). Needs: bash, aapt, android-framework-res.
#  1. unpacks every *.aar that maven-dependency-plugin copied into AARS_DIR,
#  2. merges each aar's classes.jar (+ libs/*.jar) into CLASSES_DIR (so javac and surefire see them),
#  3. runs aapt once: R.java for the app and for every aar that has resources, and a resource apk,
#  4. writes Robolectric's com/android/tools/test_config.properties pointing at that apk.
set -euo pipefail

AARS_DIR=$1        # target/aars  (<artifactId>.aar files)
CLASSES_DIR=$2     # target/classes
R_DIR=$3           # target/generated-sources/r
RES_APK=$4         # target/resources.ap_
MANIFEST=$5        # src/main/AndroidManifest.xml
RES=$6             # src/main/res
ASSETS=$7          # src/main/assets
FRAMEWORK_RES=$8   # /usr/share/android-framework-res/framework-res.apk
JDK=$9             # ${java.home}; its bin/jar unpacks zips (no unzip needed)
TEST_CONFIG=${10}  # target/test-classes/com/android/tools/test_config.properties
TEST_AARS_DIR=${11:-}     # target/test-aars (test-scope aars, e.g. androidx.test:monitor)
TEST_CLASSES_DIR=${12:-}  # target/test-classes
AAPT=${AAPT:-aapt}
JAR="$JDK/bin/jar"; [ -x "$JAR" ] || JAR=jar

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES_DIR" "$R_DIR" "$(dirname "$RES_APK")" "$(dirname "$TEST_CONFIG")"
res_args=(-S "$RES")      # first -S wins: the app's resources override the libraries'
packages=()
shopt -s nullglob

# merge_aars AARS_DIR CLASSES_DIR COLLECT_RES: unpack each aar once, extract its jars into CLASSES_DIR
merge_aars() {
  local aar name dir stamp j
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$1/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && "$JAR" xf "$aar")
    fi
    stamp="$2/.aar-$name"
    if [ ! -e "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      mkdir -p "$2"
      for j in "$dir"/classes.jar "$dir"/libs/*.jar; do (cd "$2" && "$JAR" xf "$j"); done
      rm -f "$2/META-INF/MANIFEST.MF"
      touch "$stamp"
    fi
    if [ "$3" = yes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
  done
}
merge_aars "$AARS_DIR" "$CLASSES_DIR" yes
# test-scope aars (Robolectric needs androidx.test:monitor's classes) go to target/test-classes
[ -n "$TEST_AARS_DIR" ] && merge_aars "$TEST_AARS_DIR" "$TEST_CLASSES_DIR" no

extra=(); [ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
assets=(); [ -d "$ASSETS" ] && assets=(-A "$ASSETS")

# -0 '' stores every entry uncompressed, so AssetManager.openFd() works on any asset
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${extra[@]}" "${assets[@]}" \
  -0 '' -J "$R_DIR" -F "$RES_APK"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$MANIFEST" "$RES_APK" > "$TEST_CONFIG"
