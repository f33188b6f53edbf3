/*
 * Reads an optional key=value text file from the root of external storage into an in-memory map of
 * settings. loadBackdoorFile does the reading once, uses the two private helpers to split each
 * line at its first equals sign, and logs every pair it stores.
 */
package com.adobe.ayv.utils;

import android.os.Environment;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackdoorUtils {
    // CONSTANTS
    private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";

    // PRIVATE MEMBERS
    private Map<String, String> _settings = new HashMap<String, String>();
    /**
     * Flips to true on the first load attempt and is never reset, so the file is read at most once
     * per instance, even when it was missing or the read failed.
     */
    private AtomicBoolean _isLoaded = new AtomicBoolean(false);

    // CONSTRUCTOR
    @Inject
    public BackdoorUtils() {
    }

    /**
     * Loads the backdoor file into memory
     */
    public synchronized void loadBackdoorFile() {
        // Only the first call gets past this check, so a file created after that call is never
        // picked up.
        if (_isLoaded.compareAndSet(false, true)) {
            try {
                File backdoorFile = new File(BACKDOOR_FILE_PATH);
                if (backdoorFile.exists()) {
                    FileReader filereader = new FileReader(backdoorFile);
                    BufferedReader br = new BufferedReader(filereader);
                    try {
                        String line = br.readLine();
                        while (line != null) {
                            // Lines without an equals sign make both helpers return null and are
                            // skipped. For "  Timeout = 30=s " the key is "Timeout", stored as
                            // "timeout", and the value is "30=s", since only the first equals sign
                            // splits the line.
                            String key = getKeyFromLineEntry(line);
                            String value = getValueFromLineEntry(line);
                            if (key != null && value != null) {
                                // Keys are stored lowercased while values keep their case; when a
                                // key repeats, the later line's value replaces the earlier one.
                                _settings.put(key.toLowerCase(), value);
                                DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
                            }
                            line = br.readLine();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closing the BufferedReader also closes the FileReader it wraps; an
                        // IOException thrown by close falls to the outer catch.
                        br.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieve the key from a "key=value" text line.
     *
	 * @param input
	 * @return the key
	 */
    private String getKeyFromLineEntry(String input) {
        String key = null;
        int delimeterIndex = input.indexOf("=");
        if (delimeterIndex > -1) {
            key = input.substring(0, delimeterIndex).trim();
        }
        return key;
    }

    /**
     * Retrieve the value from a "key=value" text line.
     *
	 * @param input
	 * @return the value
	 */
    private String getValueFromLineEntry(String input) {
        String value = null;
        int delimeterIndex = input.indexOf("=");
        if (delimeterIndex > -1 && delimeterIndex < input.length()) {
            value = input.substring(delimeterIndex + 1).trim();
        }
        return value;
    }
}
