#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied (it puts no AAR on
# a class path) and runs aapt over the app's resources and theirs, which writes every R class and
# the resource apk that Robolectric loads.
# Usage: resources.sh AAR_DIR GEN_DIR CLASSES_DIR TEST_CLASSES_DIR
set -euo pipefail
aars=$1 gen=$2 classes=$3 test_classes=$4
cd "$(dirname "$0")/.."

unpack() { # unpack AAR INTO: the AAR to aars/x/NAME, its jars' classes into INTO
    local dir="$aars/x/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
}

res_args=(-S src/main/res)
packages=rw.mobit.checkout
for aar in "$aars"/main/*.aar; do
    dir=$(unpack "$aar" "$classes")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$test_classes" > /dev/null
done

mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F target/resources.ap_ --extra-packages "$packages"
