package beldetia.marvin.modelling.diag;

import java.util.ArrayList;
import java.util.List;

/** Collects flags (events) raised during a clean, for later inspection. */
public class Instrumentation {

    /**
     * Typed as Object, but addFlag is the only writer and adds ExceptionReported entries in the
     * order raised.
     */
    private final List<Object> flags = new ArrayList<>();

    public void addFlag(ExceptionReported flag) {
        flags.add(flag);
    }

    /** An exception that was reported during the clean. */
    public static class ExceptionReported {
        private final Throwable exception;

        public ExceptionReported(Throwable exception) {
            this.exception = exception;
        }
    }
}
