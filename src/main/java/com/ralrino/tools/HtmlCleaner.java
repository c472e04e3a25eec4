package com.ralrino.tools;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Turns the HTML of notes and transcriptions into plain text, or into tidy XHTML that Evernote
 * and the document uploads accept.
 */
public final class HtmlCleaner {

    private static final Logger LOGGER = Logger.getLogger(HtmlCleaner.class);

    /** Elements fixHtml keeps; all of them are allowed in an Evernote note. */
    private static final Set<HTML.Tag> KEPT_TAGS = new HashSet<>(Arrays.asList(HTML.Tag.A, HTML.Tag.B, HTML.Tag.I,
            HTML.Tag.U, HTML.Tag.STRONG, HTML.Tag.EM, HTML.Tag.P, HTML.Tag.DIV, HTML.Tag.SPAN, HTML.Tag.FONT, HTML.Tag.UL,
            HTML.Tag.OL, HTML.Tag.LI, HTML.Tag.H1, HTML.Tag.H2, HTML.Tag.H3, HTML.Tag.PRE, HTML.Tag.TABLE, HTML.Tag.TR,
            HTML.Tag.TD));

    private static final Set<String> KEPT_ATTRIBUTES = new HashSet<>(Arrays.asList("href", "color", "face", "size", "style"));

    /** Elements whose text is not part of the content. */
    private static final Set<HTML.Tag> HIDDEN_TAGS = new HashSet<>(Arrays.asList(HTML.Tag.HEAD, HTML.Tag.TITLE,
            HTML.Tag.STYLE, HTML.Tag.SCRIPT));

    /** Elements that end a line of plain text. */
    private static final List<HTML.Tag> LINE_TAGS = Arrays.asList(HTML.Tag.P, HTML.Tag.DIV, HTML.Tag.LI, HTML.Tag.TR,
            HTML.Tag.H1, HTML.Tag.H2, HTML.Tag.H3);

    private HtmlCleaner() {
    }

    /**
     * The text of the HTML without tags and entities; "" for null.
     */
    public static String clean(String html) {
        return getText(html);
    }

    /**
     * The text of the HTML, one line per paragraph or line break; "" for null.
     */
    public static String getText(String html) {
        StringBuilder text = new StringBuilder();
        parse(html, new Callback() {
            @Override
            void text(String data) {
                text.append(data);
            }

            @Override
            void start(HTML.Tag tag, MutableAttributeSet attributes) {
                if (tag == HTML.Tag.BR) {
                    text.append('\n');
                }
            }

            @Override
            void end(HTML.Tag tag) {
                if (LINE_TAGS.contains(tag)) {
                    text.append('\n');
                }
            }
        });
        return text.toString().trim();
    }

    /**
     * Well-formed XHTML of the HTML's body: only common formatting elements and attributes are
     * kept, text is escaped, line breaks become &lt;br/&gt;. "" for null.
     */
    public static String fixHtml(String html) {
        StringBuilder xhtml = new StringBuilder();
        parse(html, new Callback() {
            @Override
            void text(String data) {
                xhtml.append(StringEscapeUtils.escapeXml10(data));
            }

            @Override
            void start(HTML.Tag tag, MutableAttributeSet attributes) {
                if (tag == HTML.Tag.BR) {
                    xhtml.append("<br/>");
                } else if (KEPT_TAGS.contains(tag)) {
                    xhtml.append('<').append(tag);
                    for (Object name : Collections.list(attributes.getAttributeNames())) {
                        if (KEPT_ATTRIBUTES.contains(name.toString())) {
                            xhtml.append(' ').append(name).append("=\"")
                                    .append(StringEscapeUtils.escapeXml10(String.valueOf(attributes.getAttribute(name)))).append('"');
                        }
                    }
                    xhtml.append('>');
                }
            }

            @Override
            void end(HTML.Tag tag) {
                if (KEPT_TAGS.contains(tag)) {
                    xhtml.append("</").append(tag).append('>');
                }
            }
        });
        return xhtml.toString();
    }

    private static void parse(String html, Callback callback) {
        if (StringUtils.isBlank(html)) {
            return;
        }
        try {
            new ParserDelegator().parse(new StringReader(html), callback, true);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Passes on the text outside hidden elements and every start and end of an element.
     */
    private abstract static class Callback extends HTMLEditorKit.ParserCallback {
        private int hidden;

        abstract void text(String data);

        abstract void start(HTML.Tag tag, MutableAttributeSet attributes);

        abstract void end(HTML.Tag tag);

        @Override
        public void handleText(char[] data, int pos) {
            if (hidden == 0) {
                text(new String(data));
            }
        }

        @Override
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
            if (HIDDEN_TAGS.contains(tag)) {
                hidden++;
            }
            start(tag, attributes);
        }

        @Override
        public void handleEndTag(HTML.Tag tag, int pos) {
            if (HIDDEN_TAGS.contains(tag)) {
                hidden--;
            }
            end(tag);
        }

        @Override
        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
            if (tag == HTML.Tag.BR) {
                start(tag, attributes);
            }
        }
    }
}
