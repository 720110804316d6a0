#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven cannot do itself:
# unpacks the AARs onto the class paths, runs Debian's aapt for R and the resource apk,
# and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/generated-test-resources/robolectric/com/android/tools"

res_args=()
packages=()
n=0
for scope in main test; do
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    [ -d "$T/aar-files/$scope" ] || continue
    while IFS= read -r aar; do
        n=$((n + 1))
        dir="$T/aar/$n-$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        rm -f "$dest/META-INF/MANIFEST.MF"
        if [ "$scope" = main ]; then
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
            fi
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done < <(find "$T/aar-files/$scope" -name '*.aar' | sort)
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
    -F "$T/resources.ap_"

top=$(pwd)
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$T/resources.ap_
android_custom_package=com.gardemex.jambite
PROPS
# The first commit holds its own Manifest.java
rm -f "$T/generated-sources/aapt/com/gardemex/jambite/Manifest.java"
