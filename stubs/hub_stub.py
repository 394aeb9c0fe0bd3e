# Stand-in for the two web APIs that MainApplication calls: the code host's "latest release"
# endpoint and the image registry's tag list, answered from a local data file.
# Usage: python3 stubs/hub_stub.py DATA.json PORT
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

NOT_FOUND = {"message": "Not Found"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if re.fullmatch(r"/repos/[^/]+/[^/]+/releases/latest", url.path):
            official = [r for r in DATA["releases"] if not r["draft"] and not r["prerelease"]]
            if official:
                self.answer(200, max(official, key=lambda r: r["published_at"]))
            else:
                self.answer(404, NOT_FOUND)
        elif re.fullmatch(r"/v2/repositories/[^/]+/[^/]+/tags", url.path):
            query = parse_qs(url.query)
            size = int(query.get("page_size", ["10"])[0])
            page = int(query.get("page", ["1"])[0])
            tags = sorted(DATA["tags"], key=lambda t: t["last_updated"], reverse=True)
            self.answer(200, {"count": len(tags), "results": tags[(page - 1) * size:page * size]})
        else:
            self.answer(404, NOT_FOUND)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


with open(sys.argv[1]) as f:
    DATA = json.load(f)
HTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()
