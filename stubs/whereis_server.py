#!/usr/bin/env python3
"""Stand-in for the whereis server and the update site, for runs and tests on this machine.

Serves POST /api/v2/positions.php (JSON), POST /api/push.php (form), and under /whereis-tracker/
the version.json built from --apk and that APK. Points are kept in memory and each stored one is
printed as a line. The first line printed is the address it listens on.
"""
import argparse
import hashlib
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

UPDATE_PATH = "/whereis-tracker/"

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8080)
parser.add_argument("--token", action="append", default=[], metavar="DEVICE=TOKEN")
parser.add_argument("--legacy-only", action="store_true", help="only the old API: v2 answers 404")
parser.add_argument("--apk")
parser.add_argument("--version-code", type=int, default=0)
parser.add_argument("--version-name", default="")
args = parser.parse_args()

tokens = dict(entry.split("=", 1) for entry in args.token)
manifest = None
if args.apk:
    with open(args.apk, "rb") as apk_file:
        content = apk_file.read()
    manifest = json.dumps({"versionCode": args.version_code, "versionName": args.version_name,
                           "apk": os.path.basename(args.apk), "size": len(content),
                           "sha256": hashlib.sha256(content).hexdigest()})
times = {}  # device -> times already stored


def refusal(device, token):
    """401 without the device's token, 403 with a wrong one, None when allowed."""
    if device not in tokens:
        return None
    if not token:
        return 401
    return None if token == tokens[device] else 403


def invalid(point):
    """The reason a point can't be stored, or None."""
    limits = {"lat": (-90, 90), "lon": (-180, 180), "acc": (0, 1e6), "time": (1, time.time() + 86400)}
    for key, (low, high) in limits.items():
        try:
            value = float(point[key])
        except (KeyError, TypeError, ValueError):
            return key + " missing"
        if not low <= value <= high:
            return key + " out of range"
    return None


def store(device, point):
    """True when stored, False for a duplicate."""
    seen = times.setdefault(device, set())
    if int(float(point["time"])) in seen:
        return False
    seen.add(int(float(point["time"])))
    print(f"point {device} {point['time']} {point['lat']} {point['lon']} ±{point['acc']}", flush=True)
    return True


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        if self.path == "/api/v2/positions.php" and not args.legacy_only:
            self.positions(body)
        elif self.path == "/api/push.php":
            self.push(body)
        else:
            self.answer(404, '{"error": "not found"}')

    def positions(self, body):
        try:
            data = json.loads(body)
        except ValueError:
            return self.answer(400, '{"error": "invalid JSON"}')
        if not isinstance(data, dict) or not data.get("device"):
            return self.answer(400, '{"error": "no device"}')
        status = refusal(data["device"], data.get("token"))
        if status:
            return self.answer(status, '{"error": "token refused"}')
        accepted, duplicates, rejected = 0, 0, []
        for index, point in enumerate(data.get("points") or []):
            reason = invalid(point) if isinstance(point, dict) else "not an object"
            if reason:
                rejected.append({"index": index, "reason": reason})
            elif store(data["device"], point):
                accepted += 1
            else:
                duplicates += 1
        self.answer(200, json.dumps({"accepted": accepted, "duplicates": duplicates, "rejected": rejected}))

    def push(self, body):
        form = {key: values[0] for key, values in parse_qs(body).items()}
        if not form.get("id"):
            return self.answer(400, "no id", "text/plain")
        status = refusal(form["id"], form.get("token"))
        if status:
            return self.answer(status, "token refused", "text/plain")
        reason = invalid(form)
        if reason:
            return self.answer(400, reason, "text/plain")
        self.answer(200, "OK" if store(form["id"], form) else "OK duplicate", "text/plain")

    def do_GET(self):
        if manifest and self.path == UPDATE_PATH + "version.json":
            self.answer(200, manifest)
        elif args.apk and self.path == UPDATE_PATH + os.path.basename(args.apk):
            with open(args.apk, "rb") as apk:
                self.answer(200, apk.read(), "application/vnd.android.package-archive")
        else:
            self.answer(404, '{"error": "not found"}')

    def log_message(self, format, *arguments):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
server.serve_forever()
