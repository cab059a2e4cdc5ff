#!/usr/bin/env python3
# Stand-in for the app's API server (the real one can't be reached here):
# serves AssessmentRequester's paths on this machine for runs and tests.
#
# Usage: python3 stubs/api/server.py [--port 8765] [--map-data stubs/api/map_data.json]
#                                    [--update 0] [--www stubs/api/www]
# Binds 127.0.0.1 only. --port 0 picks a free port. Standard library only.

import argparse
import json
import os
import random
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
JSON_TYPE = "application/json; charset=utf-8"
FILE_TYPES = {".html": "text/html; charset=utf-8", ".png": "image/png"}

sessions = {}  # uid -> {"token": str, "code": str, "phone": str}
lock = threading.Lock()
config = {"update": 0, "map_data": [], "www": ""}


def new_id():
    return secrets.token_hex(8)


def send_sms(phone):
    code = str(random.randint(1000, 9999))
    print("SMS to %s: <#> %s is your code" % (phone, code), flush=True)
    return code


def blank(body, key):
    value = body.get(key)
    return value is None or (isinstance(value, str) and not value.strip())


def fail(message, status=400):
    return status, {"status": False, "message": message}


def device_register(body):
    if blank(body, "deviceId"):
        return fail("deviceId is required")
    return 200, {"status": True, "appId": new_id()}


def login(body):
    if blank(body, "mobileNumber") or blank(body, "name"):
        return fail("mobileNumber and name are required")
    uid, token = new_id(), new_id()
    phone = "%s%s" % (body.get("countryCode") or "", body["mobileNumber"])
    with lock:
        sessions[uid] = {"token": token, "code": send_sms(phone), "phone": phone}
    return 200, {"status": True, "uid": uid, "token": token}


def otp_verification(body):
    with lock:
        session = sessions.get(body.get("uid"))
        if (session and session["token"] == body.get("token")
                and session["code"] == str(body.get("otp"))):
            session["token"] = new_id()
            return 200, {"status": True, "token": session["token"]}
    return fail("Invalid verification code", 200)


def otp_resend(body):
    with lock:
        session = sessions.get(body.get("uid"))
        if session and session["token"] == body.get("token"):
            session["code"] = send_sms(session["phone"])
            session["token"] = new_id()
            return 200, {"status": True, "token": session["token"]}
    return fail("Session expired, please sign in again", 200)


def feedback(body):
    if any(blank(body, k) for k in ("name", "email", "message")):
        return fail("Name, email and message are required")
    return 200, {"status": True, "message": "Thank you for your feedback"}


def fcm(body):
    if blank(body, "fcm_token"):
        return fail("fcm_token is required")
    return 200, {"status": True}


def save_risk(body):
    if blank(body, "assessmentId"):
        return fail("assessmentId is required")
    return 200, {"status": True}


ROUTES = {
    ("POST", "/api/user/deviceregister"): device_register,
    ("POST", "/api/user/login"): login,
    ("POST", "/api/user/otpverification"): otp_verification,
    ("PUT", "/api/user/otpresend"): otp_resend,
    ("GET", "/api/user/config"): lambda b: (200, {"status": True, "isUpdateAvailable": config["update"]}),
    ("POST", "/api/user/feedback"): feedback,
    ("POST", "/api/user/fcm"): fcm,
    ("POST", "/api/user/savelocation"): lambda b: (200, {"status": True}),
    ("POST", "/api/user/savecovidrisk"): save_risk,
    ("GET", "/api/user/getmapdata"): lambda b: (200, config["map_data"]),
}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass  # one line per request is printed in handle_any instead

    def reply(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def reply_json(self, status, obj):
        self.reply(status, JSON_TYPE, json.dumps(obj).encode("utf-8"))

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        line = " ".join(x for x in (self.command, self.path, " ".join(raw.splitlines())) if x)
        for name in ("x-uid", "x-token"):
            if self.headers.get(name) is not None:
                line += " %s=%s" % (name, self.headers.get(name))
        print(line, flush=True)

        path = urlsplit(self.path).path
        if self.command == "GET" and path.startswith("/www/"):
            return self.serve_file(path[len("/www/"):])
        handler = ROUTES.get((self.command, path))
        if handler is None:
            return self.reply_json(404, {"status": False, "message": "Not found"})
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.reply_json(400, {"status": False, "message": "Invalid JSON"})
        self.reply_json(*handler(body))

    def serve_file(self, name):
        file_type = FILE_TYPES.get(os.path.splitext(name)[1])
        file_path = os.path.join(config["www"], name)
        if ("/" in name or "\\" in name or name.startswith(".") or file_type is None
                or not os.path.isfile(file_path)):
            return self.reply_json(404, {"status": False, "message": "Not found"})
        with open(file_path, "rb") as f:
            self.reply(200, file_type, f.read())

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any


def main():
    parser = argparse.ArgumentParser(description="Local stand-in API server")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--map-data", default=os.path.join(HERE, "map_data.json"))
    parser.add_argument("--update", type=int, default=0)
    parser.add_argument("--www", default=os.path.join(HERE, "www"))
    args = parser.parse_args()
    with open(args.map_data, encoding="utf-8") as f:
        config["map_data"] = json.load(f)
    config["update"], config["www"] = args.update, args.www

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
