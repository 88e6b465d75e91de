/*
 * When instantiated, adds to the root JUL logger a console handler writing to standard output
 * rather than standard error.
 */
package com.solmerix.hq.server;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class LoggerConfig {

  public LoggerConfig() {
	  Handler consoleHandler = new ConsoleHandler() {
		{
			setOutputStream(System.out);
		}
        };
        Logger.getLogger("").addHandler(consoleHandler);
    }

}
