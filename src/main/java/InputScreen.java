import javax.microedition.lcdui.Graphics;

public final class InputScreen
{
	private int exitCode = 0;

	public int command;

	private GameCanvas2 host;

	private InputScreen parent;

	private int mode = 0;

	private int type = 0;

	private BitmapFont renderer;

	private StringBuffer maskedInput;

	private char[] text = new char[0];

	private short[][] lines;

	private char[] title = new char[0];

	private boolean needsInit;

	private int padding = 0;

	public int headerHeight = 0;

	private int panelWidth = 0;

	private int panelHeight = 0;

	private int topY = 0;

	private int bottomY = 0;

	private int barWidth = 0;

	private int borderThickness = 0;

	private int contentX = 0;

	private int contentY = 0;

	private int contentWidth = 0;

	private int contentHeight = 0;

	private int inputY = 0;

	private int pendingScroll = -1;

	public boolean scrollable = false;

	private int scrollPos = 0;

	private int visibleLines = 0;

	private long blinkTimer;

	private boolean running;

	private InputScreen( int mode, int type, char[] text, char[] title, BitmapFont renderer, GameCanvas2 host, int command )
	{
		this.mode = mode;

		this.type = type;

		this.text = text;

		this.title = title;

		this.command = (byte)command;

		this.renderer = renderer;

		this.host = host;

		parent = GameCanvas2.popup;

		needsInit = true;

		scrollable = false;

		switch ( type )
		{
			case 0:
				padding = 0;
				headerHeight = 0;
				break;
			case 1:
			case 2:
			case 6:
				padding = 2;
				headerHeight = 25;
		}

		panelWidth = 240 - ( padding << 1 );

		panelHeight = 400 - headerHeight - ( 20 );

		topY = headerHeight + 2;

		bottomY = panelHeight + headerHeight - 2;

		borderThickness = 5;

		barWidth = ( borderThickness << 1 );

		contentX = padding + 2;

		contentY = topY + borderThickness + 2;

		contentWidth = panelWidth - 4;

		contentHeight = panelHeight - 4 - ( borderThickness << 1 ) - ( 8 >> 1 );

		lines = renderer.wrapLines( text, contentWidth - ( contentWidth >> 4 ) );

		int textHeight = ( lines.length * ( renderer.height + renderer.spacing ) ) - renderer.spacing;

		pendingScroll = -1;

		if ( textHeight > contentHeight )
		{
			scrollable = true;
		}

		visibleLines = contentHeight / ( renderer.height + renderer.spacing );

		switch ( type )
		{
			case 2:
				contentY += ( contentHeight - textHeight - ( 8 ) - ( 16 ) ) >> 1;

				inputY = contentY + textHeight + ( 8 );

				GameCanvas2.textInput.buffer = new StringBuffer();

				if ( mode == 8 )
				{
					maskedInput = new StringBuffer();

					blinkTimer = 50000L;
				}
				break;
		}
	}

