#!/usr/bin/env python3
"""STAND-IN for an LLM chat-completions server (OpenAI-style POST .../chat/completions).

No LLM can be had here, so this small server answers SemanticAnalyzer (S10) itself: it reads the
program's lists from the last user message (a JSON object), classes each paragraph name by its
words into a responsibility and derives the answer from those classes. It is not a model.

    python3 stubs/llm_stub.py [--port 8089]     (port 0 picks a free one; the URL is printed)
"""
import argparse
import json
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Checked in this order; a name goes to the class that most of its words match, the earlier
# class on a tie. A word matches a keyword it starts with (VALIDATE matches VALID).
RESPONSIBILITIES = [
    ("control", ["MAIN", "CONTROL", "INIT", "START", "FINISH", "EXIT", "DONE", "END", "TERM"]),
    ("file I/O", ["READ", "WRITE", "OPEN", "CLOSE", "FILE", "REWRITE", "LOAD", "SAVE"]),
    ("validation", ["VALID", "CHECK", "VERIF", "EDIT"]),
    ("calculation", ["CALC", "COMPUTE", "INTEREST", "TAX", "TOTAL", "SUM", "RATE", "AMOUNT"]),
    ("error handling", ["ERROR", "ABEND", "EXCEPT", "FAIL"]),
    ("reporting", ["REPORT", "PRINT", "DISPLAY", "LIST", "SUMMARY"]),
    ("database", ["DATABASE", "DB", "SQL", "UPDATE", "INSERT", "ROW", "TABLE"]),
    ("notification", ["EMAIL", "MAIL", "SEND", "NOTIFY", "NOTICE", "ALERT", "MESSAGE"]),
    ("logging/audit", ["AUDIT", "LOG", "TRACE", "HISTORY"]),
]


def classify(paragraph_name):
    words = [w for w in paragraph_name.upper().replace("_", "-").split("-") if w]
    best, best_hits = "other", 0
    for name, keywords in RESPONSIBILITIES:
        hits = sum(1 for w in words if any(w.startswith(k) for k in keywords))
        if hits > best_hits:
            best, best_hits = name, hits
    return best


def analyse(program):
    paragraphs = program.get("paragraphNames") or []
    responsibilities = [classify(p) for p in paragraphs]
    counts = Counter(responsibilities)
    if not responsibilities:
        return {"primaryResponsibility": "none", "responsibilities": [], "cohesionScore": 1.0,
                "isGodProgram": False, "confidence": 0.0,
                "explanation": "Program %s has no paragraphs to classify." % program.get("programName")}
    primary, primary_count = counts.most_common(1)[0]
    cohesion = primary_count / len(responsibilities)
    god = len(counts) >= 4 and cohesion < 0.4
    mix = ", ".join("%s (%d)" % (r, n) for r, n in counts.most_common())
    explanation = ("Program %s: %d paragraph(s) carry %d distinct responsibilities: %s. "
                   "The primary one, %s, covers %.0f%% of them; %s."
                   % (program.get("programName"), len(responsibilities), len(counts), mix,
                      primary, cohesion * 100,
                      "it mixes unrelated concerns" if god else "it stays focused enough"))
    classified = sum(1 for r in responsibilities if r != "other")
    return {"primaryResponsibility": primary, "responsibilities": responsibilities,
            "cohesionScore": round(cohesion, 3), "isGodProgram": god,
            "explanation": explanation, "confidence": round(classified / len(responsibilities), 3)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": "unknown path " + self.path}})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            user = [m for m in request["messages"] if m.get("role") == "user"][-1]
            answer = analyse(json.loads(user["content"]))
        except (ValueError, KeyError, IndexError, TypeError) as e:
            return self.reply(400, {"error": {"message": "bad request: %s" % e}})
        self.reply(200, {"object": "chat.completion", "model": request.get("model"),
                         "choices": [{"index": 0, "finish_reason": "stop",
                                      "message": {"role": "assistant", "content": json.dumps(answer)}}]})

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="LLM chat-completions stand-in for COBSmell S10")
    parser.add_argument("--port", type=int, default=8089)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("LLM stand-in listening on http://localhost:%d/v1/chat/completions" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
