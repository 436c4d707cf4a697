/*
 * Renders bitmap text from a byte array: parse reads a small header and a char-to-glyph table,
 * sorts the table so indexOfChar can binary-search it, and builds a Sprite from the bytes after
 * the table. Every text path measures or draws one char at a time through charAdvance or
 * drawGlyph. wrapLines turns text into {start, end, pixelWidth} triples, and drawWrappedChars,
 * drawLinesWithIcons and drawLinesAnimated place and draw those rows. A row wider than its box is
 * not broken; it slides back and forth on a timer, and scrollPeriod is rewritten on each such
 * draw.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    
	public static BitmapFont load(byte[] data){	   
		return BitmapFont.parse(data);
	} 

	
		/**
		 * Reads, in order: one ignored byte; height, spacing, charSpacing and spaceWidth as signed
		 * bytes; a 4-byte glyph count; then count pairs of a 2-byte char and a 2-byte glyph index.
		 * An exception is printed, and the partly filled font is still returned.
		 */
		private static BitmapFont parse(byte[] data){
	    BitmapFont font = new BitmapFont();
	    
	    try{ 
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(bais);
		
		input.readByte(); // skipped
		font.height = input.readByte();	// height
		font.spacing = input.readByte();	// spacing
		font.charSpacing = input.readByte();	// char spacing
		font.spaceWidth = input.readByte(); // space width
			    	    
		int count = input.readInt();						// count of glyphs
		
		// read char to glyph mapping
		font.chars = new char[count];
		font.glyphIndex = new short[count];
		      
		for(int i = 0; i < count; i++){
		    font.chars[i] = input.readChar();
		    font.glyphIndex[i] = input.readShort();
		}			
		
		// glyph data follows the header and the char table
		font.glyphs = new Sprite(data, count*4 + 9);
		
		font.sortRange(0, font.chars.length-1);
	}
	catch(Exception e){
	    e.printStackTrace();
	}
		return font;
    }
    
    // quicksort of chars, keeping glyphIndex in step, so indexOfChar can binary-search
    private void sortRange(int i, int j){
	int ii = i;
	int jj = j;
	char middle = chars[(i+j)/2];
	
	// Hoare partition: both cursors move toward the pivot value, and a pair on the wrong sides is
	// swapped together with its glyphIndex entries, so each char keeps its glyph; once ii and jj
	// cross, each side is sorted on its own.
	do{
	    while(chars[ii] < middle && ii < j)
		ii++;
	    while(middle < chars[jj] && jj > i)
		jj--;
	    
	    if(ii <= jj){		
		char char_buf = chars[ii];
		short gi_buf = glyphIndex[ii];
		
		chars[ii] = chars[jj];
		glyphIndex[ii] = glyphIndex[jj];
		
		chars[jj] = char_buf;
		glyphIndex[jj] = gi_buf;
		ii++;
		jj--;
	    }
	} while(ii <= jj);
	if(i < jj)
	    sortRange(i, jj);
	if(ii < j)
	    sortRange(ii, j);
	
    }

    /**
     * The newPhase argument is not read; the glyph sprite's slot is set to 0, and only when its
     * paletteCount is positive.
     */
    public final void resetPhase(int newPhase){
    	Sprite glyphSeq = glyphs;
    	if (0 < glyphSeq.paletteCount){
    		glyphSeq.slot = (byte)0;
    	}
    }
    
    public final short[][] drawWrapped(Graphics g, String str, int x, int y, int w, int h, int valign){
	return drawWrappedChars(g, str.toCharArray(), x, y, w, h, valign);
    }

     public final short[][] drawWrappedChars(Graphics g, char[] s, int x, int y, int w, int h, int valign){
	 short[][] lines = wrapLines(s, w);
	 int startX = x;
	 // Counts whole rows that fit; if more than one fits and a partial row is left over, one more
	 // row is dropped. Example: h=50, height=12 gives 50/12=4 with remainder 2, so 3 rows.
	 int lineCount = h / height;
	 
	 if(h / height > 1 && h % height != 0)
	     lineCount--;
	 
	 if(lines.length < lineCount)
	     lineCount = lines.length;
	 
	 int blockHeight = 0;
	 
	 // A single row needs only its height; several rows each take height plus spacing.
	 if(lineCount == 1){
	     blockHeight = lineCount * height;
	 }
	 else
	     blockHeight = lineCount * (spacing + height);
	 
	 // `h - blockHeight >> 1` halves the leftover space, since `-` binds tighter than `>>`; top
	 // and centered layouts then move down by one row height.
	 if((valign & g.BOTTOM) != 0)
	     y = y - blockHeight;
	 else if((valign & g.VCENTER) != 0)
	     y = y + height + (h - blockHeight >> 1);
	 else
	     y = y + height;
	 
	 // x becomes the anchor point (right edge or center), and drawLine later subtracts all or half
	 // of each row's width from it.
	 if((valign & g.RIGHT) != 0)
	     x = x + w;
	 else if((valign & g.HCENTER) != 0)
	     x = x + (w/2);
	 
	 for(int i=0; i < lineCount; i++){
	     // Rows of zero width draw nothing, but y still moves down past them.
	     if (lines[i][2] != 0){
	    	 if (lines[i][2] > w) {
		    	 
		    	 // Scroll period is 100 ms per overflowing pixel. cycleTime rises over one period,
		    	 // and in every second period it runs backward, so the row slides one way and then
		    	 // back.
		    	 scrollPeriod = (lines[i][2] - w) * 100; 
	             long cycleTime = System.currentTimeMillis() % (long)scrollPeriod;
	             long period = System.currentTimeMillis() % (long)(2 * scrollPeriod);
	             if (period > scrollPeriod) {
	                 cycleTime = scrollPeriod - cycleTime;
	             } 
	             
	             // offset moves from scrollMargin down to w - width - scrollMargin; with width 300
	             // and w 200 it goes from 10 to -110. The row is then drawn left-aligned from the
	             // unshifted x.
	             int offset = (int)( scrollMargin + (w - lines[i][2] - (scrollMargin << 1)) * cycleTime / (long)scrollPeriod );
	             
	             drawLine(g, s, startX + offset, y, Graphics.LEFT, lines[i]);	 
	    	 } else drawLine(g, s, x, y, valign, lines[i]);	    	 
	     }
	     y = y + spacing + height;
	 }

	 return lines;
     }


    public final int drawText(Graphics g, String str, int x, int y, int valign){
	return drawTextChars(g, str.toCharArray(), x, y, valign);
    }

