#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class path, copies the npm assets
# that the recipe page names, and has Debian's aapt make R and the packaged resources for Robolectric.
set -euo pipefail
framework_res="$1"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets

unpack() { # aar dir, class output
    for aar in "$1"/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
    rm -rf "$2/META-INF"
}
unpack $t/aar-main $t/classes
unpack $t/aar-test $t/test-classes

npm=$t/npm/node_modules
if [ ! -d $npm/flexslider ]; then
    npm install --prefix $t/npm --no-save --no-audit --no-fund --loglevel=error \
        jquery@1.11.2 slick-carousel@1.8.1 flexslider@2.7.2 >/dev/null
fi
cp -r src/main/assets/. $t/assets/
mkdir -p $t/assets/html/slick
cp $npm/jquery/dist/jquery.min.js $t/assets/html/jquery-1.11.2.min.js
cp $npm/slick-carousel/slick/slick.js $npm/slick-carousel/slick/slick.css $t/assets/html/slick/
cp $npm/flexslider/flexslider.css $t/assets/html/

res=(-S src/main/res)
for r in $t/aar/*/res; do
    if [ -d "$r" ]; then res+=(-S "$r"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I "$framework_res" -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages android.support.v7.appcompat:com.google.android.gms:com.google.android.gms.base:com.facebook.android

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=melteto.net
PROPS
