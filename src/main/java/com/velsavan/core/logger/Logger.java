/*
 * One method per log level, from verbose to error, each taking a tag and a message.
 */
package com.velsavan.core.logger;

/**
 * Sink for LogTool's messages.
 */
public interface Logger {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
