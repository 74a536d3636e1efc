"""Stand-in for the prayer table page of www.mara.gov.om (calendar_page1.asp?year=&month=&day=&CityID=):
one table, a header row of <th> cells and one data row of seven <td> cells: the asked date as d/M/yyyy
(the parameters may be zero-padded or not) and the six times (fajr, shuruq, dhuhr, asr, maghrib, isha)
of that city for that month, read from mara/<CityID>.csv (Muscat 0, Barka 28; times worked out for
the 15th of each month). A city without a file or a date that is not one gives 404."""
import csv
import datetime
import os

HOSTS = ["www.mara.gov.om"]
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "mara")
HEADER = ["التاريخ", "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"]


def handle(request):
    if request.path != "/arabic/calendar_page1.asp":
        return None
    city = request.query.get("CityID", "")
    path = os.path.join(DATA, city + ".csv")
    try:
        day = datetime.date(int(request.query["year"]), int(request.query["month"]), int(request.query["day"]))
    except (KeyError, ValueError):
        return None
    if not city.isdigit() or not os.path.exists(path):
        return None
    with open(path, newline="") as f:
        times = next(row[1:] for row in csv.reader(f) if row[0] == str(day.month))
    cells = [f"{day.day}/{day.month}/{day.year}"] + times
    page = ('<html dir="rtl"><head><meta charset="utf-8"><title>التقويم</title></head><body>\n<table>\n'
            + "<tr>" + "".join(f"<th>{h}</th>" for h in HEADER) + "</tr>\n"
            + "<tr>" + "".join(f"<td>{c}</td>" for c in cells) + "</tr>\n</table>\n</body></html>\n")
    return 200, "text/html; charset=utf-8", page
