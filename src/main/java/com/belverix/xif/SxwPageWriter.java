/*
 * Fills the template's document body. At construction it removes the pattern tables NvTable,
 * CpTable and ItemTable and the first row of the NV and CP tables, and later clones them for each
 * function block and variable. lmObjectForm must run before the variable forms, because it sets
 * actualNvTable and actualCpTable, which the rows are appended to: IN and OUT rows go to the NV
 * table and rows without a direction go to the CP table. Each variable also appends a separator
 * paragraph and a filled copy of the item table. Missing patterns are reported on stderr and
 * replaced by empty elements.
 */
package com.belverix.xif;

import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  The class for handling the part of document-specific logic.
 *
 **/

public class SxwPageWriter {
  /**
   * The body element that all generated content is appended to; new elements come from its owner
   * document.
   */
  Element page;

  // Patterns formatted as tables
  Element nvTable;
  /**
   * Detached first rows of the pattern tables; the cloned tables therefore start without that row,
   * and nvTabForm adds one row clone per variable.
   */
  Element nvTableRow;
  Element cpTable;
  Element cpTableRow;
  Element itemTable;
  Element fbScheme;

  // Work data:
  Element actualNvTable;
  /**
   * Null until lmObjectForm has run.
   */
  Element actualCpTable;

  /** */
  public SxwPageWriter(Element page) {
    this.page = page;
    // Patterns are removed here so appended content follows a body that no longer shows them.
    extractPatterns();
  }

  // ../ooo/office:document/office:body/text:p/text:variable-set
  /** */
  public void setVariable(String name, String value) {
    Element var = findTextVariable(name);
    // A missing variable is only reported; processing continues.
    if(var != null) {
      Walker.setText(var, value);
    } else {
      System.err.println("SxwPageWriter: variable \""+name+"\" not found!");
    }
  }

  /** */
  protected void nodeForm(int lmc, int nvc, int ncc) {
  }

  /** Called before each LO command block (NV table) */
  protected void lmObjectForm(String name, String description, int fbCount) {
    // Write e.g. heading:
    actualNvTable = (Element)nvTable.cloneNode(true);

    // E.g. "Pump (LonMark Object #3) [2]"; the count suffix appears only for more than one block.
    String text = name+" ("+description+")";
    if(fbCount > 1) text += " ["+fbCount+"]";
    page.appendChild(createHeading(1, text));
    page.appendChild(actualNvTable);

    // CPL
    actualCpTable = (Element)cpTable.cloneNode(true);
    // Formatting separator
    page.appendChild(createElement("text:p"));
    // Both tables follow the heading at once, so later rows land under it while item tables from
    // nvItem come after them.
    page.appendChild(actualCpTable);
  }

  /** */
  protected void nciObjectForm(int nciCount) {
  }

  /** */
  protected void nciExtra() {
  }

  /** */
  protected void nvTabForm(String function, String name, String type, String dir) {
    // NVs:
    String[] cells = null;
    Element row = null;
    // Null direction selects the CP table with three cells; otherwise the NV table with four,
    // direction in the third.
    if(dir == null) {
      row = (Element)cpTableRow.cloneNode(true);
      actualCpTable.appendChild(row);
      cells = new String[] {function, name, type};
    } else {
      row = (Element)nvTableRow.cloneNode(true);
      actualNvTable.appendChild(row);
      cells = new String[] {function, name, dir, type};
    }
    Element c = Walker.getSubElement(row, "table:table-cell");
    // Cells are filled in order and filling stops early when the row has fewer cells; any extra
    // pattern cells keep their text.
    for(int i = 0; i < cells.length && c != null; i++) {
      ElementAdapter cell = new ElementAdapter(c);
      cell.setText("text:p", cells[i]);
      c = Walker.getNextNamesake(c);
    }
  }

  /** */
  protected void nvItem(String name, String type, String function, String description, String range, String def) {
    // Info
    Element actualItem = (Element)itemTable.cloneNode(true);

    // Name and function:
    fillItemCell(actualItem, 0, 0, name+" – "+function);
    // Type details
    fillItemCell(actualItem, 1, 1, type);
    // Range
    fillItemCell(actualItem, 2, 1, range);
    // Default
    fillItemCell(actualItem, 3, 1, def);
    // Description explicit
    fillItemCell(actualItem, 4, 1, description);

    // Formatting separator
    page.appendChild(createElement("text:p"));
    // Cell positions are fixed: name and function at row 0 column 0, then type, range, default and
    // description in rows 1 to 4 of column 1.
    page.appendChild(actualItem);
  }

  /** */
  protected void fillItemCell(Element actualItem, int row, int col, String text) {
    // A missing row or cell is skipped silently.
    Element r = findRow(actualItem, row);
    if(r != null) {
      Element c = findCell(r, col);
      if(c != null) {
        ElementAdapter cell = new ElementAdapter(c);
        cell.setText("text:p", text);
        // Format multi-line text
        if(text != null && text.indexOf('\n') >= 0) {
          Element et = Walker.getSubElement(c, "text:p");
          // Clear
          while(et.hasChildNodes()) {
            et.removeChild(et.getFirstChild());
          }
          // Parse
          StringTokenizer lex = new StringTokenizer(text, "\n", true);
          while(lex.hasMoreTokens()) {
            String token = lex.nextToken();
            if(token.equals("\n")) {
                et.appendChild(et.getOwnerDocument().createElement("text:line-break"));
            } else {
                et.appendChild(et.getOwnerDocument().createTextNode(token));
            }
            
          }
        }
      }
    }
  }

