#!/usr/bin/env bash
# Build step that Maven runs before the compile (see pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes), runs Debian's aapt over the app's and the libraries' resources (R classes and
# the resource apk) and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
gen=$t/generated-sources/aapt
rm -rf "$t/aar-x" "$gen"
mkdir -p "$t/aar-x" "$t/classes" "$gen" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt is version 1: it reads no <id name="x"/>, knows no android:lStar and takes
        # no format on a framework attribute.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name=#<item type="id" name=#g' \
            -e '/<attr name="android:lStar"/d' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        # and it takes an @id before its @+id only as @+id.
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bramelia.android
android_merged_assets=$PWD/src/main/assets
PROPS
