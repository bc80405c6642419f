#!/bin/sh
# Run by mvn before compiling: installs Capacitor from npm, fetches android-libs.txt, puts their classes
# in target/classes, and links all resources and assets with aapt into target/app.apk, with the
# libraries' R classes (not the app's: its R.java is hand-written).
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
npm install --no-audit --no-fund
rm -rf $T/libs $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/libs $T/aar $T/assets $T/classes $T/generated-sources/r
# androidx poms are written for Gradle: each library is taken alone.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  grep -v '^#' android-libs.txt | while IFS=: read g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done
  echo '</dependencies></project>'
} > $T/libs/pom.xml
mvn -q -B -f $T/libs/pom.xml dependency:copy-dependencies -DoutputDirectory=. -Dmdep.stripVersion=true
for f in $T/libs/*.jar; do unzip -qo $f -d $T/classes; done
res= pkgs=
for f in $T/libs/*.aar; do
  d=$T/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
# Debian's aapt knows the API 29 framework: it takes ids only as <item type="id">, and has no android:lStar.
sed -i 's/<id name=/<item type="id" name=/; /"android:lStar"/d' $T/aar/*/res/values/values.xml
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res $res \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
# androidx.core reads ColorStateListItem_android_lStar: it points at the library's own lStar attribute.
sed -i 's/^\(.*\)ColorStateListItem_lStar\(.*\)$/&\n\1ColorStateListItem_android_lStar\2/' $T/generated-sources/r/androidx/core/R.java
