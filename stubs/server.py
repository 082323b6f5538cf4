# Stand-in for the school's PHP server (api/parents/*.php), used by the app's start and tests: real state from seed.json, kept in memory.
import datetime
import html
import json
import mimetypes
import os
import random
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
sys.path.insert(0, HERE)
import seedday

with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
    DB = seedday.moved(json.load(f))
DB["pins"] = {}       # Code -> a PIN sent to a mobile, and whether it was verified
DB["pin_count"] = {}  # "yyyy-mm-dd mobile" -> PIN requests that day
LOCK = threading.Lock()


def log(msg):
    print(msg, file=sys.stderr, flush=True)


def error(msg):
    return {"Status": "ERROR", "Message": msg}


def now():
    return datetime.datetime.now()


def show_date(iso):  # "2026-12-15" -> "15 Dec 2026"
    return datetime.date.fromisoformat(iso[:10]).strftime("%d %b %Y")


def show_datetime(iso):  # "2026-12-15 10:30[:00]" -> "15 Dec 2026 10:30 AM"
    return datetime.datetime.fromisoformat(iso).strftime("%d %b %Y %I:%M %p")


def to_html(text):
    return html.escape(text, quote=False).replace("\n", "<br>")


def url(base, name):  # a file name in stubs/files/ becomes a link back to this server
    return name if name.startswith("http") else base + "files/" + name


def attachments(base, items):
    out = []
    for a in items:
        link = a.get("URL") or a["File"]
        out.append({"Type": a["Type"], "URL": url(base, link), "Title": a["Title"]})
    return out


def account(db, params):
    return next((a for a in db["accounts"] if a["AccountId"] == params.get("AccountId")), None)


def children(db, acc):
    return [s for s in db["students"] if s[acc["Type"]]["CnicNo"] == acc["CnicNo"]]


def student_out(base, s):
    keys = ["Id", "Name", "RegistrationNo", "Class", "Section", "School", "Gender", "Status", "Picture",
            "PersonalInfo", "EmergencyInfo", "FatherInfo", "MotherInfo"]
    out = {k: s[k] for k in keys}
    out["Picture"] = url(base, s["Picture"])
    return out


def as_int(params, key):
    try:
        return int(params.get(key, ""))
    except ValueError:
        return None


def next_id(items, key="Id"):
    return max([int(i[key]) for i in items] + [0]) + 1


def class_of(s):
    return "%s (%s)" % (s["Class"], s["Section"])


# ---- start and account ----

def version(params, db, base):
    return {"Status": "OK", "Version": db["version"]["Version"], "Code": db["version"]["Code"]}


def login(params, db, base):
    acc = next((a for a in db["accounts"] if a["Username"] == params.get("Username", "")), None)
    if acc is None or acc["Password"] != params.get("Password", ""):
        return error("Invalid Username or Password, please try again")
    acc["TokenId"] = params.get("TokenId", "")
    answer = {"Status": "OK", "Students": [student_out(base, s) for s in children(db, acc)]}
    for k in ["AccountId", "Username", "Type", "Facebook", "Blog", "Events", "Edit"]:
        answer[k] = acc[k]
    return answer


def students(params, db, base):
    acc = account(db, params)
    if acc is None:
        return error("Invalid Account, please re-login")
    return {"Status": "OK", "Students": [student_out(base, s) for s in children(db, acc)]}


def send_pin(params, db, purpose):
    mobile = params["MobileNo"]
    day = "%s %s" % (datetime.date.today(), mobile)
    if db["pin_count"].get(day, 0) >= 5:
        return error("You cannot re-try more, please contact school office or try again after 24 Hours.")
    db["pin_count"][day] = db["pin_count"].get(day, 0) + 1
    pin = "%06d" % random.randint(0, 999999)
    code = "%016x" % random.getrandbits(64)
    db["pins"][code] = {"Pin": pin, "Purpose": purpose, "Type": params["Type"], "CnicNo": params.get("CnicNo", ""),
                        "MobileNo": mobile, "Verified": False}
    log("SMS to %s: your Campus Portal PIN Code is %s" % (mobile, pin))
    return {"Status": "OK", "Code": code, "Message": "A PIN Code has been sent to your mobile number"}


