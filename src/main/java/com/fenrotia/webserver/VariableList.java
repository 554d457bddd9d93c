package com.fenrotia.webserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Collection of variables.
 */
public final class VariableList extends Vector {
    /** Name of collection of variables. */
    String name;

    boolean active;

    /**
     * Create list of variables.
     * 
     * @param name
     *            variables group name
     */
    VariableList(String name) {
        super();
        this.active = false;
        MemoryStats.recordCreate(this);
        this.name = name;
    }

    /**
     * Appends vl to cl and then appends a slot holding v to vl, creating either container when
     * null; the same list object is added to cl again on every call where it is passed in.
     */
    static Vector appendVar(Vector cl, VariableList vl, Variant v) {
        if (cl == null) {
            cl = new Vector(1, 1);
        }
        if (vl == null) {
            vl = new VariableList("par0");
        }
        cl.add(vl);
        vl.add(new ValueSlot(v));
        return cl;
    }

    /**
     * Load/replace current list of variables.
     * 
     * @param dis
     *            initialization stream
     * @return 0 if reading a variable failed, otherwise 1
     */
    final int loadVars(Object dis) {
        // Format per variable: short length, short type, then a long, raw string bytes of that
        // length, a double, or an int count followed by that many longs.
        DataInputStream is = ((DataInputStream) dis);
        int nv;
        try {
            nv = is.readInt();
        } catch (Exception ex) {
            System.out.println("loadVars:" + ex.getMessage());
            return (0);
        }
        try {
            for (int i = 0; i < nv; i++) {
                // Existing slots are reused in place; a missing or null slot is created, growing
                // the list first so setElementAt stays in range.
                ValueSlot vs = getVar(i);
                if (vs == null) {
                    vs = new ValueSlot();
                    if (i >= this.size()) {
                        this.setSize(i + 1);
                    }
                    this.setElementAt(vs, i);
                }
                short len = is.readShort();
                vs.value.setLength(len);
                short vtype = is.readShort();
                vs.value.setType(vtype);
                if (vs.value.isLongType()) {
                    vs.value.setLongAs(is.readLong(), vtype);
                } /* isLongType */
                else if (vs.value.isStringType()) {
                    byte[] bb = new byte[len];
                    is.readFully(bb);
                    vs.value.setBytes(bb, vtype);
                } /* isStringType */
                // This is a separate if rather than an else-if, so a type that is both long or
                // string and double reads a double as well.
                if (vs.value.isDoubleType()) {
                    vs.value.setDouble(is.readDouble());
                    vs.value.setType(vtype);
                } /* isDoubleType */
                else if (vs.value.isLongArrayType()) {
                    int ll = is.readInt();
                    // Array elements are read one by one, so a huge count only allocates as far as
                    // the stream actually supplies data.
                    long[] la = readLongs(is, ll);
                    vs.value.setLongs(la);
                } /* isLongArrayType */
            } /* each variable */
            // Truncates any slots beyond nv left from an earlier, longer list, which is what makes
            // this a replace rather than a merge.
            this.setSize(nv);
            return (1);
        } catch (Exception ex) {
            System.out.println("loadVars1:" + ex.getMessage());
        }
        return (0);
    }

    /**
     * Read the given number of long values, growing the array as data arrives.
     */
    private static long[] readLongs(DataInputStream is, int count)
            throws IOException {
        // A negative count would otherwise create a negative-size array or silently read nothing.
        if (count < 0) {
            throw new IOException("invalid array length " + count);
        }
        // Starts at no more than 1024 and doubles, capped at count: for 3000 the capacity goes
        // 1024, 2048, 3000.
        long[] la = new long[Math.min(count, 1024)];
        for (int k = 0; k < count; k++) {
            if (k == la.length) {
                la = Arrays.copyOf(la,
                        (int) Math.min((long) count, (long) la.length * 2));
            }
            la[k] = is.readLong();
        }
        return la;
    }

