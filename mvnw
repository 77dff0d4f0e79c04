#!/usr/bin/env bash
# Runs Maven 3.9.9 (Tycho 4 needs Maven 3.9), fetched once from Maven Central through the machine's own mvn.
home="${MAVEN_399_HOME:-$HOME/.m2/apache-maven-3.9.9}"
if [ ! -x "$home/bin/mvn" ]; then
  mkdir -p "$(dirname "$home")"
  (cd "$(mktemp -d)" && mvn -B -q dependency:unpack -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin \
    -DoutputDirectory="$(dirname "$home")") || exit 1
fi
exec "$home/bin/mvn" "$@"
