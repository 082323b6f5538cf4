# Stand-in for the school's server, per-child endpoints (profile, parents, attendance, timetable, fees, payments, comments, reports, documents, exams, homework, weekly plans), used by the app's start and tests. Loaded by server.py; data from seed-student.json, kept in memory.
import calendar
import datetime
import hashlib
import html
import json
import os
import re
import sys

import seedday

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "seed-student.json"), encoding="utf-8") as f:
    DATA = seedday.moved(json.load(f))

RELATIONS = ["Father", "Mother", "Grand Father", "Grand Mother", "Brother", "Sister", "Uncle", "Aunt", "Cousin", "Friend", "Other"]
BLOOD_GROUPS = ["", "A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-"]
MARITAL = ["Married", "Separated", "Divorced"]
EMAIL = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")


def log(msg):
    print(msg, file=sys.stderr, flush=True)


def error(msg):
    return {"Status": "ERROR", "Message": msg}


def show_date(iso):  # "2026-12-15" -> "15 Dec 2026"
    return datetime.date.fromisoformat(iso).strftime("%d %b %Y") if iso else ""


def money(n):
    return "{:,}".format(n)


def url(base, name):  # a file name in stubs/files/ becomes a link back to this server
    return base + "files/" + name if name else ""


def child(params, db):
    """The account's child named by Student, or an error answer."""
    acc = next((a for a in db["accounts"] if a["AccountId"] == params.get("AccountId")), None)
    if acc is None:
        return None, error("Invalid Account, please re-login")
    s = next((s for s in db["students"] if s["Id"] == params.get("Student") and s[acc["Type"]]["CnicNo"] == acc["CnicNo"]), None)
    if s is None:
        return None, error("This child was not found on your account")
    return s, None


def page_of(items, params):
    try:
        page = int(params.get("PageNo", ""))
    except ValueError:
        page = 0
    if page < 1:
        return None
    ordered = sorted(items, key=lambda i: i["Id"], reverse=True)
    return ordered[(page - 1) * 25:page * 25]


def id_of(items, name):
    return next((i["id"] for i in items if i["name"].lower() == name.lower()), "0")


def place_ids(street, town_city):  # ("House 12, Kohinoor City", "Faisalabad") -> ("1", "101")
    text = (street + ", " + town_city).lower()
    for c in DATA["locations"]:
        if c["name"].lower() in text:
            return c["id"], next((t["id"] for t in c["towns"] if t["name"].lower() in text), "0")
    return "0", "0"


def place_name(town):  # town id -> "Kohinoor City, Faisalabad"
    for c in DATA["locations"]:
        for t in c["towns"]:
            if t["id"] == town:
                return "%s, %s" % (t["name"], c["name"])
    return None


def iso_date(d):  # "14-03-2016" or "2016-03-14" -> "2016-03-14"
    for fmt in ("%d-%m-%Y", "%Y-%m-%d"):
        try:
            return datetime.datetime.strptime(d, fmt).date().isoformat()
        except ValueError:
            pass
    return ""


def bad_phone(p, key, mobile=False, required=False):
    v = p.get(key, "")
    if v == "":
        return required
    return len(v) < 11 or (mobile and not v.startswith("03"))


def cannot_edit(params, db, s, info):
    acc = next(a for a in db["accounts"] if a["AccountId"] == params["AccountId"])
    if acc["Edit"] != "Y" or s["Status"] in ("Withdrawn", "Graduated"):
        return error("Profile revisions are not available for this child")
    if info.get("RevisionRequest", "Y") == "Y":
        return error("A revision request for this profile is already pending")
    return None


