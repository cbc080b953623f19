#!/bin/bash
# Run by the pom before compiling: unpacks each AAR that Maven copied to TARGET/aars (and the test
# AARs in TARGET/test-aars), puts its classes where javac and surefire find them, runs Debian's
# aapt over the app's and the libraries' resources (R classes in TARGET/generated-sources/r, the
# resource package TARGET/resources.ap_) and tells Robolectric where the manifest and package are.
set -e
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
resources=()
packages=()
for aar in "$target"/aars/*/*.aar "$target"/test-aars/*/*.aar; do
    dir=$(dirname "$aar")
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */test-aars/*) unzip -qo "$dir/classes.jar" -d "$target/test-classes"; continue ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${resources[@]}" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyvanor.scanenginetestapp
END
