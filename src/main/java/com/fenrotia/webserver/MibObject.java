/*
 * Holds one object parsed by BlockCommands.loadMib: its name, its OID converted from
 * space-separated to dotted form, its index count and syntax code, and a cursor that
 * SnmpPacketBuilder.nextValue advances through indexed values.
 */
package com.fenrotia.webserver;

final class MibObject
{
    public String name;
    public String oid;
    public int indexCount;
    public int syntax;
    public int cursor;
    public int oidLength;
    public BlockCommands owner;

    public MibObject(String name, String oid, int indexCount, int syntax, BlockCommands owner)
    {
        this.owner = owner;
        this.name = name;
        this.oid = oid.trim().replace(' ', '.');
        this.indexCount = indexCount;
        this.syntax = syntax;
        this.cursor = 0;

        this.oidLength = NetTextUtil.splitTokens('.', this.oid, 200).length;
    }
}