/**
 * Draws rows startLine onward, at most linesToDraw of them and none past the end of lines, each
 * centered in w. A row holding '~' draws a bubble icon in place of its text.
 */
public final void drawLinesWithIcons(Graphics g, char[] s, short lines[][], int x, int y, int w, int valign, int startLine, int linesToDraw) {
	int i, j;

	if ((i = startLine + linesToDraw) > lines.length) {
		i = lines.length;
	}

	y += height;
	x += w / 2;

	int id=0;
	boolean icon=false;

	for (j=startLine; j<i; j++) {

		if (lines[j][2] != 0){
			
			// a '~' followed by a digit marks a line drawn as an icon
			for (int p=lines[j][0];p<lines[j][1]+1;p++){
				
				if (s[p]=='~'){
					// Only the single char after '~' is parsed as the icon number, and the last
					// '~' in the row sets it.
					id=Integer.valueOf(new StringBuffer().append(s[p+1]).toString());
					icon=true;
				}
				
			}
			
			if (icon){
				
				// The icon is drawn at x 120, not at the centered x, with its vertical center half
				// a bubble height below y.
				g.drawImage(GameCanvas2.blueBubble, 120, y+(GameCanvas2.blueBubble.getHeight()>>1), Graphics.HCENTER | Graphics.VCENTER);
				GameCanvas2.bubbleSprites.drawAnimated(g, id, GameCanvas2.frameClock, 120, y+(GameCanvas2.blueBubble.getHeight()>>1), true);
			
				icon=false;
			} else 	drawLine(g, s, x, y, 1, lines[j]);
			
		}
	
		     y = y + spacing + height;
	}
	
}

