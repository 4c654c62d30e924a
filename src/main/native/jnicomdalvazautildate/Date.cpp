// util.date.Date: a date parser. init guesses the format among the usual ones:
//   ISO 8601      2024-01-02, 2024-01-02T03:04[:05[.678]][Z|+01:00], 2024-01, 2024, 2024/01/02 03:04
//   RFC 822/1123  [Tue, ]02 Jan 2024 03:04[:05] [GMT|UTC|EST...|+0100], also 02-Jan-24 (RFC 850)
//   asctime/date  Tue Jan  2 03:04:05 [UTC ]2024
//   text          January 2, 2024 [3:04 pm]
// init2 reads the date with a strptime(3) format. Both fill date (ms since the epoch; a date
// without a zone is UTC), timezone (minutes east of UTC) and flags (the fields that were given).
#include "gni.h"
#include "com_dalvaza_util_date_Date.h"

#include <cctype>
#include <cstring>
#include <ctime>
#include <regex>

namespace {

enum {
    TIMEZONE = 1, YEAR = 2, MONTH = 4, DAY = 8, HOUR = 16, MINUTE = 32, SECOND = 64, MILLISECOND = 128
};

struct Fields {
    int year = 1970, month = 1, day = 1, hour = 0, minute = 0, second = 0, millis = 0;
    int zoneMinutes = 0;
    long flags = 0;
};

const char* const MONTHS[] = {"january", "february", "march", "april", "may", "june", "july",
                              "august", "september", "october", "november", "december"};

// 1..12 for a month name or its abbreviation of at least 3 letters, else 0.
int month(std::string name) {
    for (char& c : name) c = tolower(c);
    for (int i = 0; i < 12; i++) {
        if (name.size() >= 3 && strncmp(MONTHS[i], name.c_str(), name.size()) == 0) return i + 1;
    }
    return 0;
}

// Minutes east of UTC of a zone: Z, UT, UTC, GMT, the US zones of RFC 822, +hh, +hhmm, +hh:mm.
bool zone(std::string z, Fields& f) {
    for (char& c : z) c = toupper(c);
    static const char* const names[] = {"Z", "UT", "UTC", "GMT", "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT"};
    static const int hours[] = {0, 0, 0, 0, -5, -4, -6, -5, -7, -6, -8, -7};
    for (int i = 0; i < 12; i++) {
        if (z == names[i]) {
            f.zoneMinutes = hours[i] * 60;
            return true;
        }
    }
    std::smatch m;
    if (!std::regex_match(z, m, std::regex("([+-])(\\d\\d):?(\\d\\d)?"))) return false;
    f.zoneMinutes = (m[1] == "-" ? -1 : 1) * (std::stoi(m[2]) * 60 + (m[3].matched ? std::stoi(m[3]) : 0));
    return true;
}

const std::string TIME = "(\\d{1,2}):(\\d\\d)(?::(\\d\\d)(?:[.,](\\d{1,9}))?)?(?:\\s*([ap]m))?";
const std::string ZONE = "(Z|UTC?|GMT|[ECMP][SD]T|[+-]\\d\\d(?::?\\d\\d)?)";
const std::string WEEKDAY = "(?:(?:mon|tue|wed|thu|fri|sat|sun)[a-z]*,?\\s+)?";

// Sets the time fields from the 5 groups of TIME starting at m[i].
void time(const std::smatch& m, size_t i, Fields& f) {
    if (!m[i].matched) return;
    f.hour = std::stoi(m[i]);
    f.minute = std::stoi(m[i + 1]);
    f.flags |= HOUR | MINUTE;
    if (m[i + 2].matched) {
        f.second = std::stoi(m[i + 2]);
        f.flags |= SECOND;
    }
    if (m[i + 3].matched) {
        f.millis = std::stoi((m[i + 3].str() + "00").substr(0, 3));
        f.flags |= MILLISECOND;
    }
    if (m[i + 4].matched) {
        if (f.hour < 1 || f.hour > 12) f.hour = 99;  // refused below
        else f.hour = f.hour % 12 + (tolower(m[i + 4].str()[0]) == 'p' ? 12 : 0);
    }
}

bool setZone(const std::smatch& m, size_t i, Fields& f) {
    if (!m[i].matched) return true;
    f.flags |= TIMEZONE;
    return zone(m[i], f);
}

int year(const std::string& y) {
    int v = std::stoi(y);
    return y.size() > 2 ? v : v + (v < 70 ? 2000 : 1900);
}

bool guess(const std::string& s, Fields& f) {
    const auto icase = std::regex::icase;
    std::smatch m;
    // ISO 8601 and year/month/day
    static const std::regex iso("(\\d{4})(?:([-/])(\\d{1,2})(?:\\2(\\d{1,2})(?:(?:T|\\s+)" + TIME + ")?)?)?\\s*" + ZONE + "?",
                                icase);
    // day month year [time] [zone]
    static const std::regex dmy(WEEKDAY + "(\\d{1,2})[\\s-]+([a-z]{3,9})\\.?[\\s-]+(\\d{2}|\\d{4})(?:\\s+" + TIME +
                                    ")?(?:\\s*" + ZONE + ")?", icase);
    // month day[,] year [time] [zone], and asctime: month day time [zone] year
    static const std::regex mdy(WEEKDAY + "([a-z]{3,9})\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?,?\\s+(\\d{4})(?:,?\\s+" + TIME +
                                    ")?(?:\\s*" + ZONE + ")?", icase);
    static const std::regex asctime(WEEKDAY + "([a-z]{3,9})\\s+(\\d{1,2})\\s+" + TIME + "(?:\\s+" + ZONE + ")?\\s+(\\d{4})",
                                    icase);
    if (std::regex_match(s, m, iso)) {
        f.year = std::stoi(m[1]);
        f.flags |= YEAR;
        if (m[3].matched) {
            f.month = std::stoi(m[3]);
            f.flags |= MONTH;
        }
        if (m[4].matched) {
            f.day = std::stoi(m[4]);
            f.flags |= DAY;
        }
        time(m, 5, f);
        return setZone(m, 10, f);
    }
    if (std::regex_match(s, m, dmy)) {
        f.day = std::stoi(m[1]);
        f.month = month(m[2]);
        f.year = year(m[3]);
        f.flags |= YEAR | MONTH | DAY;
        time(m, 4, f);
        return f.month != 0 && setZone(m, 9, f);
    }
    if (std::regex_match(s, m, mdy)) {
        f.month = month(m[1]);
        f.day = std::stoi(m[2]);
        f.year = std::stoi(m[3]);
        f.flags |= YEAR | MONTH | DAY;
        time(m, 4, f);
        return f.month != 0 && setZone(m, 9, f);
    }
    if (std::regex_match(s, m, asctime)) {
        f.month = month(m[1]);
        f.day = std::stoi(m[2]);
        f.year = std::stoi(m[9]);
        f.flags |= YEAR | MONTH | DAY;
        time(m, 3, f);
        return f.month != 0 && setZone(m, 8, f);
    }
    return false;
}

bool leap(int y) {
    return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
}

bool valid(const Fields& f) {
    static const int days[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    return f.month >= 1 && f.month <= 12 && f.day >= 1 && f.day <= days[f.month - 1] + (f.month == 2 && leap(f.year)) &&
           f.hour <= 23 && f.minute <= 59 && f.second <= 60 && f.zoneMinutes > -24 * 60 && f.zoneMinutes < 24 * 60;
}

// Days from 1970-01-01 to y-m-d of the proleptic Gregorian calendar.
long long days(int y, int m, int d) {
    y -= m <= 2;
    long long era = (y >= 0 ? y : y - 399) / 400;
    long long yoe = y - era * 400;
    long long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    long long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}

void store(JNIEnv* env, jobject self, const Fields& f) {
    long long seconds = days(f.year, f.month, f.day) * 86400 + f.hour * 3600 + f.minute * 60 + f.second -
                        f.zoneMinutes * 60LL;
    jclass c = env->GetObjectClass(self);
    env->SetLongField(self, env->GetFieldID(c, "date", "J"), seconds * 1000 + f.millis);
    env->SetLongField(self, env->GetFieldID(c, "timezone", "J"), f.zoneMinutes);
    env->SetLongField(self, env->GetFieldID(c, "flags", "J"), f.flags);
}

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
    return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

// The fields that the conversions of a strptime format give.
long formatFlags(const std::string& format) {
    long flags = 0;
    for (size_t i = 0; i + 1 < format.size(); i++) {
        if (format[i] != '%') continue;
        char c = format[++i];
        while ((c == 'E' || c == 'O') && i + 1 < format.size()) c = format[++i];
        if (strchr("YyCGgDFcs", c)) flags |= YEAR;
        if (strchr("mbBhDFcs", c)) flags |= MONTH;
        if (strchr("dejDFcs", c)) flags |= DAY;
        if (strchr("HIklRTrcs", c)) flags |= HOUR;
        if (strchr("MRTrcs", c)) flags |= MINUTE;
        if (strchr("STrcs", c)) flags |= SECOND;
        if (strchr("zs", c)) flags |= TIMEZONE;
    }
    return flags;
}

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_util_date_Date_init(JNIEnv* env, jobject self, jstring jdate) {
    std::string date = trim(gni::toString(env, jdate));
    Fields f;
    if (!guess(date, f) || !valid(f)) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "bad date: " + date);
        return;
    }
    store(env, self, f);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_date_Date_init2(JNIEnv* env, jobject self, jstring jdate,
                                                           jstring jformat) {
    std::string date = trim(gni::toString(env, jdate)), format = gni::toString(env, jformat);
    struct tm tm;
    memset(&tm, 0, sizeof(tm));
    tm.tm_year = 70;
    tm.tm_mday = 1;
    const char* end = strptime(date.c_str(), format.c_str(), &tm);
    if (end == nullptr || *end != 0) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "date " + date + " does not match " + format);
        return;
    }
    Fields f;
    f.year = tm.tm_year + 1900;
    f.month = tm.tm_mon + 1;
    f.day = tm.tm_mday;
    f.hour = tm.tm_hour;
    f.minute = tm.tm_min;
    f.second = tm.tm_sec;
    f.zoneMinutes = tm.tm_gmtoff / 60;
    f.flags = formatFlags(format);
    if (!valid(f)) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "bad date " + date);
        return;
    }
    store(env, self, f);
}
