/* libssms-log: one line per entry on stderr, "time level/tag: text". */
#include <stdarg.h>
#include <stdio.h>
#include <time.h>
#include "ssms-log.h"

void ssms_log(char level, const char *tag, const char *fmt, ...) {
    char text[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);

    struct timespec ts;
    struct tm tm;
    clock_gettime(CLOCK_REALTIME, &ts);
    localtime_r(&ts.tv_sec, &tm);
    /* One fprintf call, so lines of concurrent threads do not mix. */
    fprintf(stderr, "%02d:%02d:%02d.%03ld %c/%s: %s\n", tm.tm_hour, tm.tm_min, tm.tm_sec,
            ts.tv_nsec / 1000000, level, tag, text);
}
