#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res/
# is compiled with the app's and Capacitor's by Debian's aapt into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
rm -rf target/aar-x "$out"
mkdir -p target/classes target/aar-x "$out"
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d target/classes
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
# aapt1 takes no <id/> element; framework-res is API 29 and lacks android:lStar (API 31).
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' target/aar-x/*/res/values/values.xml
sed -i '/<attr name="android:lStar"\/>/d' target/aar-x/core-*/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_
# Puts android:lStar (0x01010647) back into ColorStateListItem, where androidx.core reads it.
grep -rl 'ColorStateListItem_lStar' "$out" | xargs perl -0pi -e '
  s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_alpha = )2;/${1}3;/; s/(ColorStateListItem_lStar = )3;/${1}4;/;
  s/(\n(\s*)public static final int ColorStateListItem_android_alpha = 1;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/'
# The app's own R.java stays; aapt's ids for its resources must equal it.
ids() { awk '/ class /{for(i=1;i<=NF;i++) if($i=="class") type=$(i+1)} /int [A-Za-z0-9_]+ *= *0x/{s=$0; gsub(/.*int |;.*| /,"",s); print type"/"s}' "$1"; }
awk -F= 'NR==FNR{given[$1]=$2;next} ($1 in given) && given[$1]!=$2 {print "aapt gave "$0", R.java "given[$1]; bad=1} END{exit bad}' \
  <(ids src/main/java/mx/garmevel/app/R.java) <(ids "$out/mx/garmevel/app/R.java")
rm "$out/mx/garmevel/app/R.java"
