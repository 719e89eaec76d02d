package beldetia.struc.sgroup;

/**
 * An S-group that can be shown collapsed into one atom or expanded into its member atoms.
 */
public interface Expandable {

    /** False while the group is collapsed. */
    boolean isExpanded();
}
