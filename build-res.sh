#!/bin/bash
# Unpacks the AAR dependencies (their classes into the build's classes folder) and runs Debian's
# aapt to make R.java for the app and for each AAR that has resources. $1: the build folder.
set -e
T=${1:-target}
mkdir -p "$T/gen" "$T/classes"
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$T/aar/$n"
  unzip -qo "$a" -d "$T/aar/$n"
  [ -f "$T/aar/$n/classes.jar" ] && unzip -qo "$T/aar/$n/classes.jar" -d "$T/classes"
done
# the test runner's own AARs (androidx.test) go to the test class path only
mkdir -p "$T/test-classes"
for a in "$T"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  unzip -qo "$a" classes.jar -d "$T/test-aar-$(basename "$a" .aar)"
  unzip -qo "$T/test-aar-$(basename "$a" .aar)/classes.jar" -d "$T/test-classes"
done
S=; P=
for d in "$T"/aar/*; do
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    P="$P${P:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -J "$T/gen" -M AndroidManifest.xml -S res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/res.apk" --extra-packages "$P"
