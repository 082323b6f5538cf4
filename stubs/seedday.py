# Part of the school server's stand-in: the seed files' dates stand as in the week of SEED_DAY, a Monday. Both stub modules move
# every yyyy-mm-dd date of their seed by whole weeks to the week the stub runs in, so that weekdays stay and the data never ages.
import datetime
import re

SEED_DAY = datetime.date(2026, 12, 14)
WEEKS = (datetime.date.today() - SEED_DAY).days // 7
DATE = re.compile(r"\d{4}-\d{2}-\d{2}(?= |$)")  # "2026-12-15" or "2026-12-15 10:30", not "2026-2027"


def moved(data):
    """The seed data with each date, in keys and values, moved by WEEKS weeks."""
    if isinstance(data, dict):
        return {moved(k): moved(v) for k, v in data.items()}
    if isinstance(data, list):
        return [moved(v) for v in data]
    if isinstance(data, str) and DATE.match(data):
        return str(datetime.date.fromisoformat(data[:10]) + datetime.timedelta(weeks=WEEKS)) + data[10:]
    return data
