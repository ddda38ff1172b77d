#!/bin/bash
# Lays out the installation folder from the build.
# Usage: mvn -q package -DskipTests && ./install.sh [DIR]      (DIR defaults to ./install)
set -e
cd "$(dirname "$0")"
DIR=${1:-install}
C=target/classes
mkdir -p "$DIR/lib" "$DIR/demo"

# runtime and generator libraries
jar cf "$DIR/lib/ezlicrun25.jar" -C $C com/vs/ezlicrun -C $C com/vs/ils/crypt
jar cf "$DIR/lib/ezlicgen25.jar" -C $C com/vs/ezlicgen

# the demo programs and sample handlers (default package)
cp $C/*.class "$DIR/demo/"

# library signature files, under the product names the manager and jdemosecure check
(cd "$DIR/lib" &&
	java -cp ../demo:ezlicrun25.jar makelibdigest -jezlicrun25.jar -pezlmrun25 -nEzlmJavaLibrary -Q > ezlicrun25-sig.txt &&
	java -cp ../demo:ezlicrun25.jar makelibdigest -jezlicgen25.jar -pezlmgen25 -nEzlmgenJavaLibrary -Q > ezlicgen25-sig.txt)
# the manager: its jar (everything else of the build), outside jars and the toolkit stand-in,
# the logo placeholder, help pages and the folders it keeps its state in
M2=${M2_REPO:-$HOME/.m2/repository}
mkdir -p "$DIR/extlib" "$DIR/images" "$DIR/errlog" "$DIR/data" "$DIR/export" "$DIR/backup"
cp "$M2/xerces/xercesImpl/2.12.2/xercesImpl-2.12.2.jar" "$M2/xml-apis/xml-apis/1.4.01/xml-apis-1.4.01.jar" "$DIR/extlib/"
jar cf "$DIR/extlib/elmerix.jar" -C $C com/elmerix
printf 'Class-Path: lib/ezlicrun25.jar lib/ezlicgen25.jar extlib/xercesImpl-2.12.2.jar extlib/xml-apis-1.4.01.jar extlib/elmerix.jar\n' > target/ezlicmgr.mf
jar cfme "$DIR/ezlicmgr25.jar" target/ezlicmgr.mf com.vs.ezlicmgrgui.EZLicenseManager \
	-C $C com/vs/ezlicmgrgui -C $C com/vs/ezlicdb -C $C com/vs/ezdbmgr -C $C xit
cp src/main/images/ezlmlogo.jpg "$DIR/images/"
cp -r src/main/html "$DIR/"
echo "Installed in $DIR"
