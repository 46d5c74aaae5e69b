#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that the dependency plugin copied, links the
# app's resources and assets with Debian's aapt into R and target/resources.ap_, and writes the
# config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" src/main/assets
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$scope" != test ] && [ -d "$dir/res" ]; then
        # aapt 1 does not know aapt2's <id name=.../> tag.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cz.lorvebex.only4.app
EOF
