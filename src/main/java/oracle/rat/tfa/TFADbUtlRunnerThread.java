package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Runs once the handler that the data-type table names for a data type. The cluster runtime is
 * read again before a cluster-resource handler runs. The rows the run caches show when it ends.
 */
public class TFADbUtlRunnerThread extends Thread {

    private final String dataType;

    private final String context;

    public TFADbUtlRunnerThread(String dataType, String context) {
        super("handler-" + dataType);
        this.dataType = dataType;
        this.context = context;
    }

    @Override
    public void run() {
        String handler = Global.dbUtlHandlerHash.get(dataType);
        if (handler == null) {
            TFACLogger.handlerlogger.error("No handler for data type " + dataType);
            return;
        }
        IMCache.getInstance().startRun();
        try {
            if (handler.equals("CrsResource")) {
                RuntimeFSCache.getInstance().load();
            }
            TFACLogger.handlerlogger.debug("Running " + handler + " for " + dataType + " " + context);
            Class.forName("oracle.rat.tfa.handlers." + handler).getMethod("execute", String.class).invoke(null, dataType);
        } catch (Exception e) {
            TFACLogger.handlerlogger.error("Handler " + handler + " for " + dataType + " failed: " + e);
        } finally {
            IMCache.getInstance().endRun();
        }
    }
}
