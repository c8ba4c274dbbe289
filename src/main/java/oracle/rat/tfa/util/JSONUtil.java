/*
 * Writes a JSON object to path after creating its parent directories. Both writers close on
 * leaving the try, and any I/O or runtime failure is logged and turned into false.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonWriter;

/**
 * Writes JSON files.
 */
public class JSONUtil {

    public static boolean writeJson(JsonObject json, String path) {
        new File(path).getParentFile().mkdirs();
        try (Writer out = new FileWriter(path); JsonWriter writer = Json.createWriter(out)) {
            writer.writeObject(json);
            return true;
        } catch (IOException | RuntimeException e) {
            TFACLogger.logger.error("Writing " + path + ": " + e.getMessage());
            return false;
        }
    }
}
