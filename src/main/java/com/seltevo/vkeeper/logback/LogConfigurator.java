/*
 * Builds the logback configuration in code. confifure resets the logger context and attaches a
 * logcat appender to the root logger. When Config.LOGSAVE_SWITCH is on, it also attaches a file
 * appender that appends to vkeeper.log in the given directory under external storage.
 * getLogFilePath reports the file chosen by the most recent confifure call, so it only has a
 * meaning after that call. Each appender gets its own pattern encoder from encoder, started before
 * the appender that uses it.
 */
package com.seltevo.vkeeper.logback;

import android.os.Environment;

import com.seltevo.vkeeper.Config;

import java.io.File;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Sets up logback-android in code: logcat always, and with Config.LOGSAVE_SWITCH also a file
 * under external storage/dir/.
 */
public class LogConfigurator {

    private static final String LOG_FILE_NAME = "vkeeper.log";
    /**
     * Written by every confifure call, and null until confifure has run.
     */
    private static String logFilePath;

    public static void confifure(String dir) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops the appenders and settings of any earlier configuration, so calling
        // confifure again does not duplicate log output.
        context.reset();
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(encoder(context, "[%thread] %msg%n"));
        logcatAppender.start();
        root.addAppender(logcatAppender);

        if (Config.LOGSAVE_SWITCH) {
            File file = new File(new File(Environment.getExternalStorageDirectory(), dir), LOG_FILE_NAME);
            FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
            fileAppender.setContext(context);
            fileAppender.setFile(file.getAbsolutePath());
            // Appending keeps the lines of earlier runs in the same file instead of truncating it.
            fileAppender.setAppend(true);
            fileAppender.setEncoder(encoder(context, "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"));
            fileAppender.start();
            root.addAppender(fileAppender);
            logFilePath = file.getAbsolutePath();
        } else {
            logFilePath = null;
        }
    }

    /**
     * The file that confifure logs to, or null when no file is configured.
     */
    public static String getLogFilePath() {
        return logFilePath;
    }

    private static PatternLayoutEncoder encoder(LoggerContext context, String pattern) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(pattern);
        // The encoder has to be started before an appender uses it to format events.
        encoder.start();
        return encoder;
    }
}
