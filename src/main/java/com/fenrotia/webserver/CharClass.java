/*
 * Turns a script source file into a CompiledScript, reusing a cached instance or a precompiled
 * file beside the source when that is allowed. compile strips comments, moves string literals into
 * the script's literal table as ~index references, applies #define and #include, and splits the
 * text on ';' and braces into ScriptStatement objects tagged with their nesting depth. A second
 * pass substitutes defines, resolves goto/call labels, turns char literals into numbers, and
 * replaces command, variable and at-names with indexed tokens built from commandNames. That pass
 * also inserts a closing statement after each block and keeps label numbers in step through
 * shiftLabels. loadIncludeDefines preloads the defines of two header files before any source line
 * is read, and the finished script is registered under the precompiled file name.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds only static members, so the compile pipeline carries all its working state in locals and
 * in the CompiledScript it builds.
 */
public final class CharClass {
    /**
     * Returns the cached script, a script loaded from the precompiled file, or a newly compiled
     * one. Returns null when a precompiled file is needed but absent, when the source cannot be
     * opened, when reading a header file throws, or when the block stack underflows. sName must be
     * non-empty, because its first character is read.
     */
    public static CompiledScript compile(String sName) {
        String scriptName;
        boolean compile;
        int nInd;
        int curlevel;
        int quoteInd;

        String fileName = FileUtil.resolvePath(sName);

        // Names already starting with '@' are kept as given. Otherwise a resolved path under the
        // configured separator gets an '@' name, made by dropping the separator and the character
        // after it.
        if (sName.charAt(0) != '@' && fileName.startsWith(ServerConfig.pathSeparator)) {
            scriptName = "@" + fileName.substring(ServerConfig.pathSeparator.length()+1);
        } else {
            scriptName = sName;
        }
        // The cache is keyed by the resolved path, not by the script name.
        CompiledScript cScript=CompiledScript.findScript(fileName);
        // && binds tighter than ||, so the script is rebuilt when it is not cached, or when
        // debugging is on and the configuration is not yet initialized; in the second case a
        // cached script can be replaced.
        if (cScript == null || ServerConfig.debugEnabled && !ServerConfig.initialized) {
            // The precompiled path swaps the last character of the source path for 'o', e.g.
            // "a/b.s" becomes "a/b.o".
            String fileName2 = fileName.substring(0,fileName.length()-1)+"o";
            // Once initialized, source is not read here; only the precompiled file can supply the
            // script, and without it the result is null.
            if(ServerConfig.initialized) {
                compile = false;
                if(!FileUtil.exists(fileName2)) {
                    ServerConfig.logError("Android Compile: no script file"+fileName2);
                    cScript = null;
                }
                else cScript = CompiledScript.load(fileName2, scriptName);
            }
            else {
                File fObject = new File(fileName);
                File fO = new File(fileName2);
                // Before initialization the source is compiled unless one of the early returns
                // below finds the precompiled file usable.
                compile = true;
                if (fO.exists()) {
                    // With no source but a precompiled file present, the precompiled file is used
                    // as is.
                    if(!fObject.exists()) {
                        if(cScript == null) cScript = CompiledScript.load(fileName2, scriptName);
                        return cScript;
                    }
                    // A precompiled file strictly newer than the source counts as up to date;
                    // equal timestamps fall through to a full compile.
                    if(fO.lastModified() > fObject.lastModified()) {
                        if (cScript == null) cScript = CompiledScript.load(fileName2, scriptName);
                        return cScript;
                    }
                }
            }
            if(compile) {
                // The cached instance is unloaded before a new one is built under the same path.
                if(cScript != null) CompiledScript.unload(cScript);
                BufferedReader reader= FileUtil.openReader(sName);
                if(reader== null) {
                    ServerConfig.logError("Compile: no file=["+sName+"]");
                    cScript = null;
                }
                else {
                    cScript=new CompiledScript(fileName, scriptName);
                    curlevel=0;
                    Vector defines=new Vector(100,10);
                    // Header defines go into the list before any #define from the source, and a
                    // header read that throws aborts the compile with null.
                    if(!loadIncludeDefines(cScript, "@colors.h", defines)) return null;
                    if(!loadIncludeDefines(cScript, "@commons.h", defines)) return null;
                    // "null" takes variable slot 0, so later the name null is replaced by the
                    // token "^0000".
                    cScript.variables.add("null");
                    try {
                        // sLine2 holds statement text not yet closed by ';' (or text before an
                        // open comment or literal); newStr holds a string literal still open from
                        // an earlier line.
                        String sLine, sLine2 = "", newStr = null;
                        // strCount is the index the next new literal gets; it stays equal to the
                        // number of literals added, because each addLiteral call is followed by
                        // strCount++.
                        int inComment = 0, strInd, strCount = 0, lineCount = 0, nPos, nPos1, nPos2;
                        BufferedReader include=null;
                        Vector labels = new Vector(3, 1);
                        char chr;

                        // Each pass takes one line, from the open include file while there is one,
                        // otherwise from the main source.
                        while (true) {
                            // Include lines do not advance lineCount, so reported line numbers
                            // count main-file lines only; at the end of the include the reader is
                            // closed and reading returns to the main file.
                            if (include != null) {
                                sLine = include.readLine();
                                if (sLine == null) {
                                    include.close();
                                    include = null;
                                    continue;
                                }
                            } else {
                                sLine = reader.readLine();
                                if (sLine == null) break;
                                lineCount++;
                            }
                            sLine = sLine.trim();
                            if (sLine.equals("")) continue;
                            if (inComment != 0) {
                                nPos = sLine.indexOf("*/");
                                if (nPos == -1) continue;
                                sLine = sLine.substring(nPos + 2).trim();
                                inComment = 0;
                                if (sLine.equals("")) continue;
                            } else if (sLine.indexOf("*/") != -1) {
                                cScript.error("extra '*/'");
                            }
                            // A literal opened on an earlier line continues here; trimmed lines
                            // are joined with nothing between them, e.g. `s = "ab` then `cd";`
                            // give the literal "abcd" and pending text `s = `.
                            if (newStr != null) {
                                nPos = sLine.indexOf("\"");
                                if (nPos == -1) {
                                    newStr += sLine;
                                    continue;
                                }
                                nPos1 = nPos;
                                // A quote preceded by a backslash is skipped and the search moves
                                // to the next quote; the backslash itself stays in the literal
                                // text.
                                while (nPos1 > 0 && sLine.charAt(nPos1 - 1) == '\\') {
                                    nPos1 = sLine.indexOf("\"", nPos1 + 1);
                                    if (nPos1 == -1) break;
                                    nPos = nPos1;
                                }
                                newStr += sLine.substring(0, nPos);
                                // Literals are deduplicated: an existing equal literal reuses its
                                // index, so two identical strings in a script share one ~index.
                                strInd = cScript.indexOfLiteral(newStr);
                                if (strInd != -1) {
                                    newStr = null;
                                    sLine = "~" + strInd + sLine.substring(nPos + 1);
                                } else {
                                    cScript.addLiteral(new String(newStr));
                                    newStr = null;
                                    sLine = "~" + strCount + sLine.substring(nPos + 1);
                                    strCount++;
                                }
                                // The rest of the line can hold more literals; this repeats the
                                // literal loop of the normal path and can open a new multi-line
                                // literal.
                                for (; ; ) {
                                    nPos = sLine.indexOf("\"");
                                    if (nPos == -1) break;
                                    nPos1 = nPos;
                                    while (nPos1 > 0 && sLine.charAt(nPos1 - 1) == '\\') {
                                        nPos1 = sLine.indexOf("\"", nPos1 + 1);
                                        if (nPos1 == -1) break;
                                        nPos = nPos1;
                                    }
                                    nPos1 = sLine.indexOf("\"", nPos + 1);
                                    nPos2 = nPos1;
                                    while (nPos2 > 0 && sLine.charAt(nPos2 - 1) == '\\') {
                                        nPos2 = sLine.indexOf("\"", nPos2 + 1);
                                        if (nPos2 == -1) break;
                                        nPos1 = nPos2;
                                    }
                                    if (nPos1 == -1) {
                                        newStr = sLine.substring(nPos + 1);
                                        sLine2 = sLine2 + sLine.substring(0, nPos);
                                        break;
                                    }
                                    newStr = new String(sLine.substring(nPos + 1, nPos1));
                                    strInd = cScript.indexOfLiteral(newStr);
                                    if (strInd != -1) {
                                        newStr = null;
                                        sLine = sLine.substring(0, nPos) + "~" + strInd + sLine.substring(nPos1 + 1);
                                    } else {
                                        cScript.addLiteral(newStr);
                                        newStr = null;
                                        sLine = sLine.substring(0, nPos) + "~" + strCount + sLine.substring(nPos1 + 1);
                                        strCount++;
                                    }
                                }
                                // A literal still open at the end of the line means the statement
                                // is incomplete, so the next line is read.
                                if (newStr != null) continue;
                            } else {
                                // Only the first "//" on the line is considered.
                                nPos = sLine.indexOf("//");
                                if (nPos != -1) {
                                    if (nPos == 0) continue;
                                    quoteInd = 0;
                                    boolean qq = false;
                                    // Quotes before "//" are counted by toggling qq; an odd count
                                    // means the "//" sits inside a string, e.g. `x = "a//b";`
                                    // keeps its text.
                                    while ((quoteInd = sLine.indexOf('\"', quoteInd)) < nPos && quoteInd != -1) {
                                        // Inside a string, a quote after a single backslash does
                                        // not toggle, but one after a doubled backslash does,
                                        // since the backslash is then itself escaped.
                                        if (quoteInd > 0 && sLine.charAt(quoteInd - 1) == '\\' && qq && (quoteInd <= 1 || sLine.charAt(quoteInd - 2) != '\\')) {
                                            quoteInd++;
                                            continue;
                                        }
                                        if (qq) qq = false;
                                        else qq = true;
                                        quoteInd++;
                                    }
                                    if (!qq) {
                                        sLine = sLine.substring(0, nPos);
                                        if (sLine.equals("")) continue;
                                    }
                                }
                                // Complete block comments are cut out of the line; an unclosed one
                                // sets inComment and keeps the text before it in sLine2.
                                for (; ; ) {
                                    nPos = sLine.indexOf("/*");
                                    if (nPos == -1) break;
                                    nPos1 = sLine.indexOf("*/", nPos + 2);
                                    if (nPos1 == -1) {
                                        inComment = 1;
                                        sLine2 = sLine2 + sLine.substring(0, nPos);
                                        break;
                                    }
                                    sLine = sLine.substring(0, nPos) + sLine.substring(nPos1 + 2);
                                }
                                if (inComment != 0) continue;
                                // Directives are recognized only when no statement text is
                                // pending, i.e. at the start of a statement.
                                if (sLine2.equals("")) {
                                    if (sLine.startsWith("#define ")) {

                                        // The line splits into directive, name and value, e.g.
                                        // "#define RED 255" adds RED→255; fewer than three tokens
                                        // is reported and the line is dropped.
                                        String tokens[] = NetTextUtil.splitTokens(' ', sLine, 3);
                                        if (tokens.length < 3)
                                            cScript.error("bad define in line=[" + lineCount + "]");
                                        else {
                                            defines.add(new NamePair(tokens[1].trim(), tokens[2].trim()));
                                        }
                                        continue;
                                    } else if (sLine.startsWith("#include ")) {
                                        String tokens[] = NetTextUtil.splitTokens(' ', sLine, 2);
                                        tokens[1] = tokens[1].trim();
                                        // The first and last characters of the file argument are
                                        // stripped, so both "lib.h" in quotes and <lib.h> become
                                        // lib.h; the include's lines are read before the next
                                        // main-file line.
                                        String file = tokens[1].substring(1, tokens[1].length() - 1);
                                        include = FileUtil.openBufferedReader(file);
                                        if (include == null)
                                            cScript.error("bad include [" + file + "]");
                                        continue;
                                    }
                                }
                                // Each complete literal is replaced by ~ and its table index, e.g.
                                // `msg("hi", "hi");` with "hi" as the first literal becomes
                                // `msg(~0, ~0);`.
                                for (; ; ) {
                                    nPos = sLine.indexOf("\"");
                                    if (nPos == -1) break;
                                    nPos1 = nPos;
                                    while (nPos1 > 0 && sLine.charAt(nPos1 - 1) == '\\') {
                                        nPos1 = sLine.indexOf("\"", nPos1 + 1);
                                        if (nPos1 == -1) break;
                                        nPos = nPos1;
                                    }
                                    nPos1 = sLine.indexOf("\"", nPos + 1);
                                    nPos2 = nPos1;
                                    while (nPos2 > 0 && sLine.charAt(nPos2 - 1) == '\\') {
                                        nPos2 = sLine.indexOf("\"", nPos2 + 1);
                                        if (nPos2 == -1) break;
                                        nPos1 = nPos2;
                                    }
                                    // An unterminated literal keeps its tail in newStr and moves
                                    // the text before the quote into sLine2, so the statement
                                    // continues on following lines.
                                    if (nPos1 == -1) {
                                        newStr = sLine.substring(nPos + 1);
                                        sLine2 = sLine2 + sLine.substring(0, nPos);
                                        break;
                                    }
                                    String str = new String(sLine.substring(nPos + 1, nPos1));
                                    strInd = cScript.indexOfLiteral(str);
                                    if (strInd != -1) {
                                        sLine = sLine.substring(0, nPos) + "~" + strInd + sLine.substring(nPos1 + 1);
                                    } else {
                                        cScript.addLiteral(str);
                                        sLine = sLine.substring(0, nPos) + "~" + strCount + sLine.substring(nPos1 + 1);
                                        strCount++;
                                    }
                                }
                                if (newStr != null) continue;
                            }
                            // Pending text that already contains ';' is put in front of the line,
                            // so its statements split in source order; otherwise it is prefixed to
                            // the first piece inside the loop.
                            if (sLine2.indexOf(';') != -1) {
                                sLine = sLine2 + sLine;
                                sLine2 = "";
                            }
                            // split complete statements on ';', the text before each brace keeps the old depth
                            for (; ; ) {
                                // Text after the last ';' is saved in sLine2, so a statement can
                                // span lines and a lone brace waits to be joined with the next
                                // statement.
                                nInd = sLine.indexOf(';');
                                if (nInd == -1) {
                                    String rest = sLine.trim();
                                    if (!rest.equals("")) {
                                        sLine2 += rest;
                                    }
                                    break;
                                }
                                String sLineTemp = (sLine2 + sLine.substring(0, nInd)).trim();
                                sLine = sLine.substring(nInd + 1).trim();
                                // Each brace ends a statement at the old depth, e.g. "if(a){b=1"
                                // at depth 0 gives "if(a)" at depth 0 and then "b=1" at depth 1.
                                while ((nInd = NetTextUtil.indexOfAnyChar(sLineTemp, "{}")) != -1) {
                                    int newLevel = sLineTemp.charAt(nInd) == '{' ? curlevel + 1 : curlevel - 1;
                                    String part = sLineTemp.substring(0, nInd).trim();
                                    sLineTemp = sLineTemp.substring(nInd + 1).trim();
                                    if (!part.equals("")) {
                                        new ScriptStatement(part, curlevel, lineCount, cScript, labels);
                                    }
                                    curlevel = newLevel;
                                }
                                if (!sLineTemp.equals("")) {
                                    new ScriptStatement(sLineTemp, curlevel, lineCount, cScript, labels);
                                }
                                sLine2 = "";
                            }
                        }
                        // At end of input, leftover text may contain only '}' characters, each
                        // closing one level; anything else is reported as an unexpected end.
                        if(!sLine2.equals("")) {
                            for(int i=0;i<sLine2.length();i++) {
                                if(sLine2.charAt(i) == '}') curlevel--;
                                else {
                                    cScript.error("Unexpected end of script on line "+lineCount);
                                    break;
                                }
                            }
                            // The brace balance is checked only when leftover text existed.
                            if (curlevel != 0) cScript.error("Problems with corresponding numbers of '{' and '} curlevel="+curlevel);
                        }
                        // The token table: each command, variable and at-name is paired with a
                        // one-character tag and its four-digit index within its own group.
                        String arr[] = new String[commandNames.length + cScript.variables.size() + cScript.atNames.size()];
                        for (int i = 0; i < arr.length; i++) {
                            // Commands get "_" and their array index, e.g. "goto_0005".
                            if (i < commandNames.length) arr[i] = commandNames[i] + "_" + padIndex(i);
                            else {
                                if (i < cScript.variables.size() + commandNames.length) {
                                    // Variables get "^" and at-names get "@", each numbered from 0
                                    // within its own group, e.g. variable 3 named count becomes
                                    // "count^0003".
                                    arr[i] = ((String) cScript.variables.elementAt(i - commandNames.length)) + "^" + padIndex(i - commandNames.length);
                                } else arr[i] = ((String) cScript.atNames.elementAt(i - commandNames.length - cScript.variables.size())) + "@" + padIndex(i - commandNames.length - cScript.variables.size());
                            }
                        }
                        // Sorting by descending length makes longer names replace first, so
                        // "closeAll" becomes "_0004" before "close" could turn it into "_0009All".
                        int nL = arr.length - 1;
                        for (int i = 0; i <= nL - 1; i++) {
                            for (int j = i + 1; j <= nL; j++) {
                                if (arr[j].length() > arr[i].length()) {
                                    String sTemp = arr[i];
                                    arr[i] = arr[j];
                                    arr[j] = sTemp;
                                }
                            }
                        }
                        // Defines are ordered the same way, so a name such as RED_DARK is
                        // substituted before its prefix RED.
                        nL=defines.size()-1;
                        for (int i = 0; i <= nL - 1; i++) {
                            for (int j = i + 1; j <= nL; j++) {
                                NamePair pair1=(NamePair) defines.elementAt(i);
                                NamePair pair2=(NamePair) defines.elementAt(j);
                                if (pair2.name.length() > pair1.name.length()) {
                                    defines.setElementAt(pair2, i);
                                    defines.setElementAt(pair1, j);
                                }
                            }
                        }

                        // nArr is a stack of block-opener statement indexes, so it holds at most
                        // 200 open blocks at once.
                        int[] nArr = new int[200];
                        int nArInd = 0;
                        curlevel = 0;
                        int ind;
                        for (ind = 0; ind < cScript.statements.size(); ind++) {
                            ScriptStatement statement = (ScriptStatement) cScript.statements.elementAt(ind);
                            // Defines are plain text replacements; string contents are safe from
                            // them because literals were already turned into ~index references.
                            for(int j=0;j<defines.size();j++) {
                                NamePair pair1=(NamePair) defines.elementAt(j);
                                statement.text = NetTextUtil.replaceAll(statement.text,pair1.name, pair1.value);
                            }
                            // A deeper statement means the one before it opens a block; e.g.
                            // "if(a)" at index 4, depth 0, then "b=1" at index 5, depth 1, pushes
                            // 4. A jump of several levels pushes only once.
                            if (statement.depth > curlevel) {
                                nArr[nArInd] = ind - 1;
                                nArInd++;
                                curlevel = statement.depth;
                            } else if (statement.depth < curlevel) {
                                nArInd--;
                                if (nArInd < 0) {
                                    cScript.error("something is wrong");
                                    return null;
                                }
                                ((ScriptStatement) cScript.statements.elementAt(nArr[nArInd])).labelIndex = ind;
                                curlevel--;
                                // The closing statement is one level up, carries the opener's
                                // index, and uses a token in the same underscore-plus-four-digits
                                // form the command replacement produces.
                                ScriptStatement fStatement = new ScriptStatement(curlevel,
                                    statement.lineNumber, cScript, "_0008",-1,nArr[nArInd], false);
                                fStatement.expression = ":";
                                fStatement.args.add(new Condition(":", new Vector(), statement));
                                cScript.statements.insertElementAt(fStatement, ind);
                                // The insertion moved every statement from ind onward one place,
                                // so label targets and the init index must follow.
                                shiftLabels(ind, labels, cScript);
                                // the current statement moved one place on and is handled on the next pass
                                continue;
                            }
                            // "goto(name)" and "call(name)" get the label's statement number, e.g.
                            // "goto(loop)" becomes "goto(12)" if loop maps to 12; the text is
                            // assumed to end with ')'.
                            if((statement.text.startsWith("goto(") || statement.text.startsWith("call("))) {
                                String sName1 = statement.text.substring(5,statement.text.length()-1);
                                String number = findLabel(sName1, labels);
                                if(number == null) {
                                    cScript.error("unknown label [" + sName1 + "]");
                                } else {
                                    statement.text = statement.text.substring(0,5) + number + ")";
                                }
                            }
                            // Each char literal becomes its decimal code, e.g. x='A' becomes x=65;
                            // the loop repeats until no quote remains or a bad literal stops it.
                            while((nInd=statement.text.indexOf('\''))!=-1) {
                                int endInd;
                                // The escaped form spans four characters, e.g. '\n' becomes 10 and
                                // '\'' becomes 39.
                                if(statement.text.length() > nInd+3 && statement.text.charAt(nInd+1) == '\\' && statement.text.charAt(nInd+3) == '\'') {
                                    endInd = nInd+3;
                                    chr = statement.text.charAt(nInd+2);
                                    // Escape letters outside this list stand for themselves, e.g.
                                    // '\q' gives 113.
                                    switch(chr) {
                                        case 'n' : chr = '\n'; break;
                                        case 't' : chr = '\t'; break;
                                        case 'r' : chr = '\r'; break;
                                        case 'b' : chr = '\b'; break;
                                        case '0' : chr = '\0'; break;
                                        case '\"' : chr = '\"'; break;
                                        case '\\' : chr = '\\';
                                    }
                                }
                                else {
                                    // The plain form must be exactly one character between quotes;
                                    // anything else is reported and conversion stops for this
                                    // statement.
                                    endInd = statement.text.indexOf('\'',nInd+1);
                                    if (endInd == -1 || endInd != nInd+2) {
                                        cScript.error("bad char (like 'A') literal in line " + statement.lineNumber);
                                        break;
                                    }
                                    chr = statement.text.charAt(nInd+1);
                                }
                                statement.text = statement.text.substring(0,nInd)+((int) chr) + statement.text.substring(endInd+1);
                            }
                            // Statements whose text starts with ':' are left untouched by name
                            // replacement.
                            for (int j = 0; j < arr.length; j++) {
                                if (!statement.text.startsWith(":")) {
                                    // The last five characters are the token and the rest is the
                                    // name, which holds only while the index fits in four digits.
                                    int nl = arr[j].length() - 5;
                                    String sR = arr[j].substring(nl);
                                    String sR1 = arr[j].substring(0, nl);
                                    statement.text = NetTextUtil.replaceAll(statement.text, sR1, sR);
                                }
                            }
                            // A parse failure is reported but the loop goes on, so every failing
                            // line is reported in one run.
                            if(!statement.parseStatement(statement.text)) {
                                cScript.error("comp error in line "+statement.lineNumber);
                            }
                        }
                        // Blocks still open after the last statement are closed innermost first;
                        // each opener's labelIndex gets the current end position, and ind moves
                        // one place on for each.
                        while (nArInd > 0) {
                            nArInd--;
                            ScriptStatement statement = (ScriptStatement) cScript.statements.elementAt(nArr[nArInd]);
                            int nextInd = ind + 1;
                            statement.labelIndex = ind;
                            ScriptStatement fStatement = new ScriptStatement(statement.depth, nextInd + 1000, cScript, "_0008",-1,nArr[nArInd],true);
                            fStatement.expression = ":";
                            fStatement.args.add(new Condition(":", new Vector(), fStatement));
                            ind = nextInd;
                        }
                        // Extension strings use backslash-prefixed names, e.g. "\count" becomes
                        // "\^0003" for variable 3 named count.
                        for(int i=0;i<cScript.extensions.size();i++) {
                            String cS = (String) cScript.extensions.elementAt(i);
                            for (int j = 0; j < arr.length; j++) {
                                int nl = arr[j].length() - 5;
                                String sR = "\\"+arr[j].substring(nl);
                                String sR1 = "\\"+arr[j].substring(0, nl);
                                cS = NetTextUtil.replaceAll(cS, sR1, sR);
                            }
                            cScript.extensions.setElementAt(cS,i);
                        }

                        // The compiled script is registered under the precompiled file name, not
                        // the source path.
                        CompiledScript.register(cScript,fileName2);
                    } catch (IOException e) {
                        cScript.error("IOException reading script");
                    }
                    // The main reader is closed on both the normal and the IOException paths.
                    if(reader != null)FileUtil.closeReader(reader);
                }
            }
        }
        return cScript;
    }

