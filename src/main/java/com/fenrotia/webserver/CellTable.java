/*
 * Holds a grid of rows for one table control of a CtrlWin and mirrors changes to the browser
 * client as tab-separated messages queued through RequestDispatcher. Rows are ScreenItemList
 * objects of ScreenItem cells kept in the rows vector, and the first headerRowCount entries are
 * header rows. addRow and loadTable build rows and push each one to the client through sendLine.
 * sortByColumn reorders data rows in place and tags the header. saveTable writes the line format
 * loadTable reads, while saveText exports plain or comma-separated text. The selection and scroll
 * fields are shared by these methods and adjusted as rows move.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Vector;

final class CellTable {
	static CellTable current = null;
	CtrlWin window = null;
	int tableId = 0;
	Vector rows = null;
	/**
	 * Count of header rows; they occupy indices 0 to headerRowCount-1 of rows, and sorting and
	 * text export start after them.
	 */
	int headerRowCount = 0;
	/**
	 * Index into rows of the selected row, -1 when none; sortByColumn and addRow's insert mode
	 * keep it on the same row as rows move.
	 */
	int selectedRow = -1;
	int anchorRow = -1;
	boolean hasSortedColumn = false;
	boolean hasEditableColumn = false;
	ScreenItem selectedCell = null;
	boolean strongMode = false;
	int editCellRow = -1;
	int editCellColumn = -1;
	boolean editing = false;
	int scrollOffset = 0;
	/**
	 * Index of the first row shown when scrolling; it is reset to headerRowCount whenever the
	 * header count changes.
	 */
	int topRow = headerRowCount;
	int visibleRowCount = 0;
	int savedTopRow = 0;
	int savedSelectedRow = 0;
	int savedAnchorRow = 0;
	/**
	 * These three saved fields and columnFlags are filled from addRow arguments when a header row
	 * is added; savedRowIndex is later sent with each line loadTable reads.
	 */
	int savedRowIndex;
	int savedColumnIndex;
	int savedCellCount;
	int columnFlags;
	boolean scrollEnabled;

	public CellTable(CtrlWin window, int tableId) {
		this.window = window;
		this.tableId = tableId;
		this.headerRowCount = 0;
		// Room for 12 rows at first, growing by 10 at a time.
		this.rows = new Vector(12, 10);
		this.selectedRow = -1;
		this.anchorRow = -1;
		this.topRow = this.headerRowCount;
		this.columnFlags = 0;
	}

	/**
	 * Sends one row as a tableSetLine message. It carries fourteen row fields: table id, mode,
	 * cell count, row index, the eight numeric arguments in parameter order, then the row's
	 * firstIndex and lastIndex. Ten tab-ended fields per cell follow.
	 */
	final void sendLine(ScreenItemList line, char mode, int rowIndex, int defaultSize, int span, int firstColumn,
			int lastRow, int columnType, int defaultWidth, int flags, int initHeight) {
		WebClient client = this.window.session;
		// Sending is skipped only when a session exists and is closing; a null session still
		// queues the message.
		if ((client == null) || (!client.closing)) {
			Vector v = new Vector(20, 1);
			v.add(Integer.valueOf(this.tableId));
			v.add(Character.valueOf(mode));
			v.add(new Integer(line.items.size()));
			v.add(Integer.valueOf(rowIndex));
			v.add(BigInteger.valueOf(defaultSize));
			v.add(BigInteger.valueOf(span));
			v.add(BigInteger.valueOf(firstColumn));
			v.add(BigInteger.valueOf(lastRow));
			v.add(BigInteger.valueOf(columnType));
			v.add(Integer.valueOf(defaultWidth));
			v.add(Integer.valueOf(flags));
			v.add(Integer.valueOf(initHeight));
			v.add(Integer.valueOf(line.firstIndex));
			v.add(Integer.valueOf(line.lastIndex));
			String s = "";
			try {
				// If formatting throws, the row part stays empty and the cell fields are still
				// appended.
				s = Printf.format("tableSetLine\t%d\t%c\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t", v);
			} catch (IOException e) {
			}

			for (int i = 0; i < line.items.size(); i++) {
				ScreenItem clItem = line.itemAt(i);
				String sClPar = "";
				if (clItem.bitmap != null) {
					sClPar = clItem.bitmap;
				}
				// Control characters would break the tab-separated message
				int n = NetTextUtil.indexOfAnyChar(clItem.text, "\t\n\r\b");
				// Truncation changes the stored cell text itself, so later saves and sorts see the
				// shortened value; a text of a, tab, b becomes just a.
				if (n != -1) {
					clItem.text = clItem.text.substring(0, n);
				}
				// The same vector is reused for each cell's ten values, so it is emptied first.
				v.setSize(0);
				v.add(Integer.valueOf(clItem.style));
				v.add(BigInteger.valueOf(clItem.attr));
				v.add(BigInteger.valueOf(clItem.bkgnd));
				v.add(BigInteger.valueOf(clItem.align));
				v.add(BigInteger.valueOf(clItem.height));
				v.add(clItem.text);
				v.add(sClPar);
				v.add(Integer.valueOf(clItem.flags));
				v.add(Integer.valueOf(clItem.state));
				v.add(Integer.valueOf(clItem.data));
				String item = "";
				try {
					item = Printf.format("%d\t%d\t%d\t%d\t%d\t%s\t%s\t%d\t%d\t%d\t", v);
				} catch (IOException e) {
				}

				s = s + item;
			}

			RequestDispatcher.queueMessage(this.window, s);
		}
	}

	/**
	 * Returns null for an index outside rows, and also for null slots, which addRow's R mode can
	 * leave when it grows the vector.
	 */
	final ScreenItemList getRow(int rowIndex) {
		if ((rowIndex < 0) || (rowIndex >= this.rows.size())) {
			return null;
		}
		return (ScreenItemList) this.rows.elementAt(rowIndex);
	}

	/**
	 * Exchange sort of the data rows, with header rows left in place, on each row's cell at
	 * columnIndex. The key is the cell's bitmap name when set, else its text, compared with
	 * String.compareTo. Direction 0 swaps when the later row's key is greater, giving descending
	 * order; any other direction swaps when it is smaller, giving ascending order. A columnIndex
	 * of -1 skips sorting and only clears the header arrows.
	 */
	final void sortByColumn(int columnIndex, int direction) {
		int nRows = this.rows.size() - 1;

		if (columnIndex != -1) {
			for (int row = this.headerRowCount; row <= nRows - 1; row++) {
				for (int row1 = row + 1; row1 <= nRows; row1++) {
					ScreenItemList rowitems = (ScreenItemList) this.rows.elementAt(row);
					ScreenItemList rowitems1 = (ScreenItemList) this.rows.elementAt(row1);
					// Pairs where either row or either cell is null are neither compared nor
					// swapped.
					if ((rowitems != null) && (rowitems1 != null)) {
						ScreenItem thisItem = rowitems.itemAt(columnIndex);
						ScreenItem thatItem = rowitems1.itemAt(columnIndex);
						if ((thisItem != null) && (thatItem != null)) {
							String rowString = thisItem.bitmap == null ? thisItem.text : thisItem.bitmap;
							String rowString1 = thatItem.bitmap == null ? thatItem.text : thatItem.bitmap;
							int r = rowString1.compareTo(rowString);
							if ((r >= 0) || (direction == 0)) {
								if ((r > 0) && (direction == 0)) {
									this.rows.setElementAt(rowitems1, row);
									this.rows.setElementAt(rowitems, row1);

									// Keep selectedRow on the same row object after the swap.
									if (this.selectedRow == row) {
										this.selectedRow = row1;
									} else if (this.selectedRow == row1) {
										this.selectedRow = row;
									}
								}
							} else {
								this.rows.setElementAt(rowitems1, row);
								this.rows.setElementAt(rowitems, row1);
								if (this.selectedRow == row) {
									this.selectedRow = row1;
								} else if (this.selectedRow == row1) {
									this.selectedRow = row;
								}

							}

						}

					}

				}

			}

			// Scroll so the selected row stays visible. With one header row, visibleRowCount 10,
			// topRow 1 and selectedRow 15: 15 > 1 + 10 - 2 = 9, so topRow becomes 15 - 10 + 2 = 7.
			if (this.scrollEnabled) {
				if (this.selectedRow <= this.topRow) {
					this.topRow = this.selectedRow;
				} else if (this.selectedRow > this.topRow + this.visibleRowCount - (this.headerRowCount + 1)) {
					this.topRow = (this.selectedRow - this.visibleRowCount + (this.headerRowCount + 1));
				}
				// Put the selected row at the top if topRow ran past the last row or sits below
				// the selection.
				if ((this.topRow > this.rows.size() - 1) || (this.selectedRow < this.topRow)) {
					this.topRow = this.selectedRow;
				}
			}

		}

		// Mark the sorted column in the header with a direction arrow
		if (this.headerRowCount > 0) {
			ScreenItemList clHeader = getRow(0);
			if (clHeader != null) {
				for (int j = 0; j < clHeader.items.size(); j++) {
					ScreenItem clItem = clHeader.itemAt(j);
					if ((clItem != null) && (clItem.text != null)) {
						int k = clItem.text.length();
						// An old " v " or " ^ " suffix is stripped before the sorted column gets a
						// new one: " v " for direction 0, " ^ " otherwise. Only row 0 is marked.
						// Cells whose text is three characters or shorter are neither stripped nor
						// marked.
						if (k > 3) {
							String s = clItem.text.substring(k - 3);
							if ((s.equals(" v ")) || (s.equals(" ^ "))) {
								clItem.text = clItem.text.substring(0, k - 3);
							}
							if (j == columnIndex) {
								if (direction == 0) {
									clItem.text += " v ";
								} else {
									clItem.text += " ^ ";
								}

							}

						}

					}

				}

			}

		}

	}

	/**
	 * Queues a tableEditCell message, or tableEditCellS in strong mode, naming the cell to edit.
	 * With no choices it ends in STRONG or NOMENU; otherwise it ends in the choice count and the
	 * first nChoiceCount entries of saChoiceText, each tab-ended. saChoiceText must hold at least
	 * nChoiceCount entries.
	 */
	final void sendEditCell(int rowIndex, int columnIndex, String[] saChoiceText, int nChoiceCount) {
		String s = "";
		s = "tableEditCell" + (this.strongMode ? "S" : "") + "\t" + this.tableId + "\t" + rowIndex + "\t"
				+ columnIndex + "\t";
		if (nChoiceCount == 0) {
			if (this.strongMode) {
				s = s + "STRONG\t";
			} else {
				s = s + "NOMENU\t";
			}
		} else {
			s = s + nChoiceCount + "\t";
			for (int j = 0; j < nChoiceCount; j++) {
				s = s + saChoiceText[j] + "\t";
			}

		}

		RequestDispatcher.queueMessage(this.window, s);
	}

	final void addRow(String sItemText, char mode, int rowIndex, int attr, int bkgnd, int align, int initHeight,
			int defaultSize, int defaultWidth, int span, int firstColumn, int lastRow) {
		// The text is split on tabs with 512 passed as a limit; no tokens means nothing is added
		// or sent.
		String[] saTabToken = NetTextUtil.splitTokens('\t', sItemText, 512);
		int nTabToken = saTabToken.length;

		if (nTabToken == 0) {
			return;
		}

		// Header modes raise headerRowCount, move topRow to the first data row and keep several
		// arguments in the saved fields.
		if ((mode == 'T') || (mode == 'X') || (mode == 'Q') || (mode == 'W')) {
			this.headerRowCount += 1;
			this.topRow = this.headerRowCount;

			this.savedColumnIndex = attr;
			this.savedCellCount = bkgnd;
			this.savedRowIndex = defaultSize;
			this.columnFlags = defaultWidth;
		}

		ScreenItemList rowItemList = new ScreenItemList(this);
		rowItemList.firstIndex = firstColumn;
		rowItemList.lastIndex = lastRow;
		// defaultSize starts from the value ScreenItemList gives it and is increased by lastRow.
		rowItemList.defaultSize += lastRow;

		ScreenItemList rowItemList0 = null;
		// Each new cell takes its style from the same column's cell in row 0 when header rows
		// exist; otherwise its style is 0.
		if (this.headerRowCount > 0) {
			rowItemList0 = getRow(0);
		}
		for (int i = 0; i < nTabToken; i++) {
			int nStyle = 0;
			ScreenItem itemCell0 = null;
			if (rowItemList0 != null) {
				itemCell0 = rowItemList0.itemAt(i);
			}
			if (itemCell0 != null) {
				nStyle = itemCell0.style;
			}

			ScreenItem itemCell = new ScreenItem(rowItemList, nStyle, saTabToken[i], attr, bkgnd, align, initHeight);

			rowItemList.items.add(itemCell);
		}

		if ((mode != 'T') && (mode != 'A') && (mode != 'X') && (mode != 'Y') && (mode != 'W') && (mode != 'Z')
				&& (mode != 'Q') && (mode != 'V')) {
			if (mode == 'I') {
				// A negative index becomes 0; Vector.insertElementAt throws if rowIndex is greater
				// than rows.size().
				if (rowIndex < 0) {
					rowIndex = 0;
				}

				this.rows.insertElementAt(rowItemList, rowIndex);
				// Rows at or after the insertion point shift down one, so a selection there moves
				// with its row.
				if ((this.selectedRow != -1) && (this.selectedRow >= rowIndex)) {
					this.selectedRow += 1;
					if (this.selectedRow >= this.rows.size()) {
						this.selectedRow = -1;
					}
				}
			} else if (mode == 'R') {
				ScreenItemList rowItemListX = getRow(rowIndex);
				if (rowItemListX != null) {
					this.rows.setElementAt(rowItemList, rowIndex);
				} else {
					// Placing past the end pads rows with nulls: size 3 and rowIndex 5 give size
					// 6, with slots 3 and 4 null and the new row at 5.
					if (rowIndex >= this.rows.size()) {
						this.rows.setSize(rowIndex + 1);

						this.rows.setElementAt(rowItemList, rowIndex);
					} else {
						this.rows.setElementAt(rowItemList, rowIndex);
					}

				}

			}

		} else {
			this.rows.add(rowItemList);
		}

		// These flags record that a sortable or editable row mode was used; nothing here clears
		// them.
		if ((mode == 'X') || (mode == 'Y')) {
			this.hasSortedColumn = true;
		}
		if ((mode == 'W') || (mode == 'Z')) {
			this.hasEditableColumn = true;
		}
		if ((mode == 'Q') || (mode == 'V')) {
			this.hasEditableColumn = true;
			this.hasSortedColumn = true;
		}
		if (this.window.session != null) {
			sendLine(rowItemList, mode, rowIndex, attr, bkgnd, align, initHeight, defaultSize,
					rowItemList.defaultSize, defaultWidth, span);
		}
	}

	/**
	 * Writes a first line with the row count, including null rows, and the header count, then one
	 * CRLF-ended line per non-null row. Each row line starts with cell count, defaultSize,
	 * firstIndex and lastIndex. Each non-null cell then adds a tab-ended token of style, attr,
	 * bkgnd, align, height, flags, state and data. A tab-ended text token follows, with :bmp: and
	 * the bitmap name appended when set. Returns false if the writer can't be opened or an
	 * IOException occurs.
	 */
	public final boolean saveTable(String sDataName) {
		boolean isOk = false;
		try {
			Writer w = FileUtil.openWriter(sDataName, "w");
			if (w != null) {
				Printf.printf(w, "%d %d\r\n", new Integer(this.rows.size()), Integer.valueOf(this.headerRowCount));
				for (int i = 0; i < this.rows.size(); i++) {
					ScreenItemList rowitems = (ScreenItemList) this.rows.elementAt(i);
					if (rowitems != null) {
						String sItemText = Printf.format("%d %d %d %d\t", new Integer(rowitems.items.size()),
								Integer.valueOf(rowitems.defaultSize), Integer.valueOf(rowitems.firstIndex),
								Integer.valueOf(rowitems.lastIndex));

						for (int j = 0; j < rowitems.items.size(); j++) {
							ScreenItem item = (ScreenItem) rowitems.items.elementAt(j);
							if (item != null) {
								String sx = Printf.format("%d %lu %lu %lu %lu ", Integer.valueOf(item.style),
										BigInteger.valueOf(item.attr), BigInteger.valueOf(item.bkgnd),
										BigInteger.valueOf(item.align), BigInteger.valueOf(item.height));

								sItemText = sItemText + sx;
								sx = Printf.format("%d %d %d\t",
										new Object[] { Integer.valueOf(item.flags), Integer.valueOf(item.state),
												Integer.valueOf(item.data) });
								sItemText = sItemText + sx;
								if (item.text != null) {
									sItemText = sItemText + item.text;
								}
								if (item.bitmap != null) {
									sItemText = sItemText + ":bmp:" + item.bitmap;
								}
								sItemText = sItemText + "\t";
							}
						}

						Printf.printf(w, "%s\r\n", sItemText);
					}
				}
				FileUtil.closeWriter(w);
				isOk = true;
			}
		} catch (IOException e) {
		}

		return isOk;
	}

	/**
	 * Exports each cell's bitmap name or text, leaving out header rows unless bSaveAll is set.
	 * Plain mode pads each column to its widest value plus one space, so a column holding ab and
	 * abcd writes ab with three spaces and abcd with one. CSV mode turns commas inside values into
	 * spaces and puts a comma between cells but not after the last.
	 */
	public final boolean saveText(String sDataName, boolean bSaveAll, boolean bCSVformat) {
		boolean isOk = false;
		try {
			Writer w = FileUtil.openWriter(sDataName, "w");
			if (w != null) {
				// Widths are kept per column index, so rows are expected to have at most 1000
				// cells.
				int[] wCol = new int[1000];
				for (int i = 0; i < 1000; i++) {
					wCol[i] = 0;
				}

				int headerIndex = this.headerRowCount;
				if (bSaveAll) {
					headerIndex = 0;
				}
				// Widths are measured only in plain mode, over the same rows that are written.
				if (!bCSVformat) {
					for (int i = headerIndex; i < this.rows.size(); i++) {
						ScreenItemList rowitems = (ScreenItemList) this.rows.elementAt(i);
						if (rowitems != null) {
							for (int j = 0; j < rowitems.items.size(); j++) {
								ScreenItem item = (ScreenItem) rowitems.items.elementAt(j);
								if (item != null) {
									String sc = item.bitmap == null ? item.text : item.bitmap;
									int w1 = sc.length();
									if (w1 > wCol[j]) {
										wCol[j] = w1;
									}
								}
							}
						}
					}
				}
				for (int i = headerIndex; i < this.rows.size(); i++) {
					ScreenItemList rowitems = (ScreenItemList) this.rows.elementAt(i);
					if (rowitems != null) {
						String sItemText = "";

						for (int j = 0; j < rowitems.items.size(); j++) {
							ScreenItem item = (ScreenItem) rowitems.items.elementAt(j);
							if (item != null) {
								String sx = item.bitmap == null ? item.text : item.bitmap;
								if (!bCSVformat) {
									for (int k = sx.length(); k < wCol[j]; k++) {
										sx = sx + " ";
									}
									sItemText = sItemText + sx + " ";
								} else {
									sx = sx.replace(',', ' ');
									if (j != rowitems.items.size() - 1) {
										sx = sx + ",";
									}
									sItemText = sItemText + sx;
								}

							}

						}

						Printf.printf(w, "%s\r\n", sItemText);
					}
				}
				FileUtil.closeWriter(w);
				isOk = true;
			}
		} catch (IOException e) {
		}

		return isOk;
	}

	/**
	 * Replaces the table with a file written by saveTable and sends each row to the client as it
	 * is read. Blank lines are skipped and not counted. The first counted line holds the row and
	 * header counts, and each later line holds one row. Returns true once the file opened, even if
	 * parsing stopped early.
	 */
	public final boolean loadTable(String sDataName) {
		boolean isOk = false;
		try {
			Vector v = new Vector();
			BufferedReader in = FileUtil.openReader(sDataName);
			if (in != null) {
				// The reader is held in a one-element array that readLogicalLine receives, and
				// only a non-null entry is closed at the end.
				BufferedReader[] individual = { in };
				String sFileCurrent = FileUtil.resolvePath(sDataName);

				int nRow = -1;
				int nRowCount = 0;

				while (true) {
					String sLine = FileUtil.readLogicalLine(individual, sFileCurrent, true);

					if (sLine == null) {
						break;
					}

					if (sLine.equals("")) {
						continue;
					}

					nRow++;

					// The count line resets rows, scrolling and selection, and clears the client's
					// list box before any rows arrive; if it has fewer than two numbers, reading
					// stops and the previous rows stay.
					if (nRow == 0) {
						v.setSize(0);
						Printf.scan(sLine, "%d %d", v);
						if (v.size() < 2) {
							break;
						}
						nRowCount = ((Integer) v.elementAt(0)).intValue();
						this.headerRowCount = ((Integer) v.elementAt(1)).intValue();
						this.rows = new Vector(12, 10);

						this.scrollOffset = 0;
						this.topRow = this.headerRowCount;
						this.visibleRowCount = 0;
						this.savedTopRow = 0;
						this.selectedRow = -1;
						this.anchorRow = -1;
						this.savedSelectedRow = 0;
						this.savedAnchorRow = 0;
						if (this.window.session != null) {
							ControlHelper.clearListBox(this.window, this.tableId);
						}
					} else {
						String[] saTabToken = NetTextUtil.splitTokens('\t', sLine, 512);

						int charIndexList = 1;
						int nTabToken = saTabToken.length;
						// A row line needs its count token and at least one more; otherwise it is
						// uncounted and reading ends.
						if (nTabToken < 2) {
							--nRow;
							break;
						}
						ScreenItemList rowItemList = new ScreenItemList(this);

						v.setSize(0);
						// The first token gives cell count and defaultSize; firstIndex and
						// lastIndex are optional and 0 when absent.
						Printf.scan(saTabToken[0], "%d %d %d %d", v);
						if (v.size() < 2) {
							break;
						}
						int nCellCount = ((Integer) v.elementAt(0)).intValue();
						rowItemList.defaultSize = ((Integer) v.elementAt(1)).intValue();
						rowItemList.firstIndex = (v.size() > 2 ? ((Integer) v.elementAt(2)).intValue() : 0);
						rowItemList.lastIndex = (v.size() > 3 ? ((Integer) v.elementAt(3)).intValue() : 0);

						// Declared outside the cell loop, so flags, state and data missing from a
						// cell's token keep the previous cell's values. The last cell's attr,
						// bkgnd, align and height are what sendLine gets for the row.
						int cellAttr = 0;
						int cellBkgnd = 0;
						int cellAlign = 0;
						int cellHeight = 0;
						int cellFlags = 0;
						int cellState = 0;
						int cellData = 0;
						// Each cell uses two tokens, its numbers and then its text; running out of
						// tokens ends the row, and a missing text token becomes an empty string.
						for (int i = 0; i < nCellCount; i++) {
							if (charIndexList >= nTabToken) {
								rowItemList.items.setSize(i);
								break;
							}
							v.setSize(0);
							String sX = saTabToken[(charIndexList++)];
							Printf.scan(sX, "%d %lu %lu %lu %lu %d %d %d", v);
							// A numeric token with fewer than five values ends the row's cells,
							// but the row is still kept.
							if (v.size() < 5) {
								break;
							}
							int nStyle = ((Integer) v.elementAt(0)).intValue();
							cellAttr = ((BigInteger) v.elementAt(1)).intValue();
							cellBkgnd = ((BigInteger) v.elementAt(2)).intValue();
							cellAlign = ((BigInteger) v.elementAt(3)).intValue();
							cellHeight = ((BigInteger) v.elementAt(4)).intValue();
							if (v.size() > 5) {
								cellFlags = ((Integer) v.elementAt(5)).intValue();
							}
							if (v.size() > 6) {
								cellState = ((Integer) v.elementAt(6)).intValue();
							}
							if (v.size() > 7) {
								cellData = ((Integer) v.elementAt(7)).intValue();
							}
							sX = charIndexList < nTabToken ? saTabToken[(charIndexList++)] : "";
							ScreenItem rowCell = new ScreenItem(rowItemList, nStyle, sX, cellAttr, cellBkgnd,
									cellAlign, cellHeight);
							rowCell.flags = cellFlags;
							rowCell.state = cellState;
							rowCell.data = cellData;

							rowItemList.items.add(rowCell);

							// A cell's text may carry a bitmap name after ":bmp:"
							int nIndexBMP = rowCell.text.indexOf(":bmp:");
							// For example, Name:bmp:icon splits into text Name and bitmap icon.
							if (nIndexBMP != -1) {
								rowCell.bitmap = rowCell.text.substring(nIndexBMP + 5);
								rowCell.text = rowCell.text.substring(0, nIndexBMP);
							}
						}

						this.rows.add(rowItemList);

						if (this.window.session != null) {
							// nRow counts the count line as 0, so the row's index is nRow - 1;
							// indices below headerRowCount go out in mode R, the rest in mode A.
							// With one header row, the first row line is index 0 (R) and the next
							// is index 1 (A).
							char mode = 'A';
							if (nRow - 1 < this.headerRowCount) {
								mode = 'R';
							}
							sendLine(rowItemList, mode, nRow - 1, cellAttr, cellBkgnd, cellAlign, cellHeight,
									this.savedRowIndex, rowItemList.defaultSize, -1, 0);
						}

					}

				}

				// When the counted row lines differ from the declared count, rows is resized to
				// nRow.
				if (nRow != nRowCount && nRow >= 0) {
					this.rows.setSize(nRow);
				}

				if (individual[0] != null) {
					FileUtil.closeReader(individual[0]);
					individual[0] = null;
				}

				if (this.window.session == null);

				isOk = true;
			}

		} catch (IOException e) {
		}

		return isOk;
	}
}
