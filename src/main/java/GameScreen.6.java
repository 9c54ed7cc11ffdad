import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

   private static int[] palette;
   private static int canvasWidth;
   private static int canvasHeight;
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[80004];
   private static int bufferedBytes;
   private static int bufferPosition;
   private static Player musicPlayer;
   private static boolean debugEnabled = false;
   private static Font mediumFont = Font.getFont(64, 1, 0);
   private static Font largeFont = Font.getFont(64, 1, 16);
   private static int clipLeft;
   private static int clipTop;
   private static int clipWidth;
   private static int clipHeight;
   private static int currentTime;
   private static byte[] config;
   private static byte[] backupData;
   private static short[] dataTable;
   private static int[] scoreTable;
   private static boolean layoutInProgress;
   private static String[] labels = new String[134];
   private static boolean[] keyStates = new boolean[110];
   private static Graphics graphics;
   private static boolean busy;
   private static boolean gameActive;
   private static int[] menuStack = new int[5];
   private static int menuDepth;
   private static int scrollOffset;
   private static String layoutText;
   // Text runs: 6 shorts each (start, length, x, y, width, height), or one negative font/colour code.
   private static short[] textRuns = new short[1500];
   private static short[] lineOffsets = new short[250];
   // Inline images: 4 shorts each (id, x, y, height).
   private static short[] imageEntries = new short[80];
   private static int runCount;
   private static int imageEntryCount;
   private static int scrollLineCount;
   private static int lineCount;
   private static int viewHeight;
   private static int textHeight;
   private static int layoutMode;
   private static int savedMode;
   private static int linesPerPage;
   private static int pageCount;
   private static int maxTopLine;
   private static int savedFont;
   private static int savedWidth;
   private static int savedHeight;
   private static String savedText;
   private static boolean savedCentered;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int textX;
   private static int textY;
   private static int maxLineWidth;
   private static int anchorMode;
   private static int topLine;
   private static boolean layoutReady;
   private static Random random;
   private static int gameMode;
   private static int rowIndex;
   private static int statAnimStart;
   private static int statAnimIndex;
   private static int iconFrame;
   private static int gameState;
   private static int actionType;
   private static int actionValue;
   private static int actionTarget;
   private static int actionDelay;
   private static int idleImage;
   private static int itemIconBase;
   private static int rankIconBase;

   private static void wrapText(int mode, int font, String text, int width, int height, boolean remember, boolean centered) {
      topLine = 0;
      lineCount = 0;
      resetState();
      scrollOffset = 0;
      startScroll(0, 0);
      int lastTick = (int) System.currentTimeMillis();
      layoutReady = false;
      if(remember) {
         savedMode = mode;
         savedFont = font;
         savedWidth = width;
         savedHeight = height;
         savedText = text;
         savedCentered = centered;
      }

      layoutMode = mode;
      layoutText = null;
      layoutText = text;
      viewHeight = height;
      runCount = 0;
      scrollLineCount = 0;
      maxLineWidth = 0;
      int runIndex = 0;
      int pos = 0;
      int itemX = 0;
      int lineY = 0;
      int fontHeight = lineHeight(font);
      int spaceWidth = measureText(font, " ");
      int rowHeight = 0;
      int align = centered ? 2 : 0;
      lineOffsets[0] = 0;
      int lineIndex = 1;
      int x = 0;
      int rightEdge = width;
      int imageIndex = 0;
      int floatLeft = 0;
      int floatRight = width;
      int floatBottom = -1;
      int rowImageStart = 0;
      int alignImageStart = 0;
      int wordWidth = 0;
      int rowRunStart = 0;
      boolean alignChanged = false;
      int alignRunStart = 0;
      int lineStartX = 0;
      int lineEndX = 0;
      int nextAlign = align;
      int length = text.length();

      while(pos < length) {
         // keep the screen alive while a long text is laid out
         if((!busy || !gameActive && busy) && (int) (System.currentTimeMillis() - lastTick) > 250) {
            layoutInProgress = true;
            processFrame();
            lastTick = (int) System.currentTimeMillis();
         }

         char ch = text.charAt(pos);
         ++pos;
         boolean lineBreak = false;
         boolean hardBreak = false;
         switch(ch) {
            case '\n':
               if(lineY < floatBottom - rowHeight) {
                  lineY = floatBottom - rowHeight;
               }

               floatBottom = -1;
               lineBreak = true;
               hardBreak = true;
               break;
            case '\u0013':
            case '\u0019':
            case '\u001b':
            case '\u001c': {
               int tagStart = pos - 1;
               int number = 0;
               // The tag's decimal number runs up to a ':' terminator. If the ':' is missing,
               // charAt runs past the end and throws.
               for(; text.charAt(pos) != ':'; ++pos) {
                  number = number * 10 + (text.charAt(pos) - 48);
               }

               ++pos;
               if(ch != '\u0019' && ch != '\u001c') {
                  if(ch == '\u001b') {
                     // Colour markers are stored as -(number + 16384), which puts them below every
                     // font marker (-1 to -16383). drawLines tells them apart by whether -code - 1
                     // reaches 16383.
                     textRuns[runIndex++] = (short) -(number + 1 + 16383);
                     break;
                  }

                  // A font marker is stored as -(number + 1), so font 0 becomes -1 and stays
                  // negative. It is one short, so every walk over textRuns must step by 1 on a
                  // negative entry and by 6 on a non-negative one.
                  textRuns[runIndex++] = (short) -(number + 1);
                  font = getFont(number);
                  spaceWidth = measureText(font, " ");
                  fontHeight = lineHeight(font);
                  if(x == lineStartX) {
                     rowHeight = fontHeight;
                  }
                  break;
               }

               int size = packedImageSize(number);
               int imageWidth = size >> 16 & 0xffff;
               int imageHeight = size & 0xffff;
               if(ch == '\u0019') {
                  itemX = x;
                  // An inline image that overflows the line is re-read on the next line by
                  // rewinding to its tag. It only rewinds when the image fits the full width, so
                  // an image wider than the box is placed anyway instead of looping forever.
                  if((x += imageWidth) > rightEdge && width >= imageWidth) {
                     pos = tagStart;
                     lineBreak = true;
                     break;
                  }

                  imageEntries[imageIndex++] = (short) number;
                  imageEntries[imageIndex++] = (short) itemX;
                  imageEntries[imageIndex++] = (short) lineY;
                  imageEntries[imageIndex++] = (short) imageHeight;
                  if(rowHeight < imageHeight) {
                     rowHeight = imageHeight;
                  }

                  lineEndX = x;
                  if(pos == length) {
                     lineBreak = true;
                  }
                  break;
               }

               // A floating image is placed only at the start of a line. Elsewhere it forces a
               // hard break and rewinds, so it is handled again at x == 0.
               if(x == 0) {
                  switch(align) {
                     case 0:
                        itemX = 0;
                        floatLeft = imageWidth;
                        x = imageWidth;
                        break;
                     case 1: {
                        int left = width - imageWidth;
                        itemX = left;
                        floatRight = left;
                        rightEdge = left;
                        break;
                     }
                     case 2:
                        itemX = (width - imageWidth) / 2;
                        rowHeight = imageHeight;
                        lineBreak = true;
                        hardBreak = true;
                        // A centred block image takes whole rows. One line offset is added per
                        // font height it covers, so line-based scrolling can stop inside it.
                        for(int y = fontHeight; y < imageHeight; y += fontHeight) {
                           lineOffsets[lineIndex] = (short) (lineY + y);
                           ++lineIndex;
                        }
                        break;
                     default:
                        break;
                  }

                  lineStartX = x;
                  // The 2-pixel gap keeps the following text from touching the bottom of the
                  // float. Text wraps beside the image until lineY passes floatBottom.
                  floatBottom = lineY + imageHeight + 2;
                  imageEntries[imageIndex++] = (short) number;
                  imageEntries[imageIndex++] = (short) itemX;
                  imageEntries[imageIndex++] = (short) lineY;
                  imageEntries[imageIndex++] = (short) imageHeight;
                  rowImageStart = imageIndex;
                  alignImageStart = imageIndex;
                  break;
               }

               lineBreak = true;
               hardBreak = true;
               pos = tagStart;
               break;
            }
            case '\u0014':
            case '\u0015':
            case '\u0016':
               alignChanged = true;
               nextAlign = ch - 20;
               // Switching away from centred or right-aligned text with content already on the
               // line ends that line. Otherwise the two alignments would share one shifted
               // segment.
               if(centered && align == 1 && nextAlign == 0 && x > lineStartX) {
                  lineBreak = true;
               }

               if(align == 2 && nextAlign != 2 && x > lineStartX) {
                  lineBreak = true;
               }
               break;
            case ' ':
               if(x > lineStartX) {
                  x += spaceWidth;
               }

               for(; pos < length && text.charAt(pos) == ' '; ++pos) {
               }
               break;
            default: {
               --pos;
               int wordStart = pos;
               int lastBreak = -1;
               int spaceLeft = rightEdge - x;
               boolean breakAfter = false;
               int floatSpace = floatRight - floatLeft;
               for(; pos <= length; ++pos) {
                  int c = pos == length ? -1 : (int) text.charAt(pos);
                  // Words end at a space, tab, newline, any control tag in 19..28, or the end of
                  // the text (-1).
                  if(c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                     int segWidth;
                     if((segWidth = measureText(font, text.substring(wordStart, pos))) > spaceLeft) {
                        if(lastBreak >= 0) {
                           pos = lastBreak;
                           // When the overflow came at a space and the leftover tail would fit in
                           // the float-free width, the line is ended right after this word.
                           if(c == 32 && segWidth - wordWidth < floatSpace) {
                              breakAfter = true;
                           }
                           break;
                        }

                        // A word that does not fit beside a float but would fit the full width is
                        // moved to the next line instead of being split.
                        if(spaceLeft < floatSpace && segWidth < floatSpace) {
                           pos = wordStart;
                           lineBreak = true;
                           break;
                        }

                        // the word alone is too wide: split it where it stops fitting
                        pos = wordStart + 1;
                        int partWidth;
                        int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                        // This finds the longest prefix narrower than spaceLeft. pos then steps
                        // back one, so the split part never exceeds the space.
                        for(; partWidth < spaceLeft; partWidth = measureText(font, text.substring(wordStart, pos))) {
                           ++pos;
                           fitWidth = partWidth;
                        }

                        wordWidth = fitWidth;
                        // If not even one character fits, the line breaks when a wider line might
                        // help. Otherwise one character is forced so progress is always made.
                        if(wordStart == --pos) {
                           if(partWidth < floatSpace) {
                              lineBreak = true;
                              break;
                           }

                           ++pos;
                           wordWidth = measureText(font, text.substring(wordStart, pos));
                        }
                        break;
                     }

                     lastBreak = pos;
                     wordWidth = segWidth;
                     if(c != 32) {
                        // Trailing spaces before a tag or newline are trimmed, so right and centre
                        // shifts measure only visible text.
                        for(; text.charAt(pos - 1) == ' '; --pos) {
                        }

                        wordWidth = pos > wordStart ? measureText(font, text.substring(wordStart, pos)) : 0;
                        break;
                     }
                  }
               }

               if(!lineBreak) {
                  itemX = x;
                  lineEndX = x += wordWidth;
                  textRuns[runIndex++] = (short) wordStart;
                  textRuns[runIndex++] = (short) (pos - wordStart);
                  textRuns[runIndex++] = (short) itemX;
                  textRuns[runIndex++] = (short) lineY;
                  textRuns[runIndex++] = (short) wordWidth;
                  textRuns[runIndex++] = (short) fontHeight;
                  if(breakAfter) {
                     lineBreak = true;
                  }

                  if(rowHeight < fontHeight) {
                     rowHeight = fontHeight;
                  }
               }
               break;
            }
         }

         if(pos == length) {
            lineBreak = true;
         }

         // shift the finished line (or segment) horizontally for right or centre alignment
         if(alignChanged || lineBreak) {
            if(maxLineWidth < x) {
               maxLineWidth = x;
            }

            if(align != 0) {
               // The shift is the free space left of the right edge, halved and rounded up when
               // centring. For example, with rightEdge 200 and lineEndX 151, the shift is 49,
               // centred as 25.
               int shift = rightEdge - lineEndX;
               if(align == 2) {
                  shift = (shift + 1) / 2;
               }

               while(alignRunStart < runIndex) {
                  if(textRuns[alignRunStart] >= 0) {
                     textRuns[alignRunStart + 2] += shift;
                     alignRunStart += 6;
                     continue;
                  }

                  ++alignRunStart;
               }

               for(; alignImageStart < imageIndex; alignImageStart += 4) {
                  imageEntries[alignImageStart + 1] += shift;
               }

               // After a right-aligned segment, the right edge shrinks to the point where that
               // segment starts, so later text on the line cannot overlap it.
               if(align == 1) {
                  maxLineWidth = rightEdge;
                  x = lineStartX;
                  rightEdge = lineStartX + shift;
               } else if(nextAlign == 1) {
                  x = lineEndX;
               } else {
                  x = lineStartX;
                  rightEdge -= lineEndX;
               }
            } else {
               alignRunStart = runIndex;
               alignImageStart = imageIndex;
            }

            lineStartX = x;
            alignChanged = false;
            align = nextAlign;
         }

         // centre everything on the finished line vertically and start a new one
         if(lineBreak) {
            while(rowRunStart < runIndex) {
               if(textRuns[rowRunStart] >= 0) {
                  // Each run is centred vertically in the row. For example, an 11-pixel run in a
                  // 20-pixel row moves down 4.
                  textRuns[rowRunStart + 3] += (rowHeight - textRuns[rowRunStart + 5]) / 2;
                  rowRunStart += 6;
                  continue;
               }

               ++rowRunStart;
            }

            for(; rowImageStart < imageIndex; rowImageStart += 4) {
               imageEntries[rowImageStart + 2] += (rowHeight - imageEntries[rowImageStart + 3]) / 2;
            }

            lineY += rowHeight;
            rowHeight = fontHeight;
            // The float margins apply only while the new line's top lies within the float's
            // height. Once past it, the full width is restored.
            if(lineY > floatBottom) {
               x = 0;
               rightEdge = width;
               floatLeft = 0;
               floatRight = width;
            } else {
               x = floatLeft;
               rightEdge = floatRight;
            }

            lineStartX = x;
            lineEndX = x;
            lineOffsets[lineIndex] = (short) lineY;
            ++lineIndex;
         }
      }

      // Lines are padded until the text clears the last float, so the layout height covers the
      // image.
      while(lineY <= floatBottom) {
         lineY += fontHeight;
         lineOffsets[lineIndex] = (short) lineY;
         ++lineIndex;
      }

      textHeight = lineY;
      runCount = runIndex;
      imageEntryCount = imageIndex;
      lineCount = lineIndex;
      // This walks back from the end to find the first line from which the rest of the text fits
      // in height. That line is the last valid top line for scrolling.
      while(lineIndex > 1) {
         --lineIndex;
         if(lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
            ++lineIndex;
            break;
         }
      }

      scrollLineCount = lineIndex;
      layoutReady = true;
      layoutInProgress = false;
   }

   private static void drawLines(int font, int x, int y, int scroll) {
      if(!layoutReady) {
         return;
      }

      int savedColor = graphics.getColor();
      int baseFont = font;
      int index = 0;
      int oldClipX = clipLeft;
      int oldClipY = clipTop;
      int oldClipWidth = clipWidth;
      int oldClipHeight = clipHeight;
      int clipRight = oldClipX + oldClipWidth;
      int clipBottom = oldClipY + oldClipHeight;
      int top = y - 1;
      // The clip bottom is the box height less twice the text inset, plus a 1-pixel margin on each
      // side. It is also limited to the 240-pixel screen width and the current clip.
      int bottom = top + boxHeight - ((textY - boxY) << 1) + 2;
      int left = oldClipX < 0 ? 0 : oldClipX;
      int clipTopY = top > oldClipY ? top : oldClipY;
      setClip(left, clipTopY, (240 < clipRight ? 240 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTopY);

      while(index < runCount) {
         if(textRuns[index] >= 0) {
            int rowY;
            // Runs are stored in line order. Once one lies below the view, the rest do too, so the
            // loop stops early.
            if((rowY = textRuns[index + 3] - scroll) > -textRuns[index + 5] && rowY <= viewHeight) {
               int drawY = rowY + y;
               int drawX = x + textRuns[index + 2];
               short start = textRuns[index];
               drawText(font, layoutText.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
            } else if(rowY >= 0) {
               // A run above the view does not stop the loop; only one past the bottom (rowY >= 0)
               // does.
               break;
            }

            index += 6;
            continue;
         }

         int code;
         if((code = -textRuns[index] - 1) < 16383) {
            // Font code 0 restores the font passed in rather than a fixed font.
            font = code == 0 ? baseFont : getFont(code);
         } else {
            code -= 16383;
            int color;
            if(code == 0) {
               color = savedColor;
            } else {
               switch(code) {
                  case 1:
                     color = 16762940;
                     break;
                  case 3:
                     color = 15709851;
                     break;
                  case 4:
                     color = 14725967;
                     break;
                  default:
                     color = 2759694;
                     break;
               }
            }

            graphics.setColor(color);
         }

         ++index;
      }

      for(int entry = 0; entry < imageEntryCount; entry += 4) {
         int rowY;
         if((rowY = imageEntries[entry + 2] - scroll) >= -imageEntries[entry + 3] && rowY < viewHeight) {
            int drawX = x + imageEntries[entry + 1];
            short id = imageEntries[entry];
            int drawY = rowY + y;
            int imageX = 120;
            int imageY = drawY;
            // Menus 5 and 6 use image ids as stat slots revealed one by one. Other screens draw
            // the ids as icons.
            if(menuStack[menuDepth] != 5 && menuStack[menuDepth] != 6) {
               if(menuStack[menuDepth] == 17) {
                  drawItem(38 + (id < 14 ? 0 : 1), 120, drawY);
               } else if(gameState == 12) {
                  int image = -1;
                  switch(id) {
                     case 0:
                        image = 775;
                        break;
                     case 1:
                        image = 796;
                        break;
                     case 2:
                        image = 596;
                        break;
                     case 3:
                        image = 728;
                        break;
                     case 4:
                        image = 718;
                        break;
                     case 5:
                        image = 721;
                        break;
                     case 6:
                        image = 724;
                        break;
                     case 7:
                        image = 715;
                        break;
                     case 8:
                        image = itemIconBase + 6;
                        break;
                     case 9:
                        image = 560;
                        break;
                     case 10:
                        image = 560;
                        break;
                     case 11:
                        image = rankIconBase;
                        imageX = drawX + iconWidth(rankIconBase);
                        imageY = drawY + (iconHeight(rankIconBase) >> 1);
                        break;
                     case 12:
                        image = rankIconBase + 1;
                        imageX = drawX + iconWidth(rankIconBase + 1);
                        imageY = drawY + (iconHeight(rankIconBase + 1) >> 1);
                        break;
                     case 13:
                        image = rankIconBase + 2;
                        imageX = drawX + iconWidth(rankIconBase + 2);
                        imageY = drawY + (iconHeight(rankIconBase + 2) >> 1);
                        break;
                     case 14:
                        image = rankIconBase + 3;
                        imageX = drawX + iconWidth(rankIconBase + 3);
                        imageY = drawY + (iconHeight(rankIconBase + 3) >> 1);
                        break;
                     case 15:
                        image = idleImage;
                        break;
                     default:
                        break;
                  }

                  iconFrame = 0;
                  if(image >= 0) {
                     drawItem(image, imageX, imageY);
                  }
               } else {
                  drawItem(38 + (id < 14 ? 0 : 1), 120, drawY);
               }
            } else if(id <= statAnimIndex) {
               // the stat being revealed counts up over one second
               int progress = currentTime - statAnimStart;
               switch(id) {
                  case 1: {
                     int total = statValue(20) / 1000;
                     int seconds = id == statAnimIndex ? progress * total / 1000 : total;
                     drawText(4, "" + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, drawX, drawY, 20);
                     break;
                  }
                  case 2: {
                     int value = id == statAnimIndex ? progress * actionType / 1000 : actionType;
                     drawText(4, "" + value, drawX, drawY, 20);
                     break;
                  }
                  case 3:
                     drawText(4, formatGroupedNumber(id == statAnimIndex ? progress * actionDelay / 1000 : actionDelay, labels[89]), drawX, drawY, 20);
                     break;
                  case 4: {
                     int value = id == statAnimIndex ? progress * actionTarget / 1000 : actionTarget;
                     drawText(4, "" + value, drawX, drawY, 20);
                     break;
                  }
                  case 5:
                     drawText(4, formatGroupedNumber(id == statAnimIndex ? progress * actionValue / 1000 : actionValue, labels[89]), drawX, drawY, 20);
                     break;
                  case 6: {
                     int record = readRecord(gameMode, rowIndex);
                     drawText(4, formatGroupedNumber(id == statAnimIndex ? progress * record / 1000 : record, labels[89]), drawX, drawY, 20);
                     break;
                  }
                  default:
                     break;
               }

               if(progress > 1000) {
                  statAnimStart = currentTime;
                  ++statAnimIndex;
                  // On menu 5, the index wraps between 4 and 6 back to 4, so slots past 3 are
                  // never revealed there.
                  if(menuStack[menuDepth] == 5 && statAnimIndex > 3 && statAnimIndex < 7) {
                     statAnimIndex = 4;
                  }
               }
            }
         } else if(rowY >= 0) {
            break;
         }
      }

      setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      graphics.setColor(savedColor);
   }

   private static void layoutBox(int style, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
      int innerHeight = height - (padY << 1);
      int innerWidth = width - (padX << 1);
      int font = 3;
      wrapText(-1, font, text, innerWidth - 2, innerHeight, remember, true);
      // At least one line per page, even when the box is shorter than one line.
      if((linesPerPage = innerHeight / lineHeight(font)) < 1) {
         linesPerPage = 1;
      }

      pageCount = 1;
      for(int line = 1; line < lineCount; ++line) {
         // Pages are counted by greedily starting a new page at the line before the one that
         // overflows the view height.
         if(lineOffsets[line] - lineOffsets[topLine] >= viewHeight) {
            topLine = line - 1;
            ++pageCount;
         }
      }

      maxTopLine = scrollLineCount - 1;
      boxX = x + padX;
      boxY = y + padY;
      boxWidth = width - (padX << 1);
      boxHeight = height - (padY << 1);
      textX = boxX;
      textY = boxY;
      int contentHeight;
      if((contentHeight = textHeight) < boxHeight) {
         // Text shorter than the box is centred vertically. The shift rounds down.
         textY += boxHeight - contentHeight >> 1;
      }

      if(align != 0) {
         if(pageCount == 1) {
            int spareHeight = height - (padY << 1) - contentHeight;
            // In the align flags, 4 and 8 act on the vertical axis and 1 and 2 on the horizontal.
            // Vertical fitting happens only when everything fits on one page.
            if((align & 4) != 0 && (align & 8) != 0) {
               boxY += spareHeight >> 1;
               boxHeight -= spareHeight;
            } else if((align & 4) != 0) {
               boxY = textY = boxY + boxHeight - contentHeight;
               boxHeight = contentHeight;
            } else if((align & 8) != 0) {
               textY = boxY;
               boxHeight = contentHeight;
            }
         }

         int spareWidth = width - (padX << 1) - maxLineWidth;
         if((align & 1) != 0 && (align & 2) != 0) {
            boxX += spareWidth >> 1;
            boxWidth -= spareWidth;
         } else if((align & 1) != 0) {
            boxX += spareWidth >> 1;
            boxWidth -= spareWidth >> 1;
         } else if((align & 2) != 0) {
            boxWidth -= spareWidth >> 1;
         }
      }

      // The padding is added back so the box values describe the outer frame. textX and textY stay
      // at the inner origin.
      boxX -= padX;
      boxY -= padY;
      boxWidth += padX << 1;
      boxHeight += padY << 1;
      anchorMode = 3;
      topLine = 0;
   }

   private static boolean scrollLine(int key) {
      // Scroll offsets are fixed point, with 10 fraction bits (line offset << 10). Going up while
      // between lines first snaps back to the current line.
      if(key == 4 && (scrollOffset & 0x3ff) != 0 && !isScrolling()) {
         startScroll(250, -(scrollOffset - (lineOffsets[topLine] << 10)));
         return true;
      }

      // Returns false at either end, so the caller can treat the key as unused.
      if(key == 2 && ++topLine > maxTopLine) {
         topLine = maxTopLine;
         return false;
      }

      if(key == 4 && --topLine < 0) {
         topLine = 0;
         return false;
      }

      startScroll(250, (lineOffsets[topLine] << 10) - scrollOffset);
      return true;
   }

   private static boolean scrollPage(int key) {
      int line = topLine + 1;

      while(line < lineCount) {
         // Advances to the last line that still starts within one view height, but never past
         // maxTopLine.
         if(lineOffsets[line] - lineOffsets[topLine] <= viewHeight && line <= maxTopLine) {
            ++line;
            continue;
         }

         --line;
         if(topLine != line) {
            topLine = line;
         } else {
            // A single line taller than the view would give no movement, so the top line is forced
            // forward by one.
            ++topLine;
         }

         startScroll(500, (lineOffsets[topLine] << 10) - scrollOffset);
         return true;
      }

      // Returns false only when topLine is already at or past the last line.
      return false;
   }

   private static int indexOfChar(int font, char c) {
      // dataTable[47 + font - 3] gives where a font's character list starts, and the next entry
      // gives where it ends. Fonts start at 3.
      for(int i = 0; i < dataTable[47 + (font + 1 - 3)] - dataTable[47 + (font - 3)]; ++i) {
         if(dataTable[50 + (dataTable[47 + (font - 3)] + i)] == c) {
            return i;
         }
      }

      // A character not found maps to index 0.
      return 0;
   }

   private static int absValue(int i) {
      if(i < 0) {
         return -i;
      }

      return i;
   }

   private static int nextRandom() {
      if(random == null) {
         random = new Random();
      }

      // Masking the sign bit gives a value in 0..2^31-1 that never goes negative, unlike Math.abs
      // on Integer.MIN_VALUE.
      return random.nextInt() & 0x7fffffff;
   }
}
