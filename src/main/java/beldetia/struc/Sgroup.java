package beldetia.struc;

public class Sgroup implements java.io.Serializable {}
