#!/bin/bash
# Android build steps that Maven lacks, run in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aars (classes into target/classes, the test AARs' into
# target/test-aar-classes, which surefire adds), then aapt merges the app's and the AARs' resources
# with the cascades in target/assets into target/resources.ap_ and writes R for the app and each
# library package. Last it writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars/exploded" "$T/generated-sources/r"
mkdir -p "$T/aars/exploded" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

res_args=() packages=()
for scope in compile runtime test; do
  [ -d "$T/aars/$scope" ] || continue
  for aar in "$T/aars/$scope"/*.aar; do
    dir="$T/aars/exploded/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-aar-classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -m \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/$T/assets
android_custom_package=com.pelvolix.visioncheck
PROPS
