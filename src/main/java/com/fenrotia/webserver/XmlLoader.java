/*
 * Loads and saves a small XML format as a tree of XmlElement. loadXml reads the file line by line,
 * trims each line, and joins the lines with no separator before parseXml builds the tree. parseXml
 * works destructively on a StringBuffer, stripping comments and tag markup as it goes and keeping
 * open elements on a stack. closeTag pops an element, sets its text, and links it to its parent.
 * saveXml writes the tree back recursively through writeNode. Text of tags that isSensitive
 * matches is decoded with PasswordManager on load and encoded on save.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

final class XmlLoader {
    /**
     * Writes the element tree to the given file as XML.
     */
    static boolean saveXml(XmlElement xmlTree, String xmlFileName) {
        boolean saved = true;
        xmlFileName = FileUtil.resolvePath(xmlFileName);
        Writer writer;
        try {
            writer = FileUtil.openWriter(xmlFileName, "w");
            Printf.printf(writer, "<?xml version=\"%s\"?> \r\n", "1.0");
            writeNode(xmlTree, writer);
            FileUtil.closeWriter(writer);
        } catch (Exception exception) {
            // Any failure while opening or writing is logged, and false is returned.
            ServerConfig.logError("cannot write to " + xmlFileName + "," + exception.getMessage());
            saved = false;
        }
        return saved;
    }

    /**
     * Reads and parses an XML file. Returns null if it cannot be read or parsed.
     */
    static XmlElement loadXml(String xmlFileName) {
        XmlElement result = null;
        xmlFileName = FileUtil.resolvePath(xmlFileName);
        BufferedReader reader = FileUtil.openReader(xmlFileName);
        // An unopenable file is logged and null is returned.
        if (reader == null) {
            ServerConfig.logError("canot open XML File:" + xmlFileName);
        } else {
            String fileData = "";
            try {
                String textLine;
                // The update clause appends each processed line; lines are joined with no
                // separator, so "<a>" and "text" become "<a>text".
                for (/**/; (textLine = reader.readLine()) != null; fileData = new StringBuilder().append(fileData).append(textLine).toString()) {
                    textLine = textLine.trim();
                    int commentPos = textLine.indexOf("//");
                    // Text from the first "//" onward is cut, unless that "//" starts a "////":
                    // "a//b" becomes "a", while "x////y" is kept whole.
                    if (commentPos != -1 && commentPos != textLine.indexOf("////"))
                        textLine = textLine.substring(0, commentPos);
                }
                XmlElement rootTag = parseXml(fileData);
                if (rootTag == null)
                    ServerConfig.logError("canot parse xml file: " + xmlFileName);
                else
                    result = rootTag;
            } catch (Exception exception) {
                // Parse-time exceptions, such as an index error from a stray '<' at the very end,
                // are caught here and give null.
                ServerConfig.logError("Exception reading/parsing? xml file " + xmlFileName + " " + exception.getMessage());
            }
            if (reader != null)
                FileUtil.closeReader(reader);
        }
        return result;
    }

    /**
     * Parse an XML Document. The returned Object is the top level tag,
     * which may in turn contain lower level tags inside.
     */
    private static XmlElement parseXml(String xmlString) {
        StringBuffer buffer = new StringBuffer(xmlString);
        // The header is optional; when present, the first '>' after "<?xml " must be preceded by
        // '?', or parsing fails.
        int headerPos = buffer.indexOf("<?xml ");
        int pos;
        if (headerPos == -1)
            pos = 0;
        else {
            headerPos += 6;
            int headerEnd = buffer.indexOf(">", headerPos);
            if (headerEnd == -1 || buffer.charAt(headerEnd - 1) != '?')
                return null;
            pos = headerEnd + 1;
        }
        // elementStack holds the currently open elements; allElements records every element
        // created, and the list is later stored on the root.
        Vector elementStack = new Vector(200, 10);
        Vector allElements = new Vector(12, 10);
        XmlElement rootTag = null;
        XmlElement currentTag;
        nextChar:
        while (pos < buffer.length()) {
            char c = buffer.charAt(pos++);
            if (c == '<') {
                // The whole comment is deleted and pos is stepped back, so the next character read
                // is the first one after it.
                if (buffer.indexOf("<!--", pos - 1) == pos - 1) {
                    int commentEndPos = buffer.indexOf("-->", pos - 1);
                    if (commentEndPos == -1)
                        return null;
                    commentEndPos += 3;
                    buffer = buffer.delete(pos - 1, commentEndPos);
                    pos--;
                } else if (buffer.charAt(pos) == '/') {
                    // closeTag returns the root once the stack empties, which ends parsing and
                    // ignores any text after the root.
                    Object insPos = closeTag(buffer, pos, elementStack, allElements);
                    if (insPos == null)
                        return null;
                    if (insPos instanceof XmlElement)
                        return (XmlElement) insPos;
                    buffer = (StringBuffer) insPos;
                } else {
                    int endOfTag = buffer.indexOf(">", pos);
                    if (endOfTag == -1) {
                        System.out.println("error parsing XML, no closing '>'");
                        return null;
                    }
                    // Quoted attribute values are skipped so that a '/' or '>' inside quotes
                    // cannot end the tag.
                    int checkQuotePos = pos;
                    do {
                        int quotePos = NetTextUtil.indexOfAnyCharFrom(buffer.toString(), "\"'/>", checkQuotePos);
                        if (quotePos != -1 && (buffer.charAt(quotePos) == '"' || buffer.charAt(quotePos) == '\'')) {
                            // skip over a quoted attribute value
                            checkQuotePos = buffer.indexOf(String.valueOf(buffer.charAt(quotePos)), quotePos + 1);
                            if (checkQuotePos == -1) {
                                System.out.println("error parsing XML, no closing '\"' qoute for [" + buffer.substring(quotePos) + "]");
                                return null;
                            }
                            checkQuotePos++;
                        } else {
                            // the tag ends at the first '>' past the quoted values
                            endOfTag = buffer.indexOf(">", checkQuotePos);
                            // The tag ends at the first '/' or '>' past the quotes, so tag holds
                            // the name plus its attributes, which getAttribute later reads.
                            int slashPos = buffer.indexOf("/", checkQuotePos);
                            int tagEnd = endOfTag;
                            if (endOfTag != -1) {
                                if (endOfTag != -1 && slashPos != -1)
                                    tagEnd = slashPos = Math.min(endOfTag, slashPos);
                            }
                            if (tagEnd == -1)
                                return null;
                            currentTag = new XmlElement(buffer.substring(pos, tagEnd));
                            allElements.add(currentTag);
                            // Removes the markup from '<' through tagEnd: through '>' for an open
                            // tag, or through '/' for "<br/>", leaving that '>' at pos.
                            buffer = buffer.delete(pos - 1, tagEnd + 1);
                            // Snapshot of all remaining text; closeTag later trims it into the
                            // element's text.
                            currentTag.source = buffer.substring(pos - 1);
                            pos--;
                            elementStack.add(currentTag);
                            // a self-closing tag leaves its '>' at the current position
                            if (buffer.charAt(pos) == '>') {
                                Object insPos = closeTag(buffer, pos, elementStack, allElements);
                                if (insPos == null)
                                    return null;
                                if (insPos instanceof XmlElement)
                                    return (XmlElement) insPos;
                                buffer = (StringBuffer) insPos;
                            }
                            continue nextChar;
                        }
                    } while (true);
                }
            } else if (c == '\r' || c == '\n') {
                buffer = buffer.deleteCharAt(--pos);
            }
        }
        // Reached only when input runs out before the root is closed, and then it gives null.
        return rootTag;
    }

    /**
     * Closes the innermost open tag. Returns the root element once the last
     * tag is closed, otherwise the buffer, or null on error.
     */
    private static Object closeTag(StringBuffer buffer, int pos, Vector elementStack, Vector allElements) {
        Object result = null;
        // The closing tag's name is never compared with the open tag; the innermost element is
        // closed whatever name is written.
        int endPos = buffer.indexOf(">", pos);
        if (endPos == -1)
            result = null;
        else {
            // A closing tag with nothing open throws here, and loadXml catches it.
            XmlElement currentTag = (XmlElement) elementStack.elementAt(elementStack.size() - 1);
            result = currentTag;
            // Text is the snapshot up to its first '<' or '>', so for "<a><b>x</b>y</a>" element a
            // gets "" and b gets "x".
            currentTag.text = ((String) currentTag.source).trim();
            int lessPos = currentTag.text.indexOf('<');
            int morePos = currentTag.text.indexOf('>');
            if (lessPos != -1) {
                if (lessPos == -1 || morePos == -1)
                    morePos = lessPos;
                else
                    morePos = Math.min(lessPos, morePos);
            }
            if (morePos != -1)
                currentTag.text = currentTag.text.substring(0, morePos).trim();
            if (isSensitive(currentTag.tag))
                currentTag.text = PasswordManager.decodeValue(currentTag.text);
            // Deletes from '/' through '>' of the closing tag; the preceding '<' stays in the
            // buffer, but pos is already past it.
            buffer = buffer.delete(pos, endPos + 1);
            elementStack.remove(elementStack.size() - 1);
            if (elementStack.size() > 0) {
                currentTag.parent = (XmlElement) elementStack.elementAt(elementStack.size() - 1);
                if (currentTag.parent.children == null)
                    currentTag.parent.children = new Vector(12, 10);
                // A non-root close returns the buffer, signalling that parsing continues.
                currentTag.parent.children.add(result);
                result = buffer;
            } else
                currentTag.source = allElements;
        }
        return result;
    }

    private static void writeNode(XmlElement currentTag, Writer writer) throws IOException {
        int spacePos = currentTag.tag.indexOf(' ');
        // The closing tag uses only the text before the first space, which drops the attributes
        // kept in tag.
        String closeTokenTag = (spacePos != -1 ? currentTag.tag.substring(0, spacePos) : currentTag.tag);
        Printf.printf(writer, "<%s>\r\n", currentTag.tag);
        // Text goes on its own line with a leading space; loading trims it away again.
        if (currentTag.text != null && !currentTag.text.equals("")) {
            if (isSensitive(currentTag.tag))
                Printf.printf(writer, " %s\r\n", PasswordManager.encodeValue(currentTag.text));
            else
                Printf.printf(writer, " %s\r\n", currentTag.text);
        }
        if (currentTag.children != null && currentTag.children.size() != 0) {
            for (int i = 0; i < currentTag.children.size(); i++)
                writeNode((XmlElement) currentTag.children.elementAt(i), writer);
        }
        Printf.printf(writer, "</%s>\r\n", closeTokenTag);
    }

    /**
     * Tags whose text is stored encoded in the file.
     */
    static boolean isSensitive(String tag) {
        // Matching is on the whole tag string, attributes included, so any tag containing "PASS"
        // or "pass" counts, besides the four exact names.
        if ((tag.indexOf("PASS") != -1 || tag.indexOf("pass") != -1)
                || tag.equals("get") || tag.equals("set") || tag.equals("AUTHPAS") || tag.equals("PRIVPAS"))
            return true;
        else
            return false;
    }
}