def store_revision(params, kind, s, fields):
    rev = {"Id": len(DATA["revisions"]) + 1, "Kind": kind, "Student": s["Id"], "AccountId": params["AccountId"],
           "DateTime": datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S"), "Fields": fields}
    if params.get("PictureName"):
        rev["PictureName"], rev["PictureData"] = params["PictureName"], params.get("PictureData", "")
    DATA["revisions"].append(rev)
    log("Revision request %d (%s) for student %s%s" % (rev["Id"], kind, s["Id"],
        ", picture %s (%d chars)" % (rev["PictureName"], len(rev["PictureData"])) if "PictureName" in rev else ""))


# ---- profile and parents ----

def get_student_profile(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    pi, ei = s["PersonalInfo"], s["EmergencyInfo"]
    city, town = place_ids(pi["StreetAddress"], pi["TownCity"])
    e_city, e_town = place_ids(ei["StreetAddress"], ei["TownCity"])
    return {"Status": "OK", "Phone": pi["Phone"], "Mobile": pi["Mobile"], "Email": pi["Email"], "City": city, "Town": town,
            "Address": pi["StreetAddress"], "PostalCode": pi["PostalCode"], "DateOfBirth": iso_date(pi["DateOfBirth"]),
            "Disability": pi["Disability"], "BloodGroup": pi["BloodGroup"], "Hand": pi["Hand"],
            "Religion": id_of(DATA["religions"], pi["Religion"]), "Nationality": id_of(DATA["nationalities"], pi["Nationality"]),
            "EmergencyName": ei["ContactName"], "EmergencyRelation": ei["Relation"], "EmergencyPhone": ei["Phone"],
            "EmergencyMobile": ei["Mobile"], "EmergencyCity": e_city, "EmergencyTown": e_town, "EmergencyAddress": ei["StreetAddress"],
            "Locations": DATA["locations"], "Religions": DATA["religions"], "Nationalities": DATA["nationalities"]}


def save_student_profile(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    p = params
    err = cannot_edit(p, db, s, s["PersonalInfo"])
    if err:
        return err
    if not p.get("Address", "").strip():
        return error("Please enter the Address")
    if bad_phone(p, "Phone") or bad_phone(p, "Mobile", True) or bad_phone(p, "EmergencyPhone") or bad_phone(p, "EmergencyMobile", True):
        return error("Please enter valid Phone and Mobile Numbers")
    if p.get("Email") and not EMAIL.fullmatch(p["Email"]):
        return error("Please enter a valid Email Address")
    if p.get("Town", "0") != "0" and place_name(p["Town"]) is None or p.get("EmergencyTown", "0") not in ("", "0") and place_name(p["EmergencyTown"]) is None:
        return error("Please select a valid Town")
    if p.get("DateOfBirth") and iso_date(p["DateOfBirth"]) != p["DateOfBirth"]:
        return error("Please enter a valid Date of Birth")
    if p.get("BloodGroup", "") not in BLOOD_GROUPS or p.get("Hand") not in ("Left", "Right") or p.get("EmergencyRelation") not in RELATIONS:
        return error("Please select valid options")
    if p.get("Religion", "0") not in ["0"] + [r["id"] for r in DATA["religions"]] or \
            p.get("Nationality", "0") not in ["0"] + [n["id"] for n in DATA["nationalities"]]:
        return error("Please select valid options")
    keys = ["Phone", "Mobile", "Email", "Town", "Address", "PostalCode", "DateOfBirth", "Disability", "BloodGroup", "Hand", "Religion",
            "Nationality", "EmergencyName", "EmergencyRelation", "EmergencyPhone", "EmergencyMobile", "EmergencyTown", "EmergencyAddress"]
    store_revision(p, "Student", s, {k: p.get(k, "") for k in keys})
    s["PersonalInfo"]["RevisionRequest"] = "Y"
    return {"Status": "OK", "Message": "Your Request has been Submitted successfully"}


def parent_info(params):
    return {"F": "FatherInfo", "M": "MotherInfo"}.get(params.get("Type"))


def get_parents_profile(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    key = parent_info(params)
    if key is None:
        return error("Invalid parent type")
    info = s[key]
    city, town = place_ids(info["StreetAddress"], info["TownCity"])
    answer = {k: info[k] for k in ["Name", "CnicNo", "Phone", "Mobile", "Email", "PostalCode", "Qualification", "Company",
                                    "Department", "Designation", "MaritalStatus"]}
    answer.update({"Status": "OK", "Address": info["StreetAddress"], "City": city, "Town": town,
                   "Occupation": id_of(DATA["occupations"], info["Occupation"]),
                   "Locations": DATA["locations"], "Occupations": DATA["occupations"]})
    return answer


def save_parents_profile(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    p, key = params, parent_info(params)
    if key is None:
        return error("Invalid parent type")
    err = cannot_edit(p, db, s, s[key])
    if err:
        return err
    if not p.get("Name", "").strip():
        return error("Please enter the Name")
    if p.get("CnicNo") and not re.fullmatch(r"\d{13}", p["CnicNo"].replace("-", "")):
        return error("Please enter a valid CNIC Number")
    if bad_phone(p, "Phone") or bad_phone(p, "Mobile", True, required=p["Type"] == "F"):
        return error("Please enter valid Phone and Mobile Numbers")
    if p.get("Email") and not EMAIL.fullmatch(p["Email"]):
        return error("Please enter a valid Email Address")
    if p.get("Town", "0") != "0" and place_name(p["Town"]) is None or p.get("MaritalStatus") not in MARITAL or \
            p.get("Occupation", "0") not in ["0"] + [o["id"] for o in DATA["occupations"]]:
        return error("Please select valid options")
    keys = ["Name", "CnicNo", "MaritalStatus", "Phone", "Mobile", "Email", "Town", "Address", "PostalCode", "Qualification",
            "Occupation", "Company", "Department", "Designation"]
    store_revision(p, key[:-4], s, {k: p.get(k, "") for k in keys})
    for other in db["students"]:  # the same parent on every child's record
        if other is s or (s[key]["CnicNo"] and other[key]["CnicNo"] == s[key]["CnicNo"]):
            other[key]["RevisionRequest"] = "Y"
    return {"Status": "OK", "Message": "Your Request has been Submitted successfully"}


# ---- attendance and timetable ----

def attendance(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    m = re.fullmatch(r"(\d{4})-(\d{2})", params.get("YearMonth", ""))
    if not m or not 1 <= int(m[2]) <= 12:
        return error("Invalid month")
    today = datetime.date.today()
    start = datetime.date.fromisoformat(DATA["attendance_from"])
    first, this = start.replace(day=1), today.replace(day=1)
    month = datetime.date(int(m[1]), int(m[2]), 1)
    if not first <= month <= this:
        return error("No attendance for " + month.strftime("%B %Y"))
    marks = dict(DATA["attendance"].get(s["Id"], {}))
    for leave in db.get("leaves", []):  # approved leave applications count as leave
        if leave["StudentId"] == s["Id"] and leave["Status"] == "Approved":
            d = datetime.date.fromisoformat(leave["FromDate"])
            while d <= datetime.date.fromisoformat(leave["ToDate"]):
                marks[str(d)] = "L"
                d += datetime.timedelta(days=1)
    cells = [{"Day": " ", "Status": ""} for _ in range(month.weekday())]  # Monday first, Sunday is column 7
    counts = {"P": 0, "A": 0, "L": 0, "H": 0}
    for n in range(1, calendar.monthrange(month.year, month.month)[1] + 1):
        day = month.replace(day=n)
        if str(day) in DATA["holidays"]:
            st = "H"
        elif day.weekday() == 6 or day > today or day < start:
            st = ""
        else:
            st = marks.get(str(day), "P")
        counts[st] = counts.get(st, 0) + 1
        cells.append({"Day": str(n), "Status": st})
    cells += [{"Day": " ", "Status": ""} for _ in range(42 - len(cells))]
    prev = (month - datetime.timedelta(days=1)).replace(day=1)
    nxt = (month + datetime.timedelta(days=31)).replace(day=1)
    return {"Status": "OK", "MonthYear": month.strftime("%B %Y"),
            "PrevMonth": prev.strftime("%Y-%m") if prev >= first else "", "NextMonth": nxt.strftime("%Y-%m") if nxt <= this else "",
            "Presents": str(counts["P"]), "Absents": str(counts["A"]), "Leaves": str(counts["L"]), "Holidays": str(counts["H"]),
            "Attendance": cells}


def timetable(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    days = {}
    for n in range(1, 7):
        bell = DATA["bell"]["saturday" if n == 6 else "weekday"]
        periods = DATA["timetable"].get(s["Id"], {}).get("Day%d" % n, [])
        days["Day%d" % n] = [{"Id": i + 1, "Timing": bell[i], "Subject": subject, "Teacher": DATA["teachers"][t]["Name"],
                              "Gender": DATA["teachers"][t]["Gender"], "Picture": url(base, DATA["teachers"][t]["Picture"])}
                             for i, (subject, t) in enumerate(periods)]
    return {"Status": "OK", "Timetable": days}


# ---- fees and payments ----

def amount_of(v):
    return sum(f["Amount"] for f in v["FeeDetails"]) + int(v["Fine"])


def overdue(v):
    return not v["PaidDate"] and v["DueDate"] < str(datetime.date.today())


def find_voucher(no):
    for sid, vs in DATA["vouchers"].items():
        for v in vs:
            if v["VoucherNo"] == no:
                return sid, v
    return None, None


def billing(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    out = []
    for v in DATA["vouchers"].get(s["Id"], []):
        out.append({"Id": v["Id"], "VoucherNo": v["VoucherNo"], "Title": v["Title"], "Session": v["Session"],
                    "School": v.get("School", s["School"]), "Class": v.get("Class", s["Class"]), "Section": v.get("Section", s["Section"]),
                    "IssueDate": show_date(v["IssueDate"]), "DueDate": show_date(v["DueDate"]), "PaidDate": show_date(v["PaidDate"]),
                    "Concession": v["Concession"], "Amount": money(amount_of(v)), "Fine": v["Fine"],
                    "Defaulter": "Y" if overdue(v) else "N",
                    "FeeDetails": [{"Category": f["Category"], "Comments": f["Comments"], "Amount": money(f["Amount"])} for f in v["FeeDetails"]],
                    "VoucherUrl": base + "download-fee.php?FeeId=" + v["VoucherNo"]})
    unpaid = [v for v in DATA["vouchers"].get(s["Id"], []) if not v["PaidDate"]]
    default = sum(amount_of(v) for v in unpaid if overdue(v))
    payable = sum(amount_of(v) for v in unpaid)
    return {"Status": "OK", "Vouchers": out, "DefaultAmount": money(default) if default else "",
            "PayableAmount": money(payable) if payable else "", "AdvanceFee": DATA["advance_fee"].get(s["Id"], "0")}


def make_pdf(title, lines):
    """A one-page PDF showing a title and lines of text."""
    esc = lambda t: t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    text = "BT /F1 18 Tf 50 790 Td (%s) Tj /F1 11 Tf 0 -30 Td 16 TL " % esc(title) + " ".join("(%s) '" % esc(l) for l in lines) + " ET"
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(text.encode("latin-1", "replace")), text),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    pdf, offsets = b"%PDF-1.4\n", []
    for n, o in enumerate(objs, 1):
        offsets.append(len(pdf))
        pdf += ("%d 0 obj\n%s\nendobj\n" % (n, o)).encode("latin-1", "replace")
    xref = len(pdf)
    pdf += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + "".join("%010d 00000 n \n" % o for o in offsets)).encode()
    pdf += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)).encode()
    return pdf


def download_fee(params, db, base):
    sid, v = find_voucher(params.get("FeeId", ""))
    if v is None:
        return error("This fee voucher was not found")
    s = next((s for s in db["students"] if s["Id"] == sid), {"Name": "", "RegistrationNo": "", "Class": "", "Section": "", "School": ""})
    lines = ["Voucher No: " + v["VoucherNo"], "Student: %s (# %s)" % (s["Name"], s["RegistrationNo"]),
             "Class: %s (%s)" % (v.get("Class", s["Class"]), v.get("Section", s["Section"])), "School: " + v.get("School", s["School"]),
             "Session: " + v["Session"], "Issue Date: " + show_date(v["IssueDate"]), "Due Date: " + show_date(v["DueDate"]), ""]
    lines += ["%s%s: Rs %s" % (f["Category"], " (%s)" % f["Comments"] if f["Comments"] else "", money(f["Amount"])) for f in v["FeeDetails"]]
    if v["Fine"] != "0":
        lines.append("Fine: Rs " + v["Fine"])
    lines += ["", "Total: Rs " + money(amount_of(v)), "Paid on " + show_date(v["PaidDate"]) if v["PaidDate"] else "Unpaid"]
    return "application/pdf", make_pdf(v["Title"] + " - Fee Voucher", lines)


def pay_page(gateway, v):
    if v is None:
        body = "<h2>Voucher not found</h2><p>This fee voucher is not known to the billing service.</p>"
    else:
        state = "Paid on " + show_date(v["PaidDate"]) if v["PaidDate"] else "Unpaid"
        body = "<h2>%s</h2><p>Fee Voucher <b>%s</b>: %s</p><p>Amount: Rs %s, due %s</p><p>Status: <b id=\"status\">%s</b></p>" % (
            html.escape(gateway), v["VoucherNo"], html.escape(v["Title"]), money(amount_of(v)), show_date(v["DueDate"]), state)
    page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>%s</body></html>" % (html.escape(gateway), body)
    return "text/html; charset=utf-8", page.encode("utf-8")


def pay(params, db, base):
    """<server>/api/pay/<md5 of VoucherNo>/ (Alpha, Card, JazzCash): the path ends in "/", so base ends in the md5."""
    parts = base.rstrip("/").split("/")
    if len(parts) < 2 or parts[-2] != "pay":
        return error("Not found")
    v = next((v for vs in DATA["vouchers"].values() for v in vs if hashlib.md5(v["VoucherNo"].encode()).hexdigest() == parts[-1].lower()), None)
    return pay_page("Online Payment", v)


def gateway_index(params, db, base):
    """<server>/api/payments/blinq/index.php?VoucherNo=... and .../kuickpay/index.php?VoucherNo=..."""
    gateway = base.rstrip("/").split("/")[-1]
    if gateway not in ("blinq", "kuickpay"):
        return error("Not found")
    return pay_page({"blinq": "Blinq", "kuickpay": "KuickPay"}[gateway], find_voucher(params.get("VoucherNo", ""))[1])


# ---- comments, reports, documents, exams ----

def comments(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    return {"Status": "OK", "Comments": [{"Id": c["Id"], "Title": c["Title"], "Comment": c["Comment"], "Date": show_date(c["Date"]),
                                          "Nature": c["Nature"]} for c in DATA["comments"].get(s["Id"], [])]}


def daily_report(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    return {"Status": "OK", "DailyReport": [{"Id": r["Id"], "Month": r["Month"], "Year": r["Year"], "FromDate": show_date(r["FromDate"]),
                                             "ToDate": show_date(r["ToDate"]),
                                             "FileName": "Daily Report - %s %s - %s.pdf" % (r["Month"], r["Year"], s["Id"]),
                                             "DownloadUrl": url(base, "s-report.pdf")} for r in DATA["daily_reports"].get(s["Id"], [])]}


def documents(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    return {"Status": "OK", "Documents": [{"Id": d["Id"], "Title": d["Title"], "Details": d["Details"], "File": url(base, d["File"])}
                                          for d in DATA["documents"].get(s["Id"], [])]}


def grade(marks, total):
    pc = 100.0 * marks / total
    return next(g for limit, g in [(90, "A+"), (80, "A"), (70, "B"), (60, "C"), (50, "D"), (40, "E"), (0, "F")] if pc >= limit)


def exams(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    out = []
    for e in DATA["exams"].get(s["Id"], []):
        published = e["Published"] == "Y" and e["Subjects"]
        subjects = [{"Subject": x["Subject"], "Teacher": DATA["teachers"][x["Teacher"]]["Name"], "Marks": str(x["Marks"]),
                     "Total": str(x["Total"]), "Grade": grade(x["Marks"], x["Total"])} for x in e["Subjects"]] if published else []
        marks, total = sum(x["Marks"] for x in e["Subjects"]), sum(x["Total"] for x in e["Subjects"])
        passed = all(x["Grade"] != "F" for x in subjects)
        out.append({"Id": e["Id"], "Title": e["Title"], "Session": e["Session"], "School": s["School"], "Class": s["Class"],
                    "Section": s["Section"], "Total": str(total) if published else "-", "Marks": str(marks) if published else "-",
                    "Status": ("Pass" if passed else "Fail") if published else "", "Comments": e["Comments"], "Subjects": subjects,
                    "Published": "Y" if published else "N", "DateSheet": url(base, e["DateSheet"]), "Syllabus": url(base, e["Syllabus"]),
                    "ReportCard": url(base, e["ReportCard"]) if published else ""})
    return {"Status": "OK", "Exams": out}


# ---- homework and weekly plans (pages of 25) ----

def homework(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    page = page_of(DATA["homework"].get(s["Id"], []), params)
    if page is None:
        return error("Invalid page number")
    out = []
    for h in page:
        row = {"Id": h["Id"], "Subject": h["Subject"], "Date": show_date(h["Date"]), "Details": h["Details"]}
        if "Topic" in h:
            row["Topic"] = h["Topic"]
        if "Attachments" in h:
            row["Attachments"] = [{"Type": a["Type"], "URL": url(base, a["URL"]), "Title": a["Title"]} for a in h["Attachments"]]
        out.append(row)
    return {"Status": "OK", "Homework": out}


def weekly_plans(params, db, base):
    s, err = child(params, db)
    if err:
        return err
    page = page_of(DATA["weekly_plans"].get(s["Id"], []), params)
    if page is None:
        return error("Invalid page number")
    return {"Status": "OK", "WeeklyPlans": [{"Id": w["Id"], "WeekNo": w["WeekNo"], "Date": show_date(w["Date"]), "Comments": w["Comments"],
                                             "Details": w["Details"], "DownloadUrl": "files/" + w["File"]} for w in page]}


ROUTES = {
    "get-student-profile.php": get_student_profile, "save-student-profile.php": save_student_profile,
    "get-parents-profile.php": get_parents_profile, "save-parents-profile.php": save_parents_profile,
    "attendance.php": attendance, "timetable.php": timetable, "billing.php": billing, "download-fee.php": download_fee,
    "": pay, "index.php": gateway_index,
    "comments.php": comments, "daily-report.php": daily_report, "documents.php": documents, "exams.php": exams,
    "homework.php": homework, "weekly-plans.php": weekly_plans,
}
