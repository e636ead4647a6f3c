#!/bin/bash
# Starts and stops the stand-in for the Wi-Fi storage device the app talks to (not its firmware),
# all on 127.0.0.1:
#   SMB 445   Debian's Samba with a private config: share Public (sda1/, sdb1/), user admin/admin
#   FTP 21, HTTP 80 (web admin pages), HTTP 120 (files), TCP 8099, UDP beacon to 8662:
#             the Java program of stubs/device (built here with Maven when needed)
# State (the shared tree, Samba's files, logs, pids) lives in $DEVICE_STATE_DIR
# (default /tmp/device-standin); start makes the tree and its sample files afresh.
#
# Usage: stubs/device.sh start [--no-smb]   (--no-smb, or DEVICE_NO_SMB=1: no Samba, so the app uses FTP)
#        stubs/device.sh stop
#        stubs/device.sh status
# Ports below 1024 need root.

HERE=$(cd "$(dirname "$0")" && pwd)
DEV=$HERE/device
JAR=$DEV/target/device-standin.jar
STATE=${DEVICE_STATE_DIR:-/tmp/device-standin}
SAMBA=$STATE/samba
PUBLIC=$STATE/share/Public

# the process and all its descendants, children first
tree() {
    local c
    for c in $(ps -o pid= --ppid "$1"); do
        tree "$c"
    done
    echo "$1"
}

# the pid in file $1 if that process is alive and its command line holds $2
live_pid() {
    local pid
    [ -f "$1" ] || return 1
    pid=$(tr -dc 0-9 < "$1")
    [ -n "$pid" ] && [ -r "/proc/$pid/cmdline" ] || return 1
    tr '\0' ' ' < "/proc/$pid/cmdline" | grep -qF -- "$2" || return 1
    echo "$pid"
}

# alive and not a zombie
alive() {
    local st
    st=$(ps -o stat= -p "$1" 2>/dev/null) && [ "${st#Z}" = "$st" ]
}

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

build() {
    local newer
    if [ -f "$JAR" ]; then
        newer=$(find "$DEV/pom.xml" "$DEV/src" -newer "$JAR" -type f | head -1)
        [ -z "$newer" ] && return 0
    fi
    echo "building $JAR"
    mvn -B -q -o -Dstyle.color=never -f "$DEV/pom.xml" package || mvn -B -q -Dstyle.color=never -f "$DEV/pom.xml" package
}

start() {
    local smb=1 p ports pid i
    [ "$1" = "--no-smb" ] && smb=0
    [ "${DEVICE_NO_SMB:-0}" = "1" ] && smb=0
    if live_pid "$STATE/device.pid" device-standin.jar >/dev/null || live_pid "$STATE/smbd.pid" "$SAMBA/smb.conf" >/dev/null; then
        echo "already running; run: $0 stop" >&2
        return 1
    fi
    build || return 1

    rm -rf "$STATE/share" "$SAMBA"
    mkdir -p "$PUBLIC" "$STATE/log"

    nohup java -jar "$JAR" "$PUBLIC" "$DEV/aps.txt" > "$STATE/log/device.log" 2>&1 < /dev/null &
    echo $! > "$STATE/device.pid"
    ports="21 80 120 8099"

    if [ $smb = 1 ]; then
        mkdir -p "$SAMBA"/{private,lock,state,cache,pid,ncalrpc,log}
        sed -e "s|@SAMBA@|$SAMBA|g" -e "s|@PUBLIC@|$PUBLIC|g" "$DEV/smb.conf.in" > "$SAMBA/smb.conf"
        echo "root = admin" > "$SAMBA/usermap"
        printf 'admin\nadmin\n' | smbpasswd -c "$SAMBA/smb.conf" -a -s root > "$STATE/log/smbpasswd.log" 2>&1
        # smbd makes its own process group; never pass --no-process-group (on exit it would
        # signal this script's group)
        smbd --foreground --configfile="$SAMBA/smb.conf" --debug-stdout > "$STATE/log/smbd.out" 2>&1 < /dev/null &
        echo $! > "$STATE/smbd.pid"
        ports="445 $ports"
    fi

    for p in $ports; do
        for i in $(seq 1 150); do
            port_open "$p" && break
            if ! live_pid "$STATE/device.pid" device-standin.jar >/dev/null ||
                { [ $smb = 1 ] && ! live_pid "$STATE/smbd.pid" "$SAMBA/smb.conf" >/dev/null; }; then
                i=150
            fi
            [ "$i" = 150 ] && {
                echo "start failed: port $p not open or a part exited; logs in $STATE/log" >&2
                tail -n 20 "$STATE/log/device.log" "$STATE/log/smbd.out" 2>/dev/null >&2
                stop
                return 1
            }
            sleep 0.1
        done
    done
    echo "device stand-in started (ports: $ports; beacon to 8662); state in $STATE"
}

stop() {
    local pids="" pid p i
    pid=$(live_pid "$STATE/device.pid" device-standin.jar) && pids="$pids $(tree "$pid")"
    pid=$(live_pid "$STATE/smbd.pid" "$SAMBA/smb.conf") && pids="$pids $(tree "$pid")"
    # smbd starts samba-dcerpcd (when shares are listed) outside its own process group
    pid=$(live_pid "$SAMBA/pid/samba-dcerpcd.pid" samba-dcerpcd) && pids="$pids $(tree "$pid")"
    rm -f "$STATE/device.pid" "$STATE/smbd.pid"
    [ -z "${pids// }" ] && { echo "device stand-in not running"; return 0; }
    kill $pids 2>/dev/null
    for i in $(seq 1 50); do
        for p in $pids; do
            alive "$p" && break
            p=""
        done
        [ -z "$p" ] && break
        sleep 0.1
    done
    for p in $pids; do
        alive "$p" && kill -9 "$p" 2>/dev/null
    done
    echo "device stand-in stopped"
}

status() {
    local pid p
    pid=$(live_pid "$STATE/device.pid" device-standin.jar) && echo "device program: pid $pid" || echo "device program: not running"
    pid=$(live_pid "$STATE/smbd.pid" "$SAMBA/smb.conf") && echo "smbd: pid $pid" || echo "smbd: not running"
    for p in 445 21 80 120 8099; do
        port_open "$p" && echo "port $p: open" || echo "port $p: closed"
    done
}

case "$1" in
    start) start "$2" ;;
    stop) stop ;;
    status) status ;;
    *) echo "usage: $0 start [--no-smb] | stop | status" >&2; exit 2 ;;
esac
