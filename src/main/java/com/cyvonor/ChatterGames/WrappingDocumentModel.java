/*
 * Keeps an editable text buffer with a carat index, soft-wraps it into line records and shows a
 * scrolling window of those lines as a DocumentModel. Edits change raw, then changed() marks the
 * layout dirty and bumps the version. Reads go through layout(), which rebuilds lines and the
 * joined visible text only when they are stale. Carat moves go through moveCarat(), which re-wraps
 * if needed and scrolls the window so the carat's line stays visible. The carat has its own
 * versioned holder, so listeners can follow carat moves apart from text changes.
 */
package com.cyvonor.ChatterGames;

import com.jme3.font.BitmapFont;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.text.DocumentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-line {@code DocumentModel} that soft-wraps its text to a given
 * width and exposes only a window of visibleLines lines, scrolling as the
 * carat moves.
 */
public class WrappingDocumentModel implements DocumentModel, Cloneable {

    /**
     * setText turns CRLF and CR into '\n', and insert drops other control characters, so '\n' is
     * the only hard break that rewrap sees.
     */
    private StringBuilder raw = new StringBuilder();
    /**
     * The carat is an index into raw from 0 to raw.length() inclusive, so it can sit after the
     * last character.
     */
    private int carat = 0;
    /**
     * Counts text and setting changes, plus scrolls from moveCarat, because a scroll changes the
     * visible text that readers of getText see.
     */
    private long version = 0;
    private Carat caratVersion = new Carat();

    private BitmapFont font;
    private float fontSize = 1;
    /**
     * Float.MAX_VALUE is the no-wrap marker that wrapParagraph checks for.
     */
    private float wrapWidth = Float.MAX_VALUE;
    private int visibleLines = Integer.MAX_VALUE;

    private boolean locked = false;

    /**
     * dirty means lines no longer match raw or the settings; a null composite means only the
     * joined visible text needs rebuilding.
     */
    private boolean dirty = true;
    private List<Line> lines = new ArrayList<Line>();
    /**
     * Index into lines of the first visible row; getLine and getCaratLine count from here.
     */
    private int topLine = 0;
    private String composite = null;

    private static final class Line {
        /**
         * The range never includes the '\n' that ends a hard line.
         */
        final int start; // inclusive
        final int end;   // exclusive
        final boolean soft; // true for lines broken by wrapping rather than '\n'

        Line( int start, int end, boolean soft ) {
            this.start = start;
            this.end = end;
            this.soft = soft;
        }

        int length() {
            return end - start;
        }

        /** Maximum carat column on this line: soft lines can't place the
         * carat past their last character since the wrap index belongs to
         * the next line; hard lines can place it on the '\n'. */
        int maxColumn() {
            // A soft line "ab " with start 0 and end 3 gives a max column of 2, because index 3 is
            // the start of the next line. A hard line "ab" gives 2, which is the '\n' position.
            return soft && length() > 0 ? length() - 1 : length();
        }
    }

    public void setFont( BitmapFont font, float fontSize ) {
        this.font = font;
        this.fontSize = fontSize;
        changed();
    }

    public void setWrapWidth( float wrapWidth ) {
        // A width of zero or less turns wrapping off.
        this.wrapWidth = wrapWidth > 0 ? wrapWidth : Float.MAX_VALUE;
        changed();
    }

    public void setVisibleLines( int visibleLines ) {
        // At least one visible line is needed, so scrollToCarat's li - visibleLines + 1 can't go
        // past the carat line.
        this.visibleLines = Math.max(1, visibleLines);
        changed();
    }

