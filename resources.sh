#!/bin/bash
# Build step for the Android parts that Maven has no plugin for: unpacks the AARs that
# copy-dependencies put in target/aar (classes into target/classes, res for aapt), links all
# resources with Debian's aapt against framework-res.apk (API 29), and compiles R for the app
# and for each library package. Robolectric reads the linked .ap_ through test_config.properties.
set -e
cd "$(dirname "$0")"
T=target; X=$T/aar-x
rm -rf $X $T/gen $T/libsyms; mkdir -p $X $T/classes $T/gen $T/test-classes/com/android/tools
RES=()
for a in $T/aar/*.aar; do
  d=$X/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && sed "s/^/$p /" "$d/R.txt" >> $T/libsyms
done
# Syntax that this aapt rejects in the libraries' resources.
find $X -path '*/res/values*' -name '*.xml' | xargs sed -i -E \
  -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
find $X -path '*/res/layout*' -name '*.xml' | xargs sed -i 's/"@id\//"@+id\//g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/gen --output-text-symbols $T -F $T/app.ap_
# Each library's R holds the symbols of its own R.txt, with the ids that aapt gave them.
sort -u $T/libsyms | sort -s -k1,1 -k3,3 | awk -v gen=$T/gen '
  NR == FNR { v[$2 " " $3] = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v[$2 " " $3]); next }
  function close_class() { if (cls != "") print "  }" > f; cls = "" }
  $1 != pkg { close_class(); if (f) { print "}" > f; close(f) }
    pkg = $1; dir = gen "/" pkg; gsub(/\./, "/", dir); system("mkdir -p " dir); f = dir "/R.java"
    print "package " pkg ";\npublic final class R {" > f }
  $3 != cls { close_class(); cls = $3; print "  public static final class " cls " {" > f }
  ($3 " " $4) in v { print "    public static " ($2 == "int[]" ? "int[] " : "int ") $4 " = " v[$3 " " $4] ";" > f }
  END { close_class(); print "}" > f }' $T/R.txt -
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_custom_package=com.quaridex.pulso_eleventa\n' "$PWD/$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
