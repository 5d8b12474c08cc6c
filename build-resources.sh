#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put into target/aar, puts their
# classes into target/classes, and links their resources and ours with Debian's aapt into the resource apk
# that Robolectric reads, with the R classes of every package.
set -e
cd target
mkdir -p classes gen
res="-S ../src/main/res"
pkgs=""
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
  [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res="$res -S $dir/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