    /**
     * Zero-pads to at least four digits, e.g. 7 gives "0007"; 12345 is returned unchanged.
     */
    private static String padIndex(int index) {
        String result = String.valueOf(index);
        while (result.length()<4) result = "0"+result;
        return result;
    }

    /**
     * A command's position here is its number in the "_NNNN" token, so inserting or reordering
     * entries renumbers every later command.
     */
    static String commandNames[] = {
            "main",  //0
            "when",
            "if",
            "else",
            "closeAll",
            "goto",  //5
            "call",
            "return",
            "quit",
            "close",
            "for",   //10
            "while",
            "break",
            "continue",
            "debugMsg",
            "getDirContents", //15
            "getFileAttributes",
            "writeToWebPage",
            "getWebClientInfo",
            "isWindows",
            "sysWebClientDir", // 20
            "sysWebClientErr",
            "isSubStr",
            "subStr",
            "findChars",
            "getWebFormParam", // 25
            "setWebExtPar",
            "deleteFile",
            "writeFileToWebPage",
            "getText",
            "getLength",   //30
            "parse2words",
            "replaceWord",
            "convertTime",
            "var2str",
            "getEventLine", //35
            "clearEvents",
            "isAndroid",
            "setText",
            "showControls",
            "setImage",		// 40
            "setControlColor",
            "getUserInfo",
            "showMessage",
            "setUserInfo",
            "checkUserPassword", // 45
            "checkButton",
            "isCheckButton",
            "radioButton",
            "isRadioButton",
            "initCombo",	// 50
            "clearList",
            "persistGlobal",
            "add2List",
            "deleteLine",
            "getString",	// 55
            "getNLines",
            "setLength",
            "getConfirm",
            "getPrompt",
            "restartWebServer", // 60
            "addEvent2Log",
            "sysClickId",
            "setSplitControl",
            "tableSetLine",
            "tableChangeCell", // 65
            "sysSelectedLine",
            "sysSelectedCell",
            "graphSet",
            "setResize",
            "isHtmlDialog", // 70
            "setActiveTab",
            "isTabWindow",
            "isPanelWindow",
            "pauseExecution",
            "graph3dSet",	// 75
            "isWebClient",
            "getUserGroups",
            "addComboString",
            "setComboNumber",
            "getUserParam",	// 80
            "setUserParam",
            "getGroupInfo",
            "selectLine",
            "findWord",
            "getSelection",	// 85
            "deleteUser",
            "isAlNumString",
            "compareStringTo",
            "addUser",
            "setGroupInfo", // 90
            "getComboNumber",
            "str2var",
            "addUserToGroup",
            "startWebBuffer",
            "sendWebBuffer", // 95
            "createControl",
            "coverWinWithButtons",
            "setWindowPos",
            "deleteControl",
            "tableEditCell",  // 100
            "addToDataChunk", // 101
            "setModelFromDataChunk", // 102
            "sendClick", //  103
            "startWaitWin", //  104
            "setWaitWinText", //  105
            "endWaitWin", //  106
            "displayModel", // 107
            "treeCreate", //  108
            "treeDelNode", //  109
            "treeGetNode", //  110
            "treeSelectNode", //  111
            "treeSetNode", //  112
            "setToolTip", //  113
            "setMouseMode", //  114
            "sys3dMode", //  115
            "bringToTop", // 116
            "isPage", // 117
            "command3d", // 118
            "sysIsMobile", // 119
            "sendRemoteCommand", // 120
            "sysWebBrowser", // 121
            "isFileExist", // 122
            "saveVars", // 123
            "loadVars", // 124
            "sysSelfIpAddress", // 125
            "sysSelfHostName", // 126
            "getRemoteFileLocally", // 127
            "tableOperation", // 128
            "getFileName", // 129
            "sysTime", // 130
            "sysWebFlag", // 131
            "sysMoniInterval", // 132
            "getWebFile", // 133
            "getWebClientParam", // 134
            "sendEmail", // 135
            "setWebClientParam",  // 136
            "getSlotPos", // 137
            "isMapAllowed", // 138
            "showColorDialog", // 139
            "sysShowSoftwareErrors", // 140
            "addMenu", // 141
            "graphFunction", // 142
            "getBLEDevice", // 143
            "setBLEDevice", // 144
            "runApp", // 145
            "startAgent", // 146
            "resolveIP", // 147
            "resolveIPname", // 148
            "getAgent", // 149
            "varsFile", // 150
            "callScript", // 151
            "sysAJAX", // 152
            "sysIsRemoteServer", // 153
            "sysRemoteServerWaitingResponse", // 154
            "sysCurrWebIdentity", // 155
            "sysWebApplication", // 156
            "generateSelfSigned", // 157
            "pointerSwitch", // 158
            "getMemObject", // 159
            "sysAmIslave", // 160
            "sysPanelId", // 161
            "loadDevices", // 162
            "getMemory", // 163
            "loadMaps", // 164
            "sysNumberOfMaps", // 165
            "sysNumberOfDevices", // 166
            "setCurrDevInd", // 167
            "sysDeviceName", // 168
            "sysDeviceType", // 169
            "sysDevicePollScript", // 170
            "sysPollInt", // 171
            "getDeviceData", // 172
            "setDeviceData", // 173
            "addDevice", // 174
            "deleteDevice", // 175
            "getDeviceParam", // 176
            "setDeviceParam", // 177
            "isFileNameCorrect", // 178
            "setResizing", // 179
            "getRootDir", // 180
            "getAppParam", // 181
            "setAppParam", // 182
            "getDeviceStats", // 183
            "sysPointedLed", // 184
            "setLedImage", // 185
            "setOverLeds", // 186
            "loadMibs", // 187
            "snmpSend", // 188
            "setVarType", // 189
            "getVarType", // 190
            "getDevices", // 191
            "sysDeviceInd", // 192
            "sysSnmpResult", // 193
            "tableGetCell", // 194
            "setSystemValue", // 195
            "cleanCallStack", // 196
            "setChars", // 197
            "changeSlotPos", // 198
            "isBit", // 199
            "setBit", // 200
            "findNumber", // 201
            "sysIpAddress", // 202
            "getDebugStrings", // 203
            "runCommand", // 204
            "waitWinClicks", // 205
            "getSystemValue", // 206
            "ping", // 207
            "cliOperation", // 208
            "copyVarArray", // 209
    };

