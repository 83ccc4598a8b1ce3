#!/usr/bin/env bash
# The Android part of the build, run by Maven before javac: unpacks the support AARs, puts their
# classes on the class path, makes R and the resource package with Debian's aapt, compiles
# the AIDL with Debian's aidl, and tells Robolectric where the resources are.
# Usage: build/android.sh <build dir>
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
aars=$out/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" \
  "$out/generated-sources/r" "$out/generated-sources/aidl"

res_args=() packages=()
for file in "$out"/aar-files/*.aar; do
  aar=$aars/$(basename "$file" .aar)
  [ -d "$aar" ] && [ "$aar" -nt "$file" ] || { rm -rf "$aar"; mkdir -p "$aar"; unzip -qo "$file" -d "$aar"; }
  manifest_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  case $manifest_package in androidx.*) continue ;; esac   # test-only (surefire adds it)
  if [ -f "$aar/classes.jar" ]; then   # unzip's 11: the jar holds nothing but META-INF
    unzip -qo "$aar/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? = 11 ]
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$manifest_package")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$out/generated-sources/r" --custom-package com.teltario.f2carmode \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
# Manifest (its permission names) is given in source
rm -f "$out/generated-sources/r/com/teltario/f2carmode/Manifest.java"

find src/main/aidl -path '*/com/*' -name '*.aidl' | while read -r f; do
  aidl -Isrc/main/aidl -o"$out/generated-sources/aidl" "$f"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.teltario.f2carmode
PROPS
