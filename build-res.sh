#!/usr/bin/env bash
# Run by Maven (pom.xml): unpacks the AARs copied to target/aar, puts their classes in target/classes,
# and builds the resource apk and the library R classes with Debian's aapt.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/assets target/generated-sources/r
res=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt1 reads no <id name=> and has no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r src/main/assets/. "$cap/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk \
  -J target/generated-sources/r --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# The committed R.java, whose ids public.xml pins, is the app's R.
rm target/generated-sources/r/com/norretec/app/R.java
