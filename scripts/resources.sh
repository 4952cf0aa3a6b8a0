#!/usr/bin/env bash
# Build step (generate-sources): unpacks each AAR and puts its classes into target/classes,
# compiles the app's res with every AAR's res as overlays through Debian's aapt, and writes
# the config from which Robolectric finds the manifest and the resource apk.
set -euo pipefail
target=$1
root=$(cd "$target/.." && pwd)
classes=$target/classes
res=$target/aar-res
mkdir -p "$classes" "$target/generated-sources/r" "$res" "$target/test-classes/com/android/tools"
args=()
packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    rm -rf "$res/$name" && cp -r "$aar/res" "$res/$name"
    # This aapt refuses <id name="x"/> in values; it takes the same as <item type="id">.
    { grep -rl '<id name=' "$res/$name" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    args+=(-S "$res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cysatia.app
PROPS
