#!/usr/bin/env bash
# Prepares Android AAR dependencies for a plain Maven build (run by pom.xml in phase generate-sources).
#  1. extracts each target/aars/*.aar (copied there by maven-dependency-plugin) into target/aars/<name>/,
#     and unzips its classes.jar (and libs/*.jar) into target/classes, so kotlinc, kapt, javac and
#     surefire all see them; test-only AARs (target/aars-test) go to target/test-classes;
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/ to generate R.java for the app
#     package and for each library package that has an R.txt, and to package target/resources.ap_;
#  3. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
set -euo pipefail
cd "${1:-.}"
T=${BUILD_DIR:-target}; mkdir -p "$T"; T=$(cd "$T" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=${APP_PACKAGE:-com.example.microsmart}
MIN_SDK=${MIN_SDK:-24}; TARGET_SDK=${TARGET_SDK:-34}   # pom.xml passes android.minSdk / android.targetSdk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "android-res: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. AARs -> classes (each AAR is extracted once; re-extracted when the .aar is newer)
extract() {  # $1 = dir with *.aar, $2 = classes output dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'R.txt' 'AndroidManifest.xml' 'res/*' 'assets/*' 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    touch "$d"
  done
}
extract $T/aars $T/classes
extract $T/aars-test $T/test-classes

# 2. resources: each library's res/ copied (and filtered for aapt v1) to target/aar-res/<name>
RES=$T/aar-res; rm -rf $RES; mkdir -p $RES
SARGS=(); PKGS=()
for d in $T/aars/*/; do
  d=${d%/}; n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$RES/$n"
    SARGS+=(-S "$RES/$n")
  fi
done

# aapt v1 (Debian's, API 29 framework) can't read some aapt2-era XML: rewrite or drop it (see the README beside the pom)
grep -rlE 'android:lStar' $RES | xargs -r sed -i -E -e 's#<attr name="android:lStar" */>##g' -e 's# android:lStar="[^"]*"##g' || true
grep -rlE '<id name=' $RES | xargs -r sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' || true

APP_RES=src/main/res; MANIFEST=src/main/AndroidManifest.xml
# aapt only inserts --min/--target-sdk-version when <uses-sdk> lacks them, and Robolectric reads
# $MANIFEST itself: say so when the manifest disagrees with the build's values
for a in minSdkVersion:$MIN_SDK targetSdkVersion:$TARGET_SDK; do
  m=$(sed -n "s/.*android:${a%%:*}=\"\([^\"]*\)\".*/\1/p" $MANIFEST | head -1)
  [ "$m" = "${a#*:}" ] || echo "android-res: WARNING: $MANIFEST has ${a%%:*}=\"${m:-(none)}\", the build says ${a#*:}" >&2
done
# the API 29 framework has no foregroundServiceType "systemExempted" (API 34): aapt gets a copy without it
mkdir -p $T/aapt-manifest
sed -E 's# android:foregroundServiceType="systemExempted"##' $MANIFEST > $T/aapt-manifest/AndroidManifest.xml
GEN=$T/generated-sources/aapt; rm -rf $GEN; mkdir -p $GEN
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version $MIN_SDK --target-sdk-version $TARGET_SDK \
  -M $T/aapt-manifest/AndroidManifest.xml -I "$FRAMEWORK" -S $APP_RES "${SARGS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J $GEN -F $T/resources.ap_ $( [ -d src/main/assets ] && echo -A src/main/assets )

# android:lStar was dropped above; put it (0x01010647, API 31) back into styleable ColorStateListItem so
# androidx.core's ColorStateListInflaterCompat (ContextCompat/ResourcesCompat.getColorStateList) finds
# R.styleable.ColorStateListItem_android_lStar instead of failing with NoSuchFieldError
grep -rl 'int\[\] ColorStateListItem = ' $GEN | xargs -r perl -0pi -e '
  if (s{(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )}{${1}0x01010647, }) {
    s{(ColorStateListItem_(?:alpha|lStar) = )(\d+);}{$1.($2+1).";"}ge;
    s{(public static final int ColorStateListItem_android_color = 0;)}{$1\n        public static final int ColorStateListItem_android_lStar = 2;};
  }' || true

# 3. Robolectric reads this from the test classpath
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/$MANIFEST
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(ls $T/aars/*.aar | wc -l) AARs, ${#PKGS[@]} R packages, $(( ${#SARGS[@]} / 2 )) library res dirs"
