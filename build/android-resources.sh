#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: unpacks the AARs that Maven copied to target/aars
# (their classes into target/classes), compiles their res/ and the app's with Debian's aapt2,
# links them against the framework into target/app.ap_ with R classes for every package, and
# tells Robolectric where to find them (com/android/tools/test_config.properties).
set -eu
t=target
rm -rf $t/aar $t/flat $t/generated-sources/r
mkdir -p $t/aar $t/flat $t/classes $t/test-classes/com/android/tools
packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  # Compose is used for its Modifier classes only.
  [[ $name == ui-android-* ]] && continue
  [ -d "$dir/res" ] || continue
  # Folders for API 31 and later name attributes that the API 29 framework lacks.
  rm -rf "$dir"/res/*-v3[1-9]*
  grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d; s/android:lStar="[^"]*"//'
  aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
overlays=()
for flat in $t/flat/*.zip; do [[ $flat == */app.zip ]] || overlays+=(-R "$flat"); done
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --warn-manifest-validation --auto-add-overlay "${overlays[@]}" -R $t/flat/app.zip \
  --java $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# core 1.7+ reads android:lStar, which the API 29 framework lacks: it reads app:lStar instead.
find $t/generated-sources/r -name R.java | xargs sed -i \
  's/^\( *public static final int ColorStateListItem_lStar=\([0-9]*\);\)$/\1 public static final int ColorStateListItem_android_lStar=\2;/'
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralbevio.tuner
PROPS
