package oracle.rat.tfa.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The daemon's loggers: the main one, the handlers' and the index's.
 */
public class TFACLogger {

    public static final Logger logger = LoggerFactory.getLogger("tfa");

    public static final Logger handlerlogger = LoggerFactory.getLogger("tfa.handlers");

    public static final Logger isalogger = LoggerFactory.getLogger("tfa.isa");
}
