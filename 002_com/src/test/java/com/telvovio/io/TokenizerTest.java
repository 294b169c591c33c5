/*
 * Checks how Tokenizer splits one line: parse() loads it, then countTokens() and nextToken() read
 * the pieces back in order, as tokens() does.
 */
package com.telvovio.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class TokenizerTest {

    private static String[] tokens(Tokenizer t, String line) {
        t.parse(line);
        String[] s = new String[t.countTokens()];
        for (int i = 0; i < s.length; i++) {
            s[i] = t.nextToken();
        }
        return s;
    }

    @Test
    void splitsLineKeepingEmptyToken() {
        assertArrayEquals(new String[]{"a", "b", "", "c"},
                tokens(new Tokenizer(",", '"', false), "a,b,,c"));
    }

    @Test
    void quotesAndMergedDelimiters() {
        Tokenizer t = new Tokenizer(",", '"', false);
        assertArrayEquals(new String[]{"x,y", "z"}, tokens(t, "\"x,y\",z"));
        // Inside quotes, a doubled quote mark yields one literal quote.
        assertArrayEquals(new String[]{"a\"b", "c"}, tokens(t, "\"a\"\"b\",c"));
        // With merging on, a run of delimiters counts as one.
        assertArrayEquals(new String[]{"a", "b"}, tokens(new Tokenizer(" ", '"', true), "a   b"));
    }

    @Test
    void mergedDelimitersAtTheEndOfALine() {
        // With merging on, the trailing commas add no empty tokens.
        assertArrayEquals(new String[]{"a"}, tokens(new Tokenizer(",", '"', true), "a,,"));
    }
}
