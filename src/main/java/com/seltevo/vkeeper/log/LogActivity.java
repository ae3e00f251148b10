/*
 * Reads the whole file at LogConfigurator.getLogFilePath() into memory on the main thread and
 * shows it as UTF-8 text in tv_log. A null path, or a read that fails, shows a fixed message
 * instead.
 */
package com.seltevo.vkeeper.log;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.seltevo.vkeeper.R;
import com.seltevo.vkeeper.logback.LogConfigurator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the text of the saved log file.
 */
public class LogActivity extends Activity {
    private final Logger logger = LoggerFactory.getLogger(LogActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        TextView tv_log = (TextView) findViewById(R.id.tv_log);
        String path = LogConfigurator.getLogFilePath();
        // With no path there is no file to open, so the message is shown and reading is skipped.
        if (path == null) {
            tv_log.setText("未保存日志");
            return;
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoding once after all bytes are in avoids splitting a multi-byte character across
            // two 8192-byte reads.
            tv_log.setText(out.toString("UTF-8"));
        } catch (IOException e) {
            logger.error("read log failed, " + e.toString());
            tv_log.setText("日志读取失败");
        }
    }
}