    /**
     * Linear search where the first matching name wins; returns null when the label is absent.
     */
    public static String findLabel(String label, Vector labels) {
        for (int i = 0; i < labels.size(); i++) {
            NamePair pair = (NamePair) labels.elementAt(i);
            if (label.equals(pair.name)) return pair.value;
        }
        return null;
    }

    /**
     * After a statement is inserted at pos, every label pointing at or beyond pos is moved up by
     * one. Statements already parsed as goto or call to that label get the new number in both their
     * text and their first operand.
     */
    private static void shiftLabels(int pos, Vector labels, CompiledScript cScript) {
        for (int i = 0; i < labels.size(); i++) {
            NamePair pair = (NamePair) labels.elementAt(i);
            // Label values must be decimal strings, or parseInt throws.
            int number = Integer.parseInt(pair.value);
            // Only labels at or after the insertion point refer to statements that moved.
            if (number >= pos) {
                number++;
                pair.value = String.valueOf(number);
                for (int j = 0; j < cScript.statements.size(); j++) {
                    ScriptStatement statement = (ScriptStatement) cScript.statements.elementAt(j);
                    // The args size check skips statements that have no operand slot to update.
                    if ((statement.expression.startsWith("goto("+pair.name) || statement.expression.startsWith("call("+pair.name)) && statement.args.size()>0) {
                        statement.text = statement.text.substring(0,6) + pair.value + ")";
                        ((Condition) statement.args.elementAt(0)).operands.setElementAt(pair.value, 0);
                    }
                }
            }
        }
        // -1 means no init index; any other index at or after pos shifts with the statements.
        if (cScript.initIndex != -1 && cScript.initIndex >= pos) cScript.initIndex++;
    }

