#!/bin/sh
# Unpacks the AARs, links their resources and the app's with Debian's aapt (AAPT 1, API 29).
set -e
cd target/dependency
for f in *.aar; do unzip -qo $f -d ${f%.aar}; unzip -qo ${f%.aar}/classes.jar -d ../classes; done
# AAPT 2 only: <id name=".."/>
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#' */res/values*/*.xml
cd .. && rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $(printf ' -S %s' dependency/*/res) \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' dependency/*/AndroidManifest.xml | paste -sd:) -J r -F res.apk
javac -d classes $(find r -name '*.java')
