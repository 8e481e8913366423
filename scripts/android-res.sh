#!/usr/bin/env bash
# Stands in for the Android Gradle plugin: unpacks the AARs onto the class paths, links all resources
# with Debian's aapt into target/resources.ap_ and the libraries' R classes, and tells Robolectric
# where the app's manifest and resources are.
set -euo pipefail
T=$1 FW=$2
APP=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r"

unpack() { # unpack <aar> <classes dir>
  local d="$T/aar/$(basename "$1" .aar)"
  [ -d "$d" ] && return
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2/META-INF/MANIFEST.MF"
  # aapt v1 does not know the <id name="x"/> form
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"; done

# API 29's framework lacks android:lStar; a one-attribute "android" package supplies it at its real id
L="$T/lstar"
if [ ! -f "$L.apk" ]; then
  mkdir -p "$L/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
  cat > "$L/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L.apk"
fi

res=() pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M "$APP/src/main/AndroidManifest.xml" -S "$APP/src/main/res" "${res[@]}" \
  -I "$FW" -I "$L.apk" -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 \
  || { cat "$T/aapt.log"; exit 1; }
# the app keeps its hand-written R.java
rm -f "$T/generated-sources/r/com/meldalix/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$APP/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.meldalix.app
PROPS
