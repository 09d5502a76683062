#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the androidx AARs' classes in the build (Maven leaves AARs off
# the class path) and makes R (this SDK's and the AARs') plus the resources APK that Robolectric reads.
set -euo pipefail
T=target
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
for a in "$T"/aar/test/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar-x/$n"
  unzip -qo "$a" -d "$d"
  # AARs of the main code go with the main classes; those only the tests bring, with the test classes.
  out="$T/test-classes"
  if [ -f "$T/aar/main/$n.aar" ]; then
    out="$T/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.recyclerview:androidx.core \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
