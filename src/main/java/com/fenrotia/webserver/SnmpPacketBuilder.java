/*
 * Holds one block's simulation data, as filled by BlockCommands.loadSim, and produces simulated
 * values for its objects. simulate finds the data for a MibObject in device.simCache by the
 * object's block. It answers from a table whose header row names the object, or else from the
 * object's stored value line or a generated sample line, which nextValue turns into a Variant.
 * errorCode[0] is an output: 1 on success, with other values set by the failing cases.
 */
package com.fenrotia.webserver;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class SnmpPacketBuilder
{
    public String name;
    public String path;
    public BlockCommands mib;
    /**
     * Maps a MibObject to its value line, for example 'FIXED - 5' or 'INDEX - a,b,c'.
     */
    Hashtable fixedValues = new Hashtable();
    /**
     * Each entry is a Vector of rows; row 0 holds object names, and later rows hold the index
     * columns first.
     */
    Vector tables = new Vector(12, 10);

    public SnmpPacketBuilder(String name, String path, BlockCommands mib)
    {
	this.name = name;
	this.path = path;
	this.mib = mib;
    }

    /**
     * Operation 4 stores setInput, 1 reads the row with the exact index and 2 the next row. The
     * searched index is the indexCount components of targetOid just before oidOffset.
     */
    static Variant simulate(MibObject meta, Device device, int operation,
	    long[] targetOid, int oidOffset, VariableList outputIndices,
	    Variant setInput, int[] errorCode)
    {
	errorCode[0] = 1;

	if (meta == null)
	{
	    return new Variant("some");
	}

	SnmpPacketBuilder snmp = (SnmpPacketBuilder) device.simCache
		.get(meta.owner);
	if (snmp != null)
	{
	    for (int tidx = 0; tidx < snmp.tables.size(); ++tidx)
	    {
		Vector table = (Vector) snmp.tables.elementAt(tidx);
		Vector hdr = (Vector) table.elementAt(0);
		for (int c = 0; c < hdr.size(); ++c)
		{
		    if (!((String) hdr.elementAt(c)).equals(meta.name))
		    {
			continue;
		    }
		    // Each index component is zero-padded to ten digits and joined, so a string comparison
		    // orders rows by number: index 7,12 gives '0000000007' then '0000000012', which sorts
		    // after 7,3.
		    String searchIdx = "";

		    for (int i = 0; i < meta.indexCount; ++i)
		    {
			try
			{
			    searchIdx = searchIdx
				    + Printf.format("%010ld",
					    targetOid[(oidOffset
						    - meta.indexCount + i)]);
			}
			catch (IOException e)
			{
			}
		    }
		    // Row 0 is the header, so rows start at 1; index cells missing from a short row are
		    // skipped.
		    for (int r = 1; r < table.size(); ++r)
		    {
			Vector row = (Vector) table.elementAt(r);
			String idx = "";
			for (int i = 0; i < meta.indexCount; ++i)
			{
			    if (i >= row.size())
			    {
				continue;
			    }
			    String v = (String) row.elementAt(i);
			    try
			    {
				idx = idx
					+ Printf.format("%010ld",
						NetTextUtil.parseLong(v));
			    }
			    catch (IOException e)
			    {
			    }
			}

			int compare = idx.compareTo(searchIdx);

			// operation 2 looks for the next row, the others for an exact index match
			if (((operation != 2) || (compare <= 0))
				&& ((operation == 2) || (compare != 0)))
			{
			    continue;
			}
			// A write, or a read without outputIndices, uses the cell in column c; a column past
			// the row's end sets errorCode 4. A read with outputIndices instead copies the row's
			// index values into it and returns null.
			if ((operation == 4) || (outputIndices == null))
			{
			    if (operation == 4)
			    {
				StringBuffer sb = new StringBuffer(0);

				setInput.toText(sb);

				if (c < row.size())
				{
				    row.setElementAt(sb.toString(), c);
				}
				else
				{
				    errorCode[0] = 4;

				    String emsg = "SET Table simulation of ["
					    + meta.owner.name + "." + meta.name
					    + "] error";

				    System.out.println(emsg);

				    return new Variant("error");
				}

				return new Variant(setInput);
			    }
			    if ((operation != 1) && (operation != 2))
			    {
				return null;
			    }

			    if (c < row.size())
			    {
				String val = (String) row.elementAt(c);
				Variant v = new Variant();
				v.parse(val, meta.syntax);
				return v;
			    }

			    errorCode[0] = 4;
			    String emsg = "GET Table simulation of ["
				    + meta.owner.name + "." + meta.name
				    + "] error";

			    System.out.println(emsg);

			    return new Variant("error");
			}
			// the row's index columns, 0..indexCount-1, as compared above
			for (int i = 0; i < meta.indexCount; ++i)
			{
			    String oidval = (String) row.elementAt(i);

			    outputIndices
				    .setLong(
					    i,
					    NetTextUtil
						    .parseLong(oidval, null));
			}

			return null;
		    }

		    // The first header column that names the object decides. With no matching row,
		    // errorCode is 3 for a next-row read and 2 otherwise, and later tables are not
		    // searched.
		    if (operation == 2)
		    {
			errorCode[0] = 3;
		    }
		    else
		    {
			errorCode[0] = 2;
		    }
		    return new Variant("error");
		}
	    }

	    String simline = (String) snmp.fixedValues.get(meta);
	    if (simline != null)
	    {
		return nextValue(meta, simline, outputIndices, errorCode);
	    }

	    // When there is no table column and no stored line for the object, a sample line built
	    // from the syntax code is used.
	    return nextValue(meta, sampleValues(meta.syntax, meta.indexCount,
		    null), outputIndices, errorCode);
	}

	return nextValue(meta, sampleValues(meta.syntax, meta.indexCount, null),
		outputIndices, errorCode);
    }

    /**
     * Splits def into at most three parts (mode, a second field and the rest) and returns null if
     * there are fewer. A scalar object reads the rest as one value: FIXED parses it with the
     * syntax code, and any other mode hands its number to ServerConfig.randomUpTo. An indexed
     * object walks the comma-separated list with meta.cursor. For 'INDEX - a,b,c', three calls
     * give a, b and c, writing index 1, 2 and 3 into every oidcells slot. The fourth call resets
     * the cursor, returns a and sets errorCode 3, or 1 when the list has a single value.
     */
    private static Variant nextValue(MibObject meta, String def,
	    VariableList oidcells, int[] errorCode)
    {
	Variant ret = new Variant(10L);
	String[] simline = NetTextUtil.splitQuoted(' ', def, 3);
	if (simline.length < 3)
	{
	    ret = null;
	    return ret;
	}
	if (meta.indexCount == 0)
	{
	    errorCode[0] = 1;
	    if (simline[0].contentEquals("FIXED"))
	    {
		ret.parse(simline[2], meta.syntax);
	    }
	    else
	    {
		ret.setLong((int) ServerConfig.randomUpTo(
			(int) NetTextUtil.parseNumber(simline[2], null, 0)));
	    }
	}
	else
	{
	    String[] values = NetTextUtil.splitQuoted(',', simline[2], 100);
	    if (meta.cursor >= values.length)
	    {
		if (values.length != 1)
		{
		    errorCode[0] = 3;
		}
		else
		{
		    errorCode[0] = 1;
		}
		meta.cursor = 0;
		String val = values[0];
		if (simline[0].contentEquals("FIXED"))
		{
		    ret.parse(val, meta.syntax);
		}
		else
		{
		    ret.setLong((int) ServerConfig.randomUpTo(
			    (int) NetTextUtil.parseNumber(val, null, 0)));
		}
	    }
	    else
	    {
		errorCode[0] = 1;
		ret.parse(values[meta.cursor++], meta.syntax);
		if (oidcells != null)
		{
		    for (int i = 0; i < meta.indexCount; ++i)
		    {
			oidcells.setLong(i, meta.cursor);
		    }
		}
	    }
	}

	return ret;
    }

    /**
     * Builds a default value line for a syntax code: a FIXED line for scalar objects and an INDEX
     * list for indexed ones. Codes 65, 66 and 67 are the exception and always give RANGE or TIME
     * lines, with x scaling the lines for 65 and 66.
     */
    private static String sampleValues(int type, int indices, String indexInfo)
    {
	String sampleValue = "";

	switch (type)
	{
	case 2:
	    sampleValue = indices == 0 ? "FIXED - 1" : indexInfo == null ? "INDEX - 1,2,3,4,5,6,7,8"
		    : indexSample(indexInfo);
	    break;
	case 4:
	    sampleValue = indices == 0 ? "FIXED - name"
		    : "INDEX - name1,name2,name3,name4,name5,name6,name7,name8";

	    break;
	case 5:
	    sampleValue = indices == 0 ? "FIXED - 1.2.3.4.5"
		    : "INDEX - 1.2.3.4,15.11.7,25.1.12.34,3,2.1,1.2,4.5,9,72.89,100";
	    break;
	case 6:
	    sampleValue = indices == 0 ? "FIXED - 1.3.6.1.2.1"
		    : "INDEX - 1.3.6.1.2.1,1.2,1.3.6.1.3.2,1.7.2,1.2.3,1.1.1,1.2.2,1.3.6";

	    break;
	case 7:
	    sampleValue = indices == 0 ? "FIXED - 12:15:23:A5:C3:30"
		    : "INDEX - 12:15:23:A5:C3:31,11:22:33:44:55:66,00:12:FF:C8:34:21,A1:B2:C3:D4:E5,F6,12:23:34:45:56:67,10:22:AF:28:14:15";

	    break;
	case 64:
	    sampleValue = indices == 0 ? "FIXED - 196.0.2.5"
		    : "INDEX - 196.0.2.5,193.1.5.77,231.2.4.99,196.0.2.5,193.1.5.77,231.2.4.99";

	    break;
	case 65:
	case 66:
	    int x = (int) ServerConfig.randomUpTo(4) + 1;

	    if (type == 66)
	    {
		sampleValue = "RANGE " + x * 100 + " " + x * 10;
	    }
	    else
	    {
		sampleValue = "TIME 0 " + x * 100 + " " + x * 50;
	    }

	    break;
	case 67:
	    sampleValue = "TIME 0 100 100";
	    break;
	case 68:
	    sampleValue = indices == 0 ? "FIXED - 1.5.8.2"
		    : "INDEX - 1.2.3.4.5,3.4.2,2.15.34,2.3,1,3.5,1.2.4,333";
	    break;

	default:
	    sampleValue = indices == 0 ? "FIXED - 1" : indexInfo == null ? "INDEX - 1,2,3,4,5,6,7,8"
		    : indexSample(indexInfo);

	    break;
	}

	return sampleValue;
    }

    /**
     * Builds 'INDEX - ' followed by eight numbers from a comma-separated spec. An entry with '='
     * sets the number read after it, any other entry adds one, and once the entries run out the
     * last number repeats, so 'a=5,b,c' gives 5,6,7,7,7,7,7,7.
     */
    private static String indexSample(String indexInfo)
    {
	String remaining = indexInfo;
	String index = "INDEX - ";
	int value = 0;
	int idx = 0;

	for (int i = 0; i < 8; ++i)
	{
	    if (remaining != null)
	    {
		idx = remaining.indexOf(',');

		String cmd = idx != -1 ? remaining.substring(0, idx) : remaining;

		int idx2 = cmd.indexOf('=');
		if (idx2 != -1)
		{
		    value = (int) NetTextUtil.parseNumber(cmd, null, idx2 + 1);
		}
		else
		{
		    ++value;
		}
	    }

	    index = index + value + ",";

	    if (idx != -1)
	    {
		remaining = remaining.substring(idx + 1);
	    }
	    else
	    {
		remaining = null;
	    }
	}
	// Drops the trailing comma.
	return index.substring(0, index.length() - 1);
    }
}
