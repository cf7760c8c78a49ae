#!/usr/bin/env bash
# Build step, run by Maven (generate-sources) after the AARs are copied to target/aar:
# their classes go to target/classes, the app's and the libraries' resources go through
# Debian's aapt, the library R classes are compiled, and Robolectric is told where it all is.
set -euo pipefail
t=$PWD/target
rm -rf "$t/lib" "$t/gen"; mkdir -p "$t/classes" "$t/lib" "$t/gen" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/lib/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31)
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/android:lStar/d' {} +
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$t/gen" -F "$t/resources.apk" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm "$t/gen/ru/zaldeto/app/R.java"   # the hand-written R.java holds the same ids
find "$t/gen" -name R.java -exec sed -i \
  's|^\(\s*\)public static int ColorStateListItem_lStar=\(.*\)|&\n\1public static int ColorStateListItem_android_lStar=\2|' {} +
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.apk" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
