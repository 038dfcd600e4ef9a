#!/usr/bin/env bash
# Run by pom.xml: unpacks the androidx libraries listed here (Maven can't resolve their own dependencies)
# into target/classes, and packages their resources with the app's by aapt into target/app.ap_.
set -e
libs="androidx.compose.ui:ui-android:1.9.4 androidx.compose.ui:ui-geometry-android:1.9.4
androidx.compose.ui:ui-graphics-android:1.9.4 androidx.compose.ui:ui-text-android:1.9.4
androidx.compose.ui:ui-unit-android:1.9.4 androidx.compose.ui:ui-util-android:1.9.4
androidx.compose.foundation:foundation-android:1.9.4 androidx.compose.foundation:foundation-layout-android:1.9.4
androidx.compose.animation:animation-android:1.9.4 androidx.compose.animation:animation-core-android:1.9.4
androidx.compose.runtime:runtime-android:1.9.4 androidx.compose.runtime:runtime-saveable-android:1.9.4
androidx.compose.ui:ui-test-android:1.9.3 androidx.compose.ui:ui-test-junit4-android:1.9.3
androidx.compose.material:material-ripple-android:1.9.3 androidx.compose.material3:material3-android:1.4.0
androidx.activity:activity:1.11.0 androidx.activity:activity-compose:1.11.0
androidx.core:core:1.15.0 androidx.core:core-ktx:1.15.0 androidx.core:core-viewtree:1.0.0
androidx.lifecycle:lifecycle-runtime-android:2.9.4 androidx.lifecycle:lifecycle-runtime-compose-android:2.9.4
androidx.lifecycle:lifecycle-viewmodel-android:2.9.4 androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.9.4
androidx.savedstate:savedstate-android:1.3.3 androidx.savedstate:savedstate-compose-android:1.3.3
androidx.arch.core:core-runtime:2.2.0 androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.4.0 androidx.tracing:tracing:1.2.0
androidx.test:core:1.5.0 androidx.test:monitor:1.8.0 androidx.test.ext:junit:1.1.5
androidx.test.espresso:espresso-core:3.5.0 androidx.test.espresso:espresso-idling-resource:3.5.0
androidx.lifecycle:lifecycle-common-jvm:2.9.4:jar androidx.annotation:annotation-jvm:1.9.1:jar
androidx.arch.core:core-common:2.2.0:jar androidx.collection:collection-jvm:1.5.0:jar"
mkdir -p target && cd target
rm -rf aar gen && mkdir -p aar gen classes
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  for lib in $libs; do
    IFS=: read -r group artifact version type <<< "$lib"
    echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-aar}</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done
  echo '</dependencies></project>'
} > libs.xml
mvn -B -q -f libs.xml dependency:copy-dependencies -DoutputDirectory=libs
for f in libs/*.jar; do unzip -qo "$f" -d classes; done
for f in libs/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
# Android 10's aapt reads neither <id name=...> nor the attribute android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' aar/*/res/values/values.xml
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen --extra-packages "${packages#:}"
rm gen/ru/dalvevia/wms_cook/R.java
javac -nowarn -d classes $(find gen -name R.java)