def generate_pin_code(params, db, base):
    t, cnic, mobile, voucher = (params.get(k, "") for k in ["Type", "CnicNo", "MobileNo", "VoucherNo"])
    if t not in ("Father", "Mother"):
        return error("Please select Father or Mother")
    found = [s for s in db["students"] if s[t]["CnicNo"] == cnic and s[t]["MobileNo"] == mobile and voucher in s["VoucherNos"]]
    if not found:
        return error("The details you entered do not match the school's records")
    if any(a["Username"] == mobile for a in db["accounts"]):
        return error("An account already exists for this mobile number, please login or reset your password")
    return send_pin(params, db, "setup")


def check_pin(params, db, purpose, with_cnic):
    entry = db["pins"].get(params.get("Code", ""))
    if entry is None or entry["Purpose"] != purpose or entry["MobileNo"] != params.get("MobileNo") \
            or entry["Type"] != params.get("Type") or (with_cnic and entry["CnicNo"] != params.get("CnicNo")):
        return error("Your request has expired, please generate a new PIN Code")
    if entry["Pin"] != params.get("PinCode", ""):
        return error("Invalid PIN Code, please enter the PIN Code sent to your mobile")
    entry["Verified"] = True
    return {"Status": "OK", "Message": "PIN Code verified"}


def verified_pin(db, purpose, params):
    for code, e in db["pins"].items():
        if e["Verified"] and e["Purpose"] == purpose and e["MobileNo"] == params.get("MobileNo") and e["Type"] == params.get("Type") \
                and (purpose == "reset" or e["CnicNo"] == params.get("CnicNo")):
            return code
    return None


def verify_pin_code(params, db, base):
    return check_pin(params, db, "setup", True)


def setup_account(params, db, base):
    code = verified_pin(db, "setup", params)
    if code is None:
        return error("Please verify your mobile number first")
    if len(params.get("Password", "")) < 5:
        return error("The Password length should be minimum 5 characters")
    mobile, t, cnic = params["MobileNo"], params["Type"], params["CnicNo"]
    if any(a["Username"] == mobile for a in db["accounts"]):
        return error("An account already exists for this mobile number")
    kid = next(s for s in db["students"] if s[t]["CnicNo"] == cnic)
    db["accounts"].append({"AccountId": str(next_id(db["accounts"], "AccountId")), "Username": mobile,
                           "Password": params["Password"], "Type": t, "CnicNo": cnic, "Name": kid[t + "Info"]["Name"],
                           "Facebook": "Y", "Blog": "Y", "Events": "Y", "Edit": "Y", "TokenId": ""})
    del db["pins"][code]
    log("Account created for %s (%s)" % (mobile, t))
    return {"Status": "OK", "Message": "Your Account has been Created successfully"}


def generate_account_pin_code(params, db, base):
    acc = next((a for a in db["accounts"] if a["Username"] == params.get("MobileNo") and a["Type"] == params.get("Type")
                and a["CnicNo"] == params.get("CnicNo")), None)
    if acc is None:
        return error("No account was found with these details")
    return send_pin(params, db, "reset")


def verify_account_pin_code(params, db, base):
    return check_pin(params, db, "reset", False)


def reset_password(params, db, base):
    code = verified_pin(db, "reset", params)
    if code is None:
        return error("Please verify your mobile number first")
    if len(params.get("Password", "")) < 5:
        return error("The Password length should be minimum 5 characters")
    acc = next(a for a in db["accounts"] if a["Username"] == params["MobileNo"] and a["Type"] == params["Type"])
    acc["Password"] = params["Password"]
    del db["pins"][code]
    return {"Status": "OK", "Message": "Your Account Password has been Reset successfully"}


def update_password(params, db, base):
    acc = account(db, params)
    if acc is None or acc["Username"] != params.get("Username"):
        return error("Invalid Account, please re-login")
    if acc["Password"] != params.get("OldPassword"):
        return error("Your current Password is not correct")
    if len(params.get("NewPassword", "")) < 5:
        return error("The new Password length should be minimum 5 characters")
    acc["Password"] = params["NewPassword"]
    return {"Status": "OK", "Message": "Your Account Password has been Updated successfully"}


# ---- home tabs ----

