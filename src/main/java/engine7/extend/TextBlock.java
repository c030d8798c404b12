package engine7.extend;

import engine7.adapter.AdaEGL20;
import engine7.common.AppInfo;
import engine7.common.NumVector;
import engine7.common.ObjVector;
import engine7.engine.FontRenderer;
import engine7.engine.GsConfig;
import engine7.engine.RenderController;
import engine7.engine.ScriptVm;
import engine7.engine.TextureFont;
import engine7.engine.detail.Color;
import engine7.engine.detail.ScriptObj;

public final class TextBlock {
	public String fontName, prefix, suffix;
	public ScriptVm fontState;
	public ScriptObj extraData;
	/**
	 * fillColor also seeds the $C field for characters before any $C escape; endValue is the last
	 * column limit and is used to anchor the block horizontally.
	 */
	public int lineHeight, anchor, fontSize, fillColor, endValue, outlineColor, fontStyle;
	/**
	 * Each lines entry holds four ints per run: x, colour id, texts index (or negated image code),
	 * and affix word (style<<16 | width, or negated slice width for an image); texts holds the run
	 * strings.
	 */
	public ObjVector lines = new ObjVector(), texts = new ObjVector();

	/**
	 * Shared argument array for affix scripts; drawRuns refills its four slots before each script
	 * call, so every instance uses the same slots.
	 */
	public static ScriptObj drawArgs = new ScriptObj(new ObjVector());

	static {
		final ObjVector ary = drawArgs.getAry();
		for (int i = 0; i < 4; ++i) {
			ary.append(new ScriptObj());
		}
	}

