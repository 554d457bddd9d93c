package com.fenrotia.webserver;

import java.util.Vector;

final class XmlElement {
    /**
     * Holds the tag name together with its raw attribute text, for example: name a="1".
     */
    String tag;
    String text;

    /**
     * List of elements of the XML contained in this element
     */
    Vector children;
    /**
     * Pointer to the containing element
     */
    XmlElement parent;
    /**
     * During parsing this holds the buffer text that follows the tag. After parsing, the root
     * holds the element list.
     */
    Object source;

    XmlElement(String attributes) {
        tag = attributes;
        text = null;
        children = null;
        parent = null;
        source = null;
    }

    /**
     * Get value of an attribute in the XML element tag
     */
    final String getAttribute(String key) {
        String result = null;
        // The key is found by plain substring search, so key "id" also matches inside an attribute
        // such as "uid=\"...\"".
        int startPos = tag.indexOf(key + "=\"");
        int endPos;
        if (startPos != -1) {
            startPos += key.length() + 2;
            endPos = tag.indexOf('\"', startPos);
            if (endPos != -1)
                return tag.substring(startPos, endPos);
        }
        startPos = tag.indexOf(key + "='");
        if (startPos != -1) {
            startPos += key.length() + 2;
            endPos = tag.indexOf('\'', startPos);
            if (endPos != -1)
                result = tag.substring(startPos, endPos);
        }
        return result;
    }

    /**
     * Look for a descendant element with the given tag. Does a depth first search
     */
    final XmlElement findChild(String tag) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlElement tagContaining = (XmlElement) children.elementAt(i);
                if (tagContaining.tag.equals(tag))
                    return tagContaining;
                tagContaining = tagContaining.findChild(tag);
                if (tagContaining != null)
                    return tagContaining;
            }
            return null;
        } else
            return null;
    }
}
