#!/bin/sh
# Starts the app: the stand-in web host of stubs/server, then the screen named by $1
# (Audio540010 when none is) under Robolectric, which prints what the screen shows and
# writes target/<screen>.png.
screen=${1:-Audio540010}
mkdir -p target
java stubs/server/StubServer.java 8765 > target/stub-server.log 2>&1 &
server=$!
sleep 2
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dscreen="$screen"
status=$?
kill $server
exit $status
