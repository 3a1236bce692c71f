package com.fenbetix.core.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line into byte buffers, one byte for each character.
 */
class CharLineReader {
    private BufferedReader reader;

    public CharLineReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    /**
     * Reads one line, without its "\n", "\r" or "\r\n" end, into buf. A line longer than len is
     * cut at len and the rest comes with the next call.
     *
     * @return the number of bytes read, -1 at end of stream
     */
    public int readLine(byte[] buf, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            int c = reader.read();
            if (c < 0) {
                // Characters read before the end of the stream still count as a line; -1 comes
                // only when nothing was read.
                return count == 0 ? -1 : count;
            }
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                // A \r followed by \n is one line end; any other character after \r is put back
                // for the next call.
                reader.mark(1);
                if (reader.read() != '\n') {
                    reader.reset();
                }
                break;
            }
            // Only the low 8 bits of each character are kept.
            buf[off + count] = (byte) c;
            count++;
        }
        return count;
    }

    public void close() throws IOException {
        reader.close();
    }
}
