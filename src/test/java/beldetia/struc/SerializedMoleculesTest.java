/*
 * Writes molecules out, either with Java serialization or as SD text, and reads them back through
 * iterators from MoleculeIteratorLocator. The tests check record order, names and rebuilt ring and
 * bond data, and that next returns null at the end. They also check that a non-matching format
 * name yields no iterator, and that a serialized object outside the molecule model is rejected
 * when read.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.calculations.clean.MoleculeIterator;
import beldetia.calculations.clean.MoleculeIteratorLocator;
import beldetia.calculations.clean.TemplateType;
import beldetia.formats.MolExporter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import org.junit.jupiter.api.Test;

class SerializedMoleculesTest {

    @Test
    void serializedMoleculesAreReadBackInOrder() throws Exception {
        Molecule naph = Mols.naphthalene();
        naph.setName("naphthalene");
        Molecule ethane = Mols.build(new Molecule(), 2, new int[] {0, 1});
        ethane.setName("ethane");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the stream, flushing both objects into the buffer before its
        // bytes are taken.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(naph);
            out.writeObject(ethane);
        }
        MoleculeIterator it = MoleculeIteratorLocator.loadIterator(
                new ByteArrayInputStream(bytes.toByteArray()), "serialized");
        Molecule m = it.next();
        assertEquals("naphthalene", m.getName());
        assertEquals(2, m.getSSSR().length);
        // Ring data and atom-bond links come back usable: fusion atom 4 has three bonds, and bond
        // 1 still starts at atom 1.
        assertEquals(3, m.getAtom(4).getBondCount());
        assertEquals(1, m.indexOf(m.getBond(1).getAtom1()));
        assertEquals("ethane", it.next().getName());
        assertNull(it.next());
        // The same bytes under the "smiles" format name give a null iterator instead of one that
        // fails later.
        assertNull(MoleculeIteratorLocator.loadIterator(
                new ByteArrayInputStream(bytes.toByteArray()), "smiles"));
    }

    @Test
    void serializedInputRefusesClassesOutsideTheModel() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Date());
        }
        MoleculeIterator it = MoleculeIteratorLocator.loadIterator(
                new ByteArrayInputStream(bytes.toByteArray()), "serialized");
        // The iterator is created without error, and the unexpected class is only refused when
        // next reads it.
        assertThrows(InvalidClassException.class, it::next);
    }

    @Test
    void sdRecordsAreReadBackInOrderAsFileInput() throws Exception {
        Molecule naph = Mols.naphthalene();
        naph.setName("naphthalene");
        // Both molecules are set to dimension 2 before export.
        naph.setDim(2);
        Molecule ethane = Mols.build(new Molecule(), 2, new int[] {0, 1});
        ethane.setName("ethane");
        ethane.setDim(2);
        String sd = MolExporter.exportToFormat(naph, "sdf") + MolExporter.exportToFormat(ethane, "sdf");
        MoleculeIterator it = MoleculeIteratorLocator.loadIterator(
                new ByteArrayInputStream(sd.getBytes(StandardCharsets.UTF_8)), TemplateType.FILE);
        Molecule m = it.next();
        assertEquals("naphthalene", m.getName());
        assertEquals(2, m.getSSSR().length);
        assertEquals("ethane", it.next().getName());
        assertNull(it.next());
    }
}
