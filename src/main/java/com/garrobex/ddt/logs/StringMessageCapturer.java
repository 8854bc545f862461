/*
 * Writes the message part of a request to a timestamped text file in the app's storage directory
 * and reports that file's absolute path through setResult. The inherited args string is read as
 * <filename>/<message>. Malformed input or a write error is only logged, and no result is set.
 */
package com.garrobex.ddt.logs;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringMessageCapturer extends Capturer<String>
{
    private static final String LOG_TAG = StringMessageCapturer.class.getName();
    private static final boolean CLASS_LOGGING = true;
    private static final boolean LOG_VERBOSE = false;
    private static final boolean LOG_DEBUG = true;


    public StringMessageCapturer(String schema)
    {
        super(schema);
    }


    @Override
    public void run()
    {
        //set of parameters in request
        String[] arguments = args.split("/", 2);

        // Keeps the text before the first dot, so the name has no dot and no slash and the file
        // sits directly in the storage directory; ".txt/x" yields an empty name.
        String filename = arguments[0].split("\\.")[0];

        String message = arguments.length > 1 ? arguments[1] : null;

        // An empty name or a missing or empty message, such as "notes" without a slash, is
        // rejected.
        if ((filename == null) || (filename.isEmpty()) ||
            (message == null) || (message.isEmpty()))
        {
            Log.e(LOG_TAG, "Incorrect usage; URI is string://<filename>/<string>");
        }
        else
        {
            try
            {
                Date date = new Date();
                // "HH" is a 24-hour clock, so two requests twelve hours apart
                // produce different names.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");

                StringBuilder sb = new StringBuilder(filename);
                // The result has the form notes-day-month-year-hour-minute-second.txt.
                sb.append("-").append(sdf.format(date)).append(".txt");

                filename = sb.toString();
            }
            catch (Exception e)
            {
                // If formatting fails, the bare name without the .txt suffix is used.
                Log.e(LOG_TAG, "Error in date format: ", e);
            }

            BufferedWriter bw = null;

            try
            {
                File msgfile = new File("/data/data/com.garrobex.ddt/ss/storage" + File.separator +
                                filename);

                // FileWriter truncates an existing file, so two requests with the same name in the
                // same second leave only the later message.
                FileWriter fw = new FileWriter(msgfile.getAbsoluteFile());
                bw = new BufferedWriter(fw);

                bw.write(message);
                bw.flush();

                // Set only after the write and flush succeed.
                setResult(msgfile.getAbsolutePath());
            }
            catch (IOException ex)
            {
                Log.e(LOG_TAG, "Could not write file: ", ex);
            }
            finally
            {
                if (bw != null)
                {
                    try
                    {
                        bw.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(LOG_TAG, "Can't close file stream.", e);
                    }
                }
            }
        }
    }
}
