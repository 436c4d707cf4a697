/*
 * Draws bitmap text from a byte array: the constructor builds a Sprite from the whole array, then
 * reads a char-to-glyph table from the same bytes and sorts it so indexOfChar can binary-search
 * it. wrapLines turns text into {start, end, pixelWidth} triples; drawWrappedChars, drawLines and
 * drawLinesWithIcons place those rows, and text is drawn glyph by glyph through drawGlyph.
 * drawScrolling runs a vertical ticker over a fixed screen region, kept in scrollOffset and
 * lastScrollTime, which resetScroll restarts. setPhase picks the sprite slot the glyphs are drawn
 * with.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

 public final class ScrollingFont {
	
    /**
     * The table reader skips a 4-byte prefix before the header. A read failure is printed and
     * leaves only the fields set so far; the sort runs only after a full read.
     */
    public ScrollingFont(byte[] data, int zipOffset) {
		
	this.scrollOffset = 0;
	this.lastScrollTime = 0;
		
	// load font glyphs 
		
	glyphs = new Sprite(data, -1, true);
		

	try {
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream input = new DataInputStream(bais);
			
	    input.skipBytes(4);             // header prefix
			
	    this.readHeader(input);
			
	    this.sortRange(0, this.chars.length - 1);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}		
    }
    
    /**
     * Reads height, spacing, glyphSpacing and space_width as signed bytes, then a 2-byte glyph
     * count, then count pairs of a 2-byte char and a 2-byte glyph index.
     */
    private void readHeader(DataInputStream input) throws IOException {
	this.height      = input.readByte();		// height
	this.spacing     = input.readByte();		// spacing
	this.glyphSpacing = input.readByte();		// char spacing
	this.space_width = input.readByte();		// space width
		    	    
	int count = input.readShort();			// count of glyphs
		
	// read char to glyph mapping
	this.chars = new char[count];
	this.glyphIndex = new short[count];
		      
	for(int i = 0; i < count; i++){
	    this.chars[i] = input.readChar();
	    this.glyphIndex[i] = input.readShort();
	}
    }
		
	/**
	* quicksort of chars, keeping glyphIndex in step, so indexOfChar can binary-search
	* @param i first index
	* @param j last index
	*/
	private void sortRange(int i, int j){
		int ii = i;
		int jj = j;
		char middle = this.chars[(i+j)/2];
	 
		do{
			while(this.chars[ii] < middle && ii < j)
			ii++;
			    while(middle < this.chars[jj] && jj > i)
				jj--;
			    
			    if(ii <= jj){		
				char char_buf = this.chars[ii];
				short gi_buf = this.glyphIndex[ii];
				
				this.chars[ii] = this.chars[jj];
				this.glyphIndex[ii] = this.glyphIndex[jj];
				
				this.chars[jj] = char_buf;
				this.glyphIndex[jj] = gi_buf;
				ii++;
				jj--;
			    }
			} while(ii <= jj);
			if(i < jj)
			    this.sortRange(i, jj);
			if(ii < j)
			    this.sortRange(ii, j);			
	}
    
    /**
     * The slot is cast to a byte, so values outside -128..127 wrap around.
     */
    final public void setPhase(int newPhase) {
		this.glyphs.slot = (byte) newPhase;
	}
	
    final public short[][] drawWrapped(Graphics g, String str, int x, int y, int w, int h, int valign) {
		return this.drawWrappedChars(g, str.toCharArray(), x, y, w, h, valign);
    }

     /**
     * draw text with wrapping
     * @param g 
     * @param s String to draw
     * @param x left margin
     * @param y top margin
     * @param w box width
     * @param h box height
     * @param valign alignment
     * @return the wrapped lines
     */
    final public short[][] drawWrappedChars(Graphics g, char[] s, int x, int y, int w, int h, int valign){
    	short[][] lines = this.wrapLines(s, w);

		// Unlike a version that drops a partial row, this counts every whole row: h=50 with height
		// 12 gives 4 rows, capped at the number of wrapped rows.
		int lineCount = h / this.height;
		int blockHeight = 0;
	 
		if(lines.length < lineCount)
		    lineCount = lines.length;
	 
		if(lineCount == 1) {
		    blockHeight = lineCount * this.height;
		} else {
		    blockHeight = lineCount * (this.spacing + this.height);
		}
	 
		if((valign & (Graphics.BOTTOM)) != 0) {
		    y = y - blockHeight;
		} else if((valign & (Graphics.VCENTER)) != 0){
		    // `>>` binds looser than `-`, so this adds half of (h - blockHeight). Top and centered
		    // layouts also move down one row height.
		    y = y + this.height + (h - blockHeight >> 1);
		} else {
		    y = y + this.height;
		}
	 
		if((valign & (Graphics.RIGHT)) != 0){
		    x = x + w;
		} else if((valign & (Graphics.HCENTER)) != 0) {
		    x = x + (w/2);
		}
	 
		// Rows wider than w are drawn in place, not scrolled; zero-width rows are skipped, but y
		// still advances.
		for(int i=0; i < lineCount; i++) {
		    if(lines[i][2] != 0) {
		    	this.drawLine(g, s, x, y, valign, lines[i]);
		    }
			
		    y = y + this.spacing + this.height;
		}
	 
		return lines;
    }

    /**
     * Same vertical rules as drawLines' callers expect: TOP adds a row height, BOTTOM takes off
     * spacing, VCENTER adds half the height.
     */
    public final int drawText(Graphics g, String str, int x, int y, int valign) {
    	char[] s = str.toCharArray();
    	int width = 0;

    	if ((valign & Graphics.TOP) != 0) {
    		y = y + this.height;
    	} else if ((valign & Graphics.BOTTOM) != 0) {
    		y = y - this.spacing;
    	} else if ((valign & Graphics.VCENTER) != 0) {
    		y = y + this.height / 2;
    	}

    	if ((valign & Graphics.RIGHT) != 0) {
    		width = this.measureWidth(s);
    		x = x - width;
    	} else if ((valign & Graphics.HCENTER) != 0) {
    		width = this.measureWidth(s);
    		x = x - (width / 2);
    	}

    	// A zero width means left-aligned (or measured as 0): width is summed while drawing,
    	// including a glyphSpacing after the last glyph. Aligned text returns measureWidth's
    	// result, which has no trailing gap.
    	if (width == 0) {
    		for (int i = 0; i < s.length; i++) {
    			width = width + this.drawGlyph(g, s[i], x + width, y) + this.glyphSpacing;
    		}
    		return width;
    	}

    	for (int i = 0; i < s.length; i++) {
    		x = x + this.drawGlyph(g, s[i], x, y) + this.glyphSpacing;
    	}
    	return width;
    }
   
     /**
     * draws a range of already wrapped lines; negative line indices are skipped
     * @param g
     * @param s text the lines refer to
     * @param lines wrapped lines
     * @param x
     * @param y
     * @param w
     * @param valign
     * @param firstLine
     * @param maxLineCount
     */
    final public void drawLines(Graphics g, char[] s, short lines[][], final int x, final int y, final int w, int valign, int firstLine, int maxLineCount) {
		// Stops at the end of lines, so a large maxLineCount is safe; x and y stay fixed and xx
		// and yy carry the anchor and row position.
		int max = firstLine + maxLineCount;
		if(max > lines.length) max = lines.length;
	
		int yy = y + this.height;
		int xx = x;
	
		if((valign & (Graphics.RIGHT)) != 0){
		    xx = x + w;
		} else if((valign & (Graphics.HCENTER)) != 0) {
		    xx = x + (w/2);
		}	
	
		for(int i = firstLine; i < max; i++) {
		    // A skipped negative index still moves yy down one row, so a negative firstLine leaves
		    // empty rows above the text; drawScrolling relies on this to bring text in from below.
		    if(i >= 0 && lines[i][2] != 0) {
		    	this.drawLine(g, s, xx, yy, valign, lines[i]);
		    }
			
		    yy = yy + this.spacing + this.height;
		}
    }
   
    /**
     * Pixels the ticker has scrolled; it may be negative after wrapping.
     */
    private int scrollOffset;
    /**
     * Time of the last resetScroll. The ticker waits 2000 ms after it, and while it is still 0 it
     * starts at once.
     */
    private long lastScrollTime;
   
    public final void resetScroll() {
    	this.lastScrollTime = System.currentTimeMillis();
    	this.scrollOffset = 0;
    }
    
    /**
     * Wraps at 225 px and shows 140 px of rows. It uses the field this.height, which the height
     * parameter shadows, so the row pitch is font height plus spacing. It scrolls only when the
     * text has more rows than fit.
     */
    public final void drawScrolling(final Graphics g, final char[] text, final int x, final int y, 
    		final int width, final int height, final int valign) {
        short[][] lines = this.wrapLines(text, 225);
        int viewLines = (140 / (this.height + this.spacing));
        if (viewLines < lines.length) {
        	if (System.currentTimeMillis() - this.lastScrollTime > 2000) {
                // After the wait, each call moves one pixel, so speed follows the frame rate. Once
                // the old offset passes the full text height, it jumps to minus that height, and
                // the text re-enters from below.
                if (this.scrollOffset++ > lines.length * (this.height + this.spacing)) this.scrollOffset = -lines.length * (this.height + this.spacing);
            }
        }
        // Limits drawing to the 240x140 ticker area starting at y 213, then restores a 240x400
        // clip afterward.
        g.setClip(0, 213, 240, 140);
        // Integer division truncates toward zero. With a 20-px pitch, offset 45 gives firstLine 2
        // and y 208; offset -45 gives firstLine -2 and y 218, so text sits lower. Two extra rows
        // cover the partial rows at the edges.
        this.drawLines(g, text, lines, 0, 213 - scrollOffset % (this.height + this.spacing), 
        		240, Graphics.HCENTER | Graphics.VCENTER, scrollOffset / (this.height + this.spacing), viewLines + 2);
        g.setClip(0, 0, 240, 400);
    }
    
    /**
     * line holds {start, end, pixelWidth}, with both ends inclusive. For RIGHT or HCENTER, x is
     * the anchor, so all or half of the width is taken off before drawing.
     */
    private void drawLine(final Graphics g, final char[] s, final int x, final int y, final int valign, final short[] line){
		int drawX = x;
		
		if((valign & (Graphics.RIGHT)) != 0){
		    drawX = x - line[2];
		} else if((valign & (Graphics.HCENTER)) != 0){
		    drawX = x - (line[2]/2);
		} 
		
		for(int i = line[0]; i < line[1]+1; i++){
		    drawX = drawX + this.drawGlyph(g, s[i], drawX, y) + this.glyphSpacing;
		}
    }
     
    /**
     * A space advances by space_width without drawing. A char not in the table returns 0 and draws
     * nothing. Otherwise the glyph frame is drawn and its width returned.
     */
    private int drawGlyph(Graphics g, char c, int x, int y){
	    if(c == ' ')
	    	return this.space_width;			
		
	    int index = this.indexOfChar(c, 0, this.chars.length-1);
	    
	    if(index == -1) return 0;	
	
	    this.glyphs.drawClip(g, this.glyphIndex[index], x, y, (byte) 0);
	    
	    return this.glyphs.getWidth(this.glyphIndex[index]);
	}
     
     /**
      * word wrap (by spaces and newlines)
      * @param s string
      * @param maxWidth box width 
      */
	final public short[][] wrapLines(char[] s, int maxWidth) {
    	 Vector vec = new Vector();
    	 short[] tl; // temp line
    	 short[] l; // last line
    	 l = new short [3];
    	 l[0] = 0; l[1] = 0; l[2] = 0; // line: start, end, pixel_width;

    	 int i = 0;

    	 while(i < s.length){
    		 int wordWidth = 0;

	    	// word wrapping

    		 while(i < s.length && s[i] != '\n' && s[i] != ' '){	    		
    			 // Each char adds its advance plus glyphSpacing, so a word's width carries one
    			 // trailing gap that the final pass removes.
    			 wordWidth += this.charAdvance(s[i]) + this.glyphSpacing;
    			 i++;
    		 }

    		 // A zero-width row counts as empty, so its first word is always taken, even if it is
    		 // wider than maxWidth.
    		 if (l[2] == 0) { // if first word in line
    			 l[1] = (short)(i-1); // end of the word
    			 l[2] += wordWidth;	    			
    		 } else {	    	    		
    			 // The fit test is strict: a row that would reach maxWidth exactly starts a new
    			 // row instead.
    			 if ((l[2] + this.space_width + this.glyphSpacing + wordWidth) < maxWidth) { // word fits
    				 l[1] = (short)(i-1); // last char
    				 l[2] += this.space_width + this.glyphSpacing + wordWidth;  	    				 
    			 } else {
    				 // if line not empty    				
    				 vec.addElement(l); // add full line
    				 
    				 tl = (short[])vec.elementAt(vec.size()-1);
    				 
    				 l = new short[3];
    				 // Previous end + 2 skips the one space after it. "ab cd" with 4-px glyphs,
    				 // glyphSpacing 1, space 3 and maxWidth 15 gives {0,1,10}, then "cd" starts at
    				 // 3, since 10+3+1+10=24.
    				 l[0] = (short)(tl[1] + 2); // new line start;
    				 l[1] = (short)(i-1); // end of the word
    				 l[2] = (short)wordWidth;  // word pixel width

    			 }
    		 }

    		 // A newline closes the row, and the next row starts after it at zero width.
    		 if(i < s.length && s[i] == '\n'){
    			 vec.addElement(l);
    			 // new line
    			 l = new short[3];
    			 l[0] = (short)(i+1);
    			 l[1] = (short)(i+1);
    			 l[2] = 0;  	    		
    		 }

    		 i++; // skip the space or newline
    	 }

    	 // Keeps the last row inside the text; empty input ends as one row {0,0,0}, which the draw
    	 // paths skip.
    	 if(l[0] > s.length-1)
    		 l[0] = (short)(s.length-1);	    	
    	 if(l[1] > s.length-1)
    		 l[1] = (short)(s.length-1);
    	 
    	if(l[0] < 0)
    		l[0] = 0;
    	 
    	 if(l[1] < 0)
    		 l[1] = 0;

    	 vec.addElement(l);

    	 short[][] lines = new short[vec.size()][];

    	 for (i = 0; i < vec.size(); i++){
    		 tl = (short[])vec.elementAt(i);
    		 
    		 lines[i] = new short[3];    				
    		 lines[i][0] = tl[0];
    		 lines[i][1] = tl[1];
    		 // Removes the trailing glyphSpacing, never going below 0; the example rows above end
    		 // at width 9.
    		 lines[i][2] = (short)(tl[2] >= this.glyphSpacing ? (tl[2]-this.glyphSpacing) : 0);
    	 }
    	 
    	 return lines;
     }

     /**
      * Adds glyphSpacing only between glyphs, so "ab" with widths 5 and 6 and spacing 1 measures
      * 12.
      */
     final public int measureWidth(char[] name){
	 if(name.length <= 0) return 0;
	 
	 int width = 0;
	 
	 width += this.charAdvance(name[0]); 
	 
	 for(int i = 1; i < name.length; i++){
	     width += this.charAdvance(name[i]) + this.glyphSpacing;
	 }
	 
	 return width;
     }
      
     /**
      * Same widths as drawGlyph but draws nothing, so wrapping and drawing agree.
      */
     private int charAdvance(char c){
    	 
	     if(c == ' ')
	    	 return this.space_width;
	     
	     int index = this.indexOfChar(c, 0, this.chars.length-1);
	     
	     if(index < 0) return 0;
	     
	     return this.glyphs.getWidth(this.glyphIndex[index]);
     }
     
     /**
      * Binary search over the sorted chars between min and max inclusive; -1 when the char is
      * absent.
      */
     private int indexOfChar(char c, int min, int max){
	 
	 if(max < min) return -1;
	 
	 int mid = (min + max)/2;
	 
	 if(this.chars[mid] == c)
	     return mid;
	 else if(c < this.chars[mid])
	     return this.indexOfChar(c, min, mid-1);
	 
	 return this.indexOfChar(c, mid+1, max);
     }

     /**
      * Index 2 of each wrapped row triple is its pixel width, matching this value.
      */
     public static short lineWidthIndex = 2;
     private Sprite glyphs;
     private int glyphSpacing;
     private int space_width;
     private short[] glyphIndex;
     private char[] chars;
     
     public int height;
     public int spacing;
     
     public final int getHeight() {
		return this.height;
	}
    
	/**
	 * Draws rows like drawLines, centered in w. A row containing '~' draws an icon in place of its
	 * text. Which sprites are used depends on id: 11 picks by icon number, and 6 draws a ball with
	 * a bonus frame. Any other id draws nothing for icon rows.
	 */
	public final void drawLinesWithIcons(Graphics g, char[] s, short lines[][], int x, int y, int w, int valign, int startLine, int linesToDraw, int id) {
		int i, j;

		if ((i = startLine + linesToDraw) > lines.length) {
			i = lines.length;
		}

		y += height;
		x += w / 2;

		int iconID=0;
		boolean icon=false;

		for (j=startLine; j<i; j++) {

			if (lines[j][2] != 0){
				
				// a '~' followed by a digit marks a line drawn as an icon
				for (int p=lines[j][0];p<lines[j][1]+1;p++){
					
					if (s[p]=='~'){
						// Only the one char after '~' is parsed, and a later '~' in the same row
						// overrides an earlier one.
						iconID=Integer.valueOf(new StringBuffer().append(s[p+1]).toString());
						icon=true;
					}
					
				}
				
				if (icon){
					
					if (id==11){
						
						// Icon numbers 1 to 6 each draw their own sprite at the row's centered x
						// and y; other numbers draw nothing. The switch sprite uses frame 3, and
						// the others use frame 0.
						switch (iconID) {
						
						case 1: {
							GameCanvas3.fireSprite.drawFrameAt(g, 0, System.currentTimeMillis(), x, y, 0, true);
							break;
						}
						
						case 2: {
							GameCanvas3.flowerSprite.drawFrameAt(g, 0, System.currentTimeMillis(), x, y, 0, true);
							break;
						}
						
						case 3: {
							GameCanvas3.speederSprite.drawFrameAt(g, 0, System.currentTimeMillis(), x, y, 0, true);
							break;
						}
						
						case 4: {
							GameCanvas3.teleportSprite.drawFrameAt(g, 0, System.currentTimeMillis(), x, y, 0, true);
							break;
						}
						
						case 5: {
							GameCanvas3.fadeSprite.drawFrameAt(g, 0, System.currentTimeMillis(), x, y, 0, true);
							break;
						}
						
						case 6: {
							GameCanvas3.switchSprite.drawFrameAt(g, 3, System.currentTimeMillis(), x, y, 0, true);
							break;
						}
						
						}
						
					} else if (id==6){
					
					// Drawn at fixed x 120, lowered by half the ball's height; the bonus frame is
					// the icon number, timed by gameTime, not the system clock.
					GameCanvas3.ballSprite.drawFrameAt(g, 0, System.currentTimeMillis(), 120, y+(GameCanvas3.ballSprite.getHeight(0)>>1), 0, true);
					GameCanvas3.bonusSprite.drawFrameAt(g, iconID, GameCanvas3.gameTime, 120, y+(GameCanvas3.ballSprite.getHeight(0)>>1), 0, true);
					}
					icon=false;
							} else 	drawLine(g, s, x, y, 1, lines[j]);
				
			}
		
			     y = y + spacing + height;
		}
		
	}
}
