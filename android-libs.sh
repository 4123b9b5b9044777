#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) for the Maven build, which has no Android plugin:
# their classes onto the class paths, their resources into one aapt run with the app's own,
# which writes R for the app and each library and the resource package Robolectric loads.
# Usage: android-libs.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
build=$1 framework=$2
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$build/classes" "$build/test-classes" "$build/aar" "$build/generated/r" "$build/assets"

unpack() { # aar dir, classes dir
  local aar=$1 out=$2 dir="$build/aar/$(basename "$1" .aar)"
  [ "$dir/.done" -nt "$aar" ] && return 0
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
  done
  touch "$dir/.done"
}
for aar in "$build"/aars/main/*.aar; do unpack "$aar" "$build/classes"; done
for aar in "$build"/aars/test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$build/test-classes"; done

# The libraries' resources as overlays: aapt 1 knows neither aapt2's short <id> tag nor the
# framework resources above the API it links against (29), which glance's values and drawables for
# API 31 name; their layouts for API 31 and 33, which Glance picks on SDK 35, link and stay.
# material3's values for API 30 link too but are left out: their cutout mode for the bottom sheet's
# window kept the AI data sheet from opening in some runs.
overlays=() packages=()
for aar in "$build"/aars/main/*.aar; do
  dir="$build/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -f "$dir/.res-fixed" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' ! -name 'layout-*' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
      touch "$dir/.res-fixed"
    fi
    overlays+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# androidx.core reads android.R.attr.lStar (API 31), unknown to the API 29 framework: a link-only
# "android" package declares it at its real id.
lstar="$build/aar/lstar"
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$lstar/res/values/attrs.xml"
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk" >/dev/null
fi

rm -rf "$build/generated/r" "$build/res.apk" && mkdir -p "$build/generated/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${overlays[@]}" \
  -I "$framework" -I "$lstar/lstar.apk" -J "$build/generated/r" -F "$build/res.apk" --extra-packages "$extra" 2>&1 \
  | grep -v -e 'entryCount' -e '^$' || true
[ -f "$build/res.apk" ]

