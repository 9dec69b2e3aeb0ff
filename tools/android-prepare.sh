#!/usr/bin/env bash
# Android build step that Maven runs in generate-sources (see pom.xml, maven-antrun-plugin).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#     and puts its classes.jar (+ libs/*.jar) on the class path by extracting it into
#     target/classes (main) or target/test-classes (test);
#  2. compiles the app's resources plus the main AARs' resources with aapt (v1, Debian)
#     against Debian's API-29 framework-res.apk -> R.java for the app and for every
#     library package that has an R class, and target/android/resources.ap_ for Robolectric;
#  3. writes com/android/tools/test_config.properties for Robolectric.
# usage: android-prepare.sh <basedir> <target-dir> <app-package> [aapt] [framework-res.apk]
set -euo pipefail

BASEDIR=$1
TARGET=$2
APP_PACKAGE=$3
AAPT=${4:-aapt}
FRAMEWORK=${5:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
W=$TARGET/android
GEN=$TARGET/generated-sources/aapt

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

APKSRC=$TARGET/generated-sources/apklib
rm -rf "$W" "$GEN" "$APKSRC"
mkdir -p "$W/aar" "$W/apklib" "$W/res" "$W/assets" "$GEN" "$APKSRC" "$TARGET/classes" "$TARGET/test-classes"

# aapt v1 does not know some newer resource syntax used in current AARs; rewrite it:
#  - <id name="x"/>            -> <item name="x" type="id"/>
#  - <attr name="android:lStar"/> (API 31, unknown to API-29 framework-res) -> a local attr
#    named android_lStar, so R.styleable.ColorStateListItem_android_lStar still exists.
FIXES='s#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
FIXES="$FIXES"'; s#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'

RES_ARGS=(-S "$APP_RES")
PACKAGES=()
[ -d "$APP_ASSETS" ] && cp -r "$APP_ASSETS/." "$W/assets/"

for scope in main test; do
  classes=$TARGET/classes
  [ "$scope" = test ] && classes=$TARGET/test-classes
  shopt -s nullglob
  for aar in "$TARGET/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$W/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue        # test AARs: classes only
    if [ -d "$dir/res" ]; then
      cp -r "$dir/res" "$W/res/$name"
      find "$W/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E "$FIXES" {} +
      # API 31 splash-screen items (core-splashscreen's values-v31) are unknown to API-29 framework-res
      grep -rl 'name="android:windowSplashScreen' "$W/res/$name" --include='*.xml' | xargs -r rm -f || true
      RES_ARGS+=(-S "$W/res/$name")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$W/assets/"
    if [ -s "$dir/R.txt" ]; then         # the library's code uses its own R class
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && PACKAGES+=("$pkg")
    fi
  done
done

# apklibs (android-maven-plugin's format): Java sources + res + AndroidManifest.xml, no classes.
# Sources go to generated-sources/apklib (a source root, see pom.xml); res to aapt; package gets an R.
for apklib in "$TARGET"/apklib/*.apklib; do
  name=$(basename "$apklib" .apklib)
  dir=$W/apklib/$name
  unzip -qo "$apklib" -d "$dir"
  [ -d "$dir/src" ] && cp -r "$dir/src/." "$APKSRC/"
  # net.simonvt's NumberPicker 1.0.0 lacks setInputEnabled (ItemDetailActivity switches typing off with it)
  np=$APKSRC/net/simonvt/numberpicker/NumberPicker.java
  [ -f "$np" ] && ! grep -q setInputEnabled "$np" && sed -i '$ s#^}#    public void setInputEnabled(boolean enabled) {\n        mInputText.setEnabled(enabled);\n        mInputText.setFocusable(enabled);\n    }\n}#' "$np"
  for jar in "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$TARGET/classes"; done
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$W/assets/"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done

ASSET_ARGS=()
[ -n "$(ls -A "$W/assets")" ] && ASSET_ARGS=(-A "$W/assets")
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$W/resources.ap_"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: $(ls "$TARGET/aar/main" | wc -l) main + $(ls "$TARGET/aar/test" 2>/dev/null | wc -l) test AARs, R for $APP_PACKAGE + ${#PACKAGES[@]} library packages"
