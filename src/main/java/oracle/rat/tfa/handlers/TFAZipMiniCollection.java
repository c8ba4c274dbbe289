/*
 * A thread that finishes a collection. It waits for every worker thread, builds a JSON object from
 * the collection id, date and metadata, and writes it to dir/metadata.json. It then zips every
 * regular file under dir into zipFile, under a top folder named after dir, and deletes dir. If the
 * zip fails, the folder is left in place.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Waits for a telemetry run's collectors, writes the metadata as JSON, zips the collection folder
 * to the zip path and removes the folder.
 */
public class TFAZipMiniCollection extends Thread {

    private final List<Thread> workers;
    private final String dir;
    private final String zipFile;
    private final HashMap<String, Object> metadata;
    private final Date collectionDate;
    private final String collectionId;

    public TFAZipMiniCollection(List<Thread> workers, String dir, String zipFile, HashMap<String, Object> metadata,
            Date collectionDate, String collectionId) {
        super("minicollection-zip");
        this.workers = workers;
        this.dir = dir;
        this.zipFile = zipFile;
        this.metadata = metadata;
        this.collectionDate = collectionDate;
        this.collectionId = collectionId;
    }

    @Override
    public void run() {
        for (Thread worker : workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        JsonObjectBuilder json = Json.createObjectBuilder();
        ObjectBuilder.add(json, "collectionid", collectionId);
        // The date is written as its toString text; a null date becomes the string "null".
        ObjectBuilder.add(json, "collectiondate", String.valueOf(collectionDate));
        for (Map.Entry<String, Object> e : metadata.entrySet()) {
            // A List value is read as rows of maps and becomes an array of objects. Each item must
            // be a Map, or the cast throws and ends the thread.
            if (e.getValue() instanceof List) {
                JsonArrayBuilder list = Json.createArrayBuilder();
                for (Object item : (List<?>) e.getValue()) {
                    JsonObjectBuilder fields = Json.createObjectBuilder();
                    ((Map<?, ?>) item).forEach((k, v) -> ObjectBuilder.add(fields, String.valueOf(k), v));
                    list.add(fields);
                }
                ObjectBuilder.add(json, e.getKey(), list);
            } else {
                ObjectBuilder.add(json, e.getKey(), e.getValue());
            }
        }
        Path root = new File(dir).toPath();
        // Written before the walk, so metadata.json is included in the zip.
        JSONUtil.writeJson(json.build(), new File(dir, "metadata.json").getPath());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(zipFile).toPath()));
             Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names start with the folder's own name; e.g. dir /tmp/c1 and file
                // /tmp/c1/db/alert.log give c1/db/alert.log. Platform separators become '/', as
                // zip entry names need.
                zip.putNextEntry(new ZipEntry(root.getFileName() + "/" + root.relativize(file).toString().replace(File.separatorChar, '/')));
                // The cast picks Files.copy(Path, OutputStream), which streams the file into the
                // open entry.
                Files.copy(file, (OutputStream) zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            TFACLogger.isalogger.error("Zipping " + dir + " to " + zipFile + ": " + e.getMessage());
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order puts children before their parents, so files are deleted before the
            // folders that hold them; delete results are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            TFACLogger.isalogger.error("Removing " + dir + ": " + e.getMessage());
        }
    }
}