    /**
     * Accepts only the ASCII digits '0' to '9'.
     */
    static boolean isDigit(char ch) {  return (ch >= '0' && ch <= '9'); }

    /**
     * Reads a header that may hold only #define lines and // comments, appending each define to
     * the shared list.
     */
    private static boolean loadIncludeDefines(CompiledScript cScript, String file, Vector defines) {
        // True means the compile may continue: it stays true when the file is absent or reads
        // fine, and turns false only if reading throws.
        boolean errors = true;
        BufferedReader reader = FileUtil.openBufferedReader(file);
        // An absent header is not an error; it is only printed when debugging is enabled.
        if(reader == null) {
            if(ServerConfig.debugEnabled) System.out.println("Compilation Warning: no include file="+file);
        }
        else {
            int strCount = 0;
            try {
                for(;;) {
                    String sLine = reader.readLine();
                    if(sLine==null) break;
                    strCount++;
                    // Comments are cut at the first "//" with no regard for quotes, unlike the
                    // main source scan.
                    int nInd = sLine.indexOf("//");
                    if(nInd != -1) {
                        sLine = sLine.substring(0,nInd);
                    }
                    sLine=sLine.trim();
                    if(sLine.equals("")) continue;
                    if (sLine.startsWith("#define ")) {
                        String tokens[] = NetTextUtil.splitTokens(' ', sLine, 3);
                        if (tokens.length < 3)
                            cScript.error("!!!warning!!! bad define in line=["+strCount+"] in file "+file);
                        else {
                            defines.add(new NamePair(tokens[1].trim(),tokens[2].trim()));
                        }
                    }
                    else cScript.error("!!!warning!!! NOT define line=["+strCount+"] in file "+file);
                }
                reader.close();
            } catch(IOException e) {
                cScript.error("error reading include file="+file);
                errors = false;
            }
        }
        return errors;
    }
}
