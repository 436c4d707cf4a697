/**
 * Queues key press and release events in a fixed 60-slot ring buffer, shared between the key
 * callbacks that write and a loop that reads, with every public method synchronized on the
 * instance. pressKey and releaseKey turn a key code into a character and push it with type 0
 * (press) or 1 (release). readChar pops the oldest event and stores its type in eventType for the
 * caller to inspect.
 */
public final class KeyQueue
{
	public byte eventType;
	private char lastChar;
	private int pendingIndex = -1;
	private boolean keysEnabled = true;
	private boolean releaseEnabled = true;
	public boolean hasKeys = false;
	public StringBuffer buffer;
	private char words[][];
	private short readPos;
	private short writePos;
	private byte types[];
	private char chars[];
	private boolean ready = false;
	private int count = 0;
	private int state = 0;

	public KeyQueue( String text )
	{
		load( text );
	}

	private void load( String text )
	{
		char newWords[][] = new char[10][];
		// Splits the text on '^' and keeps the first ten pieces as char arrays; load also empties
		// the ring and leaves buffer null, so a caller must assign buffer before using it.
		String strings[] = GameCanvas2.splitString( text, '^' );

		for ( int i = 0; i < newWords.length; ++i )
		{
			String str = strings[i];
			newWords[i] = new char[str.length()];
			if ( str != null )
			{
				for ( int j = 0; j < str.length(); ++j )
				{
					newWords[i][j] = str.charAt( j );
				}
			}
			else
			{
				newWords[i] = new char[0];
			}
		}

		words = newWords;

		writePos = 0;
		readPos = 0;
		types = new byte[60];
		chars = new char[60];
		ready = false;
		hasKeys = false;
		state = 0;
		buffer = null;
	}

	public final synchronized void reset()
	{
		// Discards every queued event by moving the read position onto the write position, without
		// clearing the slots.
		readPos = writePos;
		hasKeys = false;
	}

	public final synchronized char readChar()
	{
		if ( !hasKeys )
		{
			// '\b' means "no event", the same value pressKey treats as an unmapped key.
			return '\b';
		}
		else
		{
			eventType = types[readPos];
			lastChar = chars[readPos];
			++readPos;
			// Ring buffer: wrap the read position before comparing
			if ( readPos == chars.length )
			{
				readPos = 0;
			}
			hasKeys = readPos != writePos;

			return lastChar;
		}
	}

	public final synchronized void pressKey( int keyCode )
	{
		if ( !keysEnabled )
		{
			return;
		}
		else
		{
			int digit;
			if ( ( digit = keyToDigit( keyCode ) ) != -1 )
			{
				// The digit indexes this string, so key code 42 maps to 10 and pushes '*'.
				push( (byte)0, "0123456789*#".charAt( digit ) );
			}
			else
			{
				char ch;
				if ( ( ch = Mid.keyToChar( keyCode ) ) != '\b' )
				{
					push( (byte)0, ch );
				}
			}

			return;
		}
	}

	public final synchronized void releaseKey( int keyCode )
	{
		if ( !releaseEnabled )
		{
			return;
		}
		else
		{
			int digit;
			if ( ( digit = keyToDigit( keyCode ) ) != -1 )
			{
				push( (byte)1, "0123456789*#".charAt( digit ) );
			}
			else
			{
				char ch;
				if ( ( ch = Mid.keyToChar( keyCode ) ) != '\b' )
				{
					push( (byte)1, ch );
				}
			}

			return;
		}
	}

	private static int keyToDigit( int keyCode )
	{
		switch ( keyCode )
		{
			case 48: // '0'
				return 0;

			case 49: // '1'
				return 1;

			case 50: // '2'
				return 2;

			case 51: // '3'
				return 3;

			case 52: // '4'
				return 4;

			case 53: // '5'
				return 5;

			case 54: // '6'
				return 6;

			case 55: // '7'
				return 7;

			case 56: // '8'
				return 8;

			case 57: // '9'
				return 9;

			case 42: // '*'
				return 10;

			case 35: // '#'
				return 11;
		}
		return -1;
	}

	public final synchronized void push( byte type, char c )
	{
		// Equal positions mean either empty or full, so hasKeys tells them apart; when full, the
		// new event is dropped.
		if ( hasKeys && writePos == readPos )
		{
			return;
		}
		types[writePos] = type;
		chars[writePos] = c;
		++writePos;

		if ( writePos == this.chars.length )
		{
			writePos = 0;
		}
		hasKeys = true;
	}
}
