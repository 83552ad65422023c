#!/usr/bin/env bash
# Does what Gradle's Android plug-in would for this Maven build: fetches the androidx AARs that Capacitor
# needs (without Maven's transitive resolution), puts their classes into target/classes, makes R and the
# resource apk with Debian's aapt, and writes what Robolectric and the stand-in server read.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools $t/lstar/res/values

if [ ! -f $t/aar/hecho ]; then
  items=""
  for a in \
    androidx.activity:activity:1.9.2:aar \
    androidx.annotation:annotation:1.8.1 \
    androidx.annotation:annotation-experimental:1.4.1:aar \
    androidx.annotation:annotation-jvm:1.8.1 \
    androidx.appcompat:appcompat:1.7.0:aar \
    androidx.appcompat:appcompat-resources:1.7.0:aar \
    androidx.arch.core:core-common:2.2.0 \
    androidx.arch.core:core-runtime:2.2.0:aar \
    androidx.collection:collection:1.4.2 \
    androidx.collection:collection-jvm:1.4.2 \
    androidx.concurrent:concurrent-futures:1.1.0 \
    androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar \
    androidx.core:core:1.15.0:aar \
    androidx.core:core-ktx:1.15.0:aar \
    androidx.cursoradapter:cursoradapter:1.0.0:aar \
    androidx.customview:customview:1.0.0:aar \
    androidx.drawerlayout:drawerlayout:1.0.0:aar \
    androidx.emoji2:emoji2:1.3.0:aar \
    androidx.emoji2:emoji2-views-helper:1.3.0:aar \
    androidx.fragment:fragment:1.8.4:aar \
    androidx.interpolator:interpolator:1.0.0:aar \
    androidx.lifecycle:lifecycle-common:2.6.2 \
    androidx.lifecycle:lifecycle-livedata:2.6.2:aar \
    androidx.lifecycle:lifecycle-livedata-core:2.6.2:aar \
    androidx.lifecycle:lifecycle-process:2.6.2:aar \
    androidx.lifecycle:lifecycle-runtime:2.6.2:aar \
    androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar \
    androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar \
    androidx.loader:loader:1.0.0:aar \
    androidx.profileinstaller:profileinstaller:1.3.1:aar \
    androidx.resourceinspection:resourceinspection-annotation:1.0.1 \
    androidx.savedstate:savedstate:1.2.1:aar \
    androidx.startup:startup-runtime:1.1.1:aar \
    androidx.tracing:tracing:1.2.0:aar \
    androidx.vectordrawable:vectordrawable:1.1.0:aar \
    androidx.vectordrawable:vectordrawable-animated:1.1.0:aar \
    androidx.versionedparcelable:versionedparcelable:1.1.1:aar \
    androidx.viewpager:viewpager:1.0.0:aar \
    androidx.webkit:webkit:1.12.1:aar \
    com.google.guava:listenablefuture:1.0 \
    org.apache.cordova:framework:10.1.1:aar \
    org.jetbrains:annotations:13.0 \
    org.jetbrains.kotlin:kotlin-stdlib:1.8.22 \
    org.jetbrains.kotlin:kotlin-stdlib-common:1.8.22 \
    org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.8.22 \
    org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.8.22 \
    org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4 \
    org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4 \
    androidx.test:monitor:1.8.0:aar; do
    IFS=: read -r g n v p <<<"$a"
    items+="<artifactItem><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>${p:-jar}</type></artifactItem>"
  done
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>a</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>
<outputDirectory>.</outputDirectory><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>" \
    >$t/aar/pom.xml
  mvn -q -f $t/aar/pom.xml dependency:copy
  for f in $t/aar/*.jar; do unzip -qo "$f" -d $t/classes; done
  for f in $t/aar/*.aar; do
    d=${f%.aar}
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    # aapt v1 does not read aapt2's <id name="x"/>.
    [ -d "$d/res/values" ] && sed -i 's/<id name=/<item type="id" name=/; s#</id>#</item>#' "$d"/res/values/*.xml
  done
  rm -rf $t/classes/module-info.class $t/classes/META-INF
  touch $t/aar/hecho
fi

# androidx.core needs android:attr/lStar (API 31), which Debian's API-29 framework-res lacks.
echo '<manifest package="android"/>' >$t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  >$t/lstar/res/values/lstar.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

paquetes=com.getcapacitor.android
recursos=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] && recursos+=(-S "$d/res")
  [ -s "$d/R.txt" ] && paquetes+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk -J $t/r -A $cap/assets \
  -F $t/recursos.apk --extra-packages $paquetes -S src/main/res -S $cap/res "${recursos[@]}" 2>&1 \
  | grep -v 'entryCount\|entry count' || true
[ -f $t/recursos.apk ]

cat >$t/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.apk
FIN

# The stand-in server's certificate; the tests trust only it and reach it through a hosts file.
if [ ! -f $t/confianza.p12 ]; then
  keytool -genkeypair -keystore $t/servidor.p12 -storetype PKCS12 -storepass residentes -alias servidor \
    -keyalg RSA -dname CN=servidor.example -ext SAN=dns:servidor.example,dns:portal.example -validity 3650
  keytool -exportcert -keystore $t/servidor.p12 -storepass residentes -alias servidor -file $t/servidor.crt
  keytool -importcert -noprompt -keystore $t/confianza.p12 -storetype PKCS12 -storepass residentes \
    -alias servidor -file $t/servidor.crt
fi
printf '127.0.0.1 servidor.example portal.example\n127.0.0.1 localhost\n' >$t/hosts
