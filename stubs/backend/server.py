#!/usr/bin/env python3
"""Stub backend: a small stand-in for the app's server, for running the app here.

Python 3 standard library only. It holds its data in memory, seeded from seed.json (or the file
given as the second argument), and answers each request the app makes by reading and changing
that data. Every request needs an "Authorization: Bearer ..." header; an unknown id gets 404.

    python3 stubs/backend/server.py [port, default 8085] [seed file]
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class NotFound(Exception):
    pass


def find(items, key, value):
    for item in items:
        if item.get(key) == value:
            return item
    raise NotFound(value)


def batch_view(batch):
    return {k: batch[k] for k in ("_id", "name", "courseOffered")}


class Backend:
    def __init__(self, data):
        self.data = data

    def students_in_batch(self, body, q):
        batch = find(self.data["batches"], "_id", body["batchId"])
        return {"users": [{"users": s} for s in self.data["students"] if s["batchId"] == batch["_id"]]}

    def org_courses(self, body, q):
        return {"courseOffered": [{"_id": c["_id"], "name": c["name"]} for c in self.data["courses"] if c["orgId"] == body["orgId"]]}

    def org_batches(self, body, q):
        return {"batches": [batch_view(b) for b in self.data["batches"] if b["orgId"] == q["org_id"]]}

    def restore_batch(self, body, q):
        for batch_id in body["ids"]:
            find(self.data["batches"], "_id", batch_id)["deleted"] = False
        return {"message": "Batch restored"}

    def delete_batch(self, body, q):
        find(self.data["batches"], "_id", q["batch_id"])["deleted"] = True
        return {"message": "Batch deleted"}

    def edit_batch(self, body, q):
        batch = find(self.data["batches"], "_id", q["batch_id"])
        batch["name"] = q["name"]
        return batch_view(batch)

    def change_batch(self, body, q):
        batch = find(self.data["batches"], "_id", q["batch_id"])
        find(self.data["students"], "_id", q["student_id"])["batchId"] = batch["_id"]
        return {"message": "Student moved to " + batch["name"]}

    def profile(self, body, q):
        s = find(self.data["students"], "_id", body["student_id"])
        return {"id": s["_id"], "name": s["name"], "phone": s["phone"], "extras": s["extras"]}

    def send_message(self, body, q):
        self.data["messages"].append(body)
        return {"message": "Message sent"}

    def notify(self, body, q):
        find(self.data["students"], "_id", body["user_id"])
        self.data["notifications"].append(body)
        return {"message": "Notification sent"}

    def change_password(self, body, q):
        for student_id in body["student_ids"]:
            find(self.data["students"], "_id", student_id)["password"] = body["new_password"]
        return {"message": "Password changed"}

    def delete_user(self, body, q):
        for user_id in body["user_ids"]:
            self.data["students"].remove(find(self.data["students"], "_id", user_id))
        return {"message": "User deleted"}

    def update_profile(self, body, q):
        s = find(self.data["students"], "_id", body["user_id"])
        s.update(name=body["name"], phone=body["phone"], roll_no=body["roll_no"], extras=body["extras"])
        return {"message": "Profile updated"}

    def devices(self, body, q):
        find(self.data["students"], "_id", q["user_id"])
        return {"devices": [d for d in self.data["devices"] if d["userId"] == q["user_id"]]}

    def remove_device(self, body, q):
        device = find([d for d in self.data["devices"] if d["userId"] == q["user_id"]], "deviceId", q.get("device_id"))
        self.data["devices"].remove(device)
        return {"message": device["deviceName"] + " removed"}

    def pending(self, body, q):
        return {"following": [r for r in self.data["followRequests"] if r["orgId"] == body.get("orgId")]}

    def accept(self, body, q):
        self.data["followRequests"].remove(find(self.data["followRequests"], "id", body["followRequestId"]))
        return {"message": "Request accepted"}

    def resend_email(self, body, q):
        user = find(self.data["users"], "_id", q["user_id"])
        return {"message": "Verification e-mail sent to " + user["email"]}

    def store_practice(self, body, q):
        self.data["practice"].append(body)
        return {"message": "Answer stored"}

    routes = {
        "/batch/students": students_in_batch, "/organisation/courses": org_courses,
        "/organisation/batches": org_batches, "/batch/restore": restore_batch, "/batch/delete": delete_batch,
        "/batch/edit": edit_batch, "/batch/change-student": change_batch, "/user/profile": profile,
        "/user/send-message": send_message, "/user/notify": notify, "/user/change-password": change_password,
        "/user/delete": delete_user, "/user/update-profile": update_profile, "/device/list": devices,
        "/device/remove": remove_device, "/follow/pending": pending, "/follow/accept": accept,
        "/user/resend-email-otp": resend_email, "/practice/store": store_practice,
    }


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            url = urlparse(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}")
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            route = Backend.routes.get(url.path)
            if route is None:
                return self.answer(404, {"message": "No such request"})
            if not (self.headers.get("Authorization") or "").startswith("Bearer "):
                return self.answer(401, {"message": "Not signed in"})
            try:
                self.answer(200, route(backend, body, query))
            except NotFound as e:
                self.answer(404, {"message": "Unknown id: %s" % e})
            except (KeyError, TypeError):
                self.answer(400, {"message": "Bad request"})

        def answer(self, status, payload):
            data = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8085
    seed = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
    with open(seed) as f:
        backend = Backend(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(backend))
    print("stub backend on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
