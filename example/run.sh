#!/usr/bin/env bash
# Builds the framework and the example plugin's JAR, then starts McsPluginFactory.main with
# example/ as the candle home.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile
classes=$(mktemp -d)
javac -cp target/classes -d "$classes" example/ExamplePlugin.java
mkdir -p example/lib
jar cf example/lib/kyn_example.jar -C "$classes" .
rm -rf "$classes"
cd example
exec java -cp ../target/classes com.rallanix.kin.mcs.plugin.McsPluginFactory
