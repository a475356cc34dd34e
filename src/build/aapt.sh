#!/usr/bin/env bash
# Unpacks the aars that maven-dependency-plugin copied to target/aar: their classes go to
# target/aar-classes (androidx.test:monitor's to target/test-aar-classes), their res/ to aapt, which
# writes R for the app and each aar's package and the resource apk that Robolectric loads.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/aar-classes $t/test-aar-classes && mkdir -p $t/aar-x $t/generated-sources/r
unpack() { # aar, classes folder
  local d=$t/aar-x/$(basename "$1" .aar)
  unzip -qqo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$2"; done
  return 0
}
for a in $t/aar/*.aar; do unpack "$a" $t/aar-classes; done
for a in $t/test-aar/*.aar; do unpack "$a" $t/test-aar-classes; done
res=() packages=()
for d in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$d" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
