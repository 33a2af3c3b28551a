#!/usr/bin/env bash
# Does the Android build's resource part for Maven: unpacks each AAR that Maven copied into
# target/aars (classes into target/classes, res for aapt), then runs aapt for R.java and the
# resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt refuses an attr that two libraries define with different formats: the later definitions
# become bare references to the first.
perl -0pi -e 's/<attr (?:format="\w+" )?name="(fontStyle|fontProviderFetch\w+)">.*?<\/attr>/<attr name="$1"\/>/gs' \
  $t/aar/androidx.core.core-*/res/values/values.xml
perl -0pi -e 's/^\s*<attr format="color" name="backgroundTint"\/>\n//m' \
  $t/aar/com.google.android.exoplayer.exoplayer-ui-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
