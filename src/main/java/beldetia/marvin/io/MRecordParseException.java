package beldetia.marvin.io;

/** A record that cannot be split off its input or whose format is not known. */
public class MRecordParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This is checked but not an IOException, so callers can catch it apart from I/O errors.
     */
    public MRecordParseException(String message) {
        super(message);
    }
}
