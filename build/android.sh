#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, called by pom.xml:
#   prepare       AAR classes and resources, aapt (R classes and the resource package), BuildConfig, kotlinc arguments
#   javac-main    the Java sources, after kotlinc
#   prepare-test  kotlinc arguments for the tests, and Robolectric's test_config.properties
# Sources listed in pending-sources.txt (one path a line, relative to the project) are left out of the build.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

extract() { # $1 = main | test
  local kind=$1 stamp=$T/aar-classes/$1.stamp
  [ -f "$stamp" ] && [ -z "$(find "$T/aars/$kind" -name '*.aar' -newer "$stamp")" ] && return 0
  rm -rf "$T/aar-classes/$kind" "$T/aar-res-$kind"; mkdir -p "$T/aar-classes/$kind" "$T/aar-res-$kind"
  : > "$T/aar-packages-$kind.txt"
  local tmp; tmp=$(mktemp -d)
  for aar in "$T"/aars/"$kind"/*.aar; do
    local name; name=$(basename "$aar" .aar)
    [ "$kind" = test ] && [ -f "$T/aars/main/$name.aar" ] && continue   # already on the class path from main
    rm -rf "$tmp"/*; unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/aar-classes/$kind" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 2>/dev/null || true
    done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      mv "$tmp/res" "$T/aar-res-$kind/$name"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$T/aar-packages-$kind.txt"
    fi
  done
  rm -rf "$tmp"
  # aapt is API 29: resources of later platform versions are left out
  find "$T/aar-res-$kind" -maxdepth 2 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$T/aar-res-$kind" -name '*.xml' -exec sed -i -E -e '/android:lStar|android:fontVariationSettings="|android:windowSplashScreen/d' \
    -e 's/<id name=/<item type="id" name=/g' {} +   # aapt v1 spells ids as items
  touch "$stamp"
}

resources() {
  local gen=$T/generated-sources/r
  rm -rf "$gen"; mkdir -p "$gen"
  local args=() pkgs
  for d in "$T"/aar-res-main/*; do [ -d "$d" ] && args+=(-S "$d"); done
  pkgs=$(sed "/^$/d" "$T/aar-packages-main.txt" | sort -u | grep -v '^com.telnovel.tesla$' | paste -sd: -)
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -A src/main/assets -I "$FRAMEWORK_RES" -J "$gen" -F "$T/app.ap_" --extra-packages "$pkgs"
  rm -f "$gen/com/telnovel/tesla/R.java"   # the app's own R.java is in src/main/java, pinned by res/values/public.xml
  mkdir -p "$gen/com/telnovel/tesla"
  cat > "$gen/com/telnovel/tesla/BuildConfig.java" <<JAVA
package com.telnovel.tesla;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telnovel.tesla";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10505;
    public static final String VERSION_NAME = "1.5.0";
}
JAVA
}

sources() { # $1 = out file; rest: dirs
  local out=$1; shift
  find "$@" -type f \( -name '*.kt' -o -name '*.java' \) 2>/dev/null | sort |
    grep -v -x -F -f <(grep -v '^#' pending-sources.txt | sed '/^$/d'; echo /nonexistent) > "$out" || true
}

classpath() { # jars and class dirs joined by ':'
  local IFS=:; echo "$*"
}

case "$1" in
prepare)
  extract main
  resources
  sources "$T/sources-main.txt" src/main/java stubs/android "$T/generated-sources/r"
  mkdir -p "$T/classes"
  cp "$T/app.ap_" "$T/classes/" 2>/dev/null || true
  {
    echo "-d"; echo "$T/classes"
    echo "-jvm-target"; echo "17"
    echo "-no-stdlib"; echo "-no-reflect"
    echo "-Xplugin=$T/tools/compose-compiler-plugin.jar"
    echo "-opt-in=kotlin.RequiresOptIn"
    echo "-Xjava-source-roots=$(paste -sd, <(grep '\.java$' "$T/sources-main.txt"))"
    echo "-classpath"; echo "$(cat "$T/classpath-main.txt"):$T/aar-classes/main"
    grep '\.kt$' "$T/sources-main.txt"
    grep '\.java$' "$T/sources-main.txt"
  } > "$T/kotlinc-main.args"
  ;;
javac-main)
  grep '\.java$' "$T/sources-main.txt" > "$T/javac-main.txt" || true
  [ -s "$T/javac-main.txt" ] || exit 0
  javac -nowarn -encoding UTF-8 -source 17 -target 17 -d "$T/classes" \
    -cp "$T/classes:$(cat "$T/classpath-main.txt"):$T/aar-classes/main" @"$T/javac-main.txt"
  ;;
prepare-test)
  extract test
  sources "$T/sources-test.txt" src/test/kotlin stubs/backend stubs/bluetooth
  mkdir -p "$T/test-classes/com/android/tools"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/app.ap_
android_custom_package=com.telnovel.tesla
PROPS
  cp -r src/test/resources/. "$T/test-classes/" 2>/dev/null || true
  {
    echo "-d"; echo "$T/test-classes"
    echo "-jvm-target"; echo "17"
    echo "-no-stdlib"; echo "-no-reflect"
    echo "-Xplugin=$T/tools/compose-compiler-plugin.jar"
    echo "-Xfriend-paths=$T/classes"
    echo "-classpath"; echo "$T/classes:$(cat "$T/classpath-test.txt"):$T/aar-classes/main:$T/aar-classes/test"
    cat "$T/sources-test.txt"
  } > "$T/kotlinc-test.args"
  ;;
*) echo "usage: $0 prepare|javac-main|prepare-test" >&2; exit 2 ;;
esac
