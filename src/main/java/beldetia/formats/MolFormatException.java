package beldetia.formats;

import java.io.IOException;

/** A molecule file whose content breaks its format. */
public class MolFormatException extends IOException {
    /**
     * Version 1 of the serial form, which has no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * As an IOException it passes through readers that declare only IOException.
     */
    public MolFormatException(String message) {
        super(message);
    }
}