    public void setLocked( boolean locked ) {
        // Only text edits check this; carat movement still works when locked.
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getRawText() {
        return raw.toString();
    }

    /** Clones the document with its own copy of the text and fresh layout state. */
    @Override
    public WrappingDocumentModel clone() {
        try {
            // super.clone copies the font, settings, carat, topLine and composite; the fields
            // below are replaced so the two documents don't share mutable state.
            WrappingDocumentModel result = (WrappingDocumentModel)super.clone();
            result.raw = new StringBuilder(raw);
            result.caratVersion = new Carat();
            // The value is set directly, so the new holder starts at version 0.
            result.caratVersion.value = carat;
            result.lines = new ArrayList<Line>();
            // Forces layout() on the clone to re-wrap and rebuild, even though it inherits the
            // source's composite.
            result.dirty = true;
            result.version = 0;
            return result;
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException("Clone not supported", e);
        }
    }

    public void setText( String text ) {
        // CRLF is replaced before lone CR so it becomes one '\n' rather than two, and null becomes
        // an empty document.
        raw = new StringBuilder(text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n'));
        carat = raw.length();
        changed();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + raw.length() + " chars]";
    }

    private void changed() {
        dirty = true;
        version++;
        // The carat holder is bumped on every change, even when the carat index hasn't moved.
        caratVersion.set(carat);
    }

    // DocumentModel implementation.

    public long getVersion() {
        return version;
    }

    @Override
    public DocumentModel getObject() {
        return this;
    }

    public VersionedReference<DocumentModel> createReference() {
        return new VersionedReference<DocumentModel>(this);
    }

    public VersionedReference<Integer> createCaratReference() {
        return caratVersion.createReference();
    }

    public String getText() {
        layout();
        return composite;
    }

    public String getLine( int line ) {
        layout();
        // line is relative to the visible window, so valid values run from 0 to getLineCount() -
        // 1.
        Line l = lines.get(topLine + line);
        return raw.substring(l.start, l.end);
    }

    public int getLineCount() {
        layout();
        // With 10 wrapped lines, topLine 7 and visibleLines 5, this returns 3.
        return Math.min(visibleLines, lines.size() - topLine);
    }

    public int getCarat() {
        return carat;
    }

    public int getCaratLine() {
        layout();
        return caratLineIndex() - topLine;
    }

    public int getCaratColumn() {
        layout();
        // The column is measured from the start of the carat's wrapped line, not its paragraph.
        return carat - lines.get(caratLineIndex()).start;
    }

    public int getAnchorLine() {
        // There is no selection, so the anchor always mirrors the carat.
        return getCaratLine();
    }

    public int getAnchorColumn() {
        return getCaratColumn();
    }

    public int getAnchor() {
        return getCarat();
    }

    public int home( boolean currentLine ) {
        layout();
        int target = currentLine ? lines.get(caratLineIndex()).start : 0;
        return moveCarat(target);
    }

    public int end( boolean currentLine ) {
        layout();
        // maxColumn keeps "end" on a soft line from landing on the next line's first index.
        int target = currentLine ? lines.get(caratLineIndex()).start + lines.get(caratLineIndex()).maxColumn()
                                 : raw.length();
        return moveCarat(target);
    }

    public int up() {
        layout();
        int li = caratLineIndex();
        // On the first line the carat stays put and no carat version is bumped.
        if( li == 0 ) {
            return carat;
        }
        int column = carat - lines.get(li).start;
        Line prev = lines.get(li - 1);
        // The column is kept and then clamped: column 7 moving up onto a hard line of length 4
        // lands at prev.start + 4.
        return moveCarat(prev.start + Math.min(column, prev.maxColumn()));
    }

    public int down() {
        layout();
        int li = caratLineIndex();
        if( li >= lines.size() - 1 ) {
            return carat;
        }
        int column = carat - lines.get(li).start;
        Line next = lines.get(li + 1);
        return moveCarat(next.start + Math.min(column, next.maxColumn()));
    }

    public int left() {
        // Left and right step through raw indices, so they cross wrap points and '\n' without any
        // special case.
        if( carat > 0 ) {
            moveCarat(carat - 1);
        }
        return carat;
    }

    public int right() {
        if( carat < raw.length() ) {
            moveCarat(carat + 1);
        }
        return carat;
    }

    public void insertNewLine() {
        if( locked ) {
            return;
        }
        raw.insert(carat, '\n');
        carat++;
        changed();
    }

    public void insert( char c ) {
        if( locked ) {
            return;
        }
        if( c == '\n' ) {
            insertNewLine();
            return;
        }
        // Tab, CR and the other characters below space are dropped.
        if( c < 0x20 ) {
            return; // ignore other control characters (tab, etc)
        }
        raw.insert(carat, c);
        carat++;
        changed();
    }

    public void insert( String s ) {
        if( locked || s == null ) {
            return;
        }
        // Inserting one char at a time applies the same filtering, newline handling and lock check
        // to each one, and bumps the version once per character.
        for( int i = 0; i < s.length(); i++ ) {
            insert(s.charAt(i));
        }
    }

    public void backspace() {
        if( locked || carat == 0 ) {
            return;
        }
        raw.deleteCharAt(carat - 1);
        carat--;
        changed();
    }

    public void delete() {
        if( locked || carat >= raw.length() ) {
            return;
        }
        // The carat stays put, and the following text slides under it.
        raw.deleteCharAt(carat);
        changed();
    }

    /** Removes the character at an arbitrary index, shifting the carat back
     * if it was after the removed character. */
    public void deleteCharAt( int pos ) {
        if( locked || pos < 0 || pos >= raw.length() ) {
            return;
        }
        raw.deleteCharAt(pos);
        // With the carat at 5, deleting index 2 moves it to 4; deleting index 5 leaves it at 5.
        if( carat > pos ) {
            carat--;
        }
        changed();
    }

    /** Moves the carat, re-wrapping first if the text changed, and scrolls
     * so the carat's line stays visible. */
    private int moveCarat( int target ) {
        carat = Math.max(0, Math.min(raw.length(), target));
        // caratLineIndex reads lines, so a stale layout must be rebuilt first; clearing composite
        // makes the next layout() rejoin the visible rows.
        if( dirty ) {
            rewrap();
            dirty = false;
            composite = null;
        }
        int before = topLine;
        scrollToCarat();
        // The document version is bumped only when scrolling changed which rows are visible.
        if( topLine != before ) {
            composite = null;
            version++;
        }
        caratVersion.set(carat);
        return carat;
    }

    /** The wrapped line containing the carat position. Ties go to the
     * latest line starting there. */
    private int caratLineIndex() {
        int li = 0;
        for( int i = 0; i < lines.size(); i++ ) {
            if( lines.get(i).start <= carat ) {
                li = i;
            } else {
                break;
            }
        }
        return li;
    }

    private void scrollToCarat() {
        int li = caratLineIndex();
        if( li < topLine ) {
            topLine = li;
        } else if( li >= topLine + visibleLines ) {
            topLine = li - visibleLines + 1;
        }
        // This pulls the window back when the text shrinks: with 4 lines and 3 visible, topLine is
        // at most 1.
        int maxTop = Math.max(0, lines.size() - visibleLines);
        if( topLine > maxTop ) {
            topLine = maxTop;
        }
        if( topLine < 0 ) {
            topLine = 0;
        }
    }

    private void layout() {
        // Fast path: the layout is current and the joined text is still cached.
        if( !dirty && composite != null ) {
            return;
        }
        if( dirty ) {
            rewrap();
            dirty = false;
        }
        // Scrolling runs here too, since an edit can move the carat off the window without going
        // through moveCarat.
        scrollToCarat();
        StringBuilder sb = new StringBuilder();
        int count = Math.min(visibleLines, lines.size() - topLine);
        for( int i = 0; i < count; i++ ) {
            Line l = lines.get(topLine + i);
            if( i > 0 ) {
                // Soft and hard breaks both become '\n' here, so each wrapped row shows as its own
                // line.
                sb.append('\n');
            }
            sb.append(raw, l.start, l.end);
        }
        composite = sb.toString();
    }

    private void rewrap() {
        lines.clear();
        int len = raw.length();
        int pStart = 0;
        while( true ) {
            int nl = indexOf('\n', pStart);
            // "a\n" is split into paragraphs [0,1) and [2,2), so a trailing newline gives an empty
            // final line.
            int pEnd = nl < 0 ? len : nl;
            // Empty paragraphs still get their own line record.
            wrapParagraph(pStart, pEnd);
            if( nl < 0 ) {
                break;
            }
            pStart = nl + 1;
        }
        if( lines.isEmpty() ) {
            lines.add(new Line(0, 0, false));
        }
    }

    private int indexOf( char c, int from ) {
        for( int i = from; i < raw.length(); i++ ) {
            if( raw.charAt(i) == c ) {
                return i;
            }
        }
        return -1;
    }

    private void wrapParagraph( int start, int end ) {
        // With no font, no wrap width or an empty paragraph, the whole paragraph becomes one hard
        // line without any measuring.
        if( font == null || wrapWidth == Float.MAX_VALUE || start == end ) {
            lines.add(new Line(start, end, false));
            return;
        }
        int lineStart = start;
        int lastBreak = -1; // last index right after a space on the current line
        for( int i = lineStart; i < end; i++ ) {
            // The i > lineStart check keeps at least one character per line, even when one glyph
            // is wider than wrapWidth.
            if( measure(lineStart, i + 1) > wrapWidth && i > lineStart ) {
                // The break goes right after the last space when there is one; otherwise it splits
                // mid-word at i. For "hello world" with the width overflowing at 'r', lastBreak is
                // 6, so "hello " becomes a soft line and "world" starts the next one.
                int breakAt = lastBreak > lineStart ? lastBreak : i;
                lines.add(new Line(lineStart, breakAt, true));
                lineStart = breakAt;
                lastBreak = -1;
                // The loop's i++ then resumes scanning at the new lineStart.
                i = lineStart - 1; // rescan from the wrap point
                continue;
            }
            if( raw.charAt(i) == ' ' ) {
                lastBreak = i + 1;
            }
        }
        lines.add(new Line(lineStart, end, false));
    }

    private float measure( int from, int to ) {
        // Measure with a trailing space appended, then subtract the width
        // of a lone space, scaled to the configured font size.
        String s = raw.substring(from, to);
        float x = font.getLineWidth(s + " ") - font.getLineWidth(" ");
        // Widths are in the font's preferred size, so a font with preferred size 32 at fontSize 16
        // measures half as wide.
        return x * (fontSize / font.getPreferredSize());
    }

    /** Versioned holder for the carat position. */
    private static final class Carat implements VersionedObject<Integer> {
        private int value;
        private long version;

        void set( int value ) {
            // Every set bumps the version, even when the value is unchanged, so carat references
            // report an update after each edit.
            this.value = value;
            version++;
        }

        public long getVersion() {
            return version;
        }

        @Override
        public Integer getObject() {
            return value;
        }

        public VersionedReference<Integer> createReference() {
            return new VersionedReference<Integer>(this);
        }
    }

}