/**
 * Draws a range of rows like drawLinesWithIcons, but a row wider than w slides between the margins
 * from the original x, with the same timing as drawWrappedChars.
 */
public final void drawLinesAnimated(Graphics g, char[] s, short lines[][], int x, int y, int w, int valign, int startLine, int linesToDraw) {
	int i, j;

	if ((i = startLine + linesToDraw) > lines.length) {
		i = lines.length;
	}

	long cycleTime = 0;

	long px=x;
	y += height;
	x += w / 2;

	for (j=startLine; j<i; j++) {

		if (lines[j][2] != 0){

			if (lines[j][2] > w) {
	             scrollPeriod = (lines[j][2] - w) * 100;
	             cycleTime = System.currentTimeMillis() % (long)scrollPeriod;
	             long period = System.currentTimeMillis() % (long)(2 * scrollPeriod);
	             if (period > scrollPeriod) {
	                 cycleTime = scrollPeriod - cycleTime;
	             } 
	             
	             int offset = (int)( scrollMargin + (w - lines[j][2] - (scrollMargin << 1)) * cycleTime / (long)scrollPeriod );
	             
	             drawLine(g, s, (int)(px + offset), y, Graphics.LEFT, lines[j]);	 
	    	 } else drawLine(g, s, x, y, 1, lines[j]);	   	 
	     }
	 y += spacing + height;
	}
	
}

/**
 * line is a {start, end, pixelWidth} triple, and both ends are inclusive. For RIGHT or HCENTER, x
 * is the anchor, so all or half of the width is taken off first.
 */