def notices(params, db, base):
    page = as_int(params, "PageNo")
    if account(db, params) is None or page is None:
        return error("Invalid request")
    page = max(page, 1)  # a list shorter than a page leaves the app's page number at 0
    ordered = sorted(db["notices"], key=lambda n: (n["Date"], n["Id"]), reverse=True)
    out = [{"Id": n["Id"], "Title": n["Title"], "Date": show_date(n["Date"]), "Notice": n["Notice"],
            "Attachments": attachments(base, n["Attachments"])} for n in ordered[(page - 1) * 25:page * 25]]
    return {"Status": "OK", "Notices": out}


def events(params, db, base):
    if account(db, params) is None:
        return error("Invalid Account, please re-login")
    today = datetime.date.today()
    monday = today - datetime.timedelta(days=today.weekday())

    def heading(ev, upcoming):
        start = datetime.date.fromisoformat(ev["StartDate"])
        if upcoming:
            start = max(start, today)  # an event under way counts from today
            if start < monday + datetime.timedelta(days=7):
                return -1, "This Week"
            if start < monday + datetime.timedelta(days=14):
                return -2, "Next Week"
        return -(start.year * 100 + start.month), start.strftime("%B %Y")

    def listed(evs, upcoming):
        out, seen = [], set()
        for e in evs:
            hid, title = heading(e, upcoming)
            if hid not in seen:
                seen.add(hid)
                out.append({"Id": str(hid), "Category": "", "Title": title, "Venue": "", "Details": "", "StartTime": "",
                            "EndTime": "", "StartDate": "", "EndDate": "", "Day": "", "School": "", "Class": ""})
            row = {k: e[k] for k in ["Category", "Title", "Venue", "Details", "StartTime", "EndTime", "School", "Class"]}
            row.update({"Id": str(e["Id"]), "StartDate": show_date(e["StartDate"]), "EndDate": show_date(e["EndDate"]),
                        "Day": datetime.date.fromisoformat(e["StartDate"]).strftime("%d %b")})
            out.append(row)
        return out

    upcoming = sorted([e for e in db["events"] if e["EndDate"] >= str(today)], key=lambda e: e["StartDate"])
    past = sorted([e for e in db["events"] if e["EndDate"] < str(today)], key=lambda e: e["StartDate"], reverse=True)
    return {"Status": "OK", "UpcomingEvents": listed(upcoming, True), "PastEvents": listed(past, False)}


def blog_comment(base, c):
    return {"Id": c["Id"], "Name": c["Name"], "DateTime": show_datetime(c["DateTime"]), "Comments": c["Comments"],
            "Picture": url(base, c["Picture"])}


def post_comments_of(db, post):
    return sorted([c for c in db["post_comments"] if c["Post"] == post], key=lambda c: c["Id"], reverse=True)


def posts(params, db, base):
    last = as_int(params, "LastPost")
    kind = params.get("RequestType", "")
    if account(db, params) is None or last is None or kind not in ("", "N"):
        return error("Invalid request")
    out = []
    for p in sorted(db["posts"], key=lambda p: p["Id"], reverse=True):
        if kind == "N" and p["Id"] <= last:
            continue
        pics = [url(base, x) for x in p["Pictures"]] + ["", "", ""]
        comments = post_comments_of(db, p["Id"])
        out.append({"Id": p["Id"], "Title": p["Title"], "Category": p["Category"], "DateTime": show_datetime(p["DateTime"]),
                    "Summary": p["Summary"], "Details": p["Details"], "Picture1": pics[0], "Picture2": pics[1],
                    "Picture3": pics[2], "Pictures": pics[3:-3], "VideoUrl": url(base, p["VideoUrl"]) if p["VideoUrl"] else "",
                    "Count": len(comments), "Comments": [blog_comment(base, c) for c in comments[:5]], "PostUrl": p["PostUrl"]})
    return {"Status": "OK", "Posts": out}


def post_comments(params, db, base):
    post, last = as_int(params, "Post"), as_int(params, "LastComment")
    if account(db, params) is None or last is None or not any(p["Id"] == post for p in db["posts"]):
        return error("Invalid request")
    older = [c for c in post_comments_of(db, post) if c["Id"] < last]
    return {"Status": "OK", "Comments": [blog_comment(base, c) for c in older[:5]]}


def save_comments(params, db, base):
    acc, post = account(db, params), as_int(params, "Post")
    if acc is None or not any(p["Id"] == post for p in db["posts"]):
        return error("Invalid request")
    if not params.get("Comments", "").strip():
        return error("Please enter your comments")
    c = {"Id": next_id(db["post_comments"]), "Post": post, "Name": acc["Name"], "DateTime": now().strftime("%Y-%m-%d %H:%M"),
         "Comments": to_html(params["Comments"].strip()), "Picture": "avatar.png"}
    db["post_comments"].append(c)
    answer = {"Status": "OK", "Count": len(post_comments_of(db, post))}
    answer.update(blog_comment(base, c))
    return answer


