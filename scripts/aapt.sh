#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put
# in target/aar, puts their classes on the class path (target/classes), and compiles the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.apk, generating the
# libraries' R classes. Robolectric finds the apk through test_config.properties.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets" "$t/lstar"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools" "$t/lstar/res/values"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 wants ids declared as items.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done

# android:lStar (API 31) is missing from the older framework-res.apk: a second table declares it.
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar/lstar.apk" 2>&1 | { grep -v "ResourceType W" || true; }

cp -r "$capacitor/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"

# specialUse (API 34) is no flag of that framework-res.apk either; Robolectric reads the manifest's
# text, not the apk's copy.
mkdir -p "$t/lstar/app"
sed 's/|specialUse//' src/main/AndroidManifest.xml > "$t/lstar/app/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/lstar/app/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I "$framework" -I "$t/lstar/lstar.apk" --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.apk" 2>&1 | { grep -v "ResourceType W" || true; }
# The committed R.java holds the app's ids.
rm -f "$t/generated-sources/r/com/garvebex/rider/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.garvebex.rider
PROPS
