/* libssms-log: the engine's logging, written to stderr. */
#ifndef SSMS_LOG_H
#define SSMS_LOG_H

void ssms_log(char level, const char *tag, const char *fmt, ...)
        __attribute__((format(printf, 3, 4)));

#define LOGD(...) ssms_log('D', "ssms", __VA_ARGS__)
#define LOGI(...) ssms_log('I', "ssms", __VA_ARGS__)
#define LOGW(...) ssms_log('W', "ssms", __VA_ARGS__)
#define LOGE(...) ssms_log('E', "ssms", __VA_ARGS__)

#endif
