#!/usr/bin/env bash
# Called by the Maven build (generate-sources) with the target folder and the dependency AARs:
# puts the AARs' classes into target/classes, makes R for the app and each AAR with aapt2, links
# the resource apk, and points Robolectric at it and at the manifest.
set -eu
t=$1; shift
cd "$(dirname "$0")"
rm -rf "$t/aar" "$t/flat"
mkdir -p "$t/aar" "$t/flat" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
pkgs=com.brinetec.clock
flats=()
for a in "$@"; do
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$t/flat/$n.zip"
    flats+=("$t/flat/$n.zip")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
# The given R.java of com.yandex.mobile.ads.mediation.admob keeps app_name's id.
echo 'com.brinetec.clock:string/app_name = 0x7f120028' > "$t/stable-ids.txt"
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids "$t/stable-ids.txt" \
  --java "$t/generated-sources/r" --extra-packages "$pkgs" \
  -o "$t/resources.ap_" "${flats[@]}" -R "$t/flat/app.zip"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
