#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs' classes onto the class path (rewriting the
# support-library sliding panel to androidx with the Jetifier), compiles the app's resources and
# every AAR's with Debian's aapt into the R classes and the resource package, and writes the
# file through which Robolectric finds the manifest and that package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$T/library-androidx.aar" ]; then
    mvn -q -f build/jetifier/pom.xml dependency:build-classpath -Dmdep.outputFile="$T/jetifier.cp"
    java -cp "$(cat "$T/jetifier.cp")" build/Jetify.java "$T/aars/library-3.4.0.aar" "$T/library-androidx.aar" 2>/dev/null
fi

rm -rf "$T/aar" && mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # aar, classes dir
    local dir="$T/aar/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1
    done
    return 0
}
res=() packages=()
for aar in "$T"/aars/*.aar; do
    [ "$(basename "$aar")" = library-3.4.0.aar ] && aar="$T/library-androidx.aar"
    unpack "$aar" "$T/classes"
    dir="$T/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in "$T"/test-aars/*.aar; do unpack "$aar" "$T/test-classes"; done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=beep.az.client
PROPS
