/*
 * Appends drawing shapes to one page element of a DOM document, laying the diagram out top to
 * bottom in centimetres. Four cursor fields hold vertical positions: lmBlockPosition for the next
 * object block, and the nvi, nvo and nci positions for rows inside the current block. lmObjectForm
 * must come before each block's row calls, because it resets those three cursors from the block's
 * top; nciExtra moves the configuration cursor below the last block. nodeForm draws the outer
 * frame at the top margin from totals and moves no cursor. Coordinates are written as decimal
 * strings with the unit appended, while polygon points are scaled to integers by baseUnit.
 */
package com.belverix.xif;

import com.belverix.xml.Walker;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class SxdPageWriter {
    
    /**
     * Target page; shapes are created through its owner document and appended here.
     */
    Element page;    
    
    String unitName = "cm";
    
    /**
     * Scale from centimetres to polygon coordinates, e.g. 3.5 becomes 3500.
     */
    int baseUnit = 1000;
    
    // These value are set to a4 ...
    double pageWidth = 21.0;
    double pageHeight = 29.7;
    
    
    // Margins 
    double leftMargin = 6.5;
    /**
     * The right margin mirrors the left, so input arrows start at x=6.5 and output arrows start at
     * 21-6.5-3.5=11.0.
     */
    double rightMargin = leftMargin;
    double topMargin = 0.5;
    
    // OpenOffice draw font size
    double fontSize = 0.21166666666666667;

    double lmObjectWidth = 4.0;
    /**
     * About 0.55 cm of header for the name and description lines.
     */
    double lmObjectHeader = 2.6 * fontSize;
    double nvRectWidth = 3.5;
    /**
     * About 0.635 cm per arrow row.
     */
    double nvRectHeight = 3.0 * fontSize;
    /**
     * Depth of the arrow tip and of the notch on the opposite side.
     */
    double nvRectOffset = 0.35;
    double nvSkip = 0.15;  // Spacing of NV elements
     
    
    /**
     * Cursors start at 0.5+0.15=0.65 cm; the row cursors are reset by each lmObjectForm.
     */
    protected double lmBlockPosition = topMargin + nvSkip;
    protected double nviBlockPosition = lmBlockPosition;
    protected double nvoBlockPosition = lmBlockPosition;
    protected double nciBlockPosition = lmBlockPosition;
    
    public SxdPageWriter(Element page) {
        this.page = page;        
    }
    
    protected Element createElement(String name) {
        return page.getOwnerDocument().createElement(name);
    }
    
    /**
     * The height is fixed at two font sizes whatever the line count; StringTokenizer skips empty
     * tokens, so consecutive newlines add no empty paragraph. The box is returned unattached, and
     * the caller appends it.
     */
    protected Element textBox(double x, double y, double width, String text)  {
        Element rect = createElement("draw:text-box");
        rect.setAttribute("draw:layer", "layout");
        rect.setAttribute("svg:x", x + unitName);
        rect.setAttribute("svg:y", y + unitName);
        rect.setAttribute("svg:width", width + unitName);
        rect.setAttribute("svg:height", 2.0 * fontSize + unitName);            
        StringTokenizer lex = new StringTokenizer(text, "\n");
        while(lex.hasMoreTokens()) {
            Element textp = createElement("text:p");
            Walker.setText(textp, lex.nextToken());
            rect.appendChild(textp);
        }
        return rect;
    }
    
    /**
     * Returned unattached; the caller sets the styles and appends it.
     */
    protected Element roundRect(double x, double y, double width, double height, double radius) {
        Element rect = createElement("draw:rect");
        rect.setAttribute("draw:layer", "layout");
        rect.setAttribute("svg:x", x + unitName);
        rect.setAttribute("svg:y", y + unitName);
        rect.setAttribute("svg:width", width + unitName);
        rect.setAttribute("svg:height", height + unitName); 
        rect.setAttribute("draw:corner-radius", radius + unitName);  
        return rect;
    }
    
    /**
     * With width 3.5 and offset 0.35, the points run from the top-left to a shoulder set back from
     * the tip, the tip at x=3500 and half height, the lower shoulder, the bottom-left, and a notch
     * at x=350, then back to 0,0.
     */
    protected Element arrowRect(double x, double y, double width, double height, double offset) {
        Element rect = createElement("draw:polygon");
        rect.setAttribute("draw:layer", "layout");
        rect.setAttribute("svg:x", x + unitName);
        rect.setAttribute("svg:y", y + unitName);
        rect.setAttribute("svg:width", width + unitName);
        rect.setAttribute("svg:height", height + unitName);
        // Arrow-shaped outline, closed back at the origin
        rect.setAttribute("svg:viewBox", "0 0 " + svgCoord(width) + " " + svgCoord(height));
        rect.setAttribute("draw:points", "0,0 " + svgPoint(width-offset, 0) + " " + svgPoint(width, height/2) + " " + svgPoint(width-offset, height) + " "
                + svgPoint(0, height) + " "  + svgPoint(offset, height/2) + " 0,0");
        return rect;
    }
    
    /**
     * Unlike the shape helpers, this appends the line to the page itself, centred horizontally;
     * e.g. width 4.0 spans x=8.5 to 12.5.
     */
    protected Element blockLine(double top, double width) {
        Element line = createElement("draw:line");
        line.setAttribute("draw:style-name", "FbShape");
        line.setAttribute("draw:layer", "layout");
        double x = (pageWidth - width) / 2.0;
        line.setAttribute("svg:x1", x + unitName);
        line.setAttribute("svg:x2", (x + width) + unitName);
        line.setAttribute("svg:y1", top + unitName);
        line.setAttribute("svg:y2", top + unitName);
        page.appendChild(line);
        return line;
    }
    
    protected Element blockForm(double top, double width, double height, String name, String description) {
        double x = (pageWidth - width) / 2.0;
        // The corner radius is tied to the header height, so the corners scale with the font size.
        Element rect = roundRect(x, top, width, height, lmObjectHeader * 0.9);
        rect.setAttribute("draw:style-name", "FbShape");
        rect.setAttribute("draw:text-style-name", "FbShape");
        page.appendChild(rect);        
        // Line under name/desc
        blockLine(top+lmObjectHeader, width);
        // Name/Desc        
        Element text = textBox(x, top, width, name + "\n" + description);
        text.setAttribute("draw:style-name", "FbText");
        text.setAttribute("draw:text-style-name", "FbText");
        page.appendChild(text);        
        return rect;
        
    }
    
    protected void lmObjectForm(String name, String description, int nvCount, int ncCount) {         
        // Even with no configuration entries, this reserves 2*0.15 plus 0.6 font sizes, about 0.43
        // cm.
        double ncHeight = 2.0 * nvSkip + nciObjectHeight(ncCount);
        // E.g. 2 rows give (0.635+0.15)*2+0.15=1.72 cm.
        double nvHeight = (nvRectHeight+nvSkip) * nvCount + nvSkip;
        double objHeight =  ncHeight + nvHeight + lmObjectHeader;
        blockForm(lmBlockPosition, lmObjectWidth, objHeight, name, description);
        // Line under nv 
        blockLine(lmBlockPosition + objHeight - ncHeight, lmObjectWidth);                
        // Rows start one skip below the header, and the configuration area begins right after the
        // tallest row column.
        nviBlockPosition = lmBlockPosition + nvSkip + lmObjectHeader;
        nvoBlockPosition = nviBlockPosition;
        nciBlockPosition = nviBlockPosition + nvHeight;
        // The next block starts one skip below this one.
        lmBlockPosition += objHeight + nvSkip;
    }
    
    /**
     * Draws one arrow with two paragraphs: the name, then the description.
     */
    protected void nvForm(String name, String description, double top, double left, double width) {
        Element nvRect = arrowRect(left, top, width, nvRectHeight, nvRectOffset);
        nvRect.setAttribute("draw:text-style-name", "NvShape");
        nvRect.setAttribute("draw:style-name", "NvShape");
        // Add <text:p> childs
        Element textp = createElement("text:p");
        Walker.setText(textp, name);
        nvRect.appendChild(textp);
        textp = createElement("text:p");
        Walker.setText(textp, description);        
        nvRect.appendChild(textp);        
        page.appendChild(nvRect);
    }
    
    protected void nviForm(String name, String description) {
        nvForm(name, description, nviBlockPosition, leftMargin, nvRectWidth);
        // The step of nvRectHeight+nvSkip matches the per-row term in lmObjectForm's nvHeight, so
        // rows fill exactly the space reserved for them.
        nviBlockPosition += nvRectHeight+nvSkip;
    }
    
    protected void nvoForm(String name, String description) {
        nvForm(name, description, nvoBlockPosition, pageWidth-rightMargin-nvRectWidth, nvRectWidth);
        nvoBlockPosition += nvRectHeight+nvSkip;
    }
    
    protected void nciObjectForm(int ncCount) {
        double objHeight = nciObjectHeight(ncCount);
        // The shape spans the gap between the margins, 21-6.5-6.5=8.0 cm.
        double objWidth = pageWidth-leftMargin-rightMargin;
        Element rect = arrowRect(leftMargin, nciBlockPosition, objWidth, objHeight, nvRectOffset);
        rect.setAttribute("draw:text-style-name", "NvShape");
        rect.setAttribute("draw:style-name", "NvShape");
        page.appendChild(rect);
        // Top padding of 0.2 font sizes; rows then take 1.2 each, leaving 0.4 at the bottom of the
        // 0.6 allowed by nciObjectHeight.
        nciBlockPosition += 0.2*fontSize;    
    }
    
    protected void nciForm(String name, String description) {
        double objWidth = pageWidth-leftMargin-rightMargin;
        // Rows read "name - description" across the full inner width.
        Element text = textBox(leftMargin, nciBlockPosition, objWidth, name + " - " + description);
        text.setAttribute("draw:style-name", "FbText");
        text.setAttribute("draw:text-style-name", "FbText");
        page.appendChild(text);
        nciBlockPosition += 1.2*fontSize;  
    }
    
    protected void nciExtra() {
        // Moves the configuration cursor to the next free block position, below every object drawn
        // so far.
        nciBlockPosition = lmBlockPosition;
    }
    
    protected void nodeForm(int lmc, int nvc, int ncc) {
        // One 1.2 font-size row per configuration entry, plus one extra row per object.
        double ncHeight = 1.2 * fontSize * ncc + 1.2 * fontSize * lmc;
        double nvHeight = (nvRectHeight+nvSkip) * nvc;
        double objHeight = (lmObjectHeader + 4 * nvSkip) * lmc + nvSkip;
        double height = ncHeight + nvHeight + objHeight;
        // 4.0+1.75=5.75 cm wide, so the frame is centred at x=7.625.
        double width = lmObjectWidth + nvRectWidth/2;
        Element rect = roundRect((pageWidth-width)/2, topMargin, width, height, 0.9*lmObjectHeader);
        rect.setAttribute("draw:style-name", "FbShape");
        rect.setAttribute("draw:text-style-name", "FbShape");
        page.appendChild(rect);
    }
    
    protected int svgCoord(double f)  {
        // The cast truncates toward zero rather than rounding.
        return (int)(f * baseUnit);
    }
    
    protected String svgPoint(double x, double y) {
        return svgCoord(x) + "," + svgCoord(y);
    }
    
    protected double nciObjectHeight(int ncCount) {
        // E.g. 2 entries give 2.4+0.6=3.0 font sizes, about 0.635 cm.
        return ncCount * fontSize * 1.2 + 0.6 * fontSize;
    }
    
}
