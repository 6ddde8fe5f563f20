#!/bin/sh
# Prepares what an Android build would: the support-library classes and R.
#  1. unpacks each AAR that dependency:copy put in target/aars and puts its classes into
#     target/classes (test AARs keep their classes.jar for surefire);
#  2. runs aapt: R.java for the manifest package and the extra packages the code names, and the
#     resource APK that Robolectric reads.
set -e
base=${1:-.}
cd "$base"
t=target

mkdir -p $t/classes $t/generated-sources/aapt $t/aapt
pkgs="com.fx.fish:com.fx.baselibrary"
res=""
for aar in $t/aars/*.aar $t/aars/test/*.aar; do
  d=${aar%.aar}
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
    case "$aar" in
      */test/*) ;;
      *) [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "$OLDPWD/$d/classes.jar") ;;
    esac
    touch "$d/.unpacked"
  fi
  case "$aar" in
    */test/*) continue ;;
  esac
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    pkgs="$pkgs:$p"
    res="$res -S $d/res"
  fi
done
rm -rf $t/classes/META-INF

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" \
  -J $t/generated-sources/aapt -F $t/aapt/resources.ap_
# aapt writes a Manifest class into every package; the app keeps its own com.fx.fish.Manifest.
find $t/generated-sources/aapt -name Manifest.java ! -path '*/hlw/zhiyuyun/com/*' -delete
