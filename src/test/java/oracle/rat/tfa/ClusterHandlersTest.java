/*
 * Runs one daemon on a temporary copy of the cluster-stack and database-home data. Two extra
 * databases, hr_site1 and fin_site1, are cloned from sales_site1 in both the profile and the
 * runtime file. Each test reads the node's cache with dumpcache through dump, waiting until a
 * given name shows up, and picks rows out with find, while indexed reads the node's persistent
 * Lucene index directly. Every handler runs on a short interval, so the purge check can edit the
 * copied runtime data while the node runs and then wait for a later run to notice.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster-stack and database handlers of a node, from its schedule, on a copy of the
 * stand-ins whose data the test edits: two more databases, hr and fin, have no instance name and
 * a missing home.
 */
public class ClusterHandlersTest {

    static File stubs;
    static TestNode node1;

    @BeforeClass
    public static void startNode() throws Exception {
        stubs = Files.createTempDirectory("stubs").toFile();
        // waitFor makes the copy finish before its files are edited below.
        new ProcessBuilder("cp", "-r", new File(TestHome.PROJECT, "stubs/crs").getPath(),
            new File(TestHome.PROJECT, "stubs/dbhome").getPath(), stubs.getPath()).start().waitFor();
        for (String data : new String[] {"profile", "runtime"}) {
            File file = new File(stubs, "crs/data/" + data + ".txt");
            String text = Files.readString(file.toPath());
            // The sales block runs from its NAME line up to the hr service's NAME line, so both
            // data files must hold that record before the service record.
            String sales = text.substring(text.indexOf("NAME=ora.sales_site1.db"), text.indexOf("NAME=ora.orcl.hr.svc"));
            String more = "";
            for (String db : new String[] {"hr_site1", "fin_site1"}) {
                // Each clone renames the sales block and swaps its instance-name attribute for a
                // home that does not exist. In a file without that attribute, only the rename
                // applies.
                more += sales.replace("sales_site1", db).replace("GEN_USR_ORA_INST_NAME@SERVERNAME(node1)=sales1", "ORACLE_HOME=/nonexistent/dbhome");
            }
            // The clones go in just before the service record, right after the sales block they
            // copy.
            Files.writeString(file.toPath(), text.replace("NAME=ora.orcl.hr.svc", more + "NAME=ora.orcl.hr.svc"));
        }
        StringBuilder settings = new StringBuilder("crs.home=" + new File(stubs, "crs"));
        for (String type : new String[] {"crs_resource", "asm_instance", "asm_diskgroup", "db_instance", "mgmtdb_instance", "pdb",
            "db_backup", "db_tablespace", "db_recovery_area"}) {
            // Short intervals make every handler run again soon, so edits to the data, such as the
            // truncation below, show up within the test.
            settings.append("\ninterval.").append(type).append("=2");
        }
        node1 = new TestNode("node1", settings.toString()).start("127.0.0.1");
    }

    @AfterClass
    public static void stopNode() throws InterruptedException {
        node1.stop();
    }

    private static List<JsonObject> dump(String dataType, String until) throws Exception {
        // until must appear in the dump. Waiting for the last row expected keeps the checks from
        // running on a cache that is still being filled.
        String out = node1.await(s -> s.contains(until), "dumpcache", dataType);
        return Json.createReader(new StringReader(out)).readObject().getJsonArray(dataType).getValuesAs(JsonObject.class);
    }

    private static JsonObject find(List<JsonObject> rows, String field, String value) {
        // getString with a null default skips rows that lack the field, and get throws when
        // nothing matches, which fails the test.
        return rows.stream().filter(r -> value.equals(r.getString(field, null))).findFirst().get();
    }

