package com.fenbetix.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * The StreamTokenizer that MibLoader drives. MIB text has "--" comments, which MibLoader skips
 * itself, and uses '/' and quotes freely, so neither is taken as a comment or a quote here. A
 * byte-order mark at the start comes back as a token of its own.
 */
class MibTokenizer extends StreamTokenizer
{
    MibTokenizer(Reader source) throws IOException
    {
        super(separateMark(source));
        // Without these three calls StreamTokenizer would read '/' as a comment start and both
        // quotes as string delimiters.
        ordinaryChar('/');
        ordinaryChar('\'');
        ordinaryChar('\"');
    }


    /**
     * Puts a space after a leading byte-order mark so it is not joined to the module name.
     */
    private static Reader separateMark(Reader source) throws IOException
    {
        // Room for two characters: the mark and the space pushed back after it.
        PushbackReader reader = new PushbackReader(source, 2);
        int c = reader.read();

        if (c == '\ufeff')
        {
            // Unread in reverse order, so the mark is read first and then the space.
            reader.unread(' ');
            reader.unread(c);
        }
        else if (c != -1)
        {
            // On empty input nothing is pushed back, so the reader still reports end of stream.
            reader.unread(c);
        }
        return reader;
    }
}
