/*
 * Reads dialog definitions in the resource-script layout (a header line with four numbers, STYLE
 * and CAPTION lines, then control statements up to END) into Dialog objects that hold a list of
 * ControlItem. Each dialog that parse completes is kept in a static cache keyed by its resolved
 * path. load resolves the path and returns a cached dialog when the configuration flags allow it;
 * otherwise it calls parse, which both builds and caches the result. Geometry is stored in dialog
 * units and converted to pixels by scale, using sizes derived from baseWidth, baseHeight and
 * ServerConfig.timeScale. After parsing, controls are ordered by ascending area, and copy produces
 * an uncached duplicate whose controls belong to the new dialog.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

final class Dialog{
  /**
   * Per-unit pixel bases; the constructor multiplies them by ServerConfig.timeScale and truncates,
   * so a scale of 1.5 gives 9 and 19.
   */
  public static float baseWidth=6;
  public static float baseHeight=13;
  /**
   * Shared by load, parse and findCached; it holds each dialog parsed to END or end of file,
   * matched case-insensitively on dialogName.
   */
  private static LockedVector dialogCache;
  public CtrlWin window;
  public int offsetX;
  public int offsetY;
  double zoomX;
  double zoomY;
  int captionHeight;
  int padding;
  String dialogName;
  public String title;
  int x;
  int y;
  int width;
  int height;
  /**
   * The string passed to the constructor with backslashes turned into forward slashes; load may
   * already have rewritten it into an '@'-prefixed form.
   */
  public String filePath;
  /**
   * Holds ControlItem entries in file order while parsing, then sorted by ascending width times
   * height.
   */
  public Vector controls;
  /**
   * Set by parse only when a STYLE line names none of WS_SYSMENU, WS_CAPTION and WS_MINIMIZEBOX.
   */
  public boolean hasSysMenu;
  /**
   * File timestamp taken at parse time, or 0 when parsed through the FileUtil branch of load; it
   * is compared with the disk file only when ServerConfig.initialized is false.
   */
  long lastModified;
  /**
   * Pixels per four horizontal and per eight vertical dialog units, as scale uses them.
   */
  public int pixelWidth;
  public int pixelHeight;
  public GraphItem rect;
  
  private Dialog(String dialogName, String repr, String title, int x, int y, int width, int height, boolean hasSysMenu, long lastModified) {
	this.offsetX = 0;
	this.offsetY = 0;
	this.zoomX = 1.0;
	this.zoomY = 1.0;
	this.captionHeight = 15;
	this.padding = 0;
    this.dialogName = dialogName;
    this.title = title;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.filePath = repr.replace('\\', '/');
    this.controls = new Vector(12, 10);
    this.hasSysMenu = hasSysMenu;
    this.lastModified = lastModified;
    // ServerConfig.timeScale is read here, so dialogs built at different times can get different
    // pixel sizes.
    this.pixelWidth = (int)(Dialog.baseWidth * ServerConfig.timeScale);
    this.pixelHeight = (int)(Dialog.baseHeight * ServerConfig.timeScale);
    this.offsetX = 0;
    this.offsetY = 0;
    // rect starts in dialog units and is converted in place by scale; 15 pixels are then taken off
    // its width only, and its height is untouched.
    this.rect = new GraphItem(this.x, this.y, this.width, this.height);
    scale(this.rect, this.pixelWidth, this.pixelHeight);
    this.rect.width -= 15;
  }
  
  /**
   * Returns the cached or freshly parsed dialog for fileStr, or null for an empty name, a missing
   * file or an unopenable reader.
   */
  static Dialog load(String fileStr) {
    Dialog dialog = null;
    String resolved = FileUtil.resolvePath(fileStr);
    // The empty check runs after resolvePath, so resolvePath also receives the empty string.
    if (fileStr.equals(""))
      return null;
    // Paths under ServerConfig.pathSeparator are re-expressed as '@' plus the rest, skipping the
    // separator and one more character; this form becomes filePath, while the cache key stays the
    // resolved path.
    if (fileStr.charAt(0) != '@' && resolved.startsWith(ServerConfig.pathSeparator))
      fileStr = "@" + resolved.substring(ServerConfig.pathSeparator.length() + 1); 
    Dialog cached = findCached(resolved);
    long modified = 0L;
    // The cache is used outright unless debugging is on before initialization; only in that case
    // does the file timestamp decide below.
    if (cached != null && (!ServerConfig.debugEnabled || ServerConfig.initialized)) {
      dialog = cached;
    } else if (ServerConfig.initialized) {
        if (!FileUtil.exists(resolved)) {
          ServerConfig.logError("Android Load Dlg: no dialog file=[" + resolved + "]");
        } else {
          dialog = parse(resolved, fileStr, modified);
        }
    } else {
        File file = new File(resolved);
        if (!file.exists()) {
          ServerConfig.logError("load dialog: no dlg file" + resolved);
        } else {
          // A cached entry here exists only because debug mode bypassed it above: a copy at least
          // as new as the file is reused, and an older one is removed first so the reparsed dialog
          // does not sit beside it.
          if (cached != null) {
            if (cached.lastModified >= file.lastModified())
              return cached;
            dialogCache.remove(cached);
          } 
          modified = file.lastModified();
          dialog = parse(resolved, fileStr, modified);
        }
      }
      return dialog;
  }
  
  /**
   * Works with one line of lookahead: line holds the statement being handled and is set to null
   * when the next read should come from the reader, while the control branch leaves the
   * already-read following line in line. It returns null if the file has no lines.
   */
  private static Dialog parse(String dialogName, String filePath, long lastModified) {
    Dialog result = null;
    BufferedReader reader = FileUtil.openReader(dialogName);
    if (reader != null) {
        String line = null;
        try {
            while (true) {
                if (line == null) {
                    line = reader.readLine();
                    if (line != null)
                        line = line.replace('\t', ' ');
                } 
                // End of file closes the dialog like END; with no header line there is no dialog.
                if (line == null) {
                    if (result == null)
                        return null;
                    result.sortControls();
                    dialogCache.add(result);
                    return result;
                } 
                // The first line read is always the header: skip the name, skip DIALOG and one
                // further non-numeric word, then DISCARDABLE, and read four integers. For example,
                // IDD_ABOUT DIALOG DISCARDABLE 0, 0, 186, 95 gives x 0, y 0, width 186, height 95.
                if (result == null) {
                    StringTokenizer tokenizer = new StringTokenizer(line, ", ");
                    tokenizer.nextToken();
                    String token = tokenizer.nextToken();
                    if (token.equals("DIALOG"))
                        token = tokenizer.nextToken(); 
                    // the second word may be missing after DIALOG
                    if (!token.matches("-?[0-9]+"))
                        token = tokenizer.nextToken();
                    if (token.equals("DISCARDABLE"))
                        token = tokenizer.nextToken(); 
                    int dlgX = Integer.parseInt(token);
                    int dlgY = Integer.parseInt(tokenizer.nextToken());
                    int dlgWidth = Integer.parseInt(tokenizer.nextToken());
                    int dlgHeight = Integer.parseInt(tokenizer.nextToken());
                    // The title defaults to the application name plus "..." until a CAPTION line
                    // replaces it.
                    result = new Dialog(dialogName, filePath, String.valueOf(ServerConfig.appName) + "...", dlgX, dlgY, dlgWidth, dlgHeight, false, lastModified);
                    line = null;
                    continue;
                } 
                // STYLE, FONT and BEGIN lines, and any line mentioning WS_SYSMENU, carry no
                // control; they fall through to the reset at the loop's end, except for the STYLE
                // case below.
                if (line.startsWith("STYLE ") || line.startsWith("FONT ") || line.startsWith("BEGIN") || 
                  line.indexOf("WS_SYSMENU") != -1) {
                    if (line.startsWith("STYLE ") && 
                      line.indexOf("WS_SYSMENU") == -1 && 
                      line.indexOf("WS_CAPTION") == -1 && 
                      line.indexOf("WS_MINIMIZEBOX") == -1) {
                        result.hasSysMenu = true;
                        line = null;
                        continue;
                    } 
                } else {
                    // The title is the text between the first pair of double quotes; when the line
                    // has no quoted part, the next line is read and its first quote-delimited
                    // piece is used.
                    if (line.startsWith("CAPTION ")) {
                        try {
                            StringTokenizer tokenizer = new StringTokenizer(line, "\" ");
                            // Switching the delimiter to the quote returns the text before the
                            // opening quote, so the next call returns the quoted title.
                            tokenizer.nextToken("\"");
                            result.title = tokenizer.nextToken();
                        } catch (NoSuchElementException e) {
                            String captionLine = reader.readLine();
                            result.title = new StringTokenizer(captionLine, "\"").nextToken();
                        } 
                        line = null;
                        continue;
                    } 
                    // END finishes the dialog exactly as end of file does: sort, cache, return.
                    if (line.startsWith("END")) {
                        result.sortControls();
                        dialogCache.add(result);
                        return result;
                    } 
                    // Continuation lines are joined until the next control statement or END.
                    String nextLine;
                    // nextLine is kept after this loop because it is the first line of the
                    // following statement; it becomes line again at the end of this branch, so it
                    // is not read twice.
                    while (true) {
                        nextLine = reader.readLine();
                        if (nextLine != null)
                            nextLine = nextLine.replace('\t', ' ');
                        if (nextLine == null || 
                          nextLine.indexOf("CONTROL ") != -1 || 
                          nextLine.indexOf("CTEXT ") != -1 || 
                          nextLine.indexOf("LTEXT ") != -1 || 
                          nextLine.indexOf("RTEXT ") != -1 || 
                          nextLine.indexOf("PUSHBUTTON ") != -1 || 
                          nextLine.indexOf("EDITTEXT ") != -1 || 
                          nextLine.indexOf("COMBOBOX ") != -1 || 
                          nextLine.indexOf("SCROLLBAR ") != -1 || 
                          nextLine.indexOf("LISTBOX ") != -1 || 
                          nextLine.indexOf("COMBOBOX") != -1 || 
                          nextLine.indexOf("GROUPBOX ") != -1 || 
                          nextLine.startsWith("END"))
                            break; 
                        // Pieces are joined without a separator, so style words that wrap onto
                        // later lines are still found by the searches below.
                        line = String.valueOf(line) + nextLine;
                    } 
                    // alignment stays 1 unless RTEXT gives 2 or CTEXT gives 3.
                    int alignment = 1;
                    int borderHint = 0;
                    boolean styleFlag = false;
                    int quoteCount = 0;
                    StringTokenizer tokenizer = new StringTokenizer(line, " ");
                    String type = tokenizer.nextToken();
                    String text = null;
                    int textEnd;
                    // A single "" pair means an empty caption, e.g. LTEXT "",-1,7,7,50,8 yields
                    // text "". Two or more pairs leave text unset and set quoteCount, which starts
                    // at 2 for two pairs and grows by one per further pair, as the number of extra
                    // quote-delimited pieces appended to the text below.
                    if ((textEnd = line.indexOf("\"\"")) != -1) {
                        textEnd = line.indexOf("\"\"", textEnd + 2);
                        if (textEnd == -1) {
                            text = "";
                        } else {
                            quoteCount = 2;
                            while ((textEnd = line.indexOf("\"\"", textEnd + 2)) != -1) {
                                ++quoteCount;
                            }
                        }
                    } 
                    // Statements with any other first word are skipped, as is any control whose id
                    // word is neither a number nor one of IDOK, IDCANCEL, IDHELP and IDC_STATIC.
                    if (type.equalsIgnoreCase("PUSHBUTTON") || 
                      type.equalsIgnoreCase("LTEXT") || 
                      type.equalsIgnoreCase("CTEXT") || 
                      type.equalsIgnoreCase("RTEXT") || 
                      type.equalsIgnoreCase("CONTROL") || 
                      type.equalsIgnoreCase("LISTBOX") || 
                      type.equalsIgnoreCase("EDITTEXT") || 
                      type.equalsIgnoreCase("COMBOBOX") || 
                      type.equalsIgnoreCase("SCROLLBAR") || 
                      type.equalsIgnoreCase("GROUPBOX")) {
                        String idToken;
                        // These four types carry no caption, so the id is the first word after the
                        // type.
                        if (type.equalsIgnoreCase("LISTBOX") || 
                          type.equalsIgnoreCase("EDITTEXT") || 
                          type.equalsIgnoreCase("COMBOBOX") || 
                          type.equalsIgnoreCase("SCROLLBAR")) {
                            idToken = tokenizer.nextToken(", ");
                        } else {
                            // For captioned types the first quote-delimited piece is the blank
                            // before the opening quote. For example, PUSHBUTTON
                            // "OK",IDOK,10,20,50,14 gives text OK, and the id read with quote,
                            // comma and space as delimiters gives IDOK.
                            idToken = tokenizer.nextToken("\"");
                            if (text == null) {
                                text = tokenizer.nextToken("\"");
                                while (quoteCount != 0 && tokenizer.hasMoreTokens()) {
                                    text = String.valueOf(text) + tokenizer.nextToken("\"");
                                    --quoteCount;
                                } 
                            } 
                            if (tokenizer.hasMoreTokens())
                                idToken = tokenizer.nextToken("\", "); 
                        } 
                        int id;
                        if (idToken.equals("IDOK")) {
                            id = 1;
                        } else if (idToken.equals("IDCANCEL")) {
                            id = 2;
                        } else if (idToken.equals("IDHELP")) {
                            id = 998;
                        } else if (idToken.equals("IDC_STATIC")) {
                            id = -1;
                        } else {
                            try {
                                id = Integer.parseInt(idToken);
                            } catch (NumberFormatException e) {
                                // An unparsable id drops the control, and parsing resumes with the
                                // lookahead line.
                                line = nextLine;
                                continue;
                            } 
                        } 
                        // CONTROL carries its class after the id. In CONTROL
                        // "Tick",101,"Button",BS_AUTOCHECKBOX,7,7,50,10, Button becomes type, and
                        // the two comma-delimited reads step over the closing-quote remnant and
                        // the style field before the coordinates.
                        if (type.equalsIgnoreCase("CONTROL")) {
                            type = tokenizer.nextToken("\", ");
                            tokenizer.nextToken(",");
                            tokenizer.nextToken(",");
                        } 
                        // Coordinates stay in dialog units here.
                        int ctrlX = Integer.parseInt(tokenizer.nextToken(" ,"));
                        int ctrlY = Integer.parseInt(tokenizer.nextToken());
                        int ctrlWidth = Integer.parseInt(tokenizer.nextToken());
                        int ctrlHeight = Integer.parseInt(tokenizer.nextToken());
                        // Resulting codes: 3 for buttons (1 if the line mentions CHECKBOX, 2 for
                        // RADIOBUTTON), 12 GROUPBOX, 6 LISTBOX (9 with multiple or extended
                        // selection), 7 COMBOBOX, 5 EDITTEXT (11 multiline, 10 password), 8 scroll
                        // bars, 4 for everything else; keywords are searched in the whole joined
                        // line.
                        int controlType = 4;
                        if (type.equalsIgnoreCase("PUSHBUTTON") || type.equalsIgnoreCase("Button")) {
                            controlType = 3;
                            if (line.indexOf("CHECKBOX") != -1) {
                                controlType = 1;
                            } else if (line.indexOf("RADIOBUTTON") != -1) {
                                controlType = 2;
                            } 
                        } else if (type.equalsIgnoreCase("GROUPBOX")) {
                            controlType = 12;
                        } else if (type.equalsIgnoreCase("LISTBOX")) {
                            controlType = 6;
                            // styleFlag is true for owner-draw lists and for combos lacking
                            // CBS_DROPDOWNLIST.
                            if (line.indexOf("LBS_OWNERDRAW") != -1)
                                styleFlag = true; 
                            if (line.indexOf("LBS_MULTIPLESEL") != -1 || 
                              line.indexOf("LBS_EXTENDEDSEL") != -1)
                                controlType = 9; 
                        } else if (type.equalsIgnoreCase("COMBOBOX")) {
                            controlType = 7;
                            if (line.indexOf("CBS_DROPDOWNLIST") == -1)
                                styleFlag = true; 
                        } else if (type.equalsIgnoreCase("EDITTEXT")) {
                            controlType = 5;
                            if (line.indexOf("ES_MULTILINE") != -1) {
                                controlType = 11;
                            } else if (line.indexOf("ES_PASSWORD") != -1) {
                                controlType = 10;
                            } 
                            // Edits without a caption get an empty string, so their text is never
                            // null.
                            text = (text == null) ? "" : text;
                        } else if (type.equalsIgnoreCase("SCROLLBAR") || 
                          type.equalsIgnoreCase("Scrollbar")) {
                            controlType = 8;
                        } else {
                            controlType = 4;
                            if (type.equalsIgnoreCase("RTEXT")) {
                                alignment = 2;
                            } else if (type.equalsIgnoreCase("CTEXT")) {
                                alignment = 3;
                            } 
                            // A literal backslash-n in the caption turns the text into HTML with
                            // line breaks, e.g. A\nB becomes <html>A<br>B</html>.
                            if (text != null && text.indexOf("\\n") != -1)
                                text = "<html>" + NetTextUtil.replaceAll(text, "\\n", "<br>") + "</html>"; 
                        } 
                        // BORDER anywhere on the joined line, including inside a word such as
                        // WS_BORDER, sets the border hint.
                        if (line.indexOf("BORDER") != -1)
                            borderHint = 1; 
                        // The control is bound to the dialog being built and keeps file order
                        // until sortControls runs.
                        ControlItem item = new ControlItem(controlType, id, ctrlX, ctrlY, ctrlWidth, ctrlHeight, text, borderHint, alignment, styleFlag, result);
                        result.controls.addElement(item);
                        line = nextLine;
                        continue;
                    } 
                    line = nextLine;
                    continue;
                } 
                // Skipped lines are discarded, so the next pass reads a fresh line.
                line = null;
            } 
        } catch (IOException e) {
            // After an IOException the reader is still closed, and the partly built dialog is
            // returned unsorted and uncached.
            ServerConfig.logError("IOException reading sco file");
        } finally {
            if (reader != null)
                FileUtil.closeReader(reader); 
        } 
        return result;
    } 
    // Reached only when FileUtil.openReader returned null.
    ServerConfig.logError("canot load dialog: " + dialogName);
    return null;
  }
  
  /**
   * Converts dialog units to pixels in place, with baseW per four horizontal units and baseH per
   * eight vertical units; integer division truncates, e.g. y 10 with baseH 13 gives 130/8 = 16.
   */
  public static void scale(GraphItem rect, int baseW, int baseH) {
    rect.x = rect.x * baseW / 4;
    rect.y = rect.y * baseH / 8;
    rect.width = rect.width * baseW / 4;
    rect.height = rect.height * baseH / 8;
  }
  
  /**
   * Linear, case-insensitive scan of the shared cache on dialogName; the first match wins.
   */
  private static Dialog findCached(String nameRepr) {
    for (int i = 0; i < dialogCache.size(); i++) {
      Dialog dialog = (Dialog)dialogCache.get(i);
      if (dialog.dialogName.equalsIgnoreCase(nameRepr))
        return dialog; 
    } 
    return null;
  }
  
  /**
   * Reorders controls using the product of width and height as a key; the swap test
   * compares against a running value, not a fixed pass minimum.
   */
  private void sortControls() {
    // After pass i, position i holds a control of smallest area among positions i onward, so the
    // list ends in ascending area; equal areas are never swapped.
    for (int i = 0; i < this.controls.size() - 1; i++) {
      ControlItem first = (ControlItem)this.controls.elementAt(i);
      int minArea = first.width * first.height;
      for (int j = i + 1; j < this.controls.size(); j++) {
        ControlItem other = (ControlItem)this.controls.elementAt(j);
        int area = other.width * other.height;
        if (area < minArea) {
          ControlItem swapped = (ControlItem)this.controls.elementAt(i);
          this.controls.setElementAt(other, i);
          this.controls.setElementAt(swapped, j);
        } else {
          // Keeps minArea equal to the area now at position i. For example, areas 50, 30, 10
          // become 30, 50, 10 and then 10, 50, 30 in the first pass, and 10, 30, 50 in the second.
          area = minArea;
        } 
        minArea = area;
      } 
    } 
  }
  
  /**
   * Returns the position of the first control with this id, or -1; positions follow the area
   * order, not file order.
   */
  final int indexOfControl(int id) {
    for (int i = 0; i < this.controls.size(); i++) {
      ControlItem controlItem = (ControlItem)this.controls.elementAt(i);
      if (controlItem != null && controlItem.id == id)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Same search as indexOfControl, but it returns the control; each stored int id is widened to
   * compare with the long argument.
   */
  final ControlItem findControl(long id) {
    for (int i = 0; i < this.controls.size(); i++) {
      ControlItem controlItem = (ControlItem)this.controls.elementAt(i);
      if (controlItem != null && controlItem.id == id)
        return controlItem; 
    } 
    return null;
  }
  
  /**
   * Builds a new dialog from the stored geometry and copies each control; the copies get the new
   * dialog as owner.
   */
  final Dialog copy() {
    // The constructor recomputes pixel sizes and rect from the current ServerConfig.timeScale and
    // resets offsets and zoom; the copy is not added to the cache.
    Dialog dialog = new Dialog(this.dialogName, this.filePath, this.title, this.x, this.y, this.width, this.height, this.hasSysMenu, this.lastModified);
    for (int i = 0; i < this.controls.size(); i++) {
      ControlItem source = (ControlItem)this.controls.elementAt(i);
      // Controls keep their current order, so the copy needs no sort.
      ControlItem clone = new ControlItem(source.type, source.id, source.x, source.y, source.width, source.height, source.text, source.style, source.kind, source.enabled, dialog);
      dialog.controls.add(clone);
    } 
    return dialog;
  }
  
  static {
    // Created once at class load, before any load or parse call uses it.
    dialogCache = new LockedVector(10, 10);
  }
}
