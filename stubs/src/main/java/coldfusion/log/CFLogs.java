package coldfusion.log;

import java.util.logging.Level;

/** Stands in for the host engine: its application and server logs, on java.util.logging. */
public final class CFLogs {
	public static final Logger APPLICATION_LOG = new Logger("coldfusion.application");
	public static final Logger SERVER_LOG = new Logger("coldfusion.server");

	private CFLogs() {
	}

	public static class Logger {
		private final java.util.logging.Logger log;

		Logger(String name) {
			log = java.util.logging.Logger.getLogger(name);
		}

		public void debug(String msg) {
			log.fine(msg);
		}

		public void warn(String msg) {
			log.warning(msg);
		}

		public void error(String msg, Throwable t) {
			log.log(Level.SEVERE, msg, t);
		}

		public void error(Throwable t) {
			log.log(Level.SEVERE, String.valueOf(t), t);
		}
	}
}
