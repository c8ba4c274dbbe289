/*
 * Records usage of the local mounted filesystems and indexes one server_disk record per df line.
 * It lists the mount points of selected filesystem types with mount and cut. For each mount point
 * it runs an OS-specific df, parses each line into six fields and indexes them through
 * TFADbUtlIndexer and LuceneCache. One stats map is reused for every record, so each record
 * overwrites the fields of the previous one before it is indexed. Resources gathered during
 * indexing are purged once at the end. Any exception stops the whole run and is only logged.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class DiskHandler extends TFAQueryLucene implements TFAHandler {

    public static void execute(String dataType) {

        try {
            String os = System.getProperty("os.name").toLowerCase();
            HashMap cmds_to_exec = new HashMap();
            HashMap cmds_to_exec2 = new HashMap(), cmds_result2 = null;
            HashMap stats;

            String timestamp = dateFormat.format(new Date());
            HashMap discoveredResList = new HashMap();

            String target = "disk";
            // Lists only ext3, ext4, fuse, btrfs, xfs and nfs mounts. Field 3 of each mount line,
            // split on single spaces, is the mount point.
            cmds_to_exec.put(target, new
                    String[] 
                    {HandlersUtil.getCommandLocation("sh"), "-c", 
                    HandlersUtil.getCommandLocation("mount") + " -t ext3,ext4,fuse,btrfs,xfs,nfs | "
                            + HandlersUtil.getCommandLocation("cut") + " -d ' ' -f3"});

            // The command output comes back under the "disk" key. The hostname, data type and
            // timestamp added here are shared by every record of this run.
            stats = HandlersUtil.exec2Cmds(cmds_to_exec, true);                 
            stats.put("hostname", Global.myhostname);
            stats.put("data_type", "server_disk");
            stats.put("timestamp", timestamp);
            
            // One iteration per mount point; the split pattern also consumes leading whitespace on
            // the next line.
            for (final String line : ((String) stats.get(target)).split("\\r?\\n\\s*")) {

                if (os.contains("solaris") || os.contains("sunos")) {
                    // Each df is wrapped in "timeout 1" so it gets one second, and grep -iv drops
                    // the header line containing "Filesystem".
                    cmds_to_exec2.put(
                            target, 
                            new String[] 
                            {HandlersUtil.getCommandLocation("sh"), "-c", 
                            HandlersUtil.getCommandLocation("timeout") + " 1 "
                            + HandlersUtil.getCommandLocation("df") + " -h | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"});

                } else if (os.contains("aix")) {
                    // On AIX, -Pg gives POSIX-format output with sizes in gigabytes.
                    cmds_to_exec2.put(
                            target, 
                            new String[] 
                            {HandlersUtil.getCommandLocation("sh"), "-c", 
                            HandlersUtil.getCommandLocation("timeout") + " 1 "
                            + HandlersUtil.getCommandLocation("df") + " -Pg | "
                            + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"});

                } else if (os.contains("linux")) {              
                    // the mount point is quoted so the shell takes it as one literal argument
                    cmds_to_exec2.put(
                            target, 
                            new String[] 
                            {HandlersUtil.getCommandLocation("sh"), "-c", 
                            HandlersUtil.getCommandLocation("timeout") + " 1 "
                            + HandlersUtil.getCommandLocation("df") + " -PH '" + line.replace("'", "'\\''") + "' | "
                            + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"});
                } else {
                    cmds_to_exec2.put("count", HandlersUtil.getCommandLocation("echo") + " -1");
                }

                // cmds_to_exec2 is reused across iterations, so each run sees the command stored
                // by the branch above under the same key.
                cmds_result2 = HandlersUtil.exec2Cmds(cmds_to_exec2, true);

                for (final String line2 : ((String) cmds_result2.get("disk")).split("\\r?\\n\\s*")) {

                String filesystem="", size="", usedspace="", availspace="", usedpct="", mnt="";

                // Six whitespace-separated groups in df -P column order: filesystem, size, used,
                // available, use percent and mount point. The last group is greedy, so a mount
                // point containing spaces stays whole. Example: "/dev/sda1 50G 20G 30G 40% /data"
                // fills the six fields in that order.
                Matcher m = Pattern.compile("(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*)").matcher(line2);

                if (m.find( )) {
                    filesystem = m.group(1);                
                    size = m.group(2);
                    usedspace = m.group(3);
                    availspace = m.group(4);
                    usedpct = m.group(5);
                    mnt = m.group(6);


                    stats.put("filesystem", filesystem);
                    stats.put("size", size);
                    stats.put("used", usedspace);
                    stats.put("available", availspace);
                    stats.put("used_percent", usedpct);
                    stats.put("mountpoint", mnt); 
                    // Drops the raw mount listing so it is not indexed as a field; later removals
                    // find nothing to remove.
                    stats.remove(target);

                    TFACLogger.handlerlogger.debug("DiskHandler server_disk entry : " + stats.entrySet());

                    List<String> uniquefields = new ArrayList<String>();
                    uniquefields.add("timestamp");        
                    // discoveredResList is passed in here, and it is the same map purged after all
                    // mount points are processed.
                    TFADbUtlIndexer.indexFields(stats, true, uniquefields, true, true, discoveredResList);

                    LuceneCache.indexUniqueFields(stats,uniquefields,true);
                }
                }
            }
            // Reached only if no exception stopped the loop, so an aborted run purges nothing.
            if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)) {
                        TFACLogger.isalogger.debug("DiskHandler, purgeDeletedResources() succeeded.");
                    } else {
                        TFACLogger.isalogger.error("DiskHandler, purgeDeletedResources() failed. discoveredResList keys : "
                            + discoveredResList.keySet());
                    }
        } catch (Exception e) {
            // An exception with a null message gets only a short error line and no stack trace.
            if (e.getMessage() != null) {
                TFACLogger.handlerlogger.error("Exception in DiskHandler : " + e.getMessage());
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                TFACLogger.handlerlogger.debug("DiskHandler stacktrace " + exceptionAsString);
            } else {
                TFACLogger.handlerlogger.error("Exception in DiskHandler.");
            }
        }
    }

}