	public TextBlock(final String text, final String fontName, final ScriptObj limit, final int lineHeight, final int anchor, final int fontSize, final int fillColor, final int outlineColor, final int fontStyle) {
		FontRenderer.getInstance().setStyle(fontSize, fillColor, outlineColor, fontStyle);
		this.fontName = fontName;
		final int[] vlimit;
		// type 5: array of limits
		if (limit.type() == 5) {
			final ObjVector ary = limit.getAry();
			vlimit = new int[ary.size()];
			for (int i = 0; i < ary.size(); ++i) {
				vlimit[i] = ((ScriptObj)ary.get(i)).getNum();
			}
		} else {
			// A single number n becomes {0, n}, one column from 0 to n; an array gives the column
			// boundaries, so {0,100,250} yields columns 0-100 and 100-250.
			vlimit = new int[] { 0, limit.getNum() };
		}
		this.lineHeight = lineHeight;
		this.anchor = anchor;
		this.fontSize = fontSize;
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.fontStyle = fontStyle;
		this.endValue = vlimit[vlimit.length - 1];
		final int quadCount = (fontName != null ? TextureFont.loadCached(fontName).getQuadCount() : 0);
		final NumVector schars = new NumVector(text.length());
		final NumVector sruns = new NumVector();
		sruns.append(0);
		final ObjVector runs = new ObjVector();
		char ch;
		int color = 0, texlen = 0, span = 0, length = fillColor;
		boolean img, emit;
		int sprev = 0, lprev = fillColor, cprev = 0, slindex = 0;
		for (int i = 0; i < text.length(); ++i) {
			ch = text.charAt(i);
			// An escape with an argument spans four characters: '$', a letter and two digits read
			// from i+2 to i+4. i += 3 plus the loop step skips all four.
			if (ch == '$') {
				ch = text.charAt(i + 1);
				img = false;
				emit = false;
				switch (ch) {
				case 'A':
				case 'a':
					// $A keeps its first value until $N or $T resets span to 0.
					if (span == 0) {
						span = AppInfo.parseInt(text, i + 2, i + 4);
					}
					i += 3;
					break;
				case 'C':
				case 'c':
					length = AppInfo.parseInt(text, i + 2, i + 4);
					i += 3;
					break;
				case 'E':
				case 'e':
					color = AppInfo.parseInt(text, i + 2, i + 4) + 1;
					i += 3;
					// Repeating the $E value already in effect clears it, so "$E01a$E01b" gives
					// 'a' the value 2 and 'b' the value 0.
					if (color == cprev) {
						color = 0;
					}
					break;
				case 'I':
				case 'i':
					ch = (char)(AppInfo.parseInt(text, i + 2, i + 4) + 1);
					// Image codes are one-based, so 0 means none; codes above the font's quad
					// count emit nothing, and with no fontName no image emits.
					if (ch > 0 && ch <= quadCount) {
						img = true;
						emit = true;
					}
					i += 3;
					break;
				case 'N':
				case 'n':
					// closeRun ends the current run first, so the -1 line-break marker sits
					// between run boundaries.
					closeRun(schars, sruns);
					sruns.append(-1);
					i += 1;
					span = 0;
					break;
				case 'T':
				case 't':
					texlen = AppInfo.parseInt(text, i + 2, i + 4) + 1;
					i += 3;
					span = 0;
					break;
				default:
					i += 1;
					break;
				}
			} else {
				img = false;
				emit = true;
			}
			if (emit) {
				// packed: char << 16 | image << 15 | $T << 11 | $A << 8 | $E << 6 | $C
				final int flag = ch << 16 | (img ? 1 : 0) << 15 | texlen << 11 | span << 8 | color << 6 | length;
				if (sprev != (img ? 1 : 0) || slindex != texlen || lprev != length || cprev != color) {
					closeRun(schars, sruns);
					sprev = img ? -1 : 0;
					cprev = color;
					lprev = length;
					slindex = texlen;
				}
				schars.append(flag);
			}
		}
		closeRun(schars, sruns);
		int last, curr, slimit, ilimit, maxln = 0, smaxln = 0, savedln = 0, llength = 0;
		for (int i = 0; i < sruns.size() - 1; ++i) {
			if (sruns.get(i + 1) != -1) {
				if (sruns.get(i) < 0) {
					++maxln;
					llength = 0;
				} else {
					for (last = i; sruns.get(last) < 0; ++last) { }
					for (last = sruns.get(last), curr = i + 1; sruns.get(curr) < 0; ++curr) { }
					curr = sruns.get(curr);
					// $T picks the column: a value n>0 spans vlimit[n-1] to vlimit[n], while 0
					// spans the whole range from first to last limit.
					span = decodeColumn(schars.get(sruns.get(i)));
					if (span > 0) {
						slimit = vlimit[span - 1];
						ilimit = vlimit[span];
					} else {
						slimit = vlimit[0];
						ilimit = vlimit[vlimit.length - 1];
					}
					// Moving to a higher column returns to the line where the previous column
					// began, so columns sit side by side; moving to a lower column starts below
					// all existing lines.
					if (smaxln != span) {
						if (smaxln >= span) {
							maxln = lines.size();
						} else {
							maxln = savedln;
						}
						smaxln = span;
						savedln = maxln;
						llength = 0;
					}
					final int[] state = { maxln, llength };
					layoutRun(schars, runs, state, last, curr, slimit, ilimit);
					llength = state[1];
					maxln = state[0];
				}
			}
		}
		// Runs on a line with equal limits form one group, which justify aligns as a unit; color
		// is reused here as an index stepping over the two-int runs entries.
		for (int i = 0; i < lines.size(); ++i) {
			final NumVector vl = (NumVector)runs.get(i);
			for (last = 0, color = 2; color < vl.size() - 1; color += 2) {
				if (vl.get(color + 1) != vl.get(last + 1)) {
					justify(vl, i, last, color);
					last = color;
				}
			}
			// After the loop color equals the entry count, so the trailing group is aligned here.
			if (last != color) {
				justify(vl, i, last, color);
			}
		}
	}

