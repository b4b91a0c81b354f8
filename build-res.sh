#!/bin/bash
# Unpacks the AAR dependencies (their classes into target/classes) and runs Debian's aapt to make
# R.java for the app and for each AAR that has resources.
set -e
mkdir -p target/gen target/classes
for a in target/aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "target/aar/$n"
  unzip -qo "$a" -d "target/aar/$n"
  [ -f "target/aar/$n/classes.jar" ] && unzip -qo "target/aar/$n/classes.jar" -d target/classes
done
# the test runner's own AARs (androidx.test) go to the test class path only
mkdir -p target/test-classes
for a in target/test-aars/*.aar; do
  [ -f "$a" ] || continue
  unzip -qo "$a" classes.jar -d "target/test-aar-$(basename "$a" .aar)"
  unzip -qo "target/test-aar-$(basename "$a" .aar)/classes.jar" -d target/test-classes
done
S=; P=
for d in target/aar/*; do
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    P="$P${P:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -J target/gen -M AndroidManifest.xml -S res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk --extra-packages "$P"
