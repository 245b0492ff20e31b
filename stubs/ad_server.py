#!/usr/bin/env python3
"""Stand-in for the ad server (get_ads.php, get_banners.php and the banner bytes), which
cannot be had here. It answers from the ads kept in stubs/ads/: ads.json lists them, one
image file per ad holds its banner. Usage: python3 ad_server.py PORT (binds 127.0.0.1).

  /ads/get_ads.php?max_num=N&type=T&app_id=A  -> {"total_num_ads", "ads": [{"id", "url", "expiration", "content_type"}]}
      unexpired ads of that type and app, at most N of them
  /ads/get_banners.php?ad_id=ID[&width&height] -> {"banners": [{"id", "url"}]}
      the ad's one banner file, whatever the size asked
  /ads/banners/FILE                             -> the banner's bytes
"""
import json
import mimetypes
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ADS_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "ads")


def load_ads():
	with open(os.path.join(ADS_DIR, "ads.json"), encoding="utf-8") as f:
		return json.load(f)["ads"]


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlparse(self.path)
		query = {k: v[0] for k, v in parse_qs(url.query).items()}
		if url.path == "/ads/get_ads.php":
			self.get_ads(query)
		elif url.path == "/ads/get_banners.php":
			self.get_banners(query)
		elif url.path.startswith("/ads/banners/"):
			self.banner(os.path.basename(url.path))
		else:
			self.send_error(404)

	def get_ads(self, query):
		now = int(time.time() * 1000)
		ads = [ad for ad in load_ads()
			if ad["expiration"] >= now
			and ad["type"] == query.get("type", ad["type"])
			and str(ad["app_id"]) == query.get("app_id", str(ad["app_id"]))]
		try:
			max_num = int(query.get("max_num", len(ads)))
		except ValueError:
			return self.send_error(400, "bad max_num")
		listed = [{"id": ad["id"], "url": ad["url"], "expiration": ad["expiration"],
			"content_type": ad["content_type"]} for ad in ads[:max(max_num, 0)]]
		self.send_json({"total_num_ads": len(ads), "ads": listed})

	def get_banners(self, query):
		base = "http://%s/ads/banners/" % self.headers.get("Host", self.server.server_address[0])
		banners = [{"id": ad["banner_id"], "url": base + ad["banner"]}
			for ad in load_ads() if ad["id"] == query.get("ad_id")]
		self.send_json({"banners": banners})

	def banner(self, name):
		path = os.path.join(ADS_DIR, name)
		if name == "ads.json" or not os.path.isfile(path):
			return self.send_error(404)
		with open(path, "rb") as f:
			body = f.read()
		self.send_body(body, mimetypes.guess_type(name)[0] or "application/octet-stream")

	def send_json(self, obj):
		self.send_body(json.dumps(obj).encode("utf-8"), "application/json")

	def send_body(self, body, content_type):
		self.send_response(200)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def log_message(self, fmt, *args):
		pass


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
