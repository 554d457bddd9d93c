/*
 * Script-callable builtins that run against a CtrlWin interpreter context. Each one reads its
 * operands through win.getArgs() or win.getArg(), reports bad operands through win.runtimeError,
 * and most of them leave their result in win.stack[win.stackTop]. isSubStr searches a string or a
 * tab-joined variable list. bindMainParams places VariableList objects into win.vars slots named
 * by caret operands. setControlColor builds a seven-slot color array and a list of control ids for
 * ControlHelper.setColorMult. varsFile, saveVars and loadVars move variable lists to and from
 * files; loadVars reads back the header-plus-indexed-lines text that saveVars writes.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Holds only static methods. Each returns true on success, or the value of win.runtimeError when
 * it stops on a bad operand.
 */
public final class BuiltinFunctions {

	
	/**
	 * Operands are a string, a substring and an optional start index. The pushed result is
	 * String.indexOf, so it is -1 when the substring is absent; for example, list values "abc" and
	 * "def" join to "abc\tdef", and searching "def" gives 4.
	 */
	public static boolean isSubStr(CtrlWin win)
	{
		int startPos = 0;
        
         Vector stack = win.getArgs();
         
		// [0] string
		// [1] subStr[, start] 
		// ->[0] pos
                
		String str;
        
         String listName = win.getArg(0);
         
         // a plain variable name: join all values of the list with tabs; a literal or a variable
         // with no list is taken as it is
         if (listName.indexOf('.') == -1)
         {
             VariableList vlist = win.getVarArray(listName, false);
             // A name with no list falls back to operand 0 as a string. An existing list starts
             // from "", so an empty list searches an empty string.
             str = vlist == null ? CtrlWin.getStringAt(0, stack) : "";
             for (int i = 0; vlist != null && i < vlist.size(); i++)
             {
                 ValueSlot var = vlist.getVar(i);
                 // A null slot ends the join, so values after it are not searched.
                 if (var == null)
                     break;
                 if (i == 0)
                     str = var.value.getString();
                 else
                     str = str + '\t' + var.value.getString();
             }
         } else   
             str = CtrlWin.getStringAt(0, stack);
        
        
        if (str == null)
			return win.runtimeError("isSubStr -error operand 1");
                    
        String subStr = CtrlWin.getStringAt(1, stack);
        if (subStr == null)
			return win.runtimeError("isSubStr -error operand 2");
               
        // The start index is checked only when a third operand is present. Java's indexOf treats a
        // negative start as 0 and returns -1 for a start past the end.
        if (stack.size() >= 3) {
			Long st = CtrlWin.getLongAt(2, stack);
			if (st == null) 
				return win.runtimeError("isSubStr -error operand 3");
			
			// intValue keeps only the low 32 bits of a larger long.
			startPos = st.intValue();
		}
        try{    
			startPos = str.indexOf(subStr, startPos);
            
			// The found position replaces whatever is in the top stack slot.
			win.stack[win.stackTop] = new Variant(startPos); 
        } catch (Exception ex) {
            return win.runtimeError("isSubStr "+ex.getMessage());
        } 
        
		return true;
	}
	
	
	// bind values of script user params (former $1, $2, ...) to variables
	static boolean bindMainParams(CtrlWin win, boolean rebind)
	{
		int p = 0;
		
		// With no operands, a first binding is a silent success, but a rebind is an error.
		if (win.statement.operands.size() == 0)
			return (rebind ? win.runtimeError("bad 'when' statement, ops=0") : true);
		
		String first = (String)win.statement.operands.elementAt(p);
		Condition params;
		
		// An operand starting with '{' holds a number, parsed after the brace, that selects a
		// statement in instruction.args. That statement is accepted only if its operator is ",".
		if (first.charAt(0) != '{') {
			params = win.statement;
		} else {		// line number
			int lineIndex = (int)NetTextUtil.parseNumber(first, null, 1);
			
			// the parameters are on the next script line i.e. statement=",",operands[]
			if (lineIndex < win.instruction.args.size()) {
                params = (Condition)win.instruction.args.elementAt(lineIndex);
                if (!params.operator.equals(",")) 
                	params = null;
            } else 
                params = null;
		}
		
		if (params == null) {
			return win.runtimeError("bad 'main'/'when' statement");
		}
		
		// bind incoming scripts user variables (params $1,$2) with this script's variables(varbind)
		int next_op = 0;
		// A first binding takes lists from win.mainArgs starting at operand 0. A rebind takes them
		// from win.params starting at the matching scope's operandEnd.
		Vector varArray = win.mainArgs;
        
		
		if (rebind) {				
			if (params.operands.size() < 2)
				win.runtimeError("bad 'when' statement, ops<2");

			// param_index is relative to displaced statement in body
			CompiledScript script = win.script;
			int key_pc = win.pc;
			int key_stackTop = win.stackTop;
			ScopeEntry scope = null;
			// The scope is the block entry whose pc and stackTop both equal the interpreter's
			// current values.
			for (int s = 0; s < script.blocks.size(); s++) {
				ScopeEntry entry = (ScopeEntry)script.blocks.elementAt(s);
				if (entry.pc == key_pc && entry.stackTop == key_stackTop) {
					scope = entry;
					break;
				}
			}
			next_op = scope.operandEnd;
			varArray = win.params;
		}
		
        // Operand index maps to varArray entry index-next_op; for example, with next_op 2, operand
        // 3 takes entry 1. Operands beyond the size of varArray are skipped without error.
        for (int index = next_op; index < params.operands.size(); index ++) {
            String srcVarOpi = (String)params.operands.elementAt(index);
            
            
            if (varArray != null && (index-next_op) < varArray.size()) {
            	VariableList ov = (VariableList)varArray.elementAt(index-next_op);
                // varbind line: not-varbind (param) ='$oper'
                if (srcVarOpi.charAt(0) != '^') {
                    return win.runtimeError("bad not-varbind 'main'/'when' parameter="+srcVarOpi);
                }
                long opIndex2 = NetTextUtil.parseNumber(srcVarOpi, null, 1);
                win.vars[(int)opIndex2] = ov;
            }
        }
		
		return true;
	}
	
	
     static boolean setControlColor(CtrlWin win)
     {
    	 // Arguments 0 to 4 are color slots and arguments from 5 on are control ids. rgb slots 0
    	 // and 1 default to 0xE8E8E8, and slots 5 and 6 hold -1 (0xFFFFFFFF as an int) until a
    	 // start line or cell is given.
    	 boolean res = true;
         int index;
         int rgb[] = new int[7];
         
         Vector stack = win.getArgs();
         
         rgb[0] = 0xE8E8E8;		// default color
         rgb[1] = 0xE8E8E8;		// default color
         rgb[5] = 0xFFFFFFFF; 	// start line not set
         rgb[6] = 0xFFFFFFFF;	// start line 'cell' not set
         
         for (index = 0; index < 5; index++) {			// how many color indexes before control-ids?
             Long longColor = CtrlWin.getLongAt(index, stack);
            
             if (longColor == null)  {
                 // In slots 0 to 2, a non-numeric operand may be an "r,g,b" string packed as
                 // (b<<16)+(g<<8)+r; for example, "255,0,0" gives 255. An unparsable or short
                 // string leaves the slot's existing value.
                 if (index < 3) {
                     String rgbStr = CtrlWin.getStringAt(index, stack);
                     if (rgbStr != null){
                         String[] rgbValues = NetTextUtil.splitTokens(',', rgbStr, 3);    
                         if (rgbValues.length >= 3) {
                             int r, g, b;
                             try{
                                 r = Integer.parseInt(rgbValues[0]);
                                 g = Integer.parseInt(rgbValues[1]);    
                                 b = Integer.parseInt(rgbValues[2]);    
                             }catch(NumberFormatException ex) {
                                 System.out.println("setControlColor: bad r,g,b");
                                 continue;
                             }
                             rgb[index] = (b << 16) + (g << 8) + r;
                         }
                     }
                 }
                 continue;
             }
            
             int cindex = longColor.intValue();
             // Slot 3 is stored 14 lower than given, so 20 becomes 6.
             if (index == 3)
            	 cindex -= 14;
            
          rgb[index] = cindex;
         } 
        
         // [5] - optional start line 
         // [6] - optional start line 'cell'
         
         // now follow control-id's i.e. numbers or menuitem-IDs
        
         Vector ids = new Vector(10,2);
         for (index = 5; index < stack.size(); index++) {
             Variant ctrlVar = (Variant)stack.elementAt(index);
            
             // 'to' range
             if (ctrlVar.getType() == 1000) {
                 for (int r = ctrlVar.pair.min; r <= ctrlVar.pair.max; r++) 
                     ids.add( r );
                 continue;
             }
            
             // support ':' separated id and fst_line and column i.e. "LIST_ID:0"
             if (ctrlVar.getType() == 4) {
                 String dep = ctrlVar.getString();
                 String[] specs = NetTextUtil.splitTokens(':', dep, 3);
                 try {
             	   ids.add(new Integer(specs[0]));
                    rgb[5] = Integer.parseInt(specs[1]);	//  	start_line specified 
                    if (specs.length >= 3)
                        rgb[6] = Integer.parseInt(specs[2]);	//  	color_cell specified 
                 } catch (Exception ex) {
                     return win.runtimeError("setControlColor: bad id:i_line:i_cell");
                 }
                 continue;
             }

             // Any other operand is taken as a number and truncated to an int id.
             ids.add(new Integer((int)ctrlVar.getLong()));
         }

         // Without a session, nothing is applied and the call returns true.
         if (win.session != null)
             res = ControlHelper.setColorMult(win, ids, rgb);
        
         return res;
     }
	
	
	//  operands: varbind names..., operation (1 = load, 2 = save in binary format), file name
	static boolean varsFile(CtrlWin win)
	{
		// Operands are list names, then the operation, then the file name, so at least one name is
		// needed. The pushed result is 1 only if every list was processed; otherwise it is 0.
		boolean res = true;
        int result = 0;
        
        Vector stack = win.getArgs();
        
		if (stack.size() < 3) {
            return win.runtimeError("varsFile: not enoughf operands");
        }
        
        String fdVar = CtrlWin.getStringAt(stack.size()-1, stack);
        
		if (fdVar == null) {
            return win.runtimeError("varsFile: bad filename");
        }
			
         Long op = CtrlWin.getLongAt(stack.size()-2, stack);	// operation
         if (op == null) {
        	 res = win.runtimeError("varsFile: bad operation");
        	 return res;
         }
       
         int opi = op.intValue();
         if (opi != 1 && opi != 2) {
        	 res = win.runtimeError("varsFile: bad operation");
        	 return res;
         }
         
         Object fp = null;
         // Operation 2 opens the file for binary output through FileUtil, and operation 1 reads
         // the resolved path. A failure to open yields result 0, not a runtime error.
         if (opi == 2) {
 			try {
 				fp = new DataOutputStream(FileUtil.openOutputStream(fdVar, "wb"));
 			} catch (Exception ex) {
 			    fp = null;
 			}
         } else {
        	String filePath = FileUtil.resolvePath(fdVar);
 			try {
 				fp = new DataInputStream(new FileInputStream(filePath));
 			} catch (Exception ex) {
 			    fp = null;
			}        	 
         }
       
             
         if (fp != null) {
             result = 1;
             for (int index = 0; index < stack.size()-2; index++) {
                 String varbind = win.getArg(index);
                 VariableList vars;
                 // Save passes false to getVarArray and load passes true. In either case a null
                 // list stops the loop with result 0.
                 if (opi == 2)
                     vars = win.getVarArray(varbind, false);
                 else
                     vars = win.getVarArray(varbind, true);
               
                 if (vars == null) {
                     result = 0;
                     break;
                 }
                 if (opi == 1) {
                     // The list is reset first, so the loaded values replace the old ones rather
                     // than merging with them.
                     vars.reset();

                     result = vars.loadVars((DataInputStream)fp);
                 }
                 else {
                     result = vars.saveVars((DataOutputStream)fp);
                 }
               
                 // A zero from any list stops processing, so later lists are left untouched. The
                 // stream is still closed below.
                 if (result == 0)
                     break;
             } 
             if (fp instanceof DataInputStream) {
            	 try {
            		 ((DataInputStream)fp).close();
            	 } catch (IOException iox) {}
             } else if (fp instanceof DataOutputStream) {
            	 try {
            		 ((DataOutputStream)fp).close();
            	 } catch (IOException iox) {}
             }
         } else {
             result = 0;
         }
        
         Variant var = new Variant(result);
         win.stack[win.stackTop] = var; 
         // Returns true even when the pushed result is 0; only bad operands produce runtime
         // errors.
         return res;
	}	
	
	
	/**
	 * Operands are list names followed by the file name. Each list is written as "varbind <name>
	 * <count>", then one "<index> <text>" line per non-null slot. The count still includes null
	 * slots.
	 */
	static boolean saveVars(CtrlWin win)
	{
         int index;

         Vector stack = win.getArgs();
        
         String fileVar = CtrlWin.getStringAt(stack.size()-1, stack);
        
         if (fileVar == null) {
             return win.runtimeError("saveVars: bad filename");
         }
        
         String writePath = FileUtil.resolvePath(fileVar);
         Writer out = null;
         try {
        	out = FileUtil.openWriter(writePath, "w");
         
             for (index = 0; index < stack.size()-1; index++) {
                 String varbind = win.getArg(index);
                
                 VariableList vlist = win.getVarArray(varbind, false);
                 // An unknown name aborts with a runtime error that names its argument position.
                 if (vlist == null) 
                     return win.runtimeError("saveVars:"+index+" bad varbind="+varbind);
                  
                 Printf.printf(out, "varbind %s %d\r\n", vlist.name, new Integer(vlist.size()));
                
                 for (int i = 0; i < vlist.size(); i++) {
                    
                     ValueSlot op = vlist.getVar(i);
                     if (op == null) 
                         continue;
                    
                     String value = CtrlWin.text(op.value);
                     // save vars index and value (which is written in casted way (i.e. "doc-xxx", "win:34", etc...) and read in back by cast operator (e.g. DOC("doc-xxx")
                     // E.g. writes "0 guest-3" (panellist item)
                    
                     Printf.printf(out, "%d %s\r\n", Integer.valueOf(i), value);
                 }
             }
             FileUtil.closeWriter(out);
         } catch (IOException iox) {
        	return win.runtimeError("cannot write to "+writePath); 
         }
		
         return true;
	}	
	
	
	/**
	 * Operands are list names followed by the file name. The count of loaded data lines is pushed;
	 * it stays 0 if the file cannot be opened or a read fails.
	 */
	static boolean loadVars(CtrlWin win)
	{
		boolean res = true;
        
        Vector stack = win.getArgs();
        
        // get target filename
        String fileVar = CtrlWin.getStringAt(stack.size()-1, stack);
		if (fileVar == null) 
			return win.runtimeError("loadVars: bad filename operand");
		
		Variant result = new Variant(0L);   
		win.stack[win.stackTop] = result;
        
		String filePath = FileUtil.resolvePath(fileVar);		
		// The reader opens fileVar as given, while the resolved filePath goes only to
		// readLogicalLine and the final log line.
		BufferedReader filein = FileUtil.openReader(fileVar);
		if (filein == null) {
			return res;
		}
		// readLogicalLine takes the reader wrapped in a one-element array.
		BufferedReader[] filein_arr = new BufferedReader[1];
		filein_arr[0] = filein;
		
        Vector values = new Vector();
        
        boolean uniqueVars = false; // lines without index, set once such a line is read before any varbind
        VariableList vlist = null; // kept after loading
        int item_count = 0; // returned 
		String iline;
		int idx = 0;
		try {         
			do {          
                iline = FileUtil.readLogicalLine(filein_arr, filePath, true);
				if (iline == null) {
					FileUtil.closeReader(filein);
					break;
				}
				
                iline = iline.trim();
                if (iline.equals(""))
                    continue;
                
				values.setSize(0);
                // A header binds the next argument name in order; the name and count scanned from
                // the header are not used for the lookup. The list is not reset here, so entries
                // absent from the file keep their values.
                if (iline.startsWith("varbind ")) {
                    Printf.scan(iline, "%s %s %d", values);
						{
                        // locate var by name/fid if by index is out of range - error
                        String varbind = win.getArg(idx++);	// next stack variable holding vlist
                        vlist = win.getVarArray(varbind, true);
                        if (vlist == null) {
							idx--;
                            return win.runtimeError("loadVars:"+(idx)+" bad varbind="+varbind);
                        }
                    }                   
                    continue;
                }                
                
                // A data line before any header makes the file a plain list. The next named list
                // is reset, and every nonblank line is appended as a string value.
                if (vlist == null) {
                    // unique vars
                    String varbind = win.getArg(idx++);	// next stack variable holding vlist
                    vlist = win.getVarArray(varbind, true);
                    if (vlist == null) {
                        idx--;
                        return win.runtimeError("loadVars:"+(idx)+" bad varbindO="+varbind);
                    }
                    vlist.reset();
                    uniqueVars = true;
                }
                
                if (uniqueVars) {
                    vlist.add(new ValueSlot(new Variant(iline)));
                    item_count++;
                    continue;
                }
                
                // loading indexed variables
                int index = 0;
                String value = "";

                // An indexed line such as "3 guest-3" grows the list to index 3 if needed and
                // stores "guest-3" as a string. A line without a space is skipped, and the text
                // before the space must parse as an integer.
                int sp = iline.indexOf(' ');
                if (sp != -1) {
                    index = Integer.parseInt(iline.substring(0, sp));
                    item_count++;
                    ValueSlot var = vlist.ensureVar(index);
                    value = iline.substring(sp+1);
                    var.value.setStringAs(value, (short) 4);	// 4: string type
                } 
            } while (true);
		} catch (IOException iox) {
			// On a read error the pushed count stays 0.
			return res;
		}
		
		System.out.println("loadVars returned n_vars="+item_count + " file="+filePath);

		// item_count totals data lines across all lists, including lines that overwrite the same
		// index.
		result.setLong(item_count);
		win.stack[win.stackTop] = result;      
        return res;
	}
	
}
