package beldetia.common.util;

/** A progress monitor that a caller may hand to a long calculation. */
public interface MProgressMonitor {
}
