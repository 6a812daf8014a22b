#!/bin/bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, links the resources with Debian's aapt
# into R.java and a resource package, copies the sources (src/main/java with the library
# stand-ins of stubs/android) and writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
fw=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-x"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
      # classes built against the old support library get its AndroidX names
      (cd "$target/classes" && { unzip -Z1 "$dir/classes.jar" '*.class' || true; } \
        | { xargs -r grep -l 'android/support/v' || true; } | xargs -r python3 "$base/build/jetify.py")
    fi
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; done
    # aapt 1 does not know the <id name="x"/> tag
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
  -I "$fw" "${assets[@]}" -F "$target/resources.ap_"

rm -rf "$target/app-src"; cp -r "$base/src/main/java" "$target/app-src"
cp -r "$base/stubs/android/." "$target/app-src/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.aventri.hfsresearch8285
PROPS
