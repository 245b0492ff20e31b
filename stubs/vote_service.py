#!/usr/bin/env python3
"""Stand-in for the MVP vote service (the real server can't be had here).

A small working replacement: it keeps the matches, teams, players and recorded votes of
vote_data.json, takes new votes in memory and answers the four scripts the app calls, from
that data:
  get_active_polls.php?app_id=N     {"polls": [...]} matches of app N whose poll is open
  get_match_players.php?match_id=N  {"home_players": [...], "guest_players": [...]}
  vote.php?device_id=D&player_id=P&match_id=M
                                    {"success": 1, "update", "vote_id", "has_prize"
                                    [, "prize_description" when the match has a prize]}
                                    or {"success": 0, "error"}
  get_closed_polls.php?app_id=N     {"mvps": [...]} most voted player of each closed poll
and the player pictures of vote_pictures/ under <prefix>/pictures/<file>.
Repeated slashes in the path are merged, as a web server does, so ".../mvp//vote.php" works.
Usage: python3 vote_service.py PORT   (binds 127.0.0.1)
"""

import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PICTURES_DIR = os.path.join(HERE, "vote_pictures")

with open(os.path.join(HERE, "vote_data.json"), encoding="utf-8") as f:
	DATA = json.load(f)

TEAMS = {t["id"]: t for t in DATA["teams"]}
MATCHES = {m["match_id"]: m for m in DATA["matches"]}
# (device_id, match_id) -> {"vote_id", "player_id"}; the file's votes are the base.
VOTES = {(v["device_id"], v["match_id"]): {"vote_id": v["vote_id"], "player_id": v["player_id"]}
	for v in DATA["votes"]}
next_vote_id = max([v["vote_id"] for v in DATA["votes"]] + [0]) + 1
lock = threading.Lock()


class BadRequest(Exception):
	pass


def int_param(query, name, required=True):
	values = query.get(name)
	if not values:
		if required:
			raise BadRequest("missing " + name)
		return None
	try:
		return int(values[0])
	except ValueError:
		raise BadRequest("bad " + name)


def matches_of(query, poll_open):
	app_id = int_param(query, "app_id", required=False)
	return [m for m in DATA["matches"]
		if m["poll_open"] == poll_open and (app_id is None or m["app_id"] == app_id)]


def active_polls(query, base):
	polls = []
	for m in matches_of(query, True):
		polls.append({
			"match_id": m["match_id"],
			"home_team_id": m["home_team_id"],
			"home_team_name": TEAMS[m["home_team_id"]]["name"],
			"guest_team_id": m["guest_team_id"],
			"guest_team_name": TEAMS[m["guest_team_id"]]["name"],
		})
	return 200, {"polls": polls}


def match_players(query, base):
	match = MATCHES.get(int_param(query, "match_id"))
	if match is None:
		return 200, {"success": 0, "error": "unknown match"}

	def players(team_id):
		return [{
			"id": p["id"],
			"first_name": p["first_name"],
			"last_name": p["last_name"],
			"number": p["number"],
			"role": p["role"],
			"birthday": p["birthday"],
			"national": p["national"],
			"picture_url": base + "pictures/" + p["picture"],
		} for p in TEAMS[team_id]["players"]]

	return 200, {"home_players": players(match["home_team_id"]),
		"guest_players": players(match["guest_team_id"])}


def vote(query, base):
	global next_vote_id
	try:
		device_id = (query.get("device_id") or [""])[0]
		player_id = int_param(query, "player_id")
		match_id = int_param(query, "match_id")
	except BadRequest as e:
		return 200, {"success": 0, "error": str(e)}
	match = MATCHES.get(match_id)
	if not device_id:
		return 200, {"success": 0, "error": "missing device_id"}
	if match is None:
		return 200, {"success": 0, "error": "unknown match"}
	if not match["poll_open"]:
		return 200, {"success": 0, "error": "poll closed"}
	team_players = TEAMS[match["home_team_id"]]["players"] + TEAMS[match["guest_team_id"]]["players"]
	if player_id not in [p["id"] for p in team_players]:
		return 200, {"success": 0, "error": "player not in this match"}
	with lock:
		key = (device_id, match_id)
		previous = VOTES.get(key)
		if previous is not None:
			# One vote per device and match: the new choice replaces the old one.
			previous["player_id"] = player_id
			vote_id = previous["vote_id"]
		else:
			vote_id = next_vote_id
			next_vote_id += 1
			VOTES[key] = {"vote_id": vote_id, "player_id": player_id}
	answer = {"success": 1, "update": previous is not None, "vote_id": vote_id,
		"has_prize": "prize" in match}
	if "prize" in match:
		answer["prize_description"] = match["prize"]
	return 200, answer


def closed_polls(query, base):
	mvps = []
	with lock:
		votes = list(VOTES.items())
	for m in matches_of(query, False):
		counts = {}
		for (device_id, match_id), v in votes:
			if match_id == m["match_id"]:
				counts[v["player_id"]] = counts.get(v["player_id"], 0) + 1
		if not counts:
			continue
		# Most votes wins; a tie goes to the lower player id.
		player_id = min(counts, key=lambda pid: (-counts[pid], pid))
		player = next(p for t in (m["home_team_id"], m["guest_team_id"])
			for p in TEAMS[t]["players"] if p["id"] == player_id)
		mvps.append({
			"match_id": m["match_id"],
			"home_team_name": TEAMS[m["home_team_id"]]["name"],
			"guest_team_name": TEAMS[m["guest_team_id"]]["name"],
			"player_id": player_id,
			"first_name": player["first_name"],
			"last_name": player["last_name"],
			"num_votes": counts[player_id],
		})
	return 200, {"mvps": mvps}


SCRIPTS = {
	"get_active_polls.php": active_polls,
	"get_match_players.php": match_players,
	"vote.php": vote,
	"get_closed_polls.php": closed_polls,
}


class Handler(BaseHTTPRequestHandler):

	def do_GET(self):
		url = urlsplit(self.path)
		path = re.sub("/+", "/", url.path)
		prefix, _, name = path.rpartition("/")
		if prefix.endswith("/pictures") or prefix == "pictures":
			return self.send_picture(name)
		script = SCRIPTS.get(name)
		if script is None:
			return self.send_json(404, {"error": "not found"})
		host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
		base = "http://" + host + prefix + "/"
		try:
			status, answer = script(parse_qs(url.query), base)
		except BadRequest as e:
			status, answer = 400, {"error": str(e)}
		self.send_json(status, answer)

	def send_picture(self, name):
		file_path = os.path.join(PICTURES_DIR, name)
		if not re.fullmatch(r"[A-Za-z0-9_-]+\.png", name) or not os.path.isfile(file_path):
			return self.send_json(404, {"error": "not found"})
		with open(file_path, "rb") as f:
			body = f.read()
		self.send_response(200)
		self.send_header("Content-Type", "image/png")
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def send_json(self, status, answer):
		body = json.dumps(answer).encode("utf-8")
		self.send_response(status)
		self.send_header("Content-Type", "application/json; charset=utf-8")
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def log_message(self, fmt, *args):
		pass


if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
