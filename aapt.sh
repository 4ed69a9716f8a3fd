#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the classpath and makes
# R classes and the resource file Robolectric reads with Debian's aapt.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res); pkgs=()
for a in "$t"/aar/*.aar; do
  d="${a%.aar}"
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
