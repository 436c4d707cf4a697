import javax.microedition.lcdui.Graphics;

public final class PageView {
    private static int tab = 0;
    private static boolean[] tabFlags = new boolean[3];
    private int exitCode = 0;
    private GameCanvas3 canvas;
    private PageView parent;
    public int mode = 0;
    private int kind = 0;
    public ScrollingFont renderer;
    private boolean layoutDirty;
    private char[] text = new char[0];
    private short[][] pages;
    private char[] title = new char[0];
    private int inset = 0;
    public int headerHeight = 0;
    private int contentWidth = 0;
    public int contentHeight = 0;
    private int upArrowY = 0;
    private int downArrowY = 0;
    private int arrowHeight = 0;
    private int contentX = 0;
    public int contentY = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    private int footerY = 0;
    public int pendingAction = -1;
    public boolean scrollable = false;
    private int scrollOffset = 0;
    private int visibleLines = 0;
    public int menuFlags;
    private StringBuffer inputBuffer;
    private long inputTimeout;
	private boolean running;

    private PageView(int pageType, int style, char[] textLines, char[] heading, ScrollingFont font, GameCanvas3 owner, int flagBits) {
        GameLevel2.keys = 0;
        this.mode = pageType;
        this.kind = style;
        this.text = textLines;
        this.title = heading;
        this.menuFlags = (byte) flagBits;
        this.renderer = font;
        this.canvas = owner;
        this.parent = GameCanvas3.popup;
        
        this.layoutDirty = true;
        this.scrollable = false;
        
        switch (style) {
            case 0:
                this.inset = 0;
                this.headerHeight = 0;
                break;
            case 1:
            case 2:
            case 6:
            case 11:
                this.inset = 2;
                this.headerHeight = GameCanvas3.smallMenuFont.getHeight() + 2;
                break;
            case 3:
                this.inset = 2;
                this.headerHeight = 100;
                break;
            default:
                break;
        }
        
        this.contentWidth = 240 - (this.inset << 1);
        this.contentHeight = 400 - this.headerHeight - 20;
        this.upArrowY = this.headerHeight + 2;
        this.downArrowY = this.headerHeight + this.contentHeight - 2;
        this.arrowHeight = GameCanvas3.arrowHeight;
        this.contentX = this.inset + 2;
        this.contentY = this.upArrowY + this.arrowHeight + 2;
        this.textWidth = this.contentWidth - 4;
        this.textHeight = this.contentHeight - 4 - (this.arrowHeight << 1) - 4;
        this.pages = font.wrapLines(textLines, this.textWidth - (this.textWidth >> 4));
        
        int contentPixels = this.pages.length * (font.height + font.spacing) - font.spacing;
        this.pendingAction = -1;
        
        if (contentPixels > this.textHeight) {
            this.scrollable = true;
        }
        
        if (pageType == 10) {
            this.visibleLines = this.textHeight / (font.height + font.spacing) - 1;
            if (4 > this.visibleLines) {
                tabFlags[0] = true;
            }
            if (40 > this.visibleLines) {
                tabFlags[1] = true;
            }
            if (40 > this.visibleLines) {
                tabFlags[2] = true;
            }
            tab = 0;
            this.scrollable = tabFlags[tab];
        } else {
            this.visibleLines = this.textHeight / (font.height + font.spacing);
        }
        
        if (pageType == 3 || pageType == 8) {
            GameCanvas3.keyHandler.buffer = new StringBuffer();
        }
        
        switch (style) {
            case 2:
                this.contentY += this.textHeight - contentPixels - 16 - 8 >> 1;
                this.footerY = this.contentY + contentPixels + 8;
                if (pageType == 8) {
                    this.inputBuffer = new StringBuffer();
                    this.inputTimeout = 50000L;
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 400);
        
        if (this.kind == 0) {
            g.setColor(-16777216);
            if (this.mode == 9) {
                g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            } else {
                g.fillRect(0, 0, 240, 400);
            }
        } else if (this.kind == 3) {
            g.setColor(-16777216);
            GameCanvas3.drawPanel(g, this.contentY - this.renderer.spacing, this.textHeight + (this.renderer.spacing << 1));
        } else {
            GameCanvas3.drawBackdrop(g);
        }
        
        if (this.title != null && this.title.length != 0 && !this.title.equals("") && this.mode != 9) {
            g.setClip(0, 0, 240, 400);
            g.setColor(1855075);
            g.fillRect(0, 0, 240, GameCanvas3.smallMenuFont.getHeight() + 2);
            g.setColor(-1521393);
            g.drawLine(0, GameCanvas3.smallMenuFont.getHeight() + 2, 240, GameCanvas3.smallMenuFont.getHeight() + 2);
            GameCanvas3.smallMenuFont.drawWrappedChars(g, this.title, 0, 0, 240, GameCanvas3.smallMenuFont.getHeight(), 3);
        }
        
        g.setClip(this.contentX, this.contentY, this.textWidth, this.textHeight);
        
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
                if (this.scrollable) {
                    this.renderer.drawLines(g, this.text, this.pages, this.contentX, 
                            this.contentY + 2 - this.scrollOffset % (this.renderer.height + this.renderer.spacing), 
                            this.textWidth, 1, this.scrollOffset / (this.renderer.height + this.renderer.spacing), 
                            this.visibleLines + 2);
                } else {
                    this.renderer.drawWrappedChars(g, this.text, this.contentX, this.contentY, 
                            this.textWidth, this.textHeight, 3);
                }
                break;
            case 3:
            case 8:
                this.renderer.drawWrappedChars(g, this.text, this.contentX, 
                        this.contentY + (this.renderer.spacing >> 1), this.textWidth, 
                        this.textHeight, 17);
                break;
            case 6:
                this.renderer.drawLinesWithIcons(g, this.text, this.pages, this.contentX, 
                        this.contentY - this.scrollOffset % (this.renderer.height + this.renderer.spacing), 
                        this.textWidth, 1, this.scrollOffset / (this.renderer.height + this.renderer.spacing), 
                        this.visibleLines + 2, 6);
                break;
            case 9:
                g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                this.renderer.drawLines(g, this.text, this.pages, this.contentX, 
                        this.contentY + 2 - this.scrollOffset % (this.renderer.height + this.renderer.spacing), 
                        this.canvas.getWidth(), 1, this.scrollOffset / (this.renderer.height + this.renderer.spacing), 
                        this.visibleLines + 2);
                break;
            case 10:
                int comboTotal;
                int tabIndex;
                int yPos;
                int starTotal;
                switch (tab) {
                    case 0:
                        this.renderer.drawText(g, GameCanvas3.languageStrings[70], 120, this.contentY, 17);
                        this.renderer.drawText(g, GameCanvas3.languageStrings[71], this.contentX, 
                                this.contentY + (this.renderer.height + this.renderer.spacing) * 3 - this.scrollOffset, 20);
                        this.renderer.drawText(g, GameCanvas3.languageStrings[72], this.contentX, 
                                this.contentY + (this.renderer.height + this.renderer.spacing << 2) - this.scrollOffset, 20);
                        this.renderer.drawText(g, GameCanvas3.languageStrings[73], this.contentX, 
                                this.contentY + (this.renderer.height + this.renderer.spacing) * 5 - this.scrollOffset, 20);
                        this.renderer.drawText(g, GameCanvas3.languageStrings[74], this.contentX, 
                                this.contentY + (this.renderer.height + this.renderer.spacing) * 6 - this.scrollOffset, 20);
                        
                        starTotal = 0;
                        for (tabIndex = 0; tabIndex < 40; tabIndex++) {
                            starTotal += GameLevel2.stars[tabIndex];
                        }
                        this.renderer.drawText(g, String.valueOf(starTotal), this.contentX + this.textWidth, 
                                this.contentY + (this.renderer.height + this.renderer.spacing) * 3 - this.scrollOffset, 24);
                        
                        comboTotal = 0;
                        for (tabIndex = 0; tabIndex < 40; tabIndex++) {
                            comboTotal += GameLevel2.comboCounts[tabIndex];
                        }
                        this.renderer.drawText(g, String.valueOf(comboTotal), this.contentX + this.textWidth, 
                                this.contentY + (this.renderer.height + this.renderer.spacing << 2) - this.scrollOffset, 24);
                        
                        int collectTotal = 0;
                        for (tabIndex = 0; tabIndex < 40; tabIndex++) {
                            collectTotal += GameLevel2.collectCounts[tabIndex];
                        }
                        this.renderer.drawText(g, String.valueOf(collectTotal), this.contentX + this.textWidth, 
                                this.contentY + (this.renderer.height + this.renderer.spacing) * 5 - this.scrollOffset, 24);
                        this.renderer.drawText(g, new StringBuffer().append(GameLevel2.levelCount).toString(), 
                                this.contentX + this.textWidth, 
                                this.contentY + (this.renderer.height + this.renderer.spacing) * 6 - this.scrollOffset, 24);
                        break;
                    case 1:
                        yPos = this.contentY + (this.renderer.height + this.renderer.spacing);
                        int viewHeight = this.textHeight - (this.renderer.height + this.renderer.spacing);
                        this.renderer.drawText(g, GameCanvas3.languageStrings[75], 120, this.contentY, 17);
                        g.setClip(this.contentX, yPos, this.textWidth, viewHeight);
                        
                        for (tabIndex = 0; tabIndex < 40; tabIndex++) {
                            int rowY = yPos + tabIndex * (this.renderer.height + this.renderer.spacing) + (this.renderer.height + this.renderer.spacing) - this.scrollOffset;
                            if (rowY + this.renderer.height < yPos) {
                                continue;
                            }
                            if (rowY > yPos + viewHeight) {
                                break;
                            }
                            this.renderer.drawText(g, new StringBuffer(String.valueOf(GameCanvas3.languageStrings[43])).append(" ").append(tabIndex + 1).append(":").toString(), 
                                    this.contentX, rowY, 36);
                            this.renderer.drawText(g, new StringBuffer().append(GameLevel2.stars[tabIndex]).toString(), 
                                    this.contentX + this.textWidth, rowY, 40);
                        }
                        break;
                    case 2:
                        this.renderer.drawText(g, GameCanvas3.languageStrings[246], 120, this.contentY, 17);
                        g.setClip(this.contentX, this.contentY + (this.renderer.height + this.renderer.spacing), 
                                this.textWidth, this.textHeight - (this.renderer.height + this.renderer.spacing));
                        
                        for (tabIndex = 0; tabIndex < 40; tabIndex++) {
                            int scoreRowY = this.contentY + tabIndex * (this.renderer.height + this.renderer.spacing) + (this.renderer.height + this.renderer.spacing) - this.scrollOffset;
                            if (scoreRowY + this.renderer.height < this.contentY) {
                                continue;
                            }
                            if (scoreRowY > this.contentY + this.textHeight) {
                                break;
                            }
                            this.renderer.drawText(g, new StringBuffer(String.valueOf(GameCanvas3.languageStrings[43])).append(" ").append(tabIndex + 1).append(":").toString(), 
                                    this.contentX, scoreRowY, 20);
                            this.renderer.drawText(g, new StringBuffer().append(GameLevel2.highScores[tabIndex]).toString(), 
                                    this.contentX + this.textWidth, scoreRowY, 24);
                        }
                        break;
                }
                
                g.setClip(0, 0, 240, 400);
                if (tab > 0) {
                    GameCanvas3.arrowSprite.drawFrameAt(g, 3, System.currentTimeMillis(), 30, this.contentY + 6, 0, true);
                }
                if (tab < 2) {
                    GameCanvas3.arrowSprite.drawFrameAt(g, 2, System.currentTimeMillis(), 210, this.contentY + 6, 0, true);
                }
                break;
            case 11:
                this.renderer.drawLinesWithIcons(g, this.text, this.pages, this.contentX, 
                        this.contentY - this.scrollOffset % (this.renderer.height + this.renderer.spacing), 
                        this.textWidth, 1, this.scrollOffset / (this.renderer.height + this.renderer.spacing), 
                        this.visibleLines + 2, 11);
                break;
        }
        
        g.setClip(0, 0, 240, 400);
        
        switch (this.mode) {
            case 3: {
                g.drawRect(4, this.footerY, 231, 15);
                KeyQueue keyQueue = GameCanvas3.keyHandler;
                if (keyQueue.buffer.toString().length() > 0) {
                    ScrollingFont textRenderer = this.renderer;
                    KeyQueue keyQueue2 = GameCanvas3.keyHandler;
                    textRenderer.drawWrapped(g, keyQueue2.buffer.toString(), 4, this.footerY, this.textWidth, this.textHeight, 17);
                }
                break;
            }
            case 8: {
                g.drawRect(4, this.footerY, 231, 15);
                KeyQueue keyQueue = GameCanvas3.keyHandler;
                String typed = keyQueue.buffer.toString();
                Graphics target = g;
                // Echo the typed text, masking every character but the newest with '*'
                int bufferLength = this.inputBuffer.length();
                int typedLength;
                if ((typedLength = typed.length()) < bufferLength) {
                    if (this.inputBuffer.length() > 0) {
                        this.inputBuffer.deleteCharAt(bufferLength - 1);
                    }
                } else if (bufferLength + 1 == typedLength) {
                    if (this.inputBuffer.length() > 0) {
                        this.inputBuffer.deleteCharAt(bufferLength - 1);
                        this.inputBuffer.insert(bufferLength - 1, '*');
                    }
                    this.inputBuffer.append(typed.charAt(typedLength - 1));
                    this.inputTimeout = 50000L;
                } else if (this.inputTimeout < 0L) {
                    if (this.inputBuffer.length() > 0) {
                        this.inputBuffer.deleteCharAt(bufferLength - 1);
                        this.inputBuffer.insert(bufferLength - 1, '*');
                    }
                    this.inputTimeout = 50000L;
                } else if (this.inputBuffer.length() > 0 && this.inputBuffer.charAt(bufferLength - 1) != '*') {
                    if (this.inputBuffer.charAt(bufferLength - 1) != typed.charAt(typedLength - 1)) {
                        this.inputBuffer.deleteCharAt(bufferLength - 1);
                        this.inputBuffer.insert(bufferLength - 1, typed.charAt(typedLength - 1));
                        this.inputTimeout = 50000L;
                    } else {
                        this.inputTimeout -= 1000L;
                    }
                }
                if (this.inputBuffer.length() > 0) {
                    this.renderer.drawWrapped(target, this.inputBuffer.toString(), 4, this.footerY, this.textWidth, this.textHeight, 17);
                }
                break;
            }
        }
        
        if (this.scrollable) {
            g.setClip(0, 0, 240, 400);
            int maxScroll = (this.pages.length - this.visibleLines) * (this.renderer.height + this.renderer.spacing);
            if (this.mode == 10) {
                maxScroll = (getRowsForTab() - this.visibleLines) * (this.renderer.height + this.renderer.spacing);
            }
            
            if (this.scrollOffset + 2 < maxScroll) {
                GameCanvas3.arrowSprite.drawFrameAt(g, 0, System.currentTimeMillis(), 
                        120 - (GameCanvas3.arrowSprite.getImageHeight(0) >> 1), this.downArrowY, 0, true);
            }
            if (this.scrollOffset - 2 >= 0) {
                GameCanvas3.arrowSprite.drawFrameAt(g, 1, System.currentTimeMillis(), 
                        120 - (GameCanvas3.arrowSprite.getImageHeight(0) >> 1), this.upArrowY, 0, true);
            }
        }
        
        if (this.mode != 2 && this.mode != 9) {
            g.setClip(0, 0, 240, 400);
            GameCanvas3.drawFooter(g, this.menuFlags);
        }
    }

