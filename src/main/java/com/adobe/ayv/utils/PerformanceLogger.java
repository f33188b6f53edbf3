/*
 * Keeps performance log messages in a static two-level table and writes them as XML to
 * performance_log.xml in external storage. Each write serializes every message, overwrites the
 * file and then empties the table; deletion removes the file and also empties the table. Failures
 * are logged through android.util.Log rather than thrown, so callers never see an exception from
 * either public method.
 */
package com.adobe.ayv.utils;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger {

    private static PerformanceLogger instance = null;
    public static boolean isPerformanceLogEnabled = true;
    /**
     * Outer key, then inner key, then message; the keys are not written out, so the nesting only
     * decides which messages are in the output.
     */
    private static Hashtable<String, Hashtable<String,PerformanceLogMessage>> _hashTable = new  Hashtable<String,Hashtable<String,PerformanceLogMessage>>();

    private PerformanceLogger() {
    }

    /**
     * Clears the table even when no file exists; a failure is logged and skips the clear.
     */
    public static void deletePerformanceMetricFile() {
        try{
            File file = new File(Environment.getExternalStorageDirectory(),"performance_log.xml");

            if(file.exists()){
                file.delete();
            }

            _hashTable.clear();
        }
        catch(Exception exception){
            Log.e("PerformanceLogger", "Exception:" , exception);
        }

    }

    /**
     * Replaces the file's contents with a fresh document, since FileOutputStream opens it without
     * appending.
     */
    public static void writePerformanceMetricToFile() {

        FileOutputStream fos = null;
        try{
            File file = new File(Environment.getExternalStorageDirectory(),"performance_log.xml");
            // An exception from writeXml arrives here as a RuntimeException and is caught by the
            // generic handler below.
            byte[] buffer = new String(writeXml(_hashTable)).getBytes();

            fos = new FileOutputStream(file);
            fos.write(buffer);
            fos.flush();
            fos.close();

        }catch(FileNotFoundException ex) {
            Log.e("PerformanceLogger", "Exception:" , ex);
        }catch(IOException ex){
            Log.e("PerformanceLogger", "Exception:" , ex);
        }catch(Exception ex){
            Log.e("PerformanceLogger", "Exception:" , ex);
        }

        // Runs after the catches as well, so a failed write still discards the collected messages.
        _hashTable.clear();
    }

    /**
     * The parameter hides the static field of the same name; the whole document is built in memory
     * and returned as a string.
     */
    private static String writeXml(Hashtable<String, Hashtable<String,PerformanceLogMessage>> _hashTable){

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // The declaration states UTF-8 and standalone yes, and the root element is
            // performance.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("","performance");

            Set<Map.Entry<String, Hashtable<String,PerformanceLogMessage>>> entries = _hashTable.entrySet();
            // Hashtable iteration order is unspecified, so the order of logs elements can change
            // from run to run.
            for(Map.Entry<String, Hashtable<String,PerformanceLogMessage>> entry : entries) {
                Hashtable<String,PerformanceLogMessage> hashTable = entry.getValue();
                Set<Map.Entry<String,PerformanceLogMessage>> subEntries = hashTable.entrySet();
                for(Map.Entry<String,PerformanceLogMessage> subEntry : subEntries) {
                    PerformanceLogMessage plm = subEntry.getValue();

                    // Each message becomes one logs element with six children in a fixed order:
                    // action, description, entity id, link, start and end time stamps.
                    serializer.startTag("", "logs");

                    serializer.startTag("", "action");
                    serializer.text(plm.getAction());
                    serializer.endTag("", "action");

                    serializer.startTag("", "description");
                    serializer.text(plm.getDescription());
                    serializer.endTag("", "description");

                    serializer.startTag("", "entity_id");
                    serializer.text(plm.getEntityId());
                    serializer.endTag("", "entity_id");

                    serializer.startTag("", "eds_link");
                    serializer.text(plm.getEdsLink());
                    serializer.endTag("", "eds_link");

                    serializer.startTag("", "time_stamp_start");
                    serializer.text(plm.getStartTime());
                    serializer.endTag("", "time_stamp_start");

                    serializer.startTag("", "time_stamp_end");
                    serializer.text(plm.getEndTime());
                    serializer.endTag("", "time_stamp_end");

                    serializer.endTag("","logs");
                }

            }

            serializer.endTag("","performance");

            serializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            Log.e("PerformanceLogger", "Exception:" , e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Plain holder with package-private fields and getters only; every value is kept and written
     * as a string, time stamps included.
     */
    static class PerformanceLogMessage{
    String _action;
    String _description;
    String _entityId;
        String _edsLink;
    String _startTime;
    String _endTime;

    String getAction(){
        return _action;
    }

    String getStartTime(){
        return _startTime;
    }

    String getEndTime(){
        return _endTime;
    }

    String getEntityId(){
        return _entityId;
    }

    String getDescription(){
        return _description;
    }

        public String getEdsLink() {
            return _edsLink;
        }
    }
}
