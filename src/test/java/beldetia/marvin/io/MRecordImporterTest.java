/*
 * Exports sample molecules to SD or MOL text with MolExporter and reads them back through an
 * MRecordImporter over a MolInputStream. readMol fills the molecule it is given, returns that same
 * instance, and returns null once the records run out. skipRecord steps over records the same way.
 * Malformed text makes readMol throw either a record-level or a format-level exception.
 */
package beldetia.marvin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolExporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class MRecordImporterTest {

    /** Ethanol with a charged O (as text only) and explicit H on O; or cyclopropane. */
    static Molecule sample(boolean ring) {
        Molecule m = new Molecule();
        // There are three atoms in both cases. The ring variant uses carbon only and closes a
        // triangle through (i + 1) % n. The chain variant is C, C, O with two bonds.
        int n = 3;
        for (int i = 0; i < n; i++) {
            // x is 1.54 * i, so atom 2 sits at x = 3.08. For the ring, y = 0.7 * i * (2 - i) gives
            // 0, 0.7 and 0, which bends the triangle.
            m.add(new MolAtom(ring || i < 2 ? 6 : 8, 1.54 * i, ring ? 0.7 * i * (2 - i) : 0, 0));
        }
        for (int i = 0; i < (ring ? 3 : 2); i++) {
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % n), 1));
        }
        if (!ring) {
            m.getAtom(2).setCharge(-1);
            m.setProperty("id", "E1");
        }
        m.setName(ring ? "cyclopropane" : "ethoxide");
        m.setDim(2);
        return m;
    }

    static MRecordImporter importer(String text) {
        // The text is encoded as UTF-8 bytes and wrapped in a MolInputStream so the importer reads
        // it as a byte stream.
        return new MRecordImporter(new MolInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), null);
    }

    @Test
    void readsSdRecordsThenNull() throws Exception {
        // Two SD records are concatenated, and they are read back in the same order.
        String sd = MolExporter.exportToFormat(sample(false), "sdf") + MolExporter.exportToFormat(sample(true), "sdf");
        MRecordImporter imp = importer(sd);
        Molecule m = new Molecule();
        assertSame(m, imp.readMol(m));
        assertEquals("ethoxide", m.getName());
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertEquals(-1, m.getAtom(2).getCharge());
        assertEquals(8, m.getAtom(2).getAtno());
        assertEquals(3.08, m.getAtom(2).getX(), 1e-4);
        // The SD property comes back under the same key and is read as a string through
        // MPropHandler.
        assertEquals("E1", MPropHandler.convertToString(m.properties(), "id"));
        assertEquals(2, m.getDim());
        // the same molecule is cleared and refilled
        assertSame(m, imp.readMol(m));
        assertEquals("cyclopropane", m.getName());
        assertEquals(3, m.getBondCount());
        // A property count of zero shows that the first record's "id" does not carry over when the
        // molecule is refilled.
        assertEquals(0, m.getPropertyCount());
        assertEquals(0.7, m.getAtom(1).getY(), 1e-4);
        assertNull(imp.readMol(m));

        // A trailing newline after the last record still yields only two records before skipRecord
        // returns null.
        MRecordImporter skip = importer(sd + "\n");
        assertNotNull(skip.skipRecord());
        assertNotNull(skip.skipRecord());
        assertNull(skip.skipRecord());
    }

    @Test
    void formatErrors() throws Exception {
        // Text that is not an SD or MOL record fails with MRecordParseException.
        assertThrows(MRecordParseException.class, () -> importer("CCO\n").readMol(new Molecule()));
        // Every carbon symbol in the atom lines is swapped for one that names no element. The
        // record still parses as a record, so the failure comes from the molecule format layer
        // instead.
        String broken = MolExporter.exportToFormat(sample(true), "mol").replace(" C  ", " Xx ");
        assertThrows(beldetia.formats.MolFormatException.class, () -> importer(broken).readMol(new Molecule()));
    }
}