    public static int run(int pageType, int style, char[] textLines, char[] heading, ScrollingFont font, GameCanvas3 owner, int flagBits) {
        PageView page = new PageView(pageType, style, textLines, heading, font, owner, flagBits);
        GameCanvas3.popup = page;
        GameCanvas3.keyHandler.reset();
        GameCanvas3.lastFrameTime = System.currentTimeMillis();
        GameCanvas3.frameAccumulator = 0;
        page.running = true;

        while (page.running && GameCanvas3.running) {
            GameCanvas3.frameDrawn = false;
            GameCanvas3.frameAccumulator = (int) (GameCanvas3.frameAccumulator + GameCanvas3.frameDelta());
            while (GameCanvas3.frameAccumulator > 30 && page.running) {
                GameCanvas3.frameDrawn = true;
                PageView pg = page;
                page.canvas.pollPointer();
				if (pg.layoutDirty) {
					pg.canvas.rebuildHitRegions();
					pg.layoutDirty = false;
				}
				if (pg.scrollable) {
					if (pg.pendingAction == 1) {
						pg.scrollUp(2);
					} else if (pg.pendingAction == 2) {
						pg.scrollDown(2);
					}
				}

				switch (pg.mode) {
					case 3:
					case 8:
						KeyQueue queue = GameCanvas3.keyHandler;
						if (queue.buffer.length() == 0) {
							pg.menuFlags = 4;
							break;
						}

						KeyQueue sameQueue = GameCanvas3.keyHandler;
						if (sameQueue.buffer.length() < 0) {
							pg.menuFlags = 8;
							break;
						}

						KeyQueue queueAgain = GameCanvas3.keyHandler;
						if (queueAgain.buffer.length() >= 0) {
							pg.menuFlags = 9;
						}
				}

                GameCanvas3.frameAccumulator -= 30;
            }

            if (GameCanvas3.frameDrawn) {
                GameCanvas3.extraFlag = true;
                page.canvas.repaint();
                page.canvas.serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

			PageView pg = page;
			if (GameCanvas3.keyHandler == null) {
				continue;
			}

			while (true) {
				if (!GameCanvas3.keyHandler.hasKeys) {
					GameCanvas3.keyHandler.eventType = -100;
					break;
				}

				pg.pendingAction = -1;
				char key = GameCanvas3.keyHandler.readChar();
				switch (GameCanvas3.keyHandler.eventType) {
					case 0:
						switch (key) {
							case '\u0005':
							case '2':
								if (pg.scrollable) {
									pg.pendingAction = 1;
									pg.scrollUp(2);
								}
								continue;
							case '\u0003':
							case '4':
								if (pg.mode == 10) {
									if (tab > 0) {
										--tab;
										pg.scrollOffset = 0;
										pg.scrollable = tabFlags[tab];
									}

									pg.layoutDirty = true;
								}
								continue;
							case '\u0004':
							case '6':
								if (pg.mode == 10 && tab < 2) {
									++tab;
									pg.scrollOffset = 0;
									pg.scrollable = tabFlags[tab];
								}
								continue;
							case '\u0006':
							case '8':
								if (pg.scrollable) {
									pg.pendingAction = 2;
									pg.scrollDown(2);
								}
								continue;
							case '\u0000':
							case '\u0002':
							case '5':
								switch (pg.mode) {
									case 0:
										if ((pg.menuFlags & 1) == 1) {
											pg.running = false;
										}
										continue;
									case 1:
										pg.exitCode = 1;
										pg.running = false;
										continue;
									case 3:
									case 8:
										pg.exitCode = 1;
										pg.running = false;
									default:
										continue;
								}
							case '\u0001':
								switch (pg.mode) {
									case 0:
									case 4:
									case 5:
									case 6:
									case 10:
									case 11:
										if ((pg.menuFlags & 4) == 4) {
											pg.running = false;
											GameCanvas3.popup = pg.parent;
										}
										continue;
									case 1:
										pg.exitCode = 2;
										pg.running = false;
										continue;
									case 3:
									case 8:
										pg.backspace();
										continue;
									case 7:
										if ((pg.menuFlags & 4) == 4) {
											pg.running = false;
											GameCanvas3.popup = pg.parent;
										}
										continue;
									default:
										continue;
								}
							case '\t':
								if (pg.mode != 8 && pg.mode != 3) {
									continue;
								}

								pg.backspace();
								continue;
							default:
								continue;
						}
					case 1:
						pg.pendingAction = -1;
					default:
						continue;
				}
			}
        }

        GameCanvas3.needsRedraw = true;
        GameCanvas3.keyHandler.reset();
        int result = 0;
        if (GameCanvas3.popup != null) {
            result = GameCanvas3.popup.exitCode;
        }

        GameCanvas3.popup = null;
        System.gc();
        return result;
    }

    private void backspace() {
        KeyQueue queue = GameCanvas3.keyHandler;
        if (queue.buffer.length() > 0) {
            KeyQueue sameQueue = GameCanvas3.keyHandler;
            KeyQueue queueAgain = GameCanvas3.keyHandler;
            sameQueue.buffer.deleteCharAt(queueAgain.buffer.length() - 1);
        }
        else {
        	running = false;
        }
    }

    private static int getRowsForTab() {
        switch (tab) {
            case 0:
                return 4;
            case 1:
                return 40;
            case 2:
                return 40;
            default:
                return 0;
        }
    }

    public final void scrollDown(int amount) {
        if (this.mode == 10) {
            int totalRows;
            if ((totalRows = getRowsForTab()) > this.visibleLines) {
                this.scrollOffset += amount;
                if (this.scrollOffset >= (totalRows - this.visibleLines) * 
                        (this.renderer.height + this.renderer.spacing)) {
                    this.scrollOffset = (totalRows - this.visibleLines) * 
                            (this.renderer.height + this.renderer.spacing);
                    return;
                }
            }
        } else {
            this.scrollOffset += amount;
            if (this.scrollOffset >= (this.pages.length - this.visibleLines) * 
                    (this.renderer.height + this.renderer.spacing)) {
                this.scrollOffset = (this.pages.length - this.visibleLines) * 
                        (this.renderer.height + this.renderer.spacing);
            }
        }
    }

    public final void scrollUp(int amount) {
        if (this.mode == 10) {
            int totalRows = 0;
            switch (tab) {
                case 0:
                    totalRows = 4;
                    break;
                case 1:
                    totalRows = 40;
                    break;
                case 2:
                    totalRows = 40;
                    break;
            }
            if (totalRows > this.visibleLines) {
                this.scrollOffset -= amount;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                    return;
                }
            }
        } else {
            this.scrollOffset -= amount;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }
}