private void drawLine(Graphics g, char[] s, int x, int y, int valign, short[] line){
	
    if((valign & Graphics.RIGHT) != 0)
    		x = x - line[2];
    else if((valign & Graphics.HCENTER) != 0){
    	x = x - (line[2]/2);
    }
    
    for(int i = line[0]; i < line[1]+1; i++){
	x = x + drawGlyph(g, s[i], x, y) + charSpacing;
    }
    
}

     /**
      * TOP moves y down one row height, BOTTOM moves it up by spacing, and VCENTER moves it down
      * by half the height.
      */
     private int drawTextChars(Graphics g, char[] s, int x, int y, int valign){
	 int width=0;
		
	 if( (valign & g.TOP) != 0)
	     y = y + height;
	 else if( (valign & g.BOTTOM) != 0)
	     y = y - spacing;
	 else if( (valign & g.VCENTER) != 0)
	     y = y + height / 2;
	 
	 if( (valign & g.RIGHT) != 0){
	     width = measureWidth(s);
	     x = x - width;
	 }
	 else
	     if( (valign & g.HCENTER) != 0){
		 width = measureWidth(s);
		 x = x - (width / 2); 
	     }
	 
	 // Left-aligned text sums its width while drawing, so it counts a charSpacing after the last
	 // glyph as well. Glyphs of widths 5 and 6 with charSpacing 1 return 13 here, but 12 from
	 // measureWidth on the aligned path.
	 if(width == 0){
	     for(int i = 0; i < s.length; i++){
	    	 width = width + (drawGlyph(g, s[i], x + width, y) + charSpacing);
	     }
		
	     
	     return width;
	 }
	 else {
	     for(int i = 0; i < s.length; i++){
	    	 x = x + drawGlyph(g, s[i], x, y) + charSpacing;
	     }	
	     return width;
	 }		
    }
	
    private Sprite glyphs;
    public int height;
    public int spacing;
    private int charSpacing;
    private int spaceWidth;
    private short[] glyphIndex;
    private char[] chars;
    /**
     * Index 2 of each wrapped row triple holds its pixel width, matching this value.
     */
    public static short lineWidthIndex = 2;
    
    /**
     * Set from the overflowing width before each scrolling row is drawn.
     */
    private int scrollPeriod = 0;
    /**
     * Pixels of inset at both ends of a sliding row's travel.
     */
    private int scrollMargin = 10;
    
    /**
     * A space advances by spaceWidth without drawing. A char missing from the table draws nothing
     * and returns 0. Any other char draws its glyph frame and returns its width.
     */
    private int drawGlyph(Graphics g, char c, int x, int y){
	
	    if(c == ' ')
	    	return spaceWidth ;			
		
	    int index = indexOfChar(c, 0, chars.length-1);
	    
	    if(index == -1) return 0;	
	
	    glyphs.drawClip(g, glyphIndex[index], x, y, (byte) 0);
	    
	    return glyphs.getWidth(glyphIndex[index]);
	}
     

     /**
      * Each word's width is the sum of its glyph advance plus charSpacing per char. A word goes on
      * the current row only if the row, a space and the word total strictly less than maxWidth. A
      * single word wider than maxWidth still gets its own row.
      */
     public final short[][] wrapLines(char[] s, int maxWidth){
    	 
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
    			 wordWidth += charAdvance(s[i]) + charSpacing;
    			 i++;
    		 }

    		 // A zero-width row counts as empty, so its first word is always accepted, however
    		 // wide.
    		 if(l[2] == 0){ // if first word in line
    			 l[1] = (short)(i-1); // end of the word
    			 l[2] += wordWidth;	    			
    		 }
    		 else{	    	    		
    			 if((l[2] +	spaceWidth + charSpacing + wordWidth) < maxWidth){ // word fits
    				 l[1] = (short)(i-1); // last char
    				 l[2] += spaceWidth + charSpacing + wordWidth;  	    				 
    			 }
    			 else{
    				 // if line not empty    				
    				 vec.addElement(l); // add full line
    				 
    				 tl = (short[])vec.elementAt(vec.size()-1);
    				 
    				 l = new short[3];
    				 // Previous end + 2 steps over the single space after it. Example: "ab cd"
    				 // with 4-px glyphs, charSpacing 1, space 3 and maxWidth 15: "ab" fills
    				 // {0,1,10}; 10+3+1+10=24 is not below 15, so "cd" starts a row at 3.
    				 l[0] = (short)(tl[1] + 2); // new line start;
    				 l[1] = (short)(i-1); // end of the word
    				 l[2] = (short)wordWidth;  // word pixel width

    			 }
    		 }

    		 // A newline closes the row. The next row starts just after it, at zero width, so its
    		 // first word is accepted whatever its width.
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

    	 // Clamps the last row into the text bounds. For empty input both ends become -1 and then
    	 // 0, which yields one row {0,0,0} that the draw paths skip.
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
    		 // Drops the charSpacing added after a row's last glyph, never going below 0; the
    		 // example rows above end with width 9.
    		 lines[i][2] = (short)(tl[2] >= charSpacing ? (tl[2]-charSpacing) : 0);
    	 }

    	 return lines; 
     }

     

     /**
      * Sums advances with charSpacing between glyphs only, not after the last; empty input gives
      * 0.
      */
     public final int measureWidth(char[] name){
	 if(name.length <= 0) return 0;
	 
	 int width = 0;
	 
	 width += charAdvance(name[0]); 
	 
	 for(int i = 1; i < name.length; i++){
	     width += charAdvance(name[i]) + charSpacing;
	 }
	 
	 return width;
     }
     
     
     /**
      * Matches drawGlyph's widths without drawing, so measuring and wrapping agree with what is
      * drawn.
      */
     private int charAdvance(char c){
    	 
	     if(c == ' ')
	    	 return spaceWidth;
	     
	     int index = indexOfChar(c, 0, chars.length-1);
	     
	     if(index < 0) return 0;
	     
	     return glyphs.getWidth(glyphIndex[index]);
     }
     
     /**
      * Recursive binary search over the sorted chars between min and max inclusive; returns -1
      * when the char is absent.
      */
     private int indexOfChar(char c, int min, int max){
	 
	 if(max < min) return -1;
	 
	 int mid = (min + max)/2;
	 
	 if(chars[mid] == c)
	     return mid;
	 else if(c < chars[mid])
	     return indexOfChar(c, min, mid-1);
	 
	 return indexOfChar(c, mid+1, max);
     }
}