    /**
     * Get value slot with specified index. If parameter is outside value slots
     * count, null is returned.
     * 
     * @param ivar
     *            value slot index
     * @return value slot corresponding to parameter value if exists otherwise
     *         null.
     */
    public final ValueSlot getVar(int ivar) {
        ValueSlot vs = null;
        // Negative indexes are not checked and make elementAt throw.
        if (ivar < size()) {
            vs = (ValueSlot) this.elementAt(ivar);
        }
        return (vs);
    }

    /**
     * Initialize variable list to empty.
     */
    final void reset() {
        if (size() >= 0) {
            this.setSize(0);
        }
    }

    /**
     * Set specified value slot to long value.
     * 
     * @param i
     *            variable index
     * @param v
     *            long value
     */
    final void setLong(int i, long v) {
        // Grows the list as needed, so writing index 5 on an empty list leaves slots 0 to 4 null.
        ensureVar(i).value.setLong(v);
    }

    /**
     * Set specified value slot to String value.
     * 
     * @param i
     *            variable index
     * @param s
     *            String value
     */
    final void setString(int i, String s) {
        // Type code 4 is what this method stores strings as.
        ensureVar(i).value.setStringAs(s, (short) 4);
    }

    /**
     * Output variables to the output stream.
     * 
     * @param dos
     *            output stream
     * @return 1 if output was successful
     */
    final int saveVars(Object dos) {
        DataOutputStream os = ((DataOutputStream) dos);
        try {
            int nv = size(); // number of variables
            os.writeInt(nv);
            for (int i = 0; i < nv; i++) {
                ValueSlot vs = getVar(i);
                // A null slot stops output partway, leaving the count already written but fewer
                // records after it.
                if (vs == null) {
                    return (0); // 0 since error
                }
                os.writeShort(vs.value.getLength());
                short vtype = vs.value.getType();
                os.writeShort(vtype);
                if (vs.value.isLongType()) {
                    os.writeLong(vs.value.getLong());
                } /* isLongType */
                else if (vs.value.isStringType()) {
                    // Only the bytes are written; loadVars relies on the length field written
                    // above matching their count.
                    os.write(vs.value.getBytes());
                } /* isStringType */
                else if (vs.value.isDoubleType()) {
                    os.writeDouble(vs.value.getDouble());
                } /* isDoubleType */
                else if (vs.value.isLongArrayType()) {
                    long[] la = vs.value.getLongArray();
                    int ll = la.length;
                    os.writeInt(ll);
                    for (int k = 0; k < ll; k++) {
                        os.writeLong(la[k]);
                    }
                } /* isLongArrayType */
            } /* each variable */
            return (1); // 1 if OK
        } catch (Exception ex) {
            System.out.println("excp error saveVars:" + ex.getMessage());
        }
        return (0);
    }

    /**
     * Ensure variable with required index is returned. If variable doesn't
     * exists it is created.
     * 
     * @param i
     *            variable index
     * @return value slot with required index
     */
    public final ValueSlot ensureVar(int i) {
        ValueSlot vs = null;
        if (i < size()) {
            vs = (ValueSlot) this.elementAt(i);
        } else {
            // After growing, elementAt(i) is null, so the slot is created below.
            this.setSize(i + 1);
        }
        if (vs == null) {
            vs = new ValueSlot();
            this.setElementAt(vs, i);
        }
        return (vs);
    }

    /**
     * Get string from value slot.
     * 
     * @param ivar
     *            value slot number
     */
    final String getString(int ivar) {
        String ss;
        ValueSlot vs = getVar(ivar);
        if (vs == null) {
            System.out.println("var [" + ivar + "] is undefined");
            ss = null;
        } else {
            ss = vs.value.getString();
        }
        return (ss);
    }

    @Override
    protected final void finalize() throws Throwable {
        MemoryStats.recordDestroy(this);
        super.finalize();
    }
}

// end of VariableList