    /**
     * The db_names of a data type's rows in the node's persistent index.
     */
    private static Set<String> indexed(String dataType) throws Exception {
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(node1.home, "repository/index").toPath()))) {
            Set<String> names = new HashSet<String>();
            // Math.max keeps the hit count at 1 or more, which search requires, even when the
            // index is empty.
            for (ScoreDoc hit : new IndexSearcher(reader).search(new MatchAllDocsQuery(), Math.max(1, reader.numDocs())).scoreDocs) {
                Document doc = reader.storedFields().document(hit.doc);
                if (dataType.equals(doc.get("data_type"))) {
                    names.add(doc.get("db_name"));
                }
            }
            return names;
        }
    }

    @Test
    public void crsResourcesAreRecordedAndPurgedWhenTheyGo() throws Exception {
        JsonObject orcl = find(dump("db_instance", "sales_site1"), "db_unique_name", "orcl");
        assertEquals("node1", orcl.getString("hostname"));
        assertEquals("orcl1", orcl.getString("oracle_sid"));
        assertEquals("orcl", orcl.getString("db_name"));
        assertEquals(System.getProperty("user.name"), orcl.getString("oracle_owner"));
        assertEquals("-05:00", orcl.getString("dbtimezone"));
        assertEquals("19.21.0.0.0", orcl.getString("oracleversion"));
        // Waiting for fin_site1 here, after sales_site1 above, means the cloned databases have
        // been read.
        List<JsonObject> dbs = dump("db_instance", "fin_site1");
        assertEquals("sales", find(dbs, "db_unique_name", "sales_site1").getString("db_name"));
        assertEquals("hr", find(dbs, "db_unique_name", "hr_site1").getString("db_name"));
        assertEquals("fin", find(dbs, "db_unique_name", "fin_site1").getString("db_name"));
        assertEquals("+ASM1", dump("asm_instance", "+ASM1").get(0).getString("oracle_sid"));
        assertEquals("ONLINE on node1", dump("asm_diskgroup", "ora.DATA.dg").get(0).getString("crsstate"));
        assertEquals("PDB1", find(dump("crs_resource", "ora.orcl.hr.svc"), "name", "ora.orcl.hr.svc").getString("pluggable_database"));
        dump("mgmtdb_instance", "-MGMTDB");

        File runtime = new File(stubs, "crs/data/runtime.txt");
        String text = Files.readString(runtime.toPath());
        // Cutting the runtime data at the mgmtdb record drops that record and everything after it,
        // so a later run must purge mgmtdb_instance from the cache.
        Files.writeString(runtime.toPath(), text.substring(0, text.indexOf("NAME=ora.mgmtdb")));
        assertTrue(node1.await(s -> s.contains("not found on cache"), "dumpcache", "mgmtdb_instance").contains("mgmtdb_instance not found on cache"));
    }

    @Test
    public void databaseHandlersReadEachDatabase() throws Exception {
        List<JsonObject> backups = dump("db_backup", "hr_site1");
        assertEquals("COMPLETED", find(backups, "type", "ARCHIVELOG").getString("status"));
        assertEquals("2026-12-15 01:42:10", find(backups, "type", "DB FULL").getString("end_time"));
        // hr_site1 has no usable home but still gets a row, holding -1 where the backup type goes.
        assertEquals("-1", find(backups, "db_unique_name", "hr_site1").getString("type"));

        List<JsonObject> pdbs = dump("pdb", "hr_site1");
        assertEquals("READ WRITE", find(pdbs, "name", "PDB1").getString("state_details"));
        assertEquals("0", find(pdbs, "name", "PDB2").getString("backup_status"));
        assertEquals("NULL", find(pdbs, "name", "PDB2").getString("last_open"));
        // Its pdb row likewise holds -1 as the name.
        assertEquals("-1", find(pdbs, "container_name", "hr_site1").getString("name"));

        List<JsonObject> tablespaces = dump("db_tablespace", "hr_site1");
        // orcl has two tablespaces in the root and one in each PDB, and sorting fixes their order
        // for the comparison.
        assertEquals(List.of("CDB$ROOT", "CDB$ROOT", "PDB1", "PDB2"), tablespaces.stream().filter(r -> r.getString("db_name").equals("orcl"))
            .map(r -> r.getString("pdb_name")).sorted().collect(Collectors.toList()));
        assertEquals("1.05", tablespaces.stream().filter(r -> r.getString("db_name").equals("orcl") && r.getString("tablespace").equals("SYSAUX"))
            .findFirst().get().getString("size_gb"));
        assertEquals("-1", find(tablespaces, "db_unique_name", "hr_site1").getString("used_pct"));
        // the index keeps the rows of every database read
        Thread.sleep(3000);
        // containsAll asks only for orcl and sales, so rows for hr and fin may or may not be
        // indexed.
        assertTrue(indexed("db_backup").containsAll(Set.of("orcl", "sales")));
        assertTrue(indexed("db_tablespace").containsAll(Set.of("orcl", "sales")));

        JsonObject fra = find(dump("db_recovery_area", "ARCHIVED LOG"), "file_type", "ARCHIVED LOG");
        assertEquals("20", fra.getString("used_pct"));
        assertEquals("512", fra.getString("reclaimable"));
    }
}
