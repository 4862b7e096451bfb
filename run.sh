#!/usr/bin/env bash
# Builds one module's jar and starts it in Tomcat 9 on port 8080, before the stand-in application at /app:
# ./run.sh 001_valves (or 002_valves, 003_valves, 004_valves)
set -e
cd "$(dirname "$0")"
m=${1:?usage: ./run.sh NNN_valves}
v=9.0.98
t=target/$m/apache-tomcat-$v
mvn -B -q -f "$m/pom.xml" package -DskipTests
[ -d "$t" ] || mvn -B -q -N org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack -Dmdep.overWriteReleases -Dartifact=org.apache.tomcat:tomcat:$v:tar.gz -DoutputDirectory="target/$m"
rm -rf "$t"/webapps/* "$t"/lib/valves-*.jar
cp "$m"/target/valves-*.jar "$t/lib/"
cp "$m/context.xml" "$t/conf/context.xml"
cp -r stubs/webapp "$t/webapps/app"
exec "$t/bin/catalina.sh" run