  /** */
  protected void nviForm(String name, String type, String function, String description, String range, String def) {
    // NV
    nvTabForm(function, name, type, "IN");
    // Info
    nvItem(name, type, function, description, range, def);
  }

  /** */
  protected void nvoForm(String name, String type, String function, String description, String range, String def) {
    // NV
    nvTabForm(function, name, type, "OUT");
    // Info
    nvItem(name, type, function, description, range, def);
  }

  /** */
  protected void nciForm(String name, String type, String function, String description, String range, String def) {
    // CP
    nvTabForm(function, name, type, null);
    // Info
    nvItem(name, type, function, description, range, def);
  }

  // -------------------------------------------------------------------
  // Utility
  // -------------------------------------------------------------------

  protected Element getSchemeRoot() {
    return fbScheme;
  }

  /** */
  protected Element createElement(String name) {
    return page.getOwnerDocument().createElement(name);
  }

  /** */
  protected Element createHeading(int level, String text) {
    Element h = createElement("text:h");
    // E.g. level 1 gives style "Heading 1" and text:level "1".
    h.setAttribute("text:style-name", "Heading "+level);
    h.setAttribute("text:level", ""+level);
    Walker.setText(h, text);
    return h;
  }

  /** */
  protected Element findTextVariable(String name) {
    // <text:p text:style-name="P3">
    //   <text:variable-set text:name="templateName" text:style-name="Standard" style:data-style-name="N0">_%A</text:variable-set>
    Element elem = Walker.getSubElement(page, "text:p");
    // Scans the same-named paragraph siblings in turn and returns the first match by text:name, or
    // null.
    while(elem != null) {
      Element var = Walker.getSubElement(elem, "text:variable-set", "text:name", name);
      if(var != null) return var;
      elem = Walker.getNextNamesake(elem);
    }
    return null;
  }

  /** */
  protected Element findDrawing(String name) {
    // <text:p text:style-name="P3">
    //   <draw:g draw:name="fbScheme">
    Element elem = Walker.getSubElement(page, "text:p");
    while(elem != null) {
      // Same scan for a draw:g group matched by draw:name.
      Element var = Walker.getSubElement(elem, "draw:g", "draw:name", name);
      if(var != null) return var;
      elem = Walker.getNextNamesake(elem);
    }
    return null;
  }

  /** */
  protected Element extractTable(Element root, String name) {
    // <table:table table:name="Info" table:style-name="TableEurostile12pt">
    Element table = Walker.getSubElement(root, "table:table", "table:name", name);
    if(table != null) {
      // Removed so the pattern itself is not printed; the caller keeps the detached element for
      // cloning.
      root.removeChild(table);
    } else {
      System.err.println("SxwPageWriter: table \""+name+"\" not found.");
    }
    return table;
  }

  /** */
  protected Element findRow(Element table, int index) {
    Element row = Walker.getSubElement(table, "table:table-row");
    // Counts same-named rows from the first; an index past the end gives null.
    for(int i = 0; i < index && row != null; i++) {
      row = Walker.getNextNamesake(row);
    }
    return row;
  }

  /** */
  protected Element extractRow(Element table, int index) {
    // <table:table table:name="MdcpTable" table:style-name="TableEurostile12pt">
    //   <table:table-row>
    Element row = findRow(table, index);
    if(row != null) {
      // The row is detached from its table and kept as the pattern.
      table.removeChild(row);
    } else {
      System.err.println("SxwPageWriter: table row \""+index+"\" not found.");
    }
    return row;
  }

  /** */
  protected Element findCell(Element row, int index) {
    Element cell = Walker.getSubElement(row, "table:table-cell");
    for(int i = 0; i < index && cell != null; i++) {
      cell = Walker.getNextNamesake(cell);
    }
    return cell;
  }

  /** */
  protected Element extractFbScheme(String name) {
    // <text:p text:style-name="P3">
    //   <draw:g draw:name="fbScheme">
    Element scheme = findDrawing(name);
    if(scheme != null) {
      // The next sibling is read before removal, since a removed node no longer links to its
      // former siblings.
      for(Node child = scheme.getFirstChild(); child != null; ) {
        Node next = child.getNextSibling();
        scheme.removeChild(child);
        child = next;
      }
    } else {
      System.err.println("SxwPageWriter: drawing \""+name+"\" not found.");
    }
    return scheme;
  }

  /** */
  protected void extractPatterns() {
    // Background patterns (take from StarOffice table)
    // <table:table table:name="NvTable" table:style-name="TableEurostile12pt">
    nvTable = extractTable(page, "NvTable");
    // <table:table table:name="CpTable" table:style-name="TableEurostile12pt">
    cpTable = extractTable(page, "CpTable");
    // <table:table table:name="ItemTable" table:style-name="TableEurostile12pt">
    itemTable = extractTable(page, "ItemTable");

    if(nvTable == null) { nvTable = createElement("table:table"); }
    if(cpTable == null) { cpTable = createElement("table:table"); }
    if(itemTable == null) { itemTable = createElement("table:table"); }

    // <table:table-row>
    nvTableRow = extractRow(nvTable, 0);
    cpTableRow = extractRow(cpTable, 0);

    // Same fallback for the row patterns.
    if(nvTableRow == null) { nvTableRow = createElement("table:table-row"); }
    if(cpTableRow == null) { cpTableRow = createElement("table:table-row"); }
  }

}