	public final void paint( Graphics graphics )
	{
		graphics.setClip( 0, 0, 240, 400 );

		if ( type == 0 )
		{
			graphics.setColor( -16777216 );

			if ( mode == 9 )
			{
				graphics.setClip( 0, 0, host.getWidth(), host.getHeight() );

				graphics.fillRect( 0, 0, host.getWidth(), host.getHeight() );
			}
			else
			{
				graphics.fillRect( 0, 0, 240, 400 );
			}
		}
		else
		{
			GameCanvas2.drawBackdrop( graphics );
		}

		if ( title != null && title.length > 0 && mode != 9 )
		{
			graphics.setClip( 0, 0, 240, 400 );

			graphics.setColor( -12375033 );

			graphics.fillRect( 0, 0, 240, 25 );

			graphics.setColor( -1521393 );

			graphics.drawLine( 0, 25, 240, 25 );

			renderer.drawWrappedChars( graphics, title, 0, 0, 240, 25, 3 );
		}

		graphics.setClip( contentX, contentY, contentWidth, contentHeight );

		switch ( mode )
		{
			case 0:
			case 1:
			case 2:

				if ( scrollable )
				{
					renderer.drawLinesAnimated( graphics, text, lines, contentX, contentY + 2 - scrollPos % ( renderer.height + renderer.spacing ), contentWidth, 1, scrollPos / ( renderer.height + renderer.spacing ), visibleLines + 2 );
				}
				else
				{
					renderer.drawWrappedChars( graphics, text, contentX, contentY, contentWidth, contentHeight, 3 );
				}
				break;

			case 3:
			case 8:

				renderer.drawWrappedChars( graphics, text, contentX, contentY + ( renderer.spacing >> 1 ), contentWidth, contentHeight, 17 );
				break;

			case 6:

				renderer.drawLinesWithIcons( graphics, text, lines, contentX, contentY - scrollPos % ( renderer.height + renderer.spacing ), contentWidth, 1, scrollPos / ( renderer.height + renderer.spacing ), visibleLines + 2 );
				break;

			case 9:
				graphics.setClip( 0, 0, host.getWidth(), host.getHeight() );
				renderer.drawLinesAnimated( graphics, text, lines, contentX, contentY + 2 - scrollPos % ( renderer.height + renderer.spacing ), host.getWidth(), 1, scrollPos / ( renderer.height + renderer.spacing ), visibleLines + 2 );
		}

		graphics.setClip( 0, 0, 240, 400 );

		switch ( mode )
		{
			case 3:

				graphics.drawRect( 4, inputY, 231, 15 );

				KeyQueue queue = GameCanvas2.textInput;
				if ( queue.buffer.toString().length() > 0 )
				{
					renderer.drawWrapped( graphics, queue.buffer.toString(), 4, inputY, contentWidth, contentHeight, 17 );
				}

				break;

			case 8:
			{
				graphics.drawRect( 4, inputY, 231, 15 );

				KeyQueue queue2 = GameCanvas2.textInput;

				String input = queue2.buffer.toString();

				int oldLength = maskedInput.length();

				int newLength;

				// Only the newest character stays visible for a while; older ones are shown as '*'
				if ( ( newLength = input.length() ) < oldLength )
				{
					if ( maskedInput.length() > 0 )
					{
						maskedInput.deleteCharAt( oldLength - 1 );
					}
				}
				else if ( oldLength + 1 == newLength )
				{
					if ( maskedInput.length() > 0 )
					{
						maskedInput.deleteCharAt( oldLength - 1 );

						maskedInput.insert( oldLength - 1, '*' );
					}

					maskedInput.append( input.charAt( newLength - 1 ) );

					blinkTimer = 50000L;
				}
				else if ( blinkTimer < 0L )
				{
					if ( maskedInput.length() > 0 )
					{
						maskedInput.deleteCharAt( oldLength - 1 );

						maskedInput.insert( oldLength - 1, '*' );
					}

					blinkTimer = 50000L;
				}
				else if ( maskedInput.length() > 0 && maskedInput.charAt( oldLength - 1 ) != '*' )
				{
					if ( maskedInput.charAt( oldLength - 1 ) != input.charAt( newLength - 1 ) )
					{
						maskedInput.deleteCharAt( oldLength - 1 );

						maskedInput.insert( oldLength - 1, input.charAt( newLength - 1 ) );

						blinkTimer = 50000L;
					}
					else
					{
						blinkTimer -= 1000L;
					}
				}

				if ( maskedInput.length() > 0 )
				{
					renderer.drawWrapped( graphics, maskedInput.toString(), 4, inputY, contentWidth, contentHeight, 17 );
				}
			}
				break;
		}

		if ( scrollable )
		{
			graphics.setColor( -16777216 );

			for ( int i = 0; i < borderThickness; ++i )
			{
				int barLen = barWidth - 2 * i;

				int barX = 240 - barLen >> 1;

				graphics.drawLine( barX, topY + borderThickness - i - ( 1 ), barX + barLen - 1, topY + borderThickness - i - ( 1 ) );

				graphics.drawLine(
						barX, bottomY - borderThickness + i, barX + barLen - 1, bottomY - borderThickness + i );
			}
		}

		if ( mode != 2 && mode != 9 )
		{
			graphics.setClip( 0, 0, 240, 400 );

			GameCanvas2.drawSoftKeyBar( graphics, command );
		}
	}

	public static int runPrompt( int mode, int type, char[] message, char[] title, BitmapFont font, GameCanvas2 host, int command )
	{
		GameCanvas2.overlay = new InputScreen( 9, 0, message, title, font, host, -1 );

		GameCanvas2.rebuildTouchRegions();

		GameCanvas2.overlay.runLoop();

		int result = GameCanvas2.overlay.exitCode;
		GameCanvas2.overlay = null;
		System.gc();
		return result;
	}

	public static int showPrompt( int mode, int type, char[] message, char[] title, BitmapFont font, GameCanvas2 host, int command )
	{
		GameCanvas2.popup = new InputScreen( mode, type, message, title, font, host, command );

		GameCanvas2.popup.runLoop();

		int result = 0;
		if ( GameCanvas2.popup != null )
		{
			result = GameCanvas2.popup.exitCode;
		}

		GameCanvas2.popup = null;
		System.gc();
		return result;
	}

	private void clearInput()
	{
		KeyQueue queue = GameCanvas2.textInput;
		if ( queue.buffer.length() > 0 )
		{
			queue.buffer.deleteCharAt( queue.buffer.length() - 1 );
		}
		else
		{
			running = false;
		}
	}

