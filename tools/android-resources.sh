#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Needs: aapt + android-framework-res (setup.sh), unzip.
#  1. explodes every AAR copied by maven-dependency-plugin (target/aars/<scope>/*.aar)
#  2. puts classes.jar (+ libs/*.jar) of compile/runtime/provided AARs into target/classes,
#     of test-only AARs into target/test-classes
#  3. aapt: one resource table (app + all runtime AAR res), R.java for the app and every library package,
#     target/resources.ap_
#  4. com/android/tools/test_config.properties for Robolectric (the app R.java and BuildConfig are not generated here)
set -euo pipefail
BASEDIR=$1; TARGET=$2; PKG=$3; ANDROID_ALL=$4
AARS=$TARGET/aars; EX=$TARGET/aar-exploded; GEN=$TARGET/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: run setup.sh (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: run setup.sh" >&2; exit 1; }

# ---- 1+2: explode AARs, extract classes -------------------------------------------------
uz() { local rc=0; unzip -qo "$@" >/dev/null 2>&1 || rc=$?; [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "unzip $* failed ($rc)" >&2; exit 1; }; }
stamp=$(ls -l "$AARS"/*/*.aar 2>/dev/null | md5sum | cut -c1-32)
if [ "$(cat "$EX/.stamp" 2>/dev/null)" != "$stamp" ] || [ ! -f "$TARGET/classes/.aar-classes" ]; then
  rm -rf "$EX"; mkdir -p "$EX" "$TARGET/classes" "$TARGET/test-classes"
  for scope_dir in "$AARS"/*/; do
    scope=$(basename "$scope_dir")
    case $scope in test) dest=$TARGET/test-classes ;; *) dest=$TARGET/classes ;; esac
    for aar in "$scope_dir"*.aar; do
      name=$(basename "$aar" .aar); d=$EX/$scope/$name
      mkdir -p "$d"
      uz "$aar" -d "$d" -x 'jni/*' 'lint.jar' 'proguard.txt' 'META-INF/*'
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # kotlin_module files are found by scanning META-INF; give each a unique name so none is overwritten
        uz "$jar" -d "$dest" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF'
        for km in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
          mkdir -p "$dest/META-INF"; unzip -p "$jar" "$km" > "$dest/META-INF/${name}--$(basename "$km")"
        done
      done
    done
  done
  echo "$stamp" > "$EX/.stamp"; touch "$TARGET/classes/.aar-classes"
fi

# ---- 3: resources --------------------------------------------------------------------------
RES_ARGS=(); PKGS=()
LIBRES=$TARGET/aar-res; rm -rf "$LIBRES"; mkdir -p "$LIBRES"
for d in "$EX"/compile/* "$EX"/runtime/*; do
  [ -d "$d" ] || continue
  lib_pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$lib_pkg" ] && [ "$lib_pkg" != "$PKG" ] && PKGS+=("$lib_pkg")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    cp -r "$d/res" "$LIBRES/$(basename "$d")"
    RES_ARGS+=(-S "$LIBRES/$(basename "$d")")
  fi
done
# aapt 1 + API 29 framework-res.apk know no attribute newer than API 29: tools/patch-lib-res.py says what it changes
bash "$BASEDIR/tools/patch-lib-res.sh" "$LIBRES"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/assets"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$TARGET/assets/"
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -A "$TARGET/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$TARGET/resources.ap_"
python3 "$BASEDIR/tools/patch-r.py" "$GEN" "$LIBRES/removed-styleable-attrs.txt" "$ANDROID_ALL"
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(( ${#RES_ARGS[@]} / 2 )) library res dirs linked"

# ---- 4: the app's own R.java is committed (src/main/java): drop aapt's copy, keep the library ones.
#      BuildConfig comes from src/main/templates (maven-resources-plugin). Robolectric test config:
rm -f "$GEN/${PKG//.//}/R.java"
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$TARGET/assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
PROPS
