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

# help pages
mkdir -p "$DIR/html"
cp -r 003_ezlicmgrgui/html/. "$DIR/html/"

# library signature files, under the product names the manager and jdemosecure check
(cd "$DIR/lib" &&
	java -cp ../demo:ezlicrun25.jar makelibdigest -jezlicrun25.jar -pezlmrun25 -nEzlmJavaLibrary -Q > ezlicrun25-sig.txt &&
	java -cp ../demo:ezlicrun25.jar makelibdigest -jezlicgen25.jar -pezlmgen25 -nEzlmgenJavaLibrary -Q > ezlicgen25-sig.txt)
echo "Installed in $DIR"
