#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after the AARs are copied to target/aar.
# Maven can't unpack AARs nor put them on a class path, and Robolectric needs the app's resources
# compiled, so this script:
#   1. unpacks each AAR into target/aar-exploded/<name> and its classes.jar and libs/*.jar into
#      target/classes (javac and surefire both see that folder);
#   2. mends the library resources that Debian's aapt 0.2 can't read as they are;
#   3. runs aapt over the app's and the libraries' resources, writing the R classes to
#      target/generated-sources/r and the resource apk to target/wistim-resources.ap_;
#   4. writes com/android/tools/test_config.properties, through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
exploded=$target/aar-exploded
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$exploded" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

# 1. Unpack (once per AAR: the folder is kept between builds)
for aar in "$target"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$exploded/$name
	if [ ! -f "$dir/.unpacked" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		touch "$dir/.unpacked"
	fi
	# its classes, once per build folder
	[ -f "$target/classes/.aar-$name" ] && continue
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] || continue
		# exit code 11: an excluded name that this jar doesn't hold
		unzip -qq -o "$jar" -d "$target/classes" -x module-info.class META-INF/MANIFEST.MF >/dev/null 2>&1 || [ $? -eq 11 ]
	done
	touch "$target/classes/.aar-$name"
done

# 2. aapt 0.2 reads neither <id name="x"/> nor API 31's android:lStar
for values in "$exploded"/*/res/values/values.xml; do
	sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$values"
done
for values in "$exploded"/core-1*/res/values/values.xml; do
	sed -i '/<attr name="android:lStar"\/>/d' "$values"
done

# 3. aapt: the app's resources first (they win), then each library's; the R classes of each library
# package whose R.txt is not empty, but for androidx.cardview and androidx.recyclerview, whose R
# classes the first commit ships with numeric ids (res/values/public.xml pins those ids).
res_args=(-S "$base/src/main/res")
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
packages=()
for dir in "$exploded"/*/; do
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	[ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
	if [ -s "$dir/R.txt" ]; then
		package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
		case "$package" in
			androidx.cardview|androidx.recyclerview|"") ;;
			*) packages+=("$package") ;;
		esac
	fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
apk=$target/wistim-resources.ap_
# aapt runs again only when the app's resources, assets or manifest, or the libraries, changed
if [ ! -f "$apk" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$target/aar" -newer "$apk" 2>/dev/null | head -1)" ]; then
	generated=$target/aapt-r
	rm -rf "$generated"
	mkdir -p "$generated"
	aapt package -f -m --auto-add-overlay \
		-M "$base/src/main/AndroidManifest.xml" \
		"${res_args[@]}" "${asset_args[@]}" \
		-I "$framework" \
		-J "$generated" \
		-F "$apk.new" \
		--extra-packages "$extra"
	mv "$apk.new" "$apk"

	# core reads ColorStateListItem_android_lStar, which step 2 took out of the styleable
	for r in $(grep -rl 'ColorStateListItem_lStar' "$generated"); do
		sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$r"
	done

	# Only changed R classes are replaced, so that javac recompiles no more than it must.
	(cd "$generated" && find . -name '*.java') | while read -r r; do
		cmp -s "$generated/$r" "$target/generated-sources/r/$r" || { mkdir -p "$(dirname "$target/generated-sources/r/$r")"; cp "$generated/$r" "$target/generated-sources/r/$r"; }
	done
fi

# 4. Robolectric's view of the build
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/wistim-resources.ap_
android_custom_package=ro.calmevan.wistim
EOF