def facebook(params, db, base):
    if account(db, params) is None:
        return error("Invalid Account, please re-login")
    out = []
    for p in sorted(db["facebook"], key=lambda p: p["Index"]):
        atts = []
        for a in p["Attachments"]:
            if "Image" in a:
                atts.append({"Type": a["Type"], "Image": url(base, a["Image"])})
            else:
                atts.append({"Type": a["Type"], "URL": url(base, a["URL"]), "Title": a["Title"]})
        out.append({"Index": p["Index"], "Title": p["Title"], "DateTime": show_datetime(p["DateTime"]), "Details": p["Details"],
                    "Picture": url(base, p["Picture"]) if p["Picture"] else "", "Attachments": atts})
    return {"Status": "OK", "Posts": out}


# ---- leaves and meetings ----

def leave_out(base, db, l):
    s = next(s for s in db["students"] if s["Id"] == l["StudentId"])
    return {"Id": l["Id"], "Student": s["Name"], "Class": class_of(s), "Details": to_html(l["Details"]),
            "FromDate": show_date(l["FromDate"]), "ToDate": show_date(l["ToDate"]), "Status": l["Status"],
            "Attachments": attachments(base, l["Attachments"])}


def leaves(params, db, base):
    if account(db, params) is None:
        return error("Invalid Account, please re-login")
    mine = [l for l in db["leaves"] if l["AccountId"] == params["AccountId"]]
    return {"Status": "OK", "Leaves": [leave_out(base, db, l) for l in sorted(mine, key=lambda l: l["Id"], reverse=True)]}


def save_leave(params, db, base):
    acc = account(db, params)
    if acc is None:
        return error("Invalid Account, please re-login")
    ids = [i for i in params.get("Students", "").split(",") if i]
    kids = {s["Id"] for s in children(db, acc)}
    if not ids or any(i not in kids for i in ids):
        return error("Please select a Child")
    try:
        start = datetime.date.fromisoformat(params.get("FromDate", ""))
        end = datetime.date.fromisoformat(params.get("ToDate", ""))
    except ValueError:
        return error("Please select the Leave Date(s)")
    if end < start:
        return error("The leave cannot end before it starts")
    if not params.get("Details", "").strip():
        return error("Please enter the Leave Details")
    added = []
    for i in ids:
        l = {"Id": next_id(db["leaves"]), "AccountId": acc["AccountId"], "StudentId": i, "FromDate": str(start),
             "ToDate": str(end), "Details": params["Details"].strip(), "Status": "Pending", "Attachments": []}
        db["leaves"].append(l)
        added.append(leave_out(base, db, l))
    return {"Status": "OK", "Message": "Your Application has been Submitted successfully", "Leaves": added}


STATUS_COLOUR = {"Pending": "#da9f00", "Approved": "#00bb00", "Declined": "#cc0000", "Held": "#005f93"}


def ptm_out(db, r):
    s = next(s for s in db["students"] if s["Id"] == r["StudentId"])
    return {"Id": r["Id"], "Student": s["Name"], "Class": class_of(s), "Details": to_html(r["Details"]),
            "DateTime": show_datetime(r["DateTime"]),
            "Status": '<font color="%s">%s</font>' % (STATUS_COLOUR.get(r["Status"], "#222222"), r["Status"]),
            "Comments": len([c for c in db["ptm_comments"] if c["Request"] == r["Id"]])}


def ptm_requests(params, db, base):
    if account(db, params) is None:
        return error("Invalid Account, please re-login")
    mine = [r for r in db["ptm_requests"] if r["AccountId"] == params["AccountId"]]
    return {"Status": "OK", "Requests": [ptm_out(db, r) for r in sorted(mine, key=lambda r: r["Id"], reverse=True)]}


