#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every AAR to
# target/aars. Needs Debian's packages aapt (aapt and aapt2), android-framework-res and unzip.
#  1. unpacks each AAR; its classes.jar and libs/*.jar go into target/classes
#  2. links the app's and the libraries' resources into target/resources.ap_ (read by Robolectric)
#     and R.java for the app and every library package, compiled into target/classes
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
R=src/main/java/${PKG//.//}/R.java G=$T/generated-sources/r/${PKG//.//}/R.java
# up to date: nothing that feeds this script is newer than its last output
[ -f $T/resources.ap_ ] && [ -z "$(find pom.xml tools src/main/res src/main/AndroidManifest.xml $R \
  -newer $T/resources.ap_ 2>/dev/null)" ] && { echo "android-prep: up to date"; exit 0; }
rm -rf $T/aar $T/assets $T/generated-sources/r $T/android-extra $T/classes/${PKG//.//}/R.class $T/classes/${PKG//.//}/R\$*.class
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/android-extra/res/values

S=() P=()  # compiled resources of each library, package names of all libraries
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ ! -d "$d/res" ] || { aapt2 compile --dir "$d/res" -o "$d/res.zip"; S+=(-R "$d/res.zip"); }
done

# Framework attributes newer than Debian's API-29 framework-res.apk, at their real ids (android.R.attr
# of API 35), as a second package "android" (aapt v1 -x: aapt2 refuses package id 0x01).
while read -r name id fmt; do
  echo "<attr name=\"$name\" format=\"$fmt\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"
done > $T/android-extra/attrs <<'EOF'
windowSplashScreenBackground 0x0101062c color
windowSplashScreenAnimatedIcon 0x0101062d reference
windowSplashScreenAnimationDuration 0x0101062e integer
windowSplashScreenIconBackgroundColor 0x01010630 color
dataExtractionRules 0x0101063e reference
lStar 0x01010647 float
enableOnBackInvokedCallback 0x0101066c boolean
EOF
{ echo '<resources>'; cat $T/android-extra/attrs; echo '</resources>'; } > $T/android-extra/res/values/attrs.xml
echo '<manifest package="android"/>' > $T/android-extra/AndroidManifest.xml
aapt package -f -x -M $T/android-extra/AndroidManifest.xml -S $T/android-extra/res -F $T/android-extra.apk

# A hand-kept src/main/java/<package>/R.java is used instead of the generated one: its ids are
# pinned (--stable-ids) and then checked against the generated R.java.
ids() { grep -oE 'class [a-z]+|int [A-Za-z0-9_]+ ?= ?(0x[0-9a-f]+|[0-9]+)' "$1" | sed -E 's/ ?= ?/ /' |
  while read -r k n v; do [ $k = class ] && t=$n || echo "$t.$n $((v))"; done | sort; }
: > $T/stable-ids.txt
if [ -f $R ]; then ids $R | while read -r tn v; do t=${tn%%.*} n=${tn#*.}; [ $t != style ] || n=${n//_/.}
  printf '%s:%s/%s = 0x%08x\n' $PKG $t $n $v; done > $T/stable-ids.txt; fi

sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# the chat page's assets (ChatConversation.kt) come from the marked and DOMPurify WebJars
mkdir -p $T/assets
unzip -qjo $T/webjars/marked-*.jar '*/marked.min.js' -d $T/assets
unzip -qjo $T/webjars/dompurify-*.jar '*/dist/purify.min.js' -d $T/assets
A=(-A $T/assets)
aapt2 compile --dir src/main/res -o $T/app-res.zip
# overlays: later -R wins, so the app's own resources come last
aapt2 link --auto-add-overlay --manifest $T/AndroidManifest.xml -I $T/android-extra.apk -I $FW \
  "${S[@]}" -R $T/app-res.zip "${A[@]}" --stable-ids $T/stable-ids.txt \
  --extra-packages "$(IFS=:; echo "${P[*]}")" --java $T/generated-sources/r -o $T/resources.ap_
if [ -f $R ]; then
  bad=$(comm -23 <(ids $R) <(ids $G)); [ -z "$bad" ] || { echo "R.java ids differ from aapt2's: $bad" >&2; exit 1; }
  rm $G
fi
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')
