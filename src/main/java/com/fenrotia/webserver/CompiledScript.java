/*
 * Loads and saves compiled scripts in a line-based text format, and keeps every loaded script in a
 * shared static registry that findScript searches by name. load reads sections introduced by lines
 * starting with ***lits, ***exts, ***vrbs and ***stmt. It fills literals, extensions and
 * variables, and builds a ScriptStatement per header whose following lines each become a
 * Condition. save writes the same sections back, and register adds a script to the registry and
 * saves it when given a path. indexBlocks works on the filled statements, collecting _0001 block
 * entries and their numeric ranges. unload removes a script from the registry and closes windows
 * bound to it.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

final class CompiledScript 
{
    boolean       hasError      = false;
    String        name;
    String        path;
    /**
     * save sets this to the index of the last statement whose text starts with _0000(; it stays -1
     * when none does.
     */
    int           initIndex     = -1;         // {_0000} statement index
    /**
     * Null until indexBlocks replaces it with the ScopeEntry objects it finds, in statement order.
     */
    Vector        blocks        = null;
    /**
     * indexBlocks sets this to the position in blocks of the last block entry whose type parses to
     * 10; otherwise it stays -1.
     */
    int           exitIndex     = -1;
    Vector        statements    = new Vector(10,10);
    /**
     * addVariable appends only names not already present, while the ***vrbs section of load
     * appends every token as it comes.
     */
    Vector        variables     = new Vector(10,10);
    Vector        literals      = new Vector(10,1);
    Vector        extensions    = new Vector(10,1);
    Vector        atNames       = new Vector(1,1);   // @NNNN names; the sco format holds none

    /**
     * Shared by all scripts: load and register append to it, unload removes from it, and
     * findScript searches it.
     */
    private static LockedVector scripts     = new LockedVector(10,10);

    CompiledScript(String scriptName, String scriptPath)
    { 
	name  = scriptName;
	// Backslashes become forward slashes, so a path such as a\b\c is stored as a/b/c.
	path  = scriptPath.replace('\\','/');
    }
    /**
     * Scans the registry in insertion order and returns the first script whose name matches
     * ignoring case, or null when none does.
     */
    static final CompiledScript findScript(String scriptName)
    {
	CompiledScript script;
	for (int sc=0; sc<scripts.size(); ++sc)
        {
	    script=(CompiledScript)scripts.get(sc);
	    if (script.name.equalsIgnoreCase(scriptName)) return script;
        }
	return null;
    }

    static final CompiledScript load(String fileName, String path)
    {
	// When the file cannot be opened the error is logged and null is returned, so callers must
	// check for null.
	BufferedReader reader = FileUtil.openReader(fileName);
	if (reader == null) 
        {
	    ServerConfig.logError("canot load script: "+fileName);
	    return null;
        }
	String  ln;
	// The script name is the file name with its last character replaced by r, so shop.sco becomes
	// shop.scr.
	String name = fileName.substring(0,fileName.length()-1) +"r";
	Vector v=new Vector();
	CompiledScript script = new CompiledScript(name, path);
	ScriptStatement stmt=null;
	boolean scanLiterals=false, scanVariables=false, scanStmt=false,
		scanExtension=false;
	try 
        {
	    // Each header line switches the current section; the count written after ***lits, ***exts
	    // and ***vrbs is not read, and every later line belongs to that section until the next
	    // header.
	    while ((ln=reader.readLine())!=null) 
            {
		if (ln.startsWith("***lits")) 
                {
		    scanLiterals=true;
		    scanExtension=scanVariables=scanStmt=false;
		} else if (ln.startsWith("***vrbs")) 
                {
		    scanVariables=true;
		    scanLiterals=scanExtension=scanStmt=false;
		} else if (ln.startsWith("***exts"))
                {
		    scanExtension=true;
		    scanLiterals=scanVariables=scanStmt=false;
		} else if (ln.startsWith("***stmt")) 
                {
		    scanStmt=true;
		    scanExtension=scanLiterals=scanVariables=false;
		    // v is reused for each header, so it is emptied before Printf.scan appends the text
		    // and the four numbers.
		    v.setSize(0);
		    try {
                        Printf.scan(ln, "***stmt %s %d %d %d %d", v);
                    } catch (java.io.IOException ioe) {}
		    // A header with fewer than five scanned fields rejects the whole file: the reader is
		    // closed and null is returned before the script is registered.
		    if (v.size()<5) 
                    {
			ServerConfig.logError("bad compiled script=["+fileName+"]line=["+ln+"]");
			FileUtil.closeReader(reader);
			return null;
                    }
		    String text        = (String)v.elementAt(0);
		    int    depth       = ((Integer)v.elementAt(1)).intValue();
		    int    jumpIndex   = ((Integer)v.elementAt(2)).intValue();
		    int    labelIndex  = ((Integer)v.elementAt(3)).intValue();
		    int    lineNumber  = ((Integer)v.elementAt(4)).intValue();
		    stmt = new ScriptStatement(depth,lineNumber,script,text, labelIndex, jumpIndex, true);
                } else if (scanStmt) 
                {
		    Condition condition;
		    // Inside the ***stmt section each line is one Condition for the latest header's
		    // statement: the first token is the operator and the remaining tokens are its
		    // operands.
		    String[] parts=NetTextUtil.splitQuoted(' ', ln, 50);
		    Vector operands = new Vector(2,1);
		    for (int x=1;x<parts.length;++x) 
                    {
			// The token emptyoperand is read as an empty operand and ^0000 as the text null,
			// matching how save writes them.
			if (parts[x].equals("emptyoperand")) operands.add("");
			else if (parts[x].equals("^0000")) operands.add("null");
			else operands.add(parts[x]);
                    }
		    condition = new Condition(parts[0],operands,stmt);
		    stmt.args.add(condition);
                } else if (scanVariables) 
                {
		    // Every space-separated token of a ***vrbs line is appended as a variable, in order.
		    String[] parts=NetTextUtil.splitTokens(' ', ln, 1000);
		    for (int x=0;x<parts.length;++x) 
	                script.variables.add(parts[x]);

                } else if (scanLiterals) 
                {
		    // addLiteral also registers any variable referenced after a backslash-exclamation pair
		    // in the literal.
		    script.addLiteral(ln);
	        } else if (scanExtension)
                {
		    script.extensions.add(ln);
	        }

            } //while
	    // Registered only after the whole file is read, with a null path so the loaded script is
	    // not written back.
	    register(script, null);
	} catch (java.io.IOException e) 
        {
		// On a read error the script is marked with hasError and still returned, but it is not
		// registered.
		script.error("IOException reading sco file");
        }
	if (reader!=null) FileUtil.closeReader(reader);
	return script;
    } //load

    static final void unload(CompiledScript toUnload)
    {
	CtrlWin win;
	LockedVector  wins;
	// Removal comes first; windows are then closed wherever their script is this exact object.
	scripts.remove(toUnload);
	// scratch table first, then the windows of each client
	for (int cc=0; cc<=WebClient.clients.size(); ++cc)
        {
	    WebClient client;
	    // Index 0 stands for the scratch table and index cc for client cc-1, which is why the loop
	    // runs up to and including clients.size().
	    if (cc==0) wins= ServerConfig.scratchTable;
	    else {
               client = (WebClient)WebClient.clients.get(cc-1);
               wins = client.windows;
            }

            for (int ww=0;  ww<wins.size(); ++ww)
            {
               win=(CtrlWin)wins.get(ww);
               if (win.script==toUnload) win.closeWindow(win);
            }
        }
     } //unload

     static final void register(CompiledScript script, String compiledPath)
     {
        scripts.add(script);
        // The script is added before saving, so it stays registered even when the save fails; save
        // reports that failure through error.
        if (compiledPath!=null) script.save(compiledPath);
     }

     /**
      * Writes a readable dump with bracketed values and each entry's index, a layout load does not
      * read. It changes nothing in the script, since its substitutions are made on local copies.
      */
     private boolean saveDebug(String destination) 
     {
        Writer w = null;

        // use during debugging
	CompiledScript cs=this;
	boolean ok=false;
	try 
        {
	    w = FileUtil.openWriter(destination,"w");
            Printf.printf(w,"***lits %d \n",cs.literals.size());
	    for (int x=0;x<cs.literals.size();++x) 
            {
	        Printf.printf(w,"[\"%s\" %d]\n",(String)cs.literals.elementAt(x),x);
            }

            Printf.printf(w,"***exts %d \n",cs.extensions.size());
	    for (int x=0;x<cs.extensions.size();++x) 
            {
	        Printf.printf(w,"[%s  %d]\n",(String)cs.extensions.elementAt(x),x);
            }

	    Printf.printf(w,"***vrbs %d \n",cs.variables.size());
	    for (int x=0;x<cs.variables.size();++x) 
            {
		String vv= (String)cs.variables.elementAt(x);
         	// A variable named null is shown as sysFictive0 in this dump only.
         	if (vv.equals("null")) 
                {
                     vv= "sysFictive0";
                }
	        Printf.printf(w,"[%s %d]\n", vv, x);
	    }

	    ScriptStatement stmt;
	    Condition cond;
	    Vector parms= new Vector(5,1);

	    for (int x=0;x<cs.statements.size();++x) 
            {
		stmt=(ScriptStatement)cs.statements.elementAt(x);
		String s= NetTextUtil.replaceAll(stmt.text, "^0000", "null");
		parms.setSize(0);
		parms.add(new Integer(x));
		parms.add(s);
		parms.add(new Integer(stmt.depth));
		parms.add(new Integer(stmt.jumpIndex));
		parms.add(new Integer(stmt.labelIndex));
		parms.add(new Integer(stmt.lineNumber));
		parms.add(stmt.expression);
		// Each statement prints as ***x***stmt with its text, depth, jump and label indexes as
		// block=[jump,label], line number and expression; statement 3 starts with ***3***stmt.
		Printf.printf(w,"***%d***stmt [%s] lev=[%d] block=[%d,%d] ln#=[%d] [%s]\n",parms);

		for (int c=0;c<stmt.args.size();++c) 
                {
		    cond= (Condition)stmt.args.elementAt(c);
		    // Condition lines show the condition's position, the bracketed operator and each
		    // operand after a comma, for example 0 [op],[a],[emptyoperand].
		    Printf.printf(w,"%d [%s]",c, cond.operator);
		    for (int i=0;i<cond.operands.size();++i) 
                    { 
                       String operand= (String)cond.operands.elementAt(i);
	               if (operand.equals("")) operand= "emptyoperand";
	               else if (operand.equals("^0000")) operand= "null";
		       Printf.printf(w,",[%s]", operand);
                    }
		    Printf.printf(w,"%s","\n");
		}
	    }
	    ok = true;

	} catch (java.io.IOException e) 
        {
	    error("io error saving debug script");
	    ok = false;
	}
	if (w!=null) FileUtil.closeWriter(w);
	return ok;
    } //saveDebug


    // save compiled to sco
    private final boolean save(final String destination) 
    {
       // In debug mode a dump is written first to the target path with its last character replaced
       // by d, so shop.sco also yields shop.scd.
       if (ServerConfig.debugEnabled)
       {
           saveDebug(destination.substring(0,destination.length()-1) +"d");
       }

	CompiledScript cs=this;
	Writer w=null;
	boolean ok=false;
	try {
	    w = FileUtil.openWriter(destination,"w");
       	    // Sections are written as literals, extensions, variables, statements; load accepts
       	    // any order because each header selects its own section.
       	    Printf.printf(w,"***lits %d\n",cs.literals.size());
	    for (int x=0;x<cs.literals.size();++x) 
            {
	        Printf.printf(w,"%s\n",(String)cs.literals.elementAt(x));
            }

            Printf.printf(w,"***exts %d\n",cs.extensions.size());
	    for (int x=0;x<cs.extensions.size();++x) 
            {
	        Printf.printf(w,"%s\n",(String)cs.extensions.elementAt(x));
            }

	    Printf.printf(w,"***vrbs %d\n",cs.variables.size());
	    for (int x=0;x<cs.variables.size();++x) 
            {
		String vv=(String)cs.variables.elementAt(x);
		// This rewrites the script itself: a variable named null becomes sysFictive0 in the
		// variables vector, not only in the file.
		if (vv.equals("null")) 
                {
		    vv="sysFictive0";
                    variables.setElementAt("sysFictive0",x);
                }
		// Each name is preceded by a space, so all variables land on one line such as " a b c",
		// which load splits into tokens.
		Printf.printf(w," %s",vv);
	    }
	    Printf.printf(w,"%s","\n");
	    ScriptStatement stmt; Condition cond;
	    for (int x=0;x<cs.statements.size();++x) 
            {
		stmt=(ScriptStatement)cs.statements.elementAt(x);
                // Each match overwrites initIndex, so it ends on the last matching statement.
                if (stmt.text.startsWith("_0000(")) initIndex= x;
		// The ^0000 to null replacement is stored back into the statement text, so saving changes
		// the script in memory.
		stmt.text= NetTextUtil.replaceAll(stmt.text, "^0000", "null");

		Printf.printf(w,"***stmt %s %d %d %d %d\n",new Object[]{stmt.text,
		new Integer(stmt.depth),new Integer(stmt.jumpIndex),
		new Integer(stmt.labelIndex), new Integer(stmt.lineNumber)});

		for (int c=0;c<stmt.args.size();++c) 
                {
		    cond= (Condition)stmt.args.elementAt(c);
		    Printf.printf(w,"%s", cond.operator);
		    for (int i=0;i<cond.operands.size();++i) 
                    { 
                       String operand= (String)cond.operands.elementAt(i);
	               // Empty operands are written as emptyoperand so the space-separated line keeps
	               // their position; ^0000 operands become null both in the file and in the
	               // condition.
	               if (operand.equals("")) operand= "emptyoperand";
	               else if (operand.equals("^0000")) 
                       {
                          operand= "null";
                          cond.operands.setElementAt("null",i);
                       }
		       Printf.printf(w," %s", operand);
                    }
		    Printf.printf(w,"%s","\n");
	        }
            }
	    ok = true;

	} catch (java.io.IOException e) 
        {
	    error("io error saving script"); ok = false;
	}
        if (w!=null) FileUtil.closeWriter(w);
	return ok;
    } //save




     /**
      * Exact, case-sensitive linear search; -1 when absent.
      */
     private final int indexOfVariable(String text)
     {
	for (int x=0;x<variables.size();++x) 
        {
	    if (text.equals(((String)variables.elementAt(x)))) 
            {
		return x;
            }
        }
	return -1;
     }
     /**
      * Same search over CharClass.commandNames, which addVariable uses to keep command names out
      * of the variables.
      */
     private final static int indexOfCommand(String text)
     {
	for (int x=0;x<CharClass.commandNames.length;++x) 
        {
	    if (text.equals(CharClass.commandNames[x])) 
            {
		return x;
            }
        }
	return -1;
     }


     /**
      * Rebuilds blocks from scratch on each call, so statements must already be filled; only the
      * first three conditions of each statement are checked for the _0001 operator.
      */
     final void indexBlocks() 
     {
	/* Scan the parsed statements for block scoping operators and
  	   collect them in statement order. */

	char cc;
	Condition cond;
	blocks = new Vector(5,2);
	String s;
	ScopeEntry se;
	ScriptStatement stmt;
	for (int sc=0;sc<statements.size();++sc) 
        {
	    stmt=(ScriptStatement)statements.elementAt(sc);
	    for (int c=0; c<stmt.args.size() && c<=2; ++c) {
		cond=(Condition)stmt.args.elementAt(c);
		if (cond.operator.equals("_0001")) 
                {
		    // block scoping statement
		    s = ((String)cond.operands.elementAt(0));
		    // Every _0001 condition gets a ScopeEntry with the statement index, condition
		    // position, statement and condition, even when its operand does not start with a
		    // brace.
		    se = new ScopeEntry(sc,c, stmt, cond);
		    blocks.add(se);
		    cc = s.charAt(0);
		    if(cc == '{') 
                    {
			// parseNumber starts at position 1, past the brace, and the number is used as the
			// index of another condition in the same statement; an index beyond the last condition
			// is ignored.
			int i = (int)NetTextUtil.parseNumber(s,(int[])null,1);
			if(i < stmt.args.size()) 
                        {
			    Condition the_cond = (Condition)stmt.args.elementAt(i);
			    // count the leading numeric operands after the first one
			    int k = 1;
			    // Operand 0 is the type and the loop stops at the first operand not starting with
			    // a digit: for operands 3, 80, 443-450, x it ends with k=3, so two ranges are
			    // parsed, from 80 and 443-450.
			    for(;k < the_cond.operands.size();) 
                            {
				String the_s = (String)the_cond.operands.elementAt(k);
				if(Character.isDigit(the_s.charAt(0))) k++; else break;
			    }
			    se.operandEnd = k;
			    se.ranges = new IntRange[k - 1];
			    se.rangeTexts = new String[k - 1];
			    int e = 0;
			    for(;e < k - 1;e++)
                            {
				String rangeText = (String)the_cond.operands.elementAt(e + 1);
				se.rangeTexts[e] = rangeText;
				se.ranges[e] = NetTextUtil.parsePortRange(rangeText,null);
			    }
			    String typeText = (String)the_cond.operands.elementAt(0);
			    try
                            {
				// A non-numeric type is logged and whenType keeps the value it already had.
				se.whenType = Integer.parseInt(typeText);
			    }
                            catch(Exception ee) 
                            {
				ServerConfig.logError("bad 'when' operands:" + typeText + " in script" + name);
			    }
			    // exitIndex holds this entry's position in blocks, not the statement index.
			    if(se.whenType == 10) exitIndex = blocks.size() - 1;
			}
		    }
		}
	    }
	}
    }

    /**
     * For a literal such as Hi \!user.name, the text from the ! onward goes to addVariable, which
     * trims it to !user; each \! pair is handled this way before the whole literal is stored.
     */
    final void addLiteral(String s)
    {
       int x=-1;
       for (;;) 
       {
          x=s.indexOf("\\!",x+1);
          if (x==-1) break;
          this.addVariable(s.substring(x+1));
       }
       literals.add(s);
    }

    /**
     * Returns the index of a newly added variable, or -1 when the name is rejected or already
     * known.
     */
    final int addVariable(String varName)
    {
        // The name ends at the first operator, dot, comma or space, so count+1 becomes count.
        int x = NetTextUtil.indexOfAnyCharFrom(varName, ".()+-*/=<>&|, ", 0);
        if (x!=-1) varName= varName.substring(0,x);
        x = varName.length();

        while (--x>=0) 
        {
            if ("()+-*/=<>&|".indexOf(varName.charAt(x))!=-1)
            { 
                varName= varName.substring(x+1);
                break;
            }
        }

        // Leading digits and tildes are dropped, so ~2temp becomes temp; a name made only of them
        // ends up empty and is rejected below.
        while (varName.length()>0) 
        {
            char tmpch;
            if (CharClass.isDigit(tmpch=varName.charAt(0)) 
                || tmpch=='~') { varName = varName.substring(1); }
            else break;
        }

        // Empty names, names ending in = or !, and the word null are not added.
        if (varName.equals("") || varName.endsWith("=") ||
            varName.endsWith("!") || varName.equals("null"))
            return -1;

        if (indexOfCommand(varName)!=-1) return -1;
        if (varName.charAt(0)=='!' && indexOfCommand(varName.substring(1))!=-1)
            return -1;

        x= indexOfVariable(varName);
        if (x!=-1) return -1;

        // A negated name such as !flag is not added when flag is already a variable.
        if (varName.charAt(0)=='!') 
        {
           x= indexOfVariable(varName.substring(1));
           if (x!=-1) return -1;
        }

        x = variables.size();
        variables.add(varName);
        return x;
    }

    final int indexOfLiteral(String text)
    {
       for (int x=0;x<literals.size();++x) 
       {
	   if (((String)literals.elementAt(x)).equals(text)) return x;
       }
       return -1;
    }

    /**
     * hasError stays set once raised, and the log line names the script.
     */
    final void error(String errorMessage) 
    {
        hasError=true;
        ServerConfig.logError(errorMessage + " in scr=["+name+"]");
    }
}