def save_ptm_request(params, db, base):
    acc = account(db, params)
    if acc is None:
        return error("Invalid Account, please re-login")
    if params.get("Student") not in {s["Id"] for s in children(db, acc)}:
        return error("Please select a Child")
    try:
        when = datetime.datetime.strptime(params.get("DateTime", ""), "%Y-%m-%d %H:%M:%S")
    except ValueError:
        return error("Please select the Date and Time")
    if when <= now():
        return error("Please select a future Date and Time")
    if not params.get("Details", "").strip():
        return error("Please enter the Request Details")
    r = {"Id": next_id(db["ptm_requests"]), "AccountId": acc["AccountId"], "StudentId": params["Student"],
         "DateTime": when.strftime("%Y-%m-%d %H:%M:%S"), "Details": params["Details"].strip(), "Status": "Pending"}
    db["ptm_requests"].append(r)
    return {"Status": "OK", "Message": "Your Request has been Submitted successfully", "Request": ptm_out(db, r)}


def own_request(db, params):
    acc, rid = account(db, params), as_int(params, "Request")
    r = next((r for r in db["ptm_requests"] if r["Id"] == rid), None)
    return acc, (r if acc is not None and r is not None and r["AccountId"] == acc["AccountId"] else None)


def ptm_comments(params, db, base):
    acc, r = own_request(db, params)
    if r is None:
        return error("This request was not found")
    out = [{"Id": c["Id"], "Type": c["Type"], "User": c["User"], "DateTime": show_datetime(c["DateTime"]),
            "Comments": c["Comments"]} for c in db["ptm_comments"] if c["Request"] == r["Id"]]
    return {"Status": "OK", "Comments": sorted(out, key=lambda c: c["Id"], reverse=True)}


def save_ptm_comments(params, db, base):
    acc, r = own_request(db, params)
    if r is None:
        return error("This request was not found")
    if not params.get("Comments", "").strip():
        return error("Please enter your comments")
    db["ptm_comments"].append({"Id": next_id(db["ptm_comments"]), "Request": r["Id"], "Type": "P", "User": acc["Name"],
                               "DateTime": now().strftime("%Y-%m-%d %H:%M:%S"), "Comments": params["Comments"].strip()})
    return {"Status": "OK", "Message": "Your Comments have been submitted successfully"}


ROUTES = {
    "version.php": version, "login.php": login, "students.php": students,
    "generate-pin-code.php": generate_pin_code, "verify-pin-code.php": verify_pin_code, "setup-account.php": setup_account,
    "generate-account-pin-code.php": generate_account_pin_code, "verify-account-pin-code.php": verify_account_pin_code,
    "reset-password.php": reset_password, "update-password.php": update_password,
    "notices.php": notices, "events.php": events, "posts.php": posts, "post-comments.php": post_comments,
    "save-comments.php": save_comments, "facebook.php": facebook, "leaves.php": leaves, "save-leave.php": save_leave,
    "ptm-requests.php": ptm_requests, "save-ptm-request.php": save_ptm_request, "ptm-comments.php": ptm_comments,
    "save-ptm-comments.php": save_ptm_comments,
}

try:
    import student_api
    ROUTES.update(student_api.ROUTES)
except ImportError as e:
    if e.name != "student_api":
        raise
    log("student_api.py not found: serving this file's endpoints only")


class Handler(BaseHTTPRequestHandler):
    def answer(self, body):
        parts = urllib.parse.urlsplit(self.path)
        folder, _, name = parts.path.rpartition("/")
        params = {k: v[-1] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        params.update({k: v[-1] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()})
        base = "http://%s%s/" % (self.headers.get("Host", "127.0.0.1"), folder)
        if name in ROUTES:
            with LOCK:
                result = ROUTES[name](params, DB, base)
            if isinstance(result, dict):
                result = ("application/json", json.dumps(result).encode("utf-8"))
            self.send(200, *result)
        elif name and os.path.isfile(os.path.join(FILES, name)):
            with open(os.path.join(FILES, name), "rb") as f:
                self.send(200, mimetypes.guess_type(name)[0] or "application/octet-stream", f.read())
        else:
            self.send(404, "application/json", json.dumps(error("Not found: " + name)).encode("utf-8"))

    def send(self, code, kind, data):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        self.answer("")

    do_HEAD = do_GET

    def do_POST(self):
        size = int(self.headers.get("Content-Length") or 0)
        self.answer(self.rfile.read(size).decode("utf-8"))

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("READY %d %d" % (server.server_address[1], seedday.WEEKS), flush=True)  # the port, and the weeks the seed's dates moved
    server.serve_forever()