	public final void scrollDown( int amount )
	{
		scrollPos += amount;
		if ( scrollPos >= ( lines.length - visibleLines ) * ( renderer.height + renderer.spacing ) )
		{
			scrollPos = ( lines.length - visibleLines ) * ( renderer.height + renderer.spacing );
		}
	}

	public final void scrollUp( int amount )
	{
		scrollPos -= amount;
		if ( scrollPos < 0 )
		{
			scrollPos = 0;
		}
	}

	private void runLoop()
	{
		GameCanvas2.textInput.reset();

		GameCanvas2.lastTimeMs = System.currentTimeMillis();

		GameCanvas2.accumulator = 0;

		for ( running = true; running && GameCanvas2.running; )
		{
			GameCanvas2.frameRendered = false;

			GameCanvas2.accumulator = (int)( GameCanvas2.accumulator + GameCanvas2.measureFrameDelta() );

			while ( GameCanvas2.accumulator > 30 )
			{
				if ( !running )
				{
					break;
				}

				GameCanvas2.frameRendered = true;

				if ( GameCanvas2.isWiderThan( host.getWidth(), host.getHeight() ) || mode != 9 )
				{
					if ( GameCanvas2.isWiderThan( host.getWidth(), host.getHeight() ) && mode != 9 )
					{
						host.showPortraitPrompt();
					}
				}
				else
				{
					running = false;
				}

				host.processPointerEvents();

				if ( needsInit )
				{
					GameCanvas2.rebuildTouchRegions();

					needsInit = false;
				}

				if ( scrollable )
				{
					if ( pendingScroll == 1 )
					{
						scrollUp( ( 2 ) );
					}
					else if ( pendingScroll == 2 )
					{
						scrollDown( ( 2 ) );
					}
				}

				switch ( mode )
				{
					case 3:
					case 8:

						KeyQueue queue2 = GameCanvas2.textInput;

						if ( queue2.buffer.length() == 0 )
						{
							command = 4;
							break;
						}

						if ( queue2.buffer.length() < 0 )
						{
							command = 8;
							break;
						}

						if ( queue2.buffer.length() < 0 )
						{
							break;
						}

						command = 9;
						break;

					default:

						break;
				}

				GameCanvas2.accumulator -= 30;
			}

			if ( GameCanvas2.frameRendered )
			{
				GameCanvas2.repaintPending = true;

				host.repaint();

				host.serviceRepaints();
			}

			try
			{
				Thread.sleep( 5L );
			}
			catch ( InterruptedException ex )
			{
				ex.printStackTrace();
			}

			if ( GameCanvas2.textInput != null )
			{
				while ( true )
				{
					if ( !GameCanvas2.textInput.hasKeys )
					{
						GameCanvas2.textInput.eventType = -100;
						break;
					}

					pendingScroll = -1;

					char key = GameCanvas2.textInput.readChar();

					switch ( GameCanvas2.textInput.eventType )
					{
						case 0:

							switch ( key )
							{
								case '\0':
								case '\u0002':
								case '5':
									switch ( mode )
									{
										case 0:
											if ( ( command & 1 ) == 1 )
											{
												running = false;
											}
											break;

										case 1:
											exitCode = 1;

											running = false;
											break;

										case 3:
										case 8:
											exitCode = 1;

											running = false;
											break;
									}
									break;

								case '\u0001':
									switch ( mode )
									{
										case 0:
										case 4:
										case 5:
										case 6:
											if ( ( command & 4 ) == 4 )
											{
												running = false;

												GameCanvas2.popup = parent;
											}
											break;

										case 1:
											exitCode = 2;
											running = false;
											break;

										case 3:
										case 8:
											clearInput();
											break;

										case 7:
											if ( ( command & 4 ) == 4 )
											{
												running = false;

												GameCanvas2.popup = parent;

												showPrompt( 5, 1,
														" ".toCharArray(),
														GameCanvas2.strings[66].toCharArray(),
														GameCanvas2.font, host, 4 );
											}
											break;
									}
									break;

								case '\u0005':
								case '2':
									if ( scrollable )
									{
										pendingScroll = 1;

										scrollUp( ( 2 ) );
									}
									break;

								case '\u0006':
								case '8':
									if ( scrollable )
									{
										pendingScroll = 2;

										scrollDown( ( 2 ) );
									}
									break;

								case '\t':
									if ( mode == 8 || mode == 3 )
									{
										clearInput();
									}
									break;
							}
							break;

						case 1:
							pendingScroll = -1;
							break;
					}
				}
			}
		}

		GameCanvas2.needsRedraw = true;

		GameCanvas2.textInput.reset();
	}
}
