#!/usr/bin/env bash
# Links the app's resources and the AARs' resources with Debian's aapt2 (see README):
# unpacks each AAR (classes into target/classes), compiles and links all res folders against
# Debian's framework-res.apk, writes R (app and library packages) and the resource apk, and tells
# Robolectric where they are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="${1:-$base/target}"
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
libs=() pkgs=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$aapt2" compile --dir "$dir/res" -o "$t/flat/$name.zip"
    libs+=(-R "$t/flat/$name.zip")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
"$aapt2" compile --dir "$base/src/main/res" -o "$t/flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
"$aapt2" link -o "$t/resources.ap_" --manifest "$base/src/main/AndroidManifest.xml" -I "$framework" \
  --java "$t/generated-sources/r" --auto-add-overlay --warn-manifest-validation ${extra:+--extra-packages "$extra"} \
  "${libs[@]}" "$t/flat/app.zip"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=gmin.app.reservations.hr2.free
PROPS
