/*
 * Checks text markup helpers. Transformers find e-mail addresses, phone numbers and highlight
 * terms and render each match as HTML, and the found spans follow ordering and overlap rules. The
 * file also covers a span-based search term highlighter and a SQL filter for search text. The
 * first test shows the intended pipeline: collect matches from every transformer into one list,
 * sort them, drop overlaps, then splice each transformed match into the untouched text around it.
 */
package com.garrobex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.garrobex.common.content.ContentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Link and highlight markup, search highlighting and search filters. */
@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {

    @Test
    public void transformersTurnTheirMatchesIntoMarkup() {
        String text = "Mail ann@example.com or call 650-253-0000, ann";
        List<MatchSpec> matches = new ArrayList<>();
        new EmailLinksTransformer().match(text, matches);
        new PhoneLinksTransformer().match(text, matches);
        // match returns true when it found something; ignoring case, ANN is rendered on the final
        // ann, and the output below shows no highlight inside the link.
        assertTrue(new HighlightTextTransformer("ANN", 0xFFFFFF00, 0xFF000000).match(text, matches));
        // Sorting by position before removing overlaps lets the splice loop below walk the text
        // once, left to right.
        MatchSpec.sortMatches(matches);
        MatchSpec.removeOverlappedMatches(matches);

        StringBuilder html = new StringBuilder();
        int done = 0;
        for (MatchSpec m : matches) {
            // Copies the plain text since the previous match, then the match's markup, and done
            // moves to the match's end so the next copy starts after it.
            html.append(text, done, m.mStart).append(m.mTransformer.transform(text, m));
            done = m.mEnd;
        }
        // The colour ints become CSS hex with the alpha byte dropped: 0xFFFFFF00 gives #FFFF00 and
        // 0xFF000000 gives #000000. The tel link keeps only the digits.
        assertEquals("Mail <a href='mailto:ann@example.com'>ann@example.com</a> or call "
                + "<a href='tel:6502530000'>650-253-0000</a>, "
                + "<span style='color:#000000;background-color:#FFFF00'>ann</span>", html.toString());
    }

    @Test
    public void emptyHighlightTextEndsAndMarksNothing() throws Exception {
        // Robolectric's @Test(timeout) only interrupts, which a busy loop ignores, so the match
        // runs on its own thread and is waited for with a time limit.
        List<MatchSpec> matches = new ArrayList<>();
        // Wrapping the match in a FutureTask lets the test wait on it through get with a time
        // limit.
        FutureTask<Boolean> match = new FutureTask<>(
                () -> new HighlightTextTransformer("", 0xFFFFFF00, 0xFF000000).match("ann", matches));
        Thread thread = new Thread(match);
        // As a daemon, the thread cannot keep the JVM alive if the match never ends.
        thread.setDaemon(true);
        thread.start();

        // An empty term finds nothing and returns false within the limit; a hang would surface
        // here as a TimeoutException.
        assertFalse(match.get(5, TimeUnit.SECONDS));
        assertTrue(matches.isEmpty());
    }

    @Test
    public void overlapRemovalKeepsTheEarlierOfOverlappingSpans() {
        List<MatchSpec> matches = new ArrayList<>();
        // Spans are added out of order with null transformers, since only positions matter here.
        MatchSpec.add(matches, 4, 9, null);
        MatchSpec.add(matches, 0, 3, null);
        MatchSpec.add(matches, 3, 5, null);
        MatchSpec.add(matches, 2, 8, null);
        MatchSpec.sortMatches(matches);
        // Traced after sorting by start: 0-3 is kept, and 2-8 starts inside it and is dropped. 3-5
        // starts exactly where 0-3 ends, so it only touches it and is kept. 4-9 starts inside 3-5
        // and is dropped.
        MatchSpec.removeOverlappedMatches(matches);

        StringBuilder spans = new StringBuilder();
        for (MatchSpec m : matches) {
            spans.append(m.mStart).append('-').append(m.mEnd).append(' ');
        }
        assertEquals("0-3 3-5 ", spans.toString());
    }

    @Test
    public void highlighterMarksTermsAtWordStarts() {
        SearchTermHighlighter highlighter = new SearchTermHighlighter(new StyleSpan(Typeface.BOLD));
        // The doubled space yields no empty term. fo and BA match ignoring case and only at a word
        // start, so Foo gives Fo, bar gives ba and BAZ gives BA, while xfoo gives nothing.
        highlighter.setSearchText("fo  BA");
        Spanned styled = (Spanned) highlighter.highlightTerms("Foo bar, xfoo BAZ");

        StringBuilder spans = new StringBuilder();
        for (Object span : styled.getSpans(0, styled.length(), Object.class)) {
            spans.append(styled.subSequence(styled.getSpanStart(span), styled.getSpanEnd(span)))
                    .append(' ');
        }
        assertEquals("Fo ba BA ", spans.toString());
    }

    @Test
    public void searchFilterNeedsEveryTokenAtAWordStart() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (name TEXT, kind TEXT)");
        db.execSQL("INSERT INTO t VALUES ('Ann Lee', 'a'), ('Lee Annex', 'a'), ('Leeann', 'a'),"
                + " ('Ann Lee', 'b')");
        ContentFilter filter = new ContentFilter();
        filter.add(new ContentFilter.Criterion("kind = ?", new String[] {"a"}));
        // Every token must begin a word in name, in any order, so Ann Lee and Lee Annex match and
        // Leeann fails. The row of kind b is removed by the other criterion, so the filter joins
        // its criteria with AND.
        filter.add(SearchUtilities.createSearchFilter("name", "ann lee"));

        StringBuilder names = new StringBuilder();
        try (Cursor c = db.query("t", new String[] {"name"}, filter.selection(), filter.args(),
                null, null, "rowid")) {
            while (c.moveToNext()) {
                names.append(c.getString(0)).append(',');
            }
        }
        assertEquals("Ann Lee,Lee Annex,", names.toString());
        db.close();
    }
}