	public void setAffix(final ScriptObj extra, final String prefix, final String suffix) {
		extraData = new ScriptObj(extra);
		this.prefix = prefix;
		this.suffix = suffix;
	}
	public final void drawRuns(final AdaEGL20 g, final int id, final int type) {
		final NumVector vl = (NumVector)lines.get(id);
		TextureFont font = null;
		if (fontName != null) {
			font = TextureFont.loadCached(fontName);
		}
		final FontRenderer fr = FontRenderer.getInstance();
		boolean script;
		String str;
		int i, num, kc, x, colorId, ww;
		for (i = 0; i < vl.size(); i += 4) {
			num = vl.get(i + 2);
			kc = vl.get(i + 3);
			// Affix scripts run only for runs with a non-zero affix word and a prefix or suffix
			// set.
			script = kc > 0 && (prefix != null || suffix != null);
			if (script) {
				((ScriptObj)drawArgs.getAry().get(0)).setNum(id * 100 + i);
				((ScriptObj)drawArgs.getAry().get(1)).set(extraData);
				((ScriptObj)drawArgs.getAry().get(2)).setNum((kc >> 16) - 1);
				((ScriptObj)drawArgs.getAry().get(3)).setNum(kc & 0xFFFF);
			}
			if (num >= 0) {
				if (type != 1) {
					str = (String)texts.get(num);
					x = vl.get(i);
					colorId = vl.get(i + 1);
					fr.setStyle(-1, colorId, -1, -1);
					// Copies the system colour's RGB into the current colour and keeps its alpha.
					if (script) {
						final Color systemColor = GsConfig.getSystemColor(colorId);
						final float[] rgba = g.getColor();
						rgba[0] = systemColor.red;
						rgba[1] = systemColor.green;
						rgba[2] = systemColor.blue;
						g.setColor(rgba);
					}
					if (kc > 0 && prefix != null) {
						drawAffix(g, prefix, x);
					}
					fr.drawString(g, str, x, 0.0f, 0);
					if (kc > 0 && suffix != null) {
						drawAffix(g, suffix, x);
					}
				}
			} else if (type != 0) {
				// For an image the affix slot holds the negated slice width, so width 20 gives
				// x+10; -num-1 recovers the zero-based image index.
				x = vl.get(i) - (kc >> 1);
				ww = fontSize >> 1;
				if (!RenderController.isOverlayPass()) {
					font.drawSlice(g, -num - 1, x, -ww);
				} else {
					font.drawSlice(g, -num - 1, x, ww);
				}
			}
		}
	}
	/**
	 * Appends the current character count as a boundary and does nothing while no characters
	 * exist. Directly after a -1 marker, it first repeats the boundary before the marker, so
	 * {0,2,-1} with 4 characters becomes {0,2,-1,2,4}.
	 */
	public final void closeRun(final NumVector schars, final NumVector sruns) {
		if (schars.size() == 0) {
			return;
		}
		final boolean ofb = sruns.size() > 1 && sruns.get(sruns.size() - 2) != schars.size();
		final boolean blbf = sruns.get(sruns.size() - 1) == -1;
		if (ofb && blbf) {
			sruns.append(sruns.get(sruns.size() - 2));
		}
		sruns.append(schars.size());
	}
	/**
	 * The decoders unpack the constructor's fields: bits 16+ char, bit 15 $I, bits 11-14 $T, bits
	 * 8-10 $A, bits 6-7 $E, bits 0-5 $C.
	 */
	public final int decodeChar(final int code) {
		return code >>> 16;
	}
	public final int decodeFlag(final int code) {
		return (code >> 15) & 1;
	}
	public final int decodeColumn(final int code) {
		return (code >> 11) & 15;
	}
	public final int decodeAffixStyle(final int code) {
		return (code >> 6) & 3;
	}
	public final int decodeColor(final int code) {
		return code & 63;
	}
	public final int decodeAlign(final int code) {
		return (code >> 8) & 7;
	}
	/**
	 * Places schars[start,end) on line state[0] from width state[1], updates state in place, and
	 * recurses onto the next line for whatever passes ilimit. runs gets the align value and
	 * slimit<<16|ilimit for each run.
	 */
	public final void layoutRun(final NumVector schars, final ObjVector runs, final int[] state, final int start, final int end, final int slimit, final int ilimit) {
		while (state[0] >= lines.size()) {
			lines.append(new NumVector());
			runs.append(new NumVector());
		}
		final NumVector vl = (NumVector)lines.get(state[0]);
		final NumVector vr = (NumVector)runs.get(state[0]);
		int i, curr, fnext, cchar;
		final int first = decodeFlag(schars.get(start));
		// A lone image moves whole to the next line on overflow, unless the line is empty, which
		// stops an oversized image from recursing forever.
		if (end - start == 1 && first > 0) {
			cchar = TextureFont.loadCached(fontName).getSliceX(decodeChar(schars.get(start)) - 1);
			if (slimit + state[1] + cchar > ilimit && state[1] > 0) {
				++state[0];
				state[1] = 0;
				layoutRun(schars, runs, state, start, end, slimit, ilimit);
				return;
			}
			vr.append(decodeAlign(schars.get(start)));
			vr.append((slimit << 16) | ilimit);
			vl.append(state[1] + slimit);
			vl.append(0);
			vl.append(-decodeChar(schars.get(start)));
			vl.append(-cchar);
			state[1] += cchar;
			return;
		}
		final StringBuffer sb = new StringBuffer();
		i = decodeColor(schars.get(start));
		float w = state[1], d = 0.0f, cw;
		final FontRenderer fr = FontRenderer.getInstance();
		int count = 0, brk;
		for (curr = start; curr < end; ++curr) {
			cchar = decodeChar(schars.get(curr));
			// A space opening a run is dropped, so a wrapped line does not begin with the space it
			// broke at.
			if (cchar == ' ' && curr == start) { continue; }
			cw = fr.measureCodePoint(cchar);
			// On overflow the run wraps at the last space findBreak finds: the string is cut there
			// and w and d roll back to their values before that space. Otherwise the overflowing
			// character starts the next line.
			if (slimit + w + cw > ilimit) {
				brk = findBreak(sb);
				if (brk > 0) {
					sb.delete(brk, sb.length());
					w = charPos[brk];
					d = charWidth[brk];
					curr = brk + start + 1;
				}
				break;
			}
			// Static buffers shared by all instances hold, for each appended character, the line
			// width and run width before it.
			charPos[count] = w;
			charWidth[count] = d;
			++count;
			sb.append((char)cchar);
			w += cw;
			d += cw;
		}
		vr.append(decodeAlign(schars.get(start)));
		vr.append((slimit << 16) | ilimit);
		vl.append(slimit + state[1]);
		vl.append(i);
		vl.append(texts.size());
		if ((fnext = decodeAffixStyle(schars.get(start))) > 0) {
			vl.append((fnext << 16) | (int)d);
		} else {
			vl.append(0);
		}
		texts.append(sb.toString());
		if (curr < end) {
			++state[0];
			state[1] = 0;
			layoutRun(schars, runs, state, curr, end, slimit, ilimit);
		} else {
			state[1] = (int)w;
		}
	}
	/**
	 * Returns the index of the last space at index 1 or later, or -1 if none exists or a character
	 * at or above 0x180 follows it; "ab cd" gives 2.
	 */
	public final int findBreak(final StringBuffer sb) {
		char cchar;
		for (int i = sb.length() - 1; i > 0; --i) {
			if ((cchar = sb.charAt(i)) >= 0x180) {
				return -1;
			}
			if (cchar == ' ') {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Shifts a group's runs inside their column: oper is the $A value, where 1 centres, 2
	 * right-aligns and others add no shift. runs uses two ints per run and lines four, hence the
	 * /2*4 conversion.
	 */
	public final void justify(final NumVector vl, final int id, final int i, final int e) {
		final int info = vl.get(i + 1);
		int oper;
		if ((oper = vl.get(i)) == 0) {
			return;
		}
		final int limit = info & 0xFFFF;
		final int offset = info >>> 16;
		final int ni = (e / 2) * 4, ne = ni - 4, oi = (i / 2) * 4;
		int off = 0;
		final NumVector lines = (NumVector)this.lines.get(id);
		final int sf = lines.get(oi);
		final int me = lines.get(ne);
		int ft = lines.get(ni - 2);
		// Group width is the last x minus the first plus the last run's width. For a column 0-200
		// and width 120, centring shifts by 40 and right-aligning by 80.
		int display = me - sf + (ft >= 0 ? Math.round(FontRenderer.getInstance().measureString((String)texts.get(ft))) : -lines.get(ni - 1));
		final int extra = limit - offset;
		if (oper == 1) {
			off = (extra - display) / 2;
		} else if (oper == 2) {
			off = extra - display;
		}
		for (int k = oi; k <= ne; k += 4) {
			lines.set(k, lines.get(k) + off);
		}
	}

	public TextBlock(final String text, final ScriptObj limit, final int lineHeight, final int anchor, final int fontSize, final int fillColor) {
		this(text, null, limit, lineHeight, anchor, fontSize, fillColor, 0, 0);
	}
	public int getLineCount() {
		return lines.size();
	}
	/**
	 * Stores obj as the state drawLines restores, or null while a script is active.
	 */
	public void attach(final ScriptVm obj, final int start, final int range, final int x, final int y) {
		RenderController.emitTextBlock(this, start, range, x, y);

		if (RenderController.isScriptActive()) {
			fontState = null;
		} else {
			fontState = obj;
		}
	}
	public void draw(final AdaEGL20 g, final int start, final int range, int x, int y) {
		FontRenderer.getInstance().setStyle(fontSize, fillColor, outlineColor, fontStyle);

		int end = lines.size();
		int limit = start + range;
		if (limit > end) {
			limit = end;
		}
		if (range >= 0) {
			end = limit;
		}
		x += TextureFont.alignOffsetX(anchor, endValue);
		// The overlay pass flips the sign of the vertical anchor offset, matching the flipped line
		// step in drawLines.
		if (!RenderController.isOverlayPass()) {
			y -= TextureFont.alignOffsetY(anchor, lineHeight * (end - start));
		} else {
			y += TextureFont.alignOffsetY(anchor, lineHeight * (end - start));
		}

		final boolean trans = x != 0 || y != 0;
		if (trans) {
			g.pushMatrix();
			g.translate(x, y, 0);
		}
		drawLines(g, start, end);
		if (trans) {
			g.popMatrix();
		}
	}
	public final void drawLines(final AdaEGL20 g, int start, final int end) {
		final int offset;
		if (RenderController.isOverlayPass()) {
			offset = lineHeight;
		} else {
			offset = -lineHeight;
		}

		RenderController.setCurrentObjIfSet(fontState);

		if (fontName != null) {
			g.pushMatrix();
			// When a font is named, image slices get their own pass before the text, and each line
			// moves by offset.
			for (int i = start; i < end; ++i, g.translate(0, offset, 0)) {
				drawRuns(g, i, 1);
			}
			g.popMatrix();
		}
		// Affix drawing changes the colour, so the colour in effect before the text pass is
		// restored after it, as is the matrix its line steps move.
		final float[] oldcolor = g.getColor();
		for (int i = 0; i < 4; ++i) {
			TextBlock.oldcolor[i] = oldcolor[i];
		}
		g.pushMatrix();
		for (int i = start; i < end; ++i, g.translate(0, offset, 0)) {
			drawRuns(g, i, 0);
		}
		g.popMatrix();
		g.setColor(TextBlock.oldcolor);
	}
	public final void drawAffix(final AdaEGL20 g, final String script, final int x) {
		g.pushMatrix();
		g.translate(x, 0, 0);
		RenderController.runScript(g, script, drawArgs);
		g.popMatrix();
	}
	public static float[] charPos = new float[512], charWidth = new float[512];
	public static float[] oldcolor = new float[4];
}
