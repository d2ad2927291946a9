#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that copy-dependencies put into
# target/aars, puts their classes.jar beside the app's classes, and makes R and the packaged
# resources with Debian's aapt (the app's res first, then each library's).
set -euo pipefail
target=$1
cd "$target"
mkdir -p aar classes generated-sources/r
res=()
pkgs=()
for aar in aars/*.aar; do
  d=aar/$(basename "$aar" .aar)
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  fi
  if [ -d "$d/res/values" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$extra" -F resources.apk
