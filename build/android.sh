#!/usr/bin/env bash
# Unpacks the androidx AARs and jars that maven-dependency-plugin copied into target/aar/{main,test}
# onto the class folders, and compiles the app's resources with the libraries' through Debian's aapt:
# the libraries' R.java land in target/generated-sources/r, the resource apk in target/resources.ap_,
# and Robolectric is pointed at both through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
x=$t/aar/x
skip=(-x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA')

unpack() { # folder of copied artifacts, class folder
  mkdir -p "$2"
  for f in "$1"/*; do
    case "$f" in
      *.jar) unzip -qo "$f" -d "$2" "${skip[@]}" ;;
      *.aar)
        d=$x/$(basename "$f" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -d "$2" "${skip[@]}" || true
        done ;;
    esac
  done
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"

# aapt v1 takes no <id name=".."/> and knows no android:lStar (API 31; the framework here is older).
res=() pkgs=()
for f in "$t"/aar/main/*.aar; do
  d=$x/$(basename "$f" .aar)
  [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -E \
    's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; / android:lStar=/d; /name="android:lStar"/d; s# android:lStar="[^"]*"##g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/r" --custom-package "${pkgs[0]}" --extra-packages "$extra" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
