#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml), after
# maven-dependency-plugin has copied every AAR (direct and transitive) into $AAR_DIR
# (and the test-scope ones into $AAR_TEST_DIR). Each X.aar is unzipped to X/ beside it.
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path by unpacking it
#     into target/classes (test-only AARs: into target/test-classes);
#  2. runs Debian's aapt2 (package aapt) over the app's res + every AAR's res, linked against framework-res.apk:
#     R.java for the app and for each library package, and the binary resources apk
#     that Robolectric loads;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources):
#     the three keys Robolectric 4.18.1's DefaultManifestFactory reads.
set -euo pipefail

: "${APP_PACKAGE:?}" "${BASEDIR:?}" "${BUILD_DIR:?}" "${AAR_DIR:?}" "${AAR_TEST_DIR:?}" \
  "${R_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"

FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
ASSETS="$BASEDIR/src/main/assets"
RES_APK="$BUILD_DIR/resources.ap_"

command -v aapt2 >/dev/null 2>&1 ||
  { echo "aapt.sh: aapt2 not found: run ./build.sh (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] ||
  { echo "aapt.sh: $FRAMEWORK_RES missing: run ./build.sh (apt-get install android-framework-res)" >&2; exit 1; }

# SmartRefreshLayout's AARs are compiled against the old support library: rewrite them to androidx
# once with the served Jetifier (src/build/jetify), in place in $AAR_DIR.
jetify_aars() {
  local a i ins=()
  for a in "$AAR_DIR"/refresh-*.aar; do
    [ -f "$a.jetified" ] && [ ! "$a" -nt "$a.jetified" ] && continue
    ins+=("$a" "$a.tmp")
  done
  [ ${#ins[@]} -gt 0 ] || return 0
  mvn -q -B -f "$BASEDIR/src/build/jetify/pom.xml" dependency:build-classpath -Dmdep.outputFile="$BUILD_DIR/jetify.cp"
  java -cp "$(cat "$BUILD_DIR/jetify.cp")" "$BASEDIR/src/build/jetify/Jetify.java" "${ins[@]}"
  for ((i = 0; i < ${#ins[@]}; i += 2)); do mv "${ins[i+1]}" "${ins[i]}"; touch "${ins[i]}.jetified"; done
}

explode_aars() { # unzip each $1/X.aar into $1/X/ (again only when the .aar is newer)
  local a d
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ ! -f "$d/.exploded" ] || [ "$a" -nt "$d/.exploded" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
      touch "$d/.exploded"
    fi
  done
}

unpack_jars() { # $1 = unpacked AAR dir, $2 = destination class dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    # *.kotlin_module of libraries built by Kotlin 2 (androidx.test:monitor 1.8.0) crash the
    # Kotlin 1.7 compiler ("Protocol message contained an invalid tag (zero)"): leave them out.
    unzip -qo "$j" -x 'META-INF/*.kotlin_module' -d "$2" >/dev/null 2>&1 || [ $? -eq 11 ]
  done
}

aar_package() { # package="..." of an unpacked AAR's AndroidManifest.xml
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -n1
}

has_res() { [ -d "$1/res" ] && [ -n "$(ls -A "$1/res")" ]; }

shopt -s nullglob
mkdir -p "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$R_DIR" "$AAR_DIR" "$AAR_TEST_DIR"
jetify_aars
explode_aars "$AAR_DIR"
explode_aars "$AAR_TEST_DIR"

lib_dirs=()
extra_pkgs=()
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  unpack_jars "$d" "$CLASSES_DIR"
  has_res "$d" && lib_dirs+=("$d")
  pkg=$(aar_package "$d")
  [ -n "$pkg" ] || continue
  # A package whose R class the project keeps by hand (src/main/java/androidx/cardview/R.java)
  # must not get a second, generated one (duplicate class).
  if [ -f "$BASEDIR/src/main/java/${pkg//.//}/R.java" ]; then
    echo "aapt.sh: $pkg keeps its hand-written R.java (left out of --extra-packages)" >&2
    continue
  fi
  extra_pkgs+=("$pkg")
done

# Test-only AARs (androidx.test:monitor, espresso-idling-resource, brought by Robolectric):
# classes only, on the test class path.
for d in "$AAR_TEST_DIR"/*/; do
  d=${d%/}
  [ -d "$AAR_DIR/$(basename "$d")" ] && continue
  unpack_jars "$d" "$TEST_CLASSES_DIR"
done

extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

rm -rf "$R_DIR" "$RES_APK"; mkdir -p "$R_DIR"
flat="$BUILD_DIR/aapt2"
mkdir -p "$flat"
lib_flats=()
for d in "${lib_dirs[@]}"; do
  z="$flat/$(basename "$d").zip"
  if [ ! -f "$z" ] || [ "$d/.exploded" -nt "$z" ]; then
    aapt2 compile --dir "$d/res" -o "$z"
  fi
  lib_flats+=("$z")
done
rm -f "$flat/app.zip"
aapt2 compile --dir "$APP_RES" -o "$flat/app.zip"
# libraries are plain inputs; the app's res is an overlay (-R) so it may override them
set -x
aapt2 link \
  -o "$RES_APK" \
  --manifest "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  --auto-add-overlay \
  --java "$R_DIR" \
  --extra-packages "$extra" \
  "${asset_args[@]}" \
  "${lib_flats[@]}" \
  -R "$flat/app.zip"
{ set +x; } 2>/dev/null

cfg_dir="$TEST_CLASSES_DIR/com/android/tools"
mkdir -p "$cfg_dir"
cat > "$cfg_dir/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$APP_PACKAGE
EOF
echo "aapt.sh: aapt2 wrote $RES_APK, R classes in $R_DIR, $cfg_dir/test_config.properties" >&2
